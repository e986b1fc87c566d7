/*
 * Subclass of GroupDetailFragment that wires it to the AndroidAnnotations runtime. It inflates the
 * group detail layout and, once the view exists, finds the list and five send buttons. It attaches
 * click handlers that call the parent's methods, then runs onAfterViews. The member update,
 * accept, kick, send and result methods are overridden to post the parent's version to the UI
 * thread through UiThreadExecutor, so callers on other threads still run that logic on the UI
 * thread. Instances come from builder(), which puts the builder's arguments on a new fragment.
 */
package jp.fentaria.firecorps.ui.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.group.FireMessageModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupDetailFragment_
    extends GroupDetailFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during onCreate; it is notified in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Root view used for lookups; it is null before onCreateView and after onDestroyView, so
     * lookups then return null.
     */
    private View contentView_;

    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that init_ registers on it, then restores the
        // previous notifier so other objects being set up are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes priority; otherwise fragment_groupdetail is inflated
        // without attaching it, as fragments require.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_groupdetail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clears list as well, so updateUsers skips the adapter refresh while no view exists.
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds views only after the parent's onViewCreated, when contentView_ is already set for
        // the lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The layout must give the member list the id android.R.id.list.
        list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        View view_clickBootFiremessage = hasViews.internalFindViewById(R.id.groupdetail_firemessage);
        View view_clickBootFiremessageTraining = hasViews.internalFindViewById(R.id.groupdetail_firemessagetraining);
        View view_clickBootFiremessageMistake = hasViews.internalFindViewById(R.id.groupdetail_firemessagemistake);
        View view_clickBootFiremessageTinka = hasViews.internalFindViewById(R.id.groupdetail_firemessagetinka);
        View view_clickBootAnpiMessage = hasViews.internalFindViewById(R.id.groupdetail_anpikakunin);
        // Each handler is attached only if the layout contains that button.
        if (view_clickBootFiremessage!= null) {
            view_clickBootFiremessage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GroupDetailFragment_.this.clickBootFiremessage(((View) view));
                }

            }
            );
        }
        if (view_clickBootFiremessageTraining!= null) {
            view_clickBootFiremessageTraining.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GroupDetailFragment_.this.clickBootFiremessageTraining(((View) view));
                }

            }
            );
        }
        if (view_clickBootFiremessageMistake!= null) {
            view_clickBootFiremessageMistake.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GroupDetailFragment_.this.clickBootFiremessageMistake(((View) view));
                }

            }
            );
        }
        if (view_clickBootFiremessageTinka!= null) {
            view_clickBootFiremessageTinka.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GroupDetailFragment_.this.clickBootFiremessageTinka(((View) view));
                }

            }
            );
        }
        if (view_clickBootAnpiMessage!= null) {
            view_clickBootAnpiMessage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GroupDetailFragment_.this.clickBootAnpiMessage(((View) view));
                }

            }
            );
        }
        if (list!= null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's getItem returns the users entry at that position.
                    GroupDetailFragment_.this.onUserSelected(((UserDetailModel) parent.getAdapter().getItem(position)));
                }

            }
            );
        }
        // Runs last, so onAfterViews sees list and every handler already set.
        onAfterViews();
    }

    @Override
    public void updateUsers(final List<UserDetailModel> users) {
        // Posts the parent's updateUsers to the UI thread with a 0 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailFragment_.super.updateUsers(users);
            }

        }
        , 0L);
    }

    @Override
    void acceptMember(final UserDetailModel user, final RequestSave save) {
        // Same UI-thread hop. The parent's retry handler calls acceptMember, so retries also come
        // through this override.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailFragment_.super.acceptMember(user, save);
            }

        }
        , 0L);
    }

    @Override
    void kickUser(final UserDetailModel user, final boolean pending, final RequestSave save) {
        // Same hop; retries from the parent's kickUser also come through here.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailFragment_.super.kickUser(user, pending, save);
            }

        }
        , 0L);
    }

    @Override
    void sendMessage(final RequestSave save) {
        // Same hop for sending; the parent's retry handler re-enters through this override.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailFragment_.super.sendMessage(save);
            }

        }
        , 0L);
    }

    @Override
    void showExtinguishResult(final FireMessageModel response) {
        // Called from the parent's success callback, so the result toast is shown on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailFragment_.super.showExtinguishResult(response);
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, GroupDetailFragment>
    {


        @Override
        public GroupDetailFragment build() {
            // Builds this subclass rather than the parent, so the view wiring above is in place;
            // args is the builder's arguments field.
            GroupDetailFragment_ fragment_ = new GroupDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

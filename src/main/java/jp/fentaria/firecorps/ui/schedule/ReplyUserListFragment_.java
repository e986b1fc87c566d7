package jp.fentaria.firecorps.ui.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the list and click handlers and moves network, view and data calls onto the
 * right threads. Create it through builder().
 */
public final class ReplyUserListFragment_
        extends ReplyUserListFragment
        implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object > beans_ = (new HashMap< Class<?> , Object >());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is installed only during creation so this fragment registers on it. The
        // previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked"
    })
    public <T extends View > T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_schedule_reply_users, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // list stays null from here until the next view is bound.
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ReplyUserListFragment_.FragmentBuilder_ builder() {
        return new ReplyUserListFragment_.FragmentBuilder_();
    }

    @SuppressWarnings({
            "unchecked"
    })
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    public void onViewChanged(HasViews hasViews) {
        // The list must use the android.R.id.list id. Clicks on the own response and the reload
        // button go to clickResponse and clickReloadButton.
        list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        View view_incident_resp_myresponse = hasViews.internalFindViewById(R.id.incident_resp_myresponse);
        View view_list_reload = hasViews.internalFindViewById(R.id.list_reload);
        if (view_incident_resp_myresponse!= null) {
            view_incident_resp_myresponse.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReplyUserListFragment_.this.clickResponse();
                }

            }

            );
        }
        if (view_list_reload!= null) {
            view_list_reload.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReplyUserListFragment_.this.clickReloadButton(view);
                }

            }

            );
        }
        // onAfterViews starts the first data load.
        onAfterViews();
    }

    @Override
    void connectAnswerList(final RequestSave api) {
        // Posted to the UI thread with no delay, so the request starts after the caller returns,
        // even when called from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReplyUserListFragment_.super.connectAnswerList(api);
            }

        }

                , 0);
    }

    @Override
    public void connectIncidentHistory(final RequestSave api) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReplyUserListFragment_.super.connectIncidentHistory(api);
            }

        }

                , 0);
    }

    @Override
    void updateViews() {
        // View updates coming from network callbacks or background work are posted here, because
        // views may only be touched on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReplyUserListFragment_.super.updateViews();
            }

        }

                , 0);
    }

    @Override
    public void updateDatas() {
        // The data load runs on a background thread. An exception there is passed to the default
        // uncaught handler instead of being lost on the worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ReplyUserListFragment_.super.updateDatas();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }

        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<ReplyUserListFragment_.FragmentBuilder_, ReplyUserListFragment>
    {


        @Override
        public ReplyUserListFragment build() {
            ReplyUserListFragment_ fragment_ = new ReplyUserListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

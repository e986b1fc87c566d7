/*
 * Extends ReplyUserListFragment to inflate its layout, find its views, attach click handlers and
 * move selected methods onto the right threads. onCreate registers this fragment with its own
 * OnViewChangedNotifier. When onViewCreated fires that notifier, onViewChanged fills the list
 * field and attaches the reload and own-reply listeners. loadUserDatas runs on a background
 * executor, while updateMembers and updateUserReplyUI are posted to the UI thread, so the database
 * read stays off the UI thread and the view updates it triggers land back on it. FragmentBuilder_
 * creates instances of this subclass carrying the builder's arguments.
 */
package jp.fentaria.firecorps.ui.incident;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReplyUserListFragment_ extends ReplyUserListFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and the base onCreate, so the registration
        // inside init_ goes to this fragment's notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups outside that span
        // find nothing.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view returned by the base class is kept; only when it gives none is the reply-users
        // layout inflated.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_reply_users, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing list keeps the base class's null checks from touching a view of the destroyed
        // hierarchy.
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views exist by now, so notifying here lets onViewChanged find them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanName) {
        return (T) beans_.get(beanName);
    }

    @Override
    public <T> void putBean(Class<T> beanName, T bean) {
        beans_.put(beanName, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The list is found by the platform id android.R.id.list; a missing view leaves the field
        // null, and each listener below is skipped when its view is absent.
        list = (ListView) hasViews.internalFindViewById(android.R.id.list);
        View view_list_reload = hasViews.internalFindViewById(R.id.list_reload);
        View view_incident_resp_myresponse = hasViews.internalFindViewById(R.id.incident_resp_myresponse);
        if (view_list_reload != null) {
            view_list_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReplyUserListFragment_.this.clickReloadButton(view);
                }
            });
        }
        if (view_incident_resp_myresponse != null) {
            view_incident_resp_myresponse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReplyUserListFragment_.this.clickResponse();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 12548 equals REQUEST_REPLY (0x3104), the code clickResponse uses to start the reply
            // screen; other request codes are ignored.
            case 12548:
                resultReply(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateMembers(final List<MissionUserInfomationModel> persons) {
        // Posted with an empty id and zero delay, so callers on any thread can hand over the new
        // member list.
        UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        ReplyUserListFragment_.super.updateMembers(persons);
                    }
                }, 0L
        );
    }

    @Override
    void updateUserReplyUI() {
        // Needed because the base loadUserDatas calls this from its background thread, and views
        // may only be changed on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        ReplyUserListFragment_.super.updateUserReplyUI();
                    }
                }, 0L
        );
    }

    @Override
    public void loadUserDatas() {
        // The base method reads the database, so it runs off the UI thread; an exception is passed
        // to the default uncaught-exception handler rather than ending silently inside the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ReplyUserListFragment_.super.loadUserDatas();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().
                            uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, ReplyUserListFragment> {

        @Override
        public ReplyUserListFragment build() {
            // Builds this subclass so the view wiring above applies, and attaches the arguments
            // collected by the builder.
            ReplyUserListFragment_ fragment_ = new ReplyUserListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

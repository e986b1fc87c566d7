/*
 * Concrete subclass of PendingMembersFragment, built through builder(). It inflates
 * fragment_groupdetailpendingusers unless the parent supplies a view, binds the placeholder text
 * and the list, and turns a row tap into selectedUser with that row's adapter item. acceptMember,
 * kickUser and updateUsers are overridden so that each posts its parent version to the UI thread.
 * The order of calls is the same as in the settings fragment: onCreate registers on a private
 * notifier, onViewCreated fires it, and onViewChanged binds the views.
 */
package jp.fentaria.firecorps.ui.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.user.UserDetailModel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PendingMembersFragment_ extends PendingMembersFragment implements BeanHolder, HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier while init_ registers the listener, then restores the
        // previous one so that other registrations are not caught here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no content view exists, before creation or after destruction.
        return contentView_ == null?null:(T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the layout, unattached, only when the parent returned no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_groupdetailpendingusers, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Sets both bound fields back to null along with the content view once the view is gone.
        super.onDestroyView();
        contentView_ = null;
        noPendingUsers = null;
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

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        noPendingUsers = ((TextView) hasViews.internalFindViewById(R.id.groupdetail_nopendings));
        // The list uses the platform id android.R.id.list, not an id from the app.
        list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the adapter installed by the latest updateUsers, so the
                    // position indexes into the pendingUserList that the adapter is reading.
                    PendingMembersFragment_.this.selectedUser(((UserDetailModel) parent.getAdapter().getItem(position)));
                }
            });
        }
    }

    @Override
    void acceptMember(final UserDetailModel user, final RequestSave save) {
        // Posts the parent's acceptMember to the main thread with zero delay; retries from the
        // listener also come back through this override.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PendingMembersFragment_.super.acceptMember(user, save);
            }
        }, 0L);
    }

    @Override
    void kickUser(final UserDetailModel user, final RequestSave save) {
        // Posts the parent's kickUser to the main thread in the same way, so a refusal and its
        // retries run there as well.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PendingMembersFragment_.super.kickUser(user, save);
            }
        }, 0L);
    }

    @Override
    public void updateUsers(final List<UserDetailModel> list) {
        // The parent version changes view visibility and the adapter, so it is posted to the main
        // thread; the list is captured as final for the Runnable.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PendingMembersFragment_.super.updateUsers(list);
            }
        }, 0L);
    }

    /**
     * build creates this subclass and attaches the collected arguments, so the bound views and
     * thread posting come with the fragment.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PendingMembersFragment> {
        @Override
        public PendingMembersFragment build() {
            PendingMembersFragment_ fragment_ = new PendingMembersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

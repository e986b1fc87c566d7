/*
 * Subclass of GroupSummaryFragment that binds the groups layout, routes list and spinner events
 * into the parent, and moves several parent methods onto the UI thread. onCreate registers this
 * fragment with its own OnViewChangedNotifier, and onCreateView supplies the view. onViewCreated
 * then fires the notifier, so onViewChanged binds groupList, errorText and groupSelector, attaches
 * listeners and calls onAfterViews. Each overridden request and UI method passes the parent's
 * version to UiThreadExecutor, so its body runs on the UI thread whichever thread calls it.
 * onActivityResult sends the group detail result to resultGroupDetail.
 */
package jp.fentaria.firecorps.ui.area;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupSummaryFragment_ extends GroupSummaryFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Notifier that receives this fragment's registration in onCreate and drives onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current only while init_ registers the listener and super.onCreate
        // runs, then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null outside the view's lifetime, so lookups return null and onViewChanged skips the
        // listeners.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 12547 is the same value as REQUEST_SHOW_GROUPDETAIL, the code used when the group
            // detail screen is opened.
            case 12547:
                resultGroupDetail(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // fragment_areagroups is inflated only when the parent's onCreateView returns null.
            contentView_ = inflater.inflate(R.layout.fragment_areagroups, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references so the destroyed hierarchy is not held; they are bound again
        // on the next onViewChanged.
        contentView_ = null;
        groupList = null;
        errorText = null;
        groupSelector = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The list uses the platform list id; a missing view leaves its field null and its
        // listener unattached.
        groupList = (ListView) hasViews.internalFindViewById(android.R.id.list);
        errorText = (TextView) hasViews.internalFindViewById(R.id.areagroups_notfound);
        groupSelector = (Spinner) hasViews.internalFindViewById(R.id.areagroups_selecter);
        if (groupList != null) {
            groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's getItem returns the GroupSummaryModel at that position in
                    // targetGroups.
                    GroupSummaryFragment_.this.groupSelected(((GroupSummaryModel) parent.getAdapter().getItem(position)));
                }
            });
        }
        if (groupSelector != null) {
            groupSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Passes false, which groupSelected ignores.
                    GroupSummaryFragment_.this.groupSelected(false);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Any selection, including one caused by setSelection in code, rebuilds
                    // targetGroups from the spinner position.
                    GroupSummaryFragment_.this.groupSelected(true);
                }
            });
        }
        // Runs last so onAfterViews can use the bound fields.
        onAfterViews();
    }

    @Override
    public void onGroupCreated() {
        // Each override below hands the parent's method to UiThreadExecutor with zero delay, so
        // the parent's body runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupSummaryFragment_.super.onGroupCreated();
            }
        }, 0);
    }

    @Override
    void updateSelectorsUI() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupSummaryFragment_.super.updateSelectorsUI();
            }
        }, 0);
    }

    @Override
    void requestGroupIn(final GroupSummaryModel selectedGroup, final RequestSave save) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupSummaryFragment_.super.requestGroupIn(selectedGroup, save);
            }
        }, 0);
    }

    @Override
    void requestGroupOut(final GroupSummaryModel selectedGroup, final RequestSave save) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupSummaryFragment_.super.requestGroupOut(selectedGroup, save);
            }
        }, 0);
    }

    @Override
    void loadGroupsData(final RequestSave save) {
        // Retries from the parent's listener call loadGroupsData again, so they also pass through
        // this override and run on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupSummaryFragment_.super.loadGroupsData(save);
            }
        }, 0);
    }

    @Override
    void updateGroupsUI() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupSummaryFragment_.super.updateGroupsUI();
            }
        }, 0);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, GroupSummaryFragment> {

        @Override
        public GroupSummaryFragment build() {
            // Builds this subclass rather than the parent, so the bindings and thread handling
            // above apply, and passes it the builder's arguments.
            GroupSummaryFragment_ fragment_ = new GroupSummaryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

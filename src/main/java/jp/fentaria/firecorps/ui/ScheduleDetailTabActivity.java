/*
 * Shows a schedule in action-bar tabs, with a summary tab always and a reply tab only when isReply
 * is true. Each tab creates its fragment on first selection from the group and schedule ids in the
 * launching intent. When another tab is chosen, the fragment is detached, so it is reused on the
 * next switch. newIntent builds that intent from a ScheduleItem, setting the reply flag when the
 * item's answers list is non-empty. The tab setup runs before super.onCreate, so isReply must
 * already be set at that point.
 */
package jp.fentaria.firecorps.ui;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.ui.schedule.ReplyUserListFragment;
import jp.fentaria.firecorps.ui.schedule.ScheduleDetailFragment;
import jp.fentaria.firecorps.util.Util;

public class ScheduleDetailTabActivity extends BaseActivity {

    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public static final String EXTRA_SCHEDULE_ID = "EXTRA_SCHEDULE_ID";
    public static final String EXTRA_REPLY_FLG = "EXTRA_REPLY_FLG";
    public static final String EXTRA_FINISH_FLG = "EXTRA_FINISH_FLG";

    /**
     * Defaults to false, and only a value assigned before onCreate reaches the tab setup takes
     * effect.
     */
    boolean isReply = false;
    /**
     * Passed to the reply list fragment only when that fragment is first created.
     */
    boolean isFinished = false;

    /**
     * Both fragments are created lazily by the tab listeners and reused afterwards.
     */
    ScheduleDetailFragment summaryFragment;
    ReplyUserListFragment replyUsersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and tabs are set up before super.onCreate. getActionBar() must be non-null
        // here because the navigation mode is set on it directly.
        setActionbarTitle(R.drawable.tab_schedule, "予定確認");

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // 概要Tab
        Tab tab = actionBar.newTab();
        tab.setIcon(R.drawable.tab_incidentdetail)
                .setText("概要")
                .setTabListener(new TabListener() {

                    @Override
                    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
                        // フラグメントをデタッチして非アクティブにする
                        if (summaryFragment != null) {
                            ft.detach(summaryFragment);
                        }
                    }

                    @Override
                    public void onTabSelected(Tab tab, FragmentTransaction ft) {
                        // フラグメントを新規に作成する
                        if (summaryFragment == null) {
                            summaryFragment = newSummaryFragment();
                            ft.replace(R.id.content, summaryFragment, ScheduleDetailFragment.TAG);
                        }
                        // フラグメントをアタッチしてアクティブにする
                        if (summaryFragment != null) {
                            ft.attach(summaryFragment);
                        }
                    }

                    @Override
                    public void onTabReselected(Tab tab, FragmentTransaction ft) {
                    }
                });
        // Adding the first tab to an empty action bar selects it, which fires onTabSelected and
        // creates the summary fragment.
        actionBar.addTab(setupCustomTab(tab));


        // 返答Tab
        if (isReply) {
            // For an item with no answers, isReply stays false and this tab is never added.
            Tab replyTab = actionBar.newTab();
            replyTab.setIcon(R.drawable.tab_reply)
                    .setText("返答")
                    .setTabListener(new TabListener() {

                        @Override
                        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
                            // フラグメントをデタッチして非アクティブにする
                            if (replyUsersFragment != null) {
                                ft.detach(replyUsersFragment);
                            }
                        }

                        @Override
                        public void onTabSelected(Tab tab, FragmentTransaction ft) {
                            // フラグメントを新規に作成する
                            if (replyUsersFragment == null) {
                                replyUsersFragment = newReplyListFragment();
                                ft.replace(R.id.content, replyUsersFragment, ReplyUserListFragment.TAG);
                            } else {
                                // フラグメントをアタッチしてアクティブにする
                                ft.attach(replyUsersFragment);
                            }
                        }

                        @Override
                        public void onTabReselected(Tab tab, FragmentTransaction ft) {
                        }
                    });
            actionBar.addTab(setupCustomTab(replyTab));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The target class comes from Util.annotation, and item.getModel().answers must be non-null.
     * For example, an empty answers list gives EXTRA_REPLY_FLG false, so the reply tab is omitted.
     */
    public static Intent newIntent(Context context, String groupId, ScheduleItem item) {
        return new Intent(context, Util.annotation(ScheduleDetailTabActivity.class))
                .putExtra(EXTRA_GROUP_ID, groupId)
                .putExtra(EXTRA_SCHEDULE_ID, item.getUniqueId())
                .putExtra(EXTRA_REPLY_FLG, !item.getModel().answers.isEmpty())
                .putExtra(EXTRA_FINISH_FLG, item.isFinished());
    }

    private ScheduleDetailFragment newSummaryFragment() {
        ScheduleDetailFragment fragment = Util.newFragment(ScheduleDetailFragment.class);
        // Ids are taken from the current intent each time a fragment is built; a missing extra
        // gives null.
        fragment.setArguments(ScheduleDetailFragment.createInstanceArgment(getIntent().getStringExtra(EXTRA_GROUP_ID), getIntent().getStringExtra(EXTRA_SCHEDULE_ID)));
        return fragment;
    }

    private ReplyUserListFragment newReplyListFragment() {
        ReplyUserListFragment fragment = Util.newFragment(ReplyUserListFragment.class);
        // isFinished is read at creation time, so a later change does not reach an existing
        // fragment.
        fragment.setArguments(ReplyUserListFragment.createInstanceArgment(getIntent().getStringExtra(EXTRA_GROUP_ID), getIntent().getStringExtra(EXTRA_SCHEDULE_ID), isFinished));
        return fragment;
    }

}

/*
 * Shows one group's details under action-bar tabs: overview, a schedule tab that appears only when
 * its release phase is open, and settings. onCreate decodes the group summary JSON from its field,
 * loads the area and builds the tabs. Each tab creates its fragment in R.id.content on first
 * selection and later detaches or reattaches that same instance. Every onResume requests the group
 * detail from the API; onReceiveDetail stores it and hands the detail fragment a member list with
 * the pending users first and the user's own entry at the head of the members. Fragments read this
 * shared state back through the getters and the isPendingUser and isMemberUser checks.
 */
package jp.fentaria.firecorps.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.UserDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.ui.group.GroupDetailFragment;
import jp.fentaria.firecorps.ui.group.GroupSettingFragment;
import jp.fentaria.firecorps.ui.group.ScheduleSummaryFragment;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.ReleasePhase;
import jp.fentaria.firecorps.util.Util;

public class GroupDetailActivity extends BaseActivity {

    ///< グループメンバーから離脱した
    public static final int RESULT_GROUP_REMOVESELF = 12547;

    /**
     * 一覧に表示されるグループボタン
     */
    GroupSummaryModel summary;

    /**
     * 取得したグループ詳細情報
     */
    GroupDetailModel detail;

    /**
     * グループ概要のJSON
     */
    static final String EXTRA_GROUP_SUMMARY = "EXTRA_GROUP_SUMMARY";

    /**
     * この番号にグループが所属する
     */
    static final String EXTRA_SHIKUCHOUSON_UNIQUEID = "EXTRA_SHIKUCHOUSON_UNIQUEID";

    /**
     * 市区長村の一覧ID
     */
    String extraShikuchousonUniqueId;

    /**
     * グループ概要のJSON
     */
    String extraGroupSummaryJson;

    /**
     * Intentで渡された権限フラグ
     */
    boolean userauth;

    /**
     * Compared against the selected tab in onAfterViews to decide whether the banner should be
     * off.
     */
    ActionBar.Tab detailTab;

    ActionBar.Tab scheduleTab;

    ActionBar.Tab settingTab;

    ///< 電話マネージャ
    TelephonyManager telManager;

    /**
     * Each fragment stays null until its tab is first selected and is kept afterwards so the tab
     * listeners can reattach it instead of recreating it.
     */
    GroupDetailFragment detailFragment;
    ScheduleSummaryFragment scheduleFragment;
    GroupSettingFragment settingFragment;

    ///< 所属するエリアデータ
    Area area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must not be null here; a missing "userauth" key reads as false.
        userauth = getIntent().getExtras().getBoolean("userauth"); // 権限フラグを取得

        {
            // When either field is null, the first dummy group and a key built by "%s||%s" are
            // substituted, giving "13205||" followed by the SHOUBOUDAN enum name.
            if (extraGroupSummaryJson == null || extraShikuchousonUniqueId == null) {
                LogUtil.log("insert test data");

                // テストデータを挿入する
                extraGroupSummaryJson = JSON.encodeOrNull(GroupDetailModel.getDummyGroups()[0]);
                extraShikuchousonUniqueId = String.format("%s||%s", "13205", UserPostType.SHOUBOUDAN.name());
            }

            // 実際のデータを作る
            if (extraGroupSummaryJson != null && extraShikuchousonUniqueId != null) {
                // 正常動作
                summary = JSON.decodeOrNull(extraGroupSummaryJson, GroupSummaryModel.class);
                // A summary that cannot be decoded ends the screen before any tab is built, and
                // the early return skips everything below.
                if (summary == null) {
                    finish();
                    return;
                }
                setActionbarTitle(R.drawable.tab_groupsummary, summary.name);

                area = AreaDatabase.load(this, extraShikuchousonUniqueId);
                if (area == null) {
                    finish();
                }

                ActionBar actionBar = getActionBar();
                // In tab mode the first tab added becomes selected, so adding detailTab
                // immediately runs its onTabSelected and puts the overview fragment into
                // R.id.content.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                // クライアント画面を詳細にする
                detailTab = actionBar.newTab();
                detailTab.setIcon(R.drawable.tab_groupdetail) //
                    .setText("概要") //
                    .setTabListener(new ActionBar.TabListener() {

                        @Override
                        public void onTabReselected(ActionBar.Tab tab,
                                                    FragmentTransaction ft) {
                        }

                        @Override
                        public void onTabUnselected(ActionBar.Tab tab,
                                                    FragmentTransaction ft) {

                            if (detailFragment != null) {
                                // Detach keeps the fragment instance and its state so that attach
                                // can restore it on reselection.
                                ft.detach(detailFragment);
                            }
                        }

                        @Override
                        public void onTabSelected(ActionBar.Tab tab,
                                                  FragmentTransaction ft) {
                            if (getBannarView() != null) {
                                getBannarView().setBannarEnable(false);
                            }
                            if (detailFragment == null) {

                                detailFragment = Util.newFragment(GroupDetailFragment.class);
                                // replace removes whatever fragment currently occupies
                                // R.id.content before adding this one.
                                ft.replace(R.id.content, detailFragment, GroupDetailFragment.TAG);

                            } else {
                                ft.attach(detailFragment);
                            }
                        }
                    });
                actionBar.addTab(setupCustomTab(detailTab));

                // 予定タブ
                if (getSetting().isOpenPhase(ReleasePhase.AddSuiriAndSchedule)) {
                    scheduleTab = actionBar.newTab();
                    scheduleTab.setIcon(R.drawable.tab_schedule) //
                            .setText("予定") //
                            .setTabListener(new ActionBar.TabListener() {

                                @Override
                                public void onTabReselected(ActionBar.Tab tab,
                                                            FragmentTransaction ft) {
                                }

                                @Override
                                public void onTabUnselected(ActionBar.Tab tab,
                                                            FragmentTransaction ft) {

                                    if (scheduleFragment != null) {
                                        ft.detach(scheduleFragment);
                                    }
                                }

                                @Override
                                public void onTabSelected(ActionBar.Tab tab,
                                                          FragmentTransaction ft) {
                                    if (getBannarView() != null) {
                                        // The schedule tab is the only tab that turns the banner
                                        // on; overview and settings turn it off.
                                        getBannarView().setBannarEnable(true);
                                    }
                                    if (scheduleFragment == null) {

                                        scheduleFragment = Util.newFragment(ScheduleSummaryFragment.class);
                                        ft.replace(R.id.content, scheduleFragment, ScheduleSummaryFragment.TAG);

                                    } else {
                                        ft.attach(scheduleFragment);
                                    }
                                }
                            });
                    actionBar.addTab(setupCustomTab(scheduleTab));
                }

                // 設定画面
                settingTab = actionBar.newTab();
                settingTab.setIcon(android.R.drawable.ic_menu_preferences) //
                        .setText("設定") //
                        .setTabListener(new ActionBar.TabListener() {

                            @Override
                            public void onTabReselected(ActionBar.Tab tab,
                                                        FragmentTransaction ft) {
                            }

                            @Override
                            public void onTabUnselected(ActionBar.Tab tab,
                                                        FragmentTransaction ft) {

                                if (settingFragment != null) {
                                    ft.detach(settingFragment);
                                }
                            }

                            @Override
                            public void onTabSelected(ActionBar.Tab tab,
                                                      FragmentTransaction ft) {
                                if (getBannarView() != null) {
                                    getBannarView().setBannarEnable(false);
                                }
                                if (settingFragment == null) {

                                    settingFragment = Util.newFragment(GroupSettingFragment.class);
                                    ft.replace(R.id.content, settingFragment, GroupSettingFragment.TAG);

                                } else {
                                    ft.attach(settingFragment);
                                }
                            }
                        });
                actionBar.addTab(setupCustomTab(settingTab));

            } else {
                finish();
            }
        }
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();
        AQuery $ = new AQuery(this);
        // gone() hides the view and also removes the space it takes in the layout.
        $.id(R.id.areasummary_post).gone();
        // Repeats the overview tab's banner setting, which onTabSelected skips whenever
        // getBannarView() is still null at that moment.
        if (getActionBar().getSelectedTab() == detailTab) {
            getBannarView().setBannarEnable(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // 最新データを取得
        loadGroupDetailData(null);
    }

    /**
     * グループ情報を取得する
     */
    public void loadGroupDetailData(final RequestSave save) {
        // Success stores the detail through onReceiveDetail; a retry calls this method again with
        // the saved request; cancelling the retry closes the screen.
        ProgressModelRequestListener<GroupDetailModel> result = new ProgressModelRequestListener<GroupDetailModel>(this,
            save) {

            @Override
            public void onSuccessResponse(GroupDetailModel response) {
                GroupDetailActivity.this.onReceiveDetail(response);
            }

            @Override
            protected void onRetryStart(RequestSave retrySave, ApiErrorModel error, VolleyError e) {
                GroupDetailActivity.this.loadGroupDetailData(retrySave);
            }

            @Override
            protected void onRetryCanceled() {
                GroupDetailActivity.this.finish();
            }
        };
        // Reads summary.uniqueId, so summary must already be decoded by onCreate.
        result.setRequest(getAPI().getAreaAPI().getGroupDetail(result, summary.uniqueId)) //
            .showDialog();
    }

    /**
     * 自分自身をリストの先頭に移動する。
     */
    private void sortModels(List<UserDetailModel> models) {
        UserDetailModel self = null;
        // The id must be non-null because equals is called on it. If several models match, the
        // last match is moved.
        String selfUserId = getSetting().getSelfUserId();

        // 自分自身を探す
        for (UserDetailModel model : models) {
            if (selfUserId.equals(model.userId)) {
                self = model;   // 自分を記録
            }

        }

        if (self != null) {
            // Example: [A, S, B] with S as self becomes [S, A, B]; when there is no match, the
            // order is unchanged.
            models.remove(self);
            models.add(0, self);
        }
    }

    /**
     * 引数ユーザは申請途中のユーザか
     */
    public boolean isPendingUser(UserDetailModel target) {
        if (detail == null) {
            return false;
        }

        if (detail.pendings == null || detail.pendings.length == 0) {
            return false;
        }

        for (UserDetailModel model : detail.pendings) {
            // The comparison is by reference, so target must be the same object held in
            // detail.pendings, not an equal copy; isMemberUser works the same way on
            // detail.members.
            if (model == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * 引数ユーザは所属ユーザか
     */
    public boolean isMemberUser(UserDetailModel target) {
        if (detail == null) {
            return false;
        }

        if (detail.members == null || detail.members.length == 0) {
            return false;
        }

        for (UserDetailModel model : detail.members) {
            if (model == target) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserauth() {
        return userauth;
    }

    protected void onReceiveDetail(GroupDetailModel detail) {
        this.detail = detail;

        // The member list is built only when the overview fragment exists; otherwise the detail is
        // just stored for later getDetail() calls.
        if (detailFragment != null) {
            List<UserDetailModel> list;

            if (detail.members != null) {
                // When members is null, the list holds only the user's own model loaded from the
                // local database.
                list = Util.convert(detail.members);
            } else {
                list = new ArrayList<UserDetailModel>();
                list.add(0, UserDatabase.loadSelfModel(this, getSetting()));
            }

            sortModels(list);   // リストの並び替え
            if (detail.pendings != null) {
                for (UserDetailModel model : detail.pendings) {
                    // Each pending user is inserted at index 0, so pending users come first in
                    // reverse order. Example: pendings [P1, P2] with sorted members [S, A] gives
                    // [P2, P1, S, A].
                    list.add(0, model);
                }
            }

            detailFragment.updateUsers(list);
        }
    }

    public String getExtraShikuchousonUniqueId() {
        return extraShikuchousonUniqueId;
    }

    /**
     * ユーザの番号を取得する
     */
    public String getUserTelNumber() {
        String result = getSetting().getUserPhoneNumber();
        // An empty stored phone number is replaced with a masked placeholder, so callers never get
        // an empty string.
        if (GameUtil.isEmpty(result)) {
            result = "090********";
        }

        return result;
    }

    public GroupDetailModel getDetail() {
        return detail;
    }

    public ActionBar.Tab getDetailTab() {
        return detailTab;
    }

    public ActionBar.Tab getSettingTab() {
        return settingTab;
    }

    public Area getArea() {
        return area;
    }

    public GroupSummaryModel getSummary() {
        return summary;
    }

    public static Intent newIntent(Context context, GroupSummaryModel summary, Area shikuchouson) {
        // The summary travels as JSON and the area as its unique id; shikuchouson must not be
        // null.
        Intent intent = new Intent(context, Util.annotation(GroupDetailActivity.class));
        intent.putExtra(EXTRA_GROUP_SUMMARY, JSON.encodeOrNull(summary));
        intent.putExtra(EXTRA_SHIKUCHOUSON_UNIQUEID, shikuchouson.getUniqueId());
        return intent;
    }
}

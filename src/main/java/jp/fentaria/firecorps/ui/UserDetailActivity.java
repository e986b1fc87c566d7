/*
 * Hosts the signed-in user's main screen as four action-bar tabs (TOP, map, history, settings),
 * each swapping fragments in the content container. During start-up and on resume it refreshes the
 * push token, the user's permissions, the incident history and the ad setting from the server.
 * Server results flow through listeners into the local user and incident databases, then to the
 * live fragment that shows them, such as the map overlay or the history list. The fragment fields
 * hold each tab's fragment so it is reused after the tab's first selection.
 */
package jp.fentaria.firecorps.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.UserDatabase;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.user.UserAdModel;
import jp.fentaria.firecorps.model.user.UserPermissionModel;
import jp.fentaria.firecorps.ui.incident.IncidentSummaryFragment;
import jp.fentaria.firecorps.ui.map.EditableMapInterfaceFragment;
import jp.fentaria.firecorps.ui.map.MapInterfaceFragment;
import jp.fentaria.firecorps.ui.map.MapSettingFragment;
import jp.fentaria.firecorps.ui.usr.UserDetailFragment;
import jp.fentaria.firecorps.ui.usr.UserDetailSettingFragment;
import jp.fentaria.firecorps.user.User;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

public class UserDetailActivity extends BaseActivity {
    /**
     * Google map fragment placed under mapInterfaceFragment when the map tab is selected; created
     * on first selection and only attached or detached afterwards.
     */
    MapFragment mapFragment;
    /**
     * ユーザー情報表示
     */
    UserDetailFragment userInfomationFragment;

    /**
     * ユーザー設定編集フラグメント
     */
    UserDetailSettingFragment userInfomationSettingFragment;

    /**
     * 現在と近い履歴を出す
     */
    IncidentSummaryFragment historyFragment;

    /**
     * 防災マップ表示/Ifフラグメント
     */
    EditableMapInterfaceFragment mapInterfaceFragment;
    /**
     * Set once onResume has checked for the last replied incident, so the preview opens at most
     * once; the subclass saves and restores it with the instance state.
     */
    boolean incidentBooted = false;

    /**
     * Activity Create event処理
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タブで表示を切り替え
        ActionBar actionBar = getActionBar();
        // The add order below sets the tab order TOP, map, history, settings, and the first tab
        // added becomes the selected one, so the user tab shows first.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // タブ設定
        initializeUserTab();
        initializeBousaiMapTab();
        initializeHistoryTab();
        initializeSettingTab();

        // GCMトークンを毎回更新する
        updateGcmToken();
    }

    /**
     * Blocks on Tasks.await for the current Firebase token, so it must not run on the main thread;
     * the subclass runs it in the background. A non-empty token is stored in the user preferences
     * and sent to the server. An empty token throws into the catch below, and that catch ends the
     * attempt, as any other failure does, without storing or sending anything.
     */
    void updateGcmToken() {
        try {
            // Balanced by popProgress in the finally block, so the progress count returns to its
            // level whatever happens.
            pushProgress();

            try {
                String gcmId = Tasks.await(FirebaseMessaging.getInstance().getToken());
                LogUtil.log("GCM Registered :: " + gcmId);
                if (GameUtil.isEmpty(gcmId)) {
                    throw new IllegalArgumentException("register id is null");
                } else {
                    getSetting().getUserPref().gcmToken().put(gcmId);
                    LogUtil.log("update Gcm Token");
                    // A null save starts a fresh request rather than a retry.
                    sendNewGcmRegisterId(null);
                }
            } catch (Exception e) {
            }
        } finally {
            popProgress();
        }
    }

    /**
     * Sends the stored token through the user API with a progress dialog. When the listener
     * retries, onRetryStart calls back here with its RequestSave, so a retry rebuilds the same
     * request. The response carries no data, so success does nothing.
     */
    void sendNewGcmRegisterId(final RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
                sendNewGcmRegisterId(save);
            }

            @Override
            public void onSuccessResponse(VoidModel response) {

            }
        };

        listener.setRequest(getAPI().getUserAPI().refreshGcmToken(listener, getSetting().getGcmToken())).showDialog();
    }

    /**
     * Activity 構築完了通知
     */
    @Override
    public void onAfterViews() {
        super.onAfterViews();
        // Permissions are requested before the history; both answers arrive later through
        // listeners.
        connectUserPermissions();

        connectIncidentHistory();
    }

    /**
     * Requests incident histories, passing the last modification date read from the local incident
     * database; the answer is merged into that database.
     */
    public void connectIncidentHistory() {
        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, null) {
            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {

            }

            @Override
            protected boolean isAutoRetry() {
                // Retrying is left to the listener's automatic retry; onRetryStart above does
                // nothing here.
                return true;
            }

            @Override
            public void onSuccessResponse(IncidentModel[] response) {
                // The whole response is written before the fragment is notified, so
                // loadHistoryData reads the new rows.
                IncidentDatabase incidents = new IncidentDatabase(UserDetailActivity.this.getSelf(), DBType.Write);
                incidents.update(response);

                // The list reloads only when something arrived and its fragment exists and is
                // attached; otherwise the rows wait in the database.
                if (historyFragment != null && response.length > 0 && historyFragment.isAdded()) {
                    LogUtil.log("history updated!");
                    historyFragment.loadHistoryData();
                } else {
                    LogUtil.log("not notify");
                }
                incidents.dispose();
            }
        };
        // This read handle is needed only for the date, which is taken while the request is built,
        // so it is disposed right after.
        IncidentDatabase incidents = new IncidentDatabase(this, DBType.Read);
        listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, incidents.getIncidentLastModifiedDate()));
        incidents.dispose();
    }

    /**
     * Hands the loaded permissions to accessWriteUserData; errors are ignored, leaving the stored
     * permissions as they were.
     */
    public void connectUserPermissions() {
        ModelResponseListener<UserPermissionModel> listener = new ModelResponseListener<UserPermissionModel>() {
            @Override
            public void onSuccessResponse(UserPermissionModel response) {
                accessWriteUserData(response);
            }

            @Override
            public void onErrorResponse(ApiErrorModel error, VolleyError volleyError) {

            }

            @Override
            public void onFinished() {

            }
        };
        getAPI().getUserAPI().loadPermissions(listener);
    }

    /**
     * Stores the permission model in the signed-in user's extra data and tells the map overlay, if
     * present, to apply it. Synchronized, like the ad overload, so the two load-modify-save cycles
     * on the same user row run one at a time. Assert throws if the user is not in the database,
     * and the finally block disposes the handle either way.
     */
    synchronized void accessWriteUserData(UserPermissionModel model) {
        LogUtil.log("permission  get");
        UserDatabase database = new UserDatabase(this, DBType.ReadWrite);

        try {
            User self = database.load(getSetting().getSelfUserId());
            Assert.assertNotNull(self);
            // A null model is stored as well, clearing the permission.
            self.getExtra().permission = model;
            if (model != null && model.editSuiriAreas != null) {
                LogUtil.log("suiri permissions :: " + model.editSuiriAreas.size());
                for (MapCodeModel code : model.editSuiriAreas) {
                    LogUtil.log("suiri permission :: " + code.name);
                }
            }
            database.update(self);

            if (mapInterfaceFragment != null && mapInterfaceFragment.isExist()) {
                mapInterfaceFragment.updateUserPermission();
            }
        } finally {
            database.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only on the first resume, even across recreation since the flag is saved; the flag
        // is set whether or not an incident was found.
        if (!incidentBooted) {
            Incident incident = getSetting().getLastReplyIncident();
            if (incident != null) {
                startActivity(IncidentDetailActivity.newIncidentPreviewIntent(this, incident, true));
            }
            incidentBooted = true;
        }

        // S_V2 is API 32, so this covers API 33 and above, where posting notifications needs a
        // runtime permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            // Asks only when not granted and no rationale is due; if a rationale is due, nothing
            // is requested.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }

        // Unlike the other server calls, the ad setting is fetched on every resume.
        connectAdView();
    }


    void connectAdView() {
        ModelResponseListener<UserAdModel> listener = new ModelResponseListener<UserAdModel>() {
            @Override
            public void onSuccessResponse(UserAdModel response) {
                // A true adView flag turns the banner off; false or a null response turns it on,
                // e.g. adView=false gives setBannarEnable(true).
                if (response == null || !response.adView) {
                    // 広告を有効にする
                    getBannarView().setBannarEnable(true);
                } else {
                    // 広告を無効
                    getBannarView().setBannarEnable(false);
                }

                // Resolves to the UserAdModel overload, which stores the same flag.
                accessWriteUserData(response);
            }

            @Override
            public void onErrorResponse(ApiErrorModel error, VolleyError volleyError) {

            }

            @Override
            public void onFinished() {

            }
        };

        getAPI().getUserAPI().loadAdView(listener);
    }

    /**
     * Same load-modify-save cycle as the permission overload; isAdView becomes true only for a
     * non-null model with adView true, so a null model stores false.
     */
    synchronized void accessWriteUserData(UserAdModel model) {
        UserDatabase database = new UserDatabase(this, DBType.ReadWrite);

        try {
            User self = database.load(getSetting().getSelfUserId());
            Assert.assertNotNull(self);
            self.getExtra().isAdView = model != null && model.adView;
            database.update(self);
        } finally {
            database.dispose();
        }
    }


    /**
     * On first selection the fragment is created and replaces the content; later selections
     * re-attach the same instance, and leaving the tab detaches it rather than removing it, so it
     * is reused.
     */
    void initializeUserTab() {
        ActionBar actionBar = getActionBar();

        ActionBar.Tab tab = actionBar.newTab();
        tab
                .setIcon(R.drawable.tab_user)
                .setText("TOP")
                .setTabListener(new ActionBar.TabListener() {

                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

                        if (userInfomationFragment == null) {
                            userInfomationFragment = Util.newFragment(UserDetailFragment.class);
                            fragmentTransaction.replace(R.id.content, userInfomationFragment, UserDetailFragment.TAG);
                        } else {
                            fragmentTransaction.attach(userInfomationFragment);
                        }

                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        if (userInfomationFragment != null) {
                            fragmentTransaction.detach(userInfomationFragment);
                        }
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }
                });

        actionBar.addTab(setupCustomTab(tab));

    }

    /**
     * 履歴を初期化する
     */
    void initializeHistoryTab() {
        ActionBar actionBar = getActionBar();

        ActionBar.Tab tab = actionBar.newTab();
        tab
                .setIcon(R.drawable.tab_incident)
                .setText("履歴")
                .setTabListener(new ActionBar.TabListener() {

                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

                        if (historyFragment == null) {
                            historyFragment = Util.newFragment(IncidentSummaryFragment.class);
                            fragmentTransaction.replace(R.id.content, historyFragment, IncidentSummaryFragment.TAG);
                        } else {
                            fragmentTransaction.attach(historyFragment);
                        }
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        if (historyFragment != null) {
                            fragmentTransaction.detach(historyFragment);
                        }
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }
                });

        actionBar.addTab(setupCustomTab(tab));
    }

    /**
     * Stacks two fragments in the content container: the map goes in with replace, clearing what
     * was there, and the editable overlay goes in with add so it sits on top of the map.
     */
    void initializeBousaiMapTab() {
        final ActionBar actionBar = getActionBar();

        ActionBar.Tab tab = actionBar.newTab();
        tab
                .setIcon(R.drawable.tab_bousaimap)
                .setText("マップ")
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

                        // 下位フラグメントを指定
                        if (mapFragment == null) {
                            mapFragment = MapSettingFragment.newMapFragment(getSelf());
                            fragmentTransaction.replace(R.id.content, mapFragment, MapSettingFragment.MAP_TAG);
                        } else {
                            fragmentTransaction.attach(mapFragment);
                        }

                        // レイヤーとしてフラグメントを上乗せ
                        if (mapInterfaceFragment == null) {
                            mapInterfaceFragment = Util.newFragment(EditableMapInterfaceFragment.class);
                            // add, not replace, or the map just placed would be removed again.
                            fragmentTransaction.add(R.id.content, mapInterfaceFragment, MapInterfaceFragment.TAG);
                        } else {
                            fragmentTransaction.attach(mapInterfaceFragment);
                        }
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

                        // Both are detached on leaving the tab, so neither stays in the container
                        // under the next tab.
                        if (mapInterfaceFragment != null) {
                            fragmentTransaction.detach(mapInterfaceFragment);
                        }

                        if (mapFragment != null) {
                            fragmentTransaction.detach(mapFragment);
                        }
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }
                });

        actionBar.addTab(setupCustomTab(tab));
    }

    /**
     * ユーザー設定を表示する
     */
    void initializeSettingTab() {
        ActionBar actionBar = getActionBar();

        ActionBar.Tab tab = actionBar.newTab();
        tab
                .setIcon(android.R.drawable.ic_menu_preferences)
                .setText("設定")
                .setTabListener(new ActionBar.TabListener() {

                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        if (userInfomationSettingFragment == null) {
                            userInfomationSettingFragment = Util.newFragment(UserDetailSettingFragment.class);
                            fragmentTransaction.replace(R.id.content, userInfomationSettingFragment, UserDetailSettingFragment.TAG);
                        } else {
                            fragmentTransaction.attach(userInfomationSettingFragment);
                        }
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        if (userInfomationSettingFragment != null) {
                            fragmentTransaction.detach(userInfomationSettingFragment);
                        }
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }
                });

        actionBar.addTab(setupCustomTab(tab));
    }
}

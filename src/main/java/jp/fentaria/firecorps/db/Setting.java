/*
 * Gathers the app's persisted settings behind one object built on two generated SharedPreferences
 * helpers: one for user state and one for map marker visibility. Login state is derived from the
 * API token, and a non-empty token means logged in. onLogin and onLogout drive the session
 * lifecycle. onLogout wipes local files and preferences; onLogin then refills the user, area and
 * district databases from the login result and stores the token last. The class also tracks the id
 * of the last incident replied to, resolves it through the incident database, and clears it once
 * that incident is gone or finished.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.FileUtil;
import com.eaglesakura.lib.android.game.util.GameUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.db.map.MarkerObject;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.area.WhiteListModel;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.service.MissionUpdateService;
import jp.fentaria.firecorps.util.ReleasePhase;
import jp.fentaria.firecorps.util.Util;

/**
 * 各種設定情報を保持する
 */
public class Setting {
    private final Context context;
    public static final int DATABASE_VERSION = 1;

    private final UserPreference_ userPref;
    private final MapPreference_ mapPref;

    public static final String TABLENAME_WATER_FACILITY = "_WaFaTbl";

    public Setting(Context context) {
        // Both preference helpers are created from the application context, so the preference file
        // name derives from the application class name (see UserPreference_).
        this.context = context.getApplicationContext();
        userPref = new UserPreference_(this.context);
        mapPref = new MapPreference_(this.context);
    }

    public boolean isLogin() {
        return !GameUtil.isEmpty(userPref.apiToken().get());
    }

    public String getApiToken() {
        return userPref.apiToken().get();
    }

    public boolean isSharedMyLocation() {
        return userPref.sharedMyLocation().get();
    }

    /**
     * 指定したマーカーを表示するか否か
     * @return
     */
    public boolean isFireMapVisible(Class<? extends MarkerObject> type) {
        // Visibility flags are stored in the user preference file under the fully qualified marker
        // class name and default to true when never set. userPref.clear() in onLogout removes them
        // along with the other user keys.
        return userPref.getSharedPreferences().getBoolean(type.getName(), true);
    }

    /**
     * 指定したマーカーが表示された状態になる
     * @param type
     * @param visible
     */
    public void setFireMapVisible(Class<? extends MarkerObject> type, boolean visible) {
        // commit writes synchronously, so the new flag is stored before this method returns.
        userPref.getSharedPreferences().edit().putBoolean(type.getName(), visible).commit();
    }

    public String getGcmToken() {
        return userPref.gcmToken().get();
    }

    public String getSelfUserId() {
        return userPref.userId().get();
    }

    public boolean isSelfUserId(String userId) {
        // userId must not be null, since equals is called on it. An empty stored id matches only
        // an empty argument.
        return userId.equals(userPref.userId().get());
    }

    public String getUserId() {
        return userPref.userId().get();
    }

    public String getUserEmail() {
        return userPref.userEmail().get();
    }

    public String getUserPhoneNumber() {
        return userPref.userPhoneNumber().get();
    }

    public UserPreference_ getUserPref() {
        return userPref;
    }

    public MapPreference_ getMapPref() {
        return mapPref;
    }

    /**
     * Each listed marker type maps to its own map preference. Any other value falls to the default
     * and counts as visible.
     */
    public boolean isVisible(MarkerType markerType) {
        switch (markerType) {
            case AED:
                return mapPref.showAED().get();
            case TUMESHO:
                return mapPref.showTsumesho().get();
            case BOUKA_SUISOU:
                return mapPref.showBoukaSuisou().get();
            case BOUSAI_SOUKO:
                return mapPref.showBousaiSouko().get();
            case HINAN_JO:
                return mapPref.showHinanjo().get();
            case SHOUKASEN:
                return mapPref.showShoukasen().get();
            case SHIZEN_SUIRI:
                return mapPref.showShizenSuiri().get();
            case OTHER:
                return mapPref.showExclamation().get();
            default:
                return true;
        }
    }

    /**
     * 申請情報の更新自動化頻度
     * @return
     */
    public long getMissionIncidentUpdateSpanMS() {
        // Debuggable builds always poll every 60,000 ms (1 × 1000 × 60). Other builds use the
        // stored span, whose default is also 60,000 ms.
        if (Util.isDebuggable(context)) {
            return 1 * 1000 * 60;
        } else {
            return getUserPref().missionUpdateSpanMS().get();
        }
    }


    /**
     * ログイン時の初期化処理を行う
     */
    public void onLogin(UserLoginResultModel resultModel) {
        // いったんログアウトの後始末を行う
        onLogout();

        // ログインユーザーの設定
        getUserPref().userId().put(resultModel.user.userId);
        // The user id above and this email are written after onLogout has cleared the preferences,
        // so they survive into the new session.
        getUserPref().userEmail().put(resultModel.email);

        // ユーザー情報をDBに登録
        UserDatabase userDatabase = new UserDatabase(context, DBType.Write);
        userDatabase.update(new UserDetailModel[]{resultModel.user});
        userDatabase.dispose();

        // エリアを登録
        AreaDatabase areaDatabase = new AreaDatabase(context, DBType.Write);
        // The area database stays open across the loop below and is disposed only after every
        // area's mode has been written.
        areaDatabase.updateAreaList(resultModel.areas);


        // ホワイトリストも登録
        for (int i = 0; i < resultModel.areas.length; ++i) {
            // areas, areaPushEnables, areaPushScreens and whiteLists are parallel arrays: index i
            // of each describes the same area. The three companion arrays must be at least as long
            // as areas.
            AreaSummaryModel areaModel = resultModel.areas[i];
            boolean pushEnabled = resultModel.areaPushEnables[i];
            boolean pushScreen = resultModel.areaPushScreens[i];
            boolean adView = areaModel.adView;

            WhiteListModel whiteList = resultModel.whiteLists[i];
            String shikuchousonId = areaModel.shikuchousonId;


            // Each area gets its own district table named after its shikuchousonId, filled with
            // every whitelist entry.
            TikuDatabase tiku = new TikuDatabase(context, DBType.Write, shikuchousonId);
            for (String it : whiteList.whitelist) {
                tiku.addTiku(it);
            }

            tiku.dispose();
            areaDatabase.updateAreaMode(shikuchousonId, pushEnabled, pushScreen, adView);
        }
        // After this close, updateIppanMode recomputes the flag from the areas just written. The
        // API token is stored last, so isLogin turns true only once all databases are filled.
        areaDatabase.dispose();

        // 一斉のみのフラグを更新
        updateIppanMode();

        // トークンを設定
        getUserPref().apiToken().put(resultModel.token);
    }

    public void playNotification() {
        Util.playSound(context, getNotificationUri());
    }

    public Uri getNotificationUri() {
        String out = userPref.notificationSound().get();
        // An empty stored value, which is also the preference default, selects the system default
        // notification sound.
        if (GameUtil.isEmpty(out)) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            return Uri.parse(out);
        }
    }

    public void setNotificationUri(Uri uri) {
        // A null uri removes the key, which sends getNotificationUri back to the system default.
        if (uri != null) {
            userPref.notificationSound().put(uri.toString());
        } else {
            userPref.notificationSound().remove();
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        // A null number removes the key, so reads fall back to the empty default.
        if (phoneNumber != null) {
            userPref.userPhoneNumber().put(phoneNumber);
        } else {
            userPref.userPhoneNumber().remove();
        }
    }

    /**
     * 直近判定を行った申請情報を取得する。
     * @return
     */
    public Incident getLastReplyIncident() {
        String uuid = userPref.lastReplyIncidentId().get();
        // With no id stored, no incident is looked up at all.
        if (GameUtil.isEmpty(uuid)) {
            return null;
        }

        IncidentDatabase incidentDatabase = new IncidentDatabase(context, DBType.Read);
        Incident detail = incidentDatabase.loadIncidentDetail(uuid);
        // The database is opened read-only for this lookup and closed before the result is
        // checked.
        incidentDatabase.dispose();

        // 無いパターン or 既に完了している
        if (detail == null || detail.isFinished()) {
            // Storing an empty string makes later calls return null at the empty check above
            // without opening the database.
            setLastReplyIncident("");
            return null;
        }

        return detail;
    }

    public String getLastReplyIncidentUniqueId() {
        return userPref.lastReplyIncidentId().get();
    }

    /**
     * 直近のIncidentIdを登録する
     * @param uniqueId
     */
    public void setLastReplyIncident(String uniqueId) {
        userPref.lastReplyIncidentId().put(uniqueId);
    }

    /**
     * 直近の判定項目が指定したIncidentである場合は true
     * @param uniqueId
     * @return
     */
    public boolean isLastReplyIncident(String uniqueId) {
        String out = userPref.lastReplyIncidentId().get();
        // An empty stored id never matches, even when uniqueId is empty. Otherwise uniqueId must
        // be non-null.
        if (GameUtil.isEmpty(out)) {
            return false;
        }
        return uniqueId.equals(out);
    }

    /**
     * ログアウト処理を行う
     */
    public void onLogout() {

        // Deletes the app's files directory and the directory containing temp.db, before the
        // preferences are cleared and the update service is stopped.
        FileUtil.delete(context.getFilesDir());

        // temp.dbをいったん破棄する
        FileUtil.delete(context.getDatabasePath("temp.db").getParentFile());

        // プリファレンスを破棄
        mapPref.clear();
        userPref.clear();

        // サービスを停止する
        MissionUpdateService.stopService(context);
    }

    /**
     * 一斉指令のみのMODEにするか否か
     */
    public void updateIppanMode() {
        AreaDatabase areaDatabase = new AreaDatabase(context, DBType.Read);
        // The flag is cached in the user preferences so isIppanOnlyMode can answer without opening
        // the area database.
        userPref.ippanOnly().put(areaDatabase.isIppanAreaOnly());
        areaDatabase.dispose();
    }

    /**
     * 一斉のみのMODEにするか否か
     */
    public boolean isIppanOnlyMode() {
        return userPref.ippanOnly().get();
    }

    public boolean isOpenPhase(ReleasePhase phase) {
        return true;
    }

    public boolean isShouboudanMode() {
        return true;
    }

    /**
     * アイコンを取得する
     * @param type
     * @return
     */
    public static int getIcon(MarkerType type) {
        // Only the seven listed types have icons. OTHER and any other type fall out of the switch
        // and throw IllegalArgumentException.
        switch (type) {
            case AED:
                return R.drawable.map_aed;
            case TUMESHO:
                return R.drawable.map_tsumesho;
            case BOUKA_SUISOU:
                return R.drawable.map_boukasuisou;
            case BOUSAI_SOUKO:
                return R.drawable.map_bousaisouko;
            case HINAN_JO:
                return R.drawable.map_hinanjo;
            case SHOUKASEN:
                return R.drawable.map_shoukasen;
            case SHIZEN_SUIRI:
                return R.drawable.map_shizensuiri;
        }

        throw new IllegalArgumentException("type unknown :: " + type.name());
    }
}

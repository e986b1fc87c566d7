/*
 * Receives Firebase token refreshes and saves the new token in the user preferences held by
 * Setting.
 */
package jp.fentaria.firecorps.service;

import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.firebase.messaging.FirebaseMessagingService;

import jp.fentaria.firecorps.db.Setting;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    /**
     * トークンの更新時に呼ばれる
     */
    @Override
    public void onNewToken(String token) {
        LogUtil.log("Refreshed token");
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Any Exception from storing the token is logged here, so it does not escape onNewToken.
        try {
            new Setting(getApplicationContext()).getUserPref().gcmToken().put(token);
        } catch (Exception e) {
            LogUtil.log("Refreshed token err : " + e.getMessage());
        }
    }
}

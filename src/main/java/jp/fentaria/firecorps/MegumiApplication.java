/*
 * At startup, logs the result of Util.isDebuggable and then turns LogUtil output on or off to
 * match that same flag.
 */
package jp.fentaria.firecorps;

import android.app.Application;

import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.util.Util;

public class MegumiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // DEBUGが有効なら、Logの出力をEnableする
        LogUtil.log("MApp-Debuggable :: " + Util.isDebuggable(this));
        LogUtil.setOutput(Util.isDebuggable(this));
    }

}

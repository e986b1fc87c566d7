/*
 * Base class for the app's services. It creates one Setting per service instance on first use,
 * reports whether the GPS provider is enabled, and returns no binder, so subclasses run only as
 * started services.
 */
package jp.fentaria.firecorps.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.annotation.Nullable;

import jp.fentaria.firecorps.db.Setting;

public class BaseService extends Service {
    private Setting setting;

    public Setting getSetting() {
        // Created on the first call and reused by every later call on this instance.
        if (setting == null) {
            setting = new Setting(this);
        }
        return setting;
    }

    /**
     * デバイスのGPSセンサーで位置情報が取得できるかを返す
     */
    public boolean isDeviceGpsSensorEnable() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

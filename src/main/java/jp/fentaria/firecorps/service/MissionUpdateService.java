/*
 * Runs one mission-location upload cycle and then stops itself. On creation it checks login and
 * loads the last replied incident. When that incident is a mission and location sharing, GPS and
 * fine-location permission all allow, it asks the fused provider for a fix. The first fix triggers
 * MissionHelper.requestUpdate, and the result is written on a background thread. A mission-updated
 * broadcast follows, and while the mission stays unsolved an alarm restarts the service after the
 * configured span.
 */
package jp.fentaria.firecorps.service;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.db.incident.MissionHelper;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;

/**
 * ミッション情報の更新を要求
 */
@EService
public class MissionUpdateService extends BaseService {

    /**
     * Action of the broadcast sent after a mission write; EXTRA_INCIDENT_UNIQUE_ID carries the
     * incident's unique id.
     */
    public static final String ACTION_BROADCAST_UPDATED_MISSION = "jp.fentaria.firecorps.BROADCAST_UPDATED_MISSION";
    public static final String EXTRA_INCIDENT_UNIQUE_ID = "EXTRA_INCIDENT_UNIQUE_ID";
    /**
     * Request code for the alarm's PendingIntent; reusing it lets each new alarm replace the
     * previous one.
     */
    static final int TIMER_ID = 12547;
    GoogleApiClient locationClient;
    FusedLocationProviderClient fusedLocationClient;
    LocationCallback locationCallback;

    /**
     * Set by startMissionUpdate and read later by broadcastMissionUpdated, which calls getUniqueId
     * on it.
     */
    Incident incident = null;
    MissionHelper missionHelper;

    /**
     * Set by the first accepted location, after which later location callbacks and the timeout do
     * nothing.
     */
    boolean uploadStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        uploadStarted = false;
        LogUtil.log("onCreate service");

        // A logged-out user gets no update, and the return right after stopSelf keeps
        // startMissionUpdate from running.
        if (getSetting().isLogin()) {
        } else {
            stopSelf();
            return;
        }

        startMissionUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the location resources when the service stops, so the callback registered in
        // startMissionUpdate stops receiving fixes.
        if (locationClient != null) {
            locationClient.disconnect();
            locationClient = null;
        }

        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        fusedLocationClient = null;
    }

    void startMissionUpdate() {
        LogUtil.log("service mission update start!!");

        // This cycle uploads only for the incident the user last replied to.
        incident = getSetting().getLastReplyIncident();
        if (incident == null) {
            stopSelf();
            LogUtil.log("service abort incident");
            return;
        }

        // Like the null case above, this stops the service.
        if (!incident.isMission()) {
            //ミッションじゃない
            LogUtil.log("isNotMission!!");
            stopSelf();
            return;
        }

        // Assert.assertNull throws if either field is already set, so this setup must run only
        // once per instance.
        Assert.assertNull(missionHelper);
        Assert.assertNull(locationClient);

        {
            LogUtil.log("service incident id :: " + incident.getUniqueId());

            missionHelper = new MissionHelper(this, getSetting(), incident.getUniqueId());    // 各種設定

            boolean permissionsCheckError = false;
            // The runtime permission check applies only from API 23; on older versions the flag
            // stays false.
            if (Build.VERSION.SDK_INT >= 23 && PermissionChecker.checkSelfPermission(getBaseContext(), ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
                permissionsCheckError = true;
            }

            // Location is requested only when sharing is on and GPS is enabled. Otherwise the
            // service stops without an upload.
            if (getSetting().isSharedMyLocation() && Util.isDeviceGpsSensorEnable(this)) {
                LogUtil.log("service request new location");

                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setSmallestDisplacement(10);
                if (!permissionsCheckError) {
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    // A default request drives the actual updates, and the callback forwards only
                    // the last location of each result.
                    LocationRequest singleLocationRequest = LocationRequest.create();
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(@Nullable LocationResult locationResult) {
                            super.onLocationResult(locationResult);
                            Location presentLocation = locationResult.getLastLocation();
                            onReceiveLocation(presentLocation);
                        }
                    };
                    // With a null looper, fixes are delivered on the calling thread, which here is
                    // the main thread running onCreate.
                    fusedLocationClient.requestLocationUpdates(singleLocationRequest, locationCallback, null);

                    // 位置取得してもらえない場合用に30秒後にタイムアウトを設ける
                    UIHandler.postDelayedUI(new Runnable() {

                        @Override
                        public void run() {
                            if (uploadStarted) {
                                return;
                            }

                            // The timeout does not stop the service. If no upload has started and
                            // permission still holds, it sends another location request through
                            // the same callback, so a fix arriving at 35 s is still accepted.
                            LogUtil.log("service timeout");
                            boolean permissionCheckError = false;
                            if (Build.VERSION.SDK_INT >= 23 && PermissionChecker.checkSelfPermission(getBaseContext(), ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
                                permissionCheckError = true;
                            }
                            if (!permissionCheckError && fusedLocationClient != null) {
                                LocationRequest singleLocationRequest = LocationRequest.create();
                                fusedLocationClient.requestLocationUpdates(singleLocationRequest, locationCallback, null);
                            }
                        }
                    }, 30 * 1000);
                } else {
                    // Without fine-location permission the cycle ends with no upload, and
                    // requestNextUpdate never runs, so no alarm is set.
                    stopSelf();
                }
            } else {
                stopSelf();
            }

        }
    }

    @UiThread
    void onReceiveLocation(final Location location) {
        // Only the first fix is used. The flag is checked and set on the UI thread, so two fixes
        // are handled one after the other and only one passes.
        if (uploadStarted) {
            return;
        }
        uploadStarted = true;

        // The fix goes with the update request. The listener asks for automatic retries and no
        // dialog, and passes the returned mission to writeDatabase.
        missionHelper.requestUpdate(new MissionHelper.MissionListener() {
            @Override
            public void onMissionUpdated(MissionHelper helper, MissionModel receiveMission) {
                writeDatabase(receiveMission);
            }

            @Override
            public boolean isAutoRetry() {
                return true;
            }

            @Override
            public boolean isDialogShowing() {
                return false;
            }
        }, location);
    }

    @Background
    void writeDatabase(MissionModel receiveMission) {
        // Login is checked again because the user may have logged out while the request was in
        // flight; a logged-out user gets no write, broadcast or next alarm.
        if (getSetting().isLogin()) {
            LogUtil.log("service write database!!");
            missionHelper.writeDatabase(receiveMission);

            broadcastMissionUpdated();
            requestNextUpdate();
        } else {
            // ログアウト済みである
            LogUtil.log("service user logouted...");
            stopSelf();
        }
    }

    @UiThread
    void broadcastMissionUpdated() {
        sendBroadcast(new Intent(ACTION_BROADCAST_UPDATED_MISSION)
                .putExtra(EXTRA_INCIDENT_UNIQUE_ID, incident.getUniqueId())
        );
    }

    @UiThread
    void requestNextUpdate() {
        // 未解決の場合はタイマー登録を行う
        if (missionHelper.getMissionCache().status == IncidentStatus.UNSOLVED) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // FLAG_UPDATE_CURRENT with the fixed TIMER_ID yields the same PendingIntent each time,
            // so am.set replaces any earlier pending alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getService(this, TIMER_ID, new Intent(getApplicationContext(), Util.annotation(MissionUpdateService.class)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // ELAPSED_REALTIME counts from boot and does not wake the device. For example, with a
            // span of 60000 ms at elapsedRealtime 500000, the service restarts at 560000 or at the
            // next wake after that.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + getSetting().getMissionIncidentUpdateSpanMS(), pendingIntent);
            LogUtil.log("service timer setuped");
        }

        // The service stops whether or not an alarm was set; the alarm, if set, starts the next
        // cycle.
        stopSelf();
    }

    /**
     * Both helpers build the same explicit intent from the application context, using the class
     * given by Util.annotation, so start and stop target the same component.
     */
    public static final void startService(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), Util.annotation(MissionUpdateService.class));
        context.getApplicationContext().startService(intent);
    }

    public static final void stopService(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), Util.annotation(MissionUpdateService.class));
        context.getApplicationContext().stopService(intent);
    }

    /**
     * Incidentの更新ブロードキャストを発行
     */
    public static final void broadcastUpdateMission(Context context, Incident incident) {
        // Lets other components send the same broadcast as broadcastMissionUpdated for a given
        // incident.
        context.sendBroadcast(new Intent(ACTION_BROADCAST_UPDATED_MISSION)
                .putExtra(EXTRA_INCIDENT_UNIQUE_ID, incident.getUniqueId())
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Shows a stored emergency mail and its incident, lets the user send a reply, and in push-map mode
 * keeps polling and drawing the incident's mission on a map. The incident, its first mail and an
 * optional reply template are loaded from the local databases by uniqueId in onCreate and again in
 * startPushInfomation on every resume; together with the area's push-screen setting they choose
 * one of three layouts and the fragments that fill it. Mission data flows from updateMissionData
 * through MissionHelper into writeDatabase(MissionModel) and onReceivedMissionData, which redraws
 * the map and either refreshes the incident or reposts missionUpdateRunner, forming a polling
 * loop. Geocoding and broadcast receivers feed into the same redraw, and a sent reply ends in
 * bootNextActivity.
 */
package jp.fentaria.firecorps.ui;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.maps.MapFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.IncidentReplyDatabase;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.db.incident.MissionHelper;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.model.map.google.GoogleGeocodingResultModel;
import jp.fentaria.firecorps.model.push.IncidentPushModel;
import jp.fentaria.firecorps.service.MissionUpdateService;
import jp.fentaria.firecorps.ui.incident.push.PushMailFragment;
import jp.fentaria.firecorps.ui.incident.push.PushReplyFragment;
import jp.fentaria.firecorps.ui.map.ActionEventMapInterfaceFragment;
import jp.fentaria.firecorps.ui.map.MapSettingFragment;
import jp.fentaria.firecorps.util.Util;

/**
 * 登録済みの緊急メールに対して返信を行う.
 */
public class IncidentReplyActivity extends BaseActivity {


    /**
     * Key for the incident's unique id: newIntent writes it into launch intents, and
     * onSaveInstanceState and onCreate use it for saved state.
     */
    static final String EXTRA_UNIQUE_ID = "EXTRA_UNIQUE_ID";

    /**
     * 返信データがあるか？
     */
    static final String EXTRA_HAS_RESPTEMPLATE = "EXTRA_HAS_RESPTEMPLATE";

    /**
     * プッシュ通知モードであるか？
     */
    static final String EXTRA_PUSHMODE = "EXTRA_PUSHMODE";

    /**
     * 状態保持用のIntentコレクション
     */
    static final String EXTRA_INTENT_QUEUE = "EXTRA_INTENT_QUEUE";


    /**
     * Kept only so onCreate can read the saved intent queue.
     */
    Bundle savedInstanceState;

    /**
     * Current incident. It is reloaded by startPushInfomation, reloadDbMissionData,
     * updateIncidentData and writeDatabase(MissionModel), so status checks always see the last
     * database read.
     */
    Incident incident;

    /**
     * First mail stored for the incident. A null value, from an empty mail array, makes onCreate
     * and startPushInfomation close the activity.
     */
    MailModel mail;

    /**
     * Reply template for the incident. When null, no reply fragment is added and the no-reply
     * layout is used, except for the finished push-map case in onCreate.
     */
    IncidentResponseModel responseModel;


    /**
     * Key for every database lookup here. It is also compared with the id in mission-update
     * broadcasts, so updates for other incidents are ignored.
     */
    String uniqueId;

    /**
     * When false, the template lookup is skipped and responseModel stays at whatever it held
     * before. newIntent for a push sets the extra from whether the push carried a template.
     */
    boolean hasResTemplate = true;

    /**
     * Gates the push-screen lookup, the wake-up sound and vibration, and the switch to the detail
     * screen in bootNextActivity.
     */
    boolean pushMode = false;

    /**
     * Cached incident position. onReceivedMissionData fills it from the incident or the database
     * only while it is null, and writeDatabase(LocationModel) replaces it after geocoding.
     */
    LocationModel incidentLocation = null;

    MapFragment mapFragment;

    PushMailFragment mailFragment;

    PushReplyFragment replyFragment;

    ActionEventMapInterfaceFragment mapInterfaceFragment;

    /**
     * Used only in the pushMode branch of startPushInfomation to wake the screen.
     */
    PowerManager powerManager;

    /**
     * Used only in the pushMode branch of startPushInfomation to play the vibration pattern.
     */
    Vibrator vibrator;

    /**
     * Mission fetch and cache helper. startPushInfomation sets it to null at the start of each
     * build and creates it only when the push-map layout is chosen.
     */
    MissionHelper missionHelper;

    /**
     * Static, so one value is shared by every instance in the process. A push-map build sets it to
     * true, and each geocoding reply overwrites it with pickLocationType's result. While false,
     * the address label is blanked and onReceivedMissionData does not start a geocode.
     */
    static boolean Analysis;
    /**
     * onNewIntentで受け取ったIntentを保持する
     */
    private final ConcurrentLinkedQueue<Intent> intentLinkedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Registered only while a push-map screen is in the foreground. It reloads mission data from
     * the database once the service reports an update.
     */
    private BroadcastReceiver missionUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.fentaria.firecorps.BROADCAST_UPDATED_MISSION".equals(intent.getAction())) {
                final String uniqueId = intent.getStringExtra("EXTRA_INCIDENT_UNIQUE_ID");
                LogUtil.log("service broadcast mission updated :: " + uniqueId);

                // Broadcasts carry the incident id, so updates for any other incident stop here.
                if (!IncidentReplyActivity.this.uniqueId.equals(uniqueId)) {
                    LogUtil.log("service break :: " + IncidentReplyActivity.this.uniqueId);
                    return;
                }

                LogUtil.log("reload mission");
                reloadDbMissionData();
            }
        }
    };

    /**
     * Listens for the reload-map and reload-reply actions. Either one refetches incidents with
     * loadMission true, which then makes a dialog-backed mission request through
     * requestUpdateMission.
     */
    private BroadcastReceiver requestUpdateMissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateIncidentData(null, true);
        }
    };

    boolean pushInfomationFinished = false;

    /**
     * Polling step: onReceivedMissionData posts this after the configured span. Each run calls
     * updateMissionData, which ends in onReceivedMissionData again and reposts it.
     */
    private final Runnable missionUpdateRunner = new Runnable() {
        @Override
        public void run() {
            // The runner sits on the UI handler and can fire after finish(), so it must not start
            // network work for a closing screen.
            if (isFinishing()) {
                return;
            }

            updateMissionData();
        }
    };

    /**
     * Posted once the incident's auto-finish delay has passed, so the screen re-checks the mission
     * and notices the status change. onPause removes it through doUnregistReceiver.
     */
    final Runnable incidentFinishRunner = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            LogUtil.log("onMission Finish Time !!");
            onReceivedMissionData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;

        // After a recreation the id and any queued new intents come back from the bundle that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            uniqueId = savedInstanceState.getString(EXTRA_UNIQUE_ID);

            final ArrayList<Intent> intents = this.savedInstanceState.getParcelableArrayList(EXTRA_INTENT_QUEUE);
            if (intents != null) {
                for (Intent it : intents) {
                    intentLinkedQueue.add(it);
                }
            }
        }

        getActionBar().hide();

        // Lets a push-launched screen appear over the lock screen and dismiss the keyguard.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        {
            // The database is disposed in finally, so a failed load does not leave it open.
            IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
            try {
                incident = db.loadIncidentDetail(uniqueId);
                //送信メールの読み込み
                MailModel[] mails = db.loadMails(uniqueId);
                mail = mails.length > 0 ? mails[0] : null;
            } finally {
                db.dispose();
            }
        }

        // Without both records there is nothing to show, so the activity closes before any
        // layout or fragment is set up.
        if (mail == null || incident == null) {
            LogUtil.log("error datas");
            finish();
            return;
        }

        // The template is only read when the launch said one exists.
        if (hasResTemplate) {
            //返信テンプレートを取得
            IncidentReplyDatabase db = new IncidentReplyDatabase(this, DBType.Read);
            try {
                responseModel = db.loadResponceTemplate(uniqueId);
            } finally {
                db.dispose();
            }
        }

        boolean pushScreen = false;
        // The area's push-map setting is consulted only for push launches of incidents that are
        // not anpi and not marked MISTAKE. It is looked up by the sender municipality id.
        if (incident != null && pushMode && !incident.isAnpi() && incident.getStatus() != IncidentStatus.MISTAKE) {
            AreaDatabase db = new AreaDatabase(getSelf(), DBType.Read);

            try {
                pushScreen = db.loadPushScreen(incident.getSenderShikuchousonId());
            } finally {
                db.dispose();
            }
        }

        // Layout choice: with a template, the area setting picks map or reply-only. Without one,
        // an unfinished incident gets the no-reply layout and map mode is forced off, while a
        // finished one still gets the map if the area uses it.
        if (responseModel != null) {
            //返信データが存在している
            if (pushScreen) {
                //自治体ではプッシュ通知マップ機能を利用している
                setContentView(R.layout.activity_pushmap);
            } else {
                //返信のみ
                setContentView(R.layout.activity_pushreply);
            }
        } else {
            //返信も無い場合
            if (incident.getStatus() != IncidentStatus.FINISHED) {
                pushScreen = false;
                setContentView(R.layout.activity_pushnoreply);
            } else {
                //終了済みの場合
                if (pushScreen) {
                    setContentView(R.layout.activity_pushmap);
                } else {
                    setContentView(R.layout.activity_pushnoreply);
                }
            }
        }


        // On a recreation the FragmentManager restores the fragments itself, so they are only
        // added on a fresh start. startPushInfomation rebuilds them again on resume.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (pushScreen) {
                // add map fragment
                if (mapFragment == null) {
                    // Replaces whatever is in the content area and tags the map so it can be found
                    // later.
                    MapFragment fragment = MapSettingFragment.newMapFragment(getSelf());
                    ft.replace(R.id.content, mapFragment = fragment, MapSettingFragment.MAP_TAG);
                } else {
                    ft.attach(mapFragment);
                }

                // add diagram fragment
                if (mapInterfaceFragment == null) {
                    // Added on top of the map in the same container, so the interface overlays it.
                    ft.add(R.id.content, mapInterfaceFragment = Util.newFragment(ActionEventMapInterfaceFragment.class), ActionEventMapInterfaceFragment.TAG);
                } else {
                    ft.attach(mapInterfaceFragment);
                }
            } else {
                // The mail fragment is always shown off the map. The reply fragment is added only
                // when a template exists.
                ft.add(R.id.push_mail_area, mailFragment = Util.newFragment(PushMailFragment.class));
                if (responseModel != null) {
                    ft.add(R.id.push_reply_area, replyFragment = Util.newFragment(PushReplyFragment.class));
                }
            }

            ft.commit();
        }
    }

    /**
     * Besides the id and both flags, the pending intent queue is copied into an ArrayList, because
     * a Bundle stores Parcelable lists only in that form.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_UNIQUE_ID, uniqueId);
        outState.putBoolean(EXTRA_HAS_RESPTEMPLATE, hasResTemplate);
        outState.putBoolean(EXTRA_PUSHMODE, pushMode);

        ArrayList<Intent> intents = new ArrayList<>();
        for (Intent it : intentLinkedQueue) {
            intents.add(it);
        }
        outState.putParcelableArrayList(EXTRA_INTENT_QUEUE, intents);
    }

    /**
     * Every resume rebuilds the whole screen from the database, so changes made while the activity
     * was paused show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startPushInfomation();
    }

    /**
     * setIntent makes getIntent return the new intent, and the queue keeps it so it survives a
     * recreation through onSaveInstanceState.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        intentLinkedQueue.offer(getIntent());
    }

    /**
     * Receivers and the finish timer live only while resumed. A push-map build in
     * startPushInfomation registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        doUnregistReceiver();
    }

    /**
     * Unregistering first keeps a receiver from being registered twice when startPushInfomation
     * runs on repeated resumes.
     */
    private void doRegistReceiver() {
        doUnregistReceiver();

        registerReceiver(missionUpdatedReceiver, new IntentFilter("jp.fentaria.firecorps.BROADCAST_UPDATED_MISSION"));
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.fentaria.firecorps.ACTION_BROADCAST_RELOAD_MAP");
            filter.addAction("jp.fentaria.firecorps.ACTION_BROADCAST_REQUEST_RELOAD_REPLY");
            registerReceiver(requestUpdateMissionReceiver, filter);
        }
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, as after a build without
     * the map, and the catch swallows that.
     */
    private void doUnregistReceiver() {
        try {
            unregisterReceiver(missionUpdatedReceiver);
            unregisterReceiver(requestUpdateMissionReceiver);
            UIHandler.getInstance().removeCallbacks(incidentFinishRunner);
        } catch (Exception e) {

        }
    }

    /**
     * Closes without the window exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The polling runner may still be queued on the shared UI handler, and removing it keeps it
     * from firing after destruction.
     */
    @Override
    protected void onDestroy() {
        UIHandler.getInstance().removeCallbacks(missionUpdateRunner);
        super.onDestroy();
    }

    public Incident getIncident() {
        return incident;
    }

    public MailModel getMail() {
        return mail;
    }

    public IncidentResponseModel getResponseModel() {
        return responseModel;
    }


    /**
     * プッシュ通知などから読み直し、画面を再構築する。
     */
    void startPushInfomation() {
        {
            // Re-read on every build so pushes stored since the last build, such as those written
            // by pushAPI, are shown.
            IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
            try {
                incident = db.loadIncidentDetail(uniqueId);
                //送信メールの読み込み
                MailModel[] mails = db.loadMails(uniqueId);
                mail = mails.length > 0 ? mails[0] : null;
            } finally {
                db.dispose();
            }
        }

        if (mail == null || incident == null) {
            LogUtil.log("error datas");
            finish();
            return;
        }

        // For a finished incident the template is not reloaded. The layout choice below ignores
        // the template in that case.
        if (!incident.getStatus().isFinished() && hasResTemplate) {
            //返信テンプレートを取得
            IncidentReplyDatabase db = new IncidentReplyDatabase(this, DBType.Read);
            try {
                responseModel = db.loadResponceTemplate(uniqueId);
            } finally {
                db.dispose();
            }
        }

        boolean isPushMap = false;
        if (incident != null && pushMode && !incident.isAnpi() && incident.getStatus() != IncidentStatus.MISTAKE) {
            final AreaDatabase db = new AreaDatabase(getSelf(), DBType.Read);

            try {
                isPushMap = db.loadPushScreen(incident.getSenderShikuchousonId());
            } finally {
                db.dispose();
            }
        }

        getActionBar().hide();

        missionHelper = null;
        // Unlike onCreate, a finished incident or a missing template always gets the no-reply
        // layout here and never the map.
        if (incident.getStatus().isFinished() || responseModel == null) {
            isPushMap = false;
            setContentView(R.layout.activity_pushnoreply);
        } else {
            if (isPushMap) {
                setContentView(R.layout.activity_pushmap);
            } else {
                setContentView(R.layout.activity_pushreply);
            }
        }

        // The fragments are put in on every build, after a recreation too: setContentView above
        // dropped the views of those the FragmentManager restored.
        {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isPushMap) {
                // add map fragment
                if (mapFragment != null) {
                    // The old map and interface fragments are detached and fresh ones are created,
                    // so a map from an earlier build is not reused.
                    ft.detach(mapFragment);
                }
                ft.replace(R.id.content, mapFragment = MapSettingFragment.newMapFragment(getSelf()), MapSettingFragment.MAP_TAG);

                // add diagram fragment
                if (mapInterfaceFragment != null) {
                    ft.detach(mapInterfaceFragment);
                }
                ft.add(R.id.content, mapInterfaceFragment = Util.newFragment(ActionEventMapInterfaceFragment.class), ActionEventMapInterfaceFragment.TAG);
                // Starts the background mission service and asks for mission data at once, instead
                // of waiting for the first poll.
                MissionUpdateService.startService(this);
                updateMissionData();
            } else {
                // replace drops the fragments an earlier build (onCreate's or a previous resume's)
                // put in the same area.
                ft.replace(R.id.push_mail_area, mailFragment = Util.newFragment(PushMailFragment.class));
                if (!incident.getStatus().isFinished() && responseModel != null) {

                    ft.replace(R.id.push_reply_area, replyFragment = Util.newFragment(PushReplyFragment.class));
                }
            }
            ft.commit();
        }

        // Map mode turns on address display, listens for mission broadcasts and builds the
        // MissionHelper used by the mission methods below.
        if (isPushMap) {
            Analysis = true;
            //ミッション更新の受信を登録する
            doRegistReceiver();
            if (!incident.isFinished()) {
                LogUtil.log("post to finished timer");
                // Example: with an auto-finish delay of 60000 ms, incidentFinishRunner runs 61000
                // ms later. The extra second lets the finish time pass before the re-check.
                UIHandler.postDelayedUI(incidentFinishRunner, incident.getAutoFinishedDelay() + 1000L);
            }

            //ActionBarの更新
            updateActionbar();
            missionHelper = new MissionHelper(this, getSetting(), uniqueId);
        }

        // The wake lock turns the screen on, is released after one second, and ON_AFTER_RELEASE
        // keeps the screen lit a little longer. Adding hashCode to the tag gives each instance its
        // own tag.
        if (pushMode) {
            //プッシュ通知起動であれば、画面をONにする
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "tag" + hashCode());
            wakeLock.acquire();
            UIHandler.postDelayedUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Releasing a lock that is no longer held throws, and the catch swallows
                        // that.
                        wakeLock.release();
                    } catch (Exception e) {

                    }
                }
            }, 1000);

            //プッシュ通知なので サウンドを再生する
            getSetting().playNotification();

            //プッシュ通知なのでバイブレーションを起動する
            long vibeLong = getResources().getInteger(R.integer.vibe_long);
            // Pulse lengths come from integer resources, so the patterns can be tuned without code
            // changes.
            long vibeShort = getResources().getInteger(R.integer.vibe_short);
            long vibeStop = getResources().getInteger(R.integer.vibe_stop);

            long[] data;
            // Android patterns alternate off and on durations and begin with an off time, so the
            // leading 0 starts at once. Training plays six short pulses. A normal incident with a
            // template plays long, short, short, long, short, short. One without a template plays
            // short, short, long, long and ends with a long pause.
            if (incident.isTraining()) {
                //訓練パターン
                data = new long[]{0, vibeShort, vibeStop, vibeShort, vibeStop, vibeShort, vibeStop, vibeShort, vibeStop, vibeShort, vibeStop, vibeShort, vibeStop};
            } else {
                //通常パターン
                if (responseModel != null) {
                    data = new long[]{0, vibeLong, vibeStop, vibeShort, vibeStop, vibeShort, vibeStop, vibeLong, vibeStop, vibeShort, vibeStop, vibeShort, vibeStop};
                } else {
                    data = new long[]{0, vibeShort, vibeStop, vibeShort, vibeStop, vibeLong, vibeStop, vibeLong, vibeLong};
                }
            }
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(data, -1);
        }

        pushInfomationFinished = true;
    }

    /**
     * Activity側に返信文を投げる
     */
    public void onSendCompleted(MissionReplyModel replyModel, MissionModel missionModel) {
        writeDatabase(replyModel, missionModel);
    }

    /**
     * Persists a sent reply and the mission it returned; a null argument skips that write. The
     * progress indicator is pushed and popped in finally, so it is cleared even if a write throws.
     */
    void writeDatabase(MissionReplyModel replyModel, MissionModel missionModel) {
        try {
            pushProgress();

            if (replyModel != null) {
                IncidentReplyDatabase replyDatabase = new IncidentReplyDatabase(this, DBType.Write);
                try {
                    replyDatabase.update(replyModel);
                } finally {
                    replyDatabase.dispose();
                }
            }


            if (missionModel != null) {
                IncidentDatabase incidentDatabase = new IncidentDatabase(this, DBType.Write);
                try {
                    incidentDatabase.update(missionModel);
                } finally {
                    incidentDatabase.dispose();
                }
            }

            // Marking this incident as the last one replied to stops onReceivedMissionData from
            // scheduling further mission polls for it.
            getSetting().setLastReplyIncident(uniqueId);
            bootNextActivity(false);
        } finally {
            popProgress();
        }
    }

    /**
     * In push mode the detail screen opens next and is told to wait for a GPS position. The
     * dissmiss flag becomes EXTRA_OPEN_REPLYTAB, so dismissing opens the reply tab and a completed
     * send does not. The activity then returns RESULT_OK, finishes and starts the mission service.
     */
    public void bootNextActivity(boolean dissmiss) {
        if (pushMode) {
            //GCMモードであるので、詳細画面へ移行する。
            Intent next = IncidentDetailActivity.newIncidentPreviewIntent(this, incident, true);
            next.putExtra("EXTRA_WAIT_GPS_POSITION", true);
            next.putExtra("EXTRA_OPEN_REPLYTAB", dissmiss);
            startActivity(next);
        }

        setResult(RESULT_OK);
        finish();

        MissionUpdateService.startService(this);
    }

    /**
     * Closes without setting a result or opening another screen.
     */
    void clickCloseButton() {
        finish();
    }

    /**
     * Dismissing follows the same path as a completed send, with the reply tab opened next.
     */
    void clickDismissButton() {
        bootNextActivity(true);
    }

    /**
     * GCMから返信画面(自身)を表示させたか？
     *
     * @return GCMから開いた場合true
     */
    public boolean isPushMode() {
        return pushMode;
    }

    /**
     * 開くinitIntentを取得する
     */
    public static Intent newIntent(Context context, Incident incidentModel) {
        // Carries only the id, so pushMode and hasResTemplate keep their field defaults.
        Intent intent = new Intent(context, Util.annotation(IncidentReplyActivity.class));
        intent.putExtra(EXTRA_UNIQUE_ID, incidentModel.getUniqueId());
        return intent;
    }

    /**
     * GCMから開いたIntentを取得する
     */
    public static Intent newIntent(Context context, IncidentPushModel push) {
        // A push launch also turns on push mode and records whether the push carried a reply
        // template.
        Intent intent = new Intent(context, Util.annotation(IncidentReplyActivity.class));
        intent.putExtra(EXTRA_UNIQUE_ID, push.incident.uniqueId);
        intent.putExtra(EXTRA_PUSHMODE, true);
        intent.putExtra(EXTRA_HAS_RESPTEMPLATE, push.resp != null);
        return intent;
    }

    /**
     * Fetches the push payload for an incident and stores it. Invalid payloads are logged and
     * dropped. The incident is written, flagged and broadcast, and the screen is rebuilt in
     * finally even if a database step throws. A reply template, when present, is then stored.
     */
    protected void pushAPI(final String uniqueID) {
        ProgressModelRequestListener<IncidentPushModel> listener = new ProgressModelRequestListener<IncidentPushModel>(this, null) {
            @Override
            public void onSuccessResponse(IncidentPushModel response) {
                if (!response.valid()) {
                    Log.e("GCM", "incident push validate failed.");
                    return;
                }

                final Context context = IncidentReplyActivity.this.getBaseContext();
                final IncidentDatabase db = new IncidentDatabase(context, DBType.ReadWrite);
                try {
                    db.update(new IncidentModel[]{response.incident});
                    Incident incident = db.loadIncidentDetail(response.incident.uniqueId);
                    // Starts at 1 and adds the finish or start push bit by the pushed status. For
                    // example, a finished incident stores 1 | STATUS_INCIDENTFINISH_PUSH_BIT.
                    int notifyMode = 1;
                    {
                        if (response.incident.status.isFinished()) {
                            notifyMode |= Incident.STATUS_INCIDENTFINISH_PUSH_BIT;
                        } else {
                            notifyMode |= Incident.STATUS_INCIDENTSTART_PUSH_BIT;
                        }
                    }
                    db.addFlags(notifyMode, incident);

                    MissionUpdateService.broadcastUpdateMission(context, incident);
                } finally {
                    db.dispose();
                    startPushInfomation();
                }

                if (response.resp != null) {
                    //返信データがある
                    final IncidentReplyDatabase replyDatabase = new IncidentReplyDatabase(context, DBType.Write);
                    try {
                        replyDatabase.update(response.incident.uniqueId, response.resp);
                    } finally {
                        replyDatabase.dispose();
                    }
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
                // A retry makes a fresh request through the same method with the same id.
                pushAPI(uniqueID);
            }
        };
        // The request is sent through the user API with a progress dialog shown.
        listener.setRequest(getAPI().getUserAPI().pushAPI(listener, uniqueID)).showDialog();
    }


    /**
     * Shows the action bar with the incident's icon and title. For incidents of type Other whose
     * overview contains any of the three listed phrases, the municipality icon is used instead.
     */
    void updateActionbar() {
        //ステータス表示
        getActionBar().show();
        setActionbarTitle(incident.getIncidentDrawableId(), incident.getActionbarTitle());

        //広域自治体の場合
        if (incident.getType() == IncidentType.Other) {
            if (incident.getOverview().indexOf("土砂災害警戒情報") != -1 || incident.getOverview().indexOf("指定河川洪水予報") != -1 || incident.getOverview().indexOf("避難勧告・指示情報") != -1) {
                setActionbarTitle(incident.getIncidentMunicipalityDrawableId(), incident.getActionbarTitle());
            }
        }
    }

    /**
     * 出動情報を受け取ったときに呼びだされる。
     */
    protected void onReceivedMissionData() {
        // Nothing is drawn until a mission is cached.
        MissionModel mission = missionHelper.getMissionCache();
        if (mission == null) {

            return;
        }

        LogUtil.log("onReceivedMissionData");

        // The position is loaded once: a distribution incident with nonzero latitude and longitude
        // uses its own coordinates. If either coordinate is 0, or for other incidents, the stored
        // location is read from the database.
        if (incidentLocation == null) {
            final Incident incident = getIncident();
            if (incident.isDistribution()) {
                if (incident.getLng() != 0 && incident.getLat() != 0) {
                    LocationModel loc = new LocationModel();
                    loc.latitude = incident.getLat();
                    loc.longitude = incident.getLng();
                    incidentLocation = loc;
                } else {
                    final IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
                    incidentLocation = db.loadLocation(uniqueId);
                    db.dispose();
                }
            } else {
                final IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
                incidentLocation = db.loadLocation(uniqueId);
                db.dispose();
            }
        }

        // Any queued poll is removed first, so at most one missionUpdateRunner is pending after
        // this method reposts it.
        UIHandler.getInstance().removeCallbacks(missionUpdateRunner);
        // The map is only redrawn when both the map and its interface fragment exist, which
        // happens in push-map mode.
        if (mapInterfaceFragment != null && mapFragment != null) {
            mapInterfaceFragment.update(getIncident(), mission, incidentLocation);
        }

        if (incident == null) {
            IncidentDatabase incidentDatabase = new IncidentDatabase(this, DBType.Read);
            try {
                incident = incidentDatabase.loadIncidentDetail(uniqueId);
            } finally {
                incidentDatabase.dispose();
            }
        }

        // Address label: an empty parsed name shows a fixed placeholder. An inaccurate location or
        // Analysis false shows blank, and otherwise the parsed name appears.
        AQuery q = new AQuery(this).id(R.id.incident_map_address);
        if (GameUtil.isEmpty(mission.parsedLocationName)) {
            q.text("不明");
        } else {
            if (incidentLocation != null && incidentLocation.inaccuracy) {
                q.text("");
            } else {
                if (!Analysis) {
                    q.text("");
                } else {
                    q.text(mission.parsedLocationName);
                }
            }
        }

        q.id(R.id.incident_updatedtime).text(Util.toString(mission.updatedDate));

        // A mission status that differs from the stored incident triggers an incident refresh,
        // which then requests the mission again. An equal status just schedules the next poll.
        if (mission.status != incident.getStatus()) {
            //ステータスに異常があるので更新する
            updateIncidentData(null, false);
        } else {
            LogUtil.log("request mission update");
            // ステータスに更新はない。ミッションのみ更新されている。
            // そのため、次回ミッション更新を予約する。
            // ただし、最後に返信した緊急情報であれば、ミッション更新は予約しない。
            if (!getSetting().isLastReplyIncident(uniqueId)) {
                UIHandler.postDelayedUI(missionUpdateRunner, getSetting().getMissionIncidentUpdateSpanMS());
            }
        }

        // Still no position while address display is on. Coordinates on a distribution incident
        // are saved directly; otherwise the sender municipality name plus parsed address is
        // geocoded. Both paths end in writeDatabase(LocationModel), which calls this method again
        // with the location set, so this branch is not re-entered.
        if (incidentLocation == null && Analysis) {
            final Incident incident = getIncident();
            if (incident.isDistribution()) {
                if (incident.getLng() != 0 && incident.getLat() != 0) {
                    LocationModel loc = new LocationModel();
                    loc.latitude = incident.getLat();
                    loc.longitude = incident.getLng();
                    writeDatabase(loc);
                } else {
                    updateIncidentLocation(incident.getSenderShikuchousonName() + incident.getpureParsedAddress(), null);
                }
            } else {
                updateIncidentLocation(incident.getSenderShikuchousonName() + incident.getpureParsedAddress(), null);
            }
        }
    }

    /**
     * Locationを見つける
     */
    protected void updateIncidentLocation(final String fullText, RequestSave save) {
        // Geocodes the text through the map API. Analysis takes the result's location-type check,
        // and only a passing result is saved and redrawn. The save state is passed back in on
        // retry.
        if (!isExist()) {
            return;
        }
        LogUtil.log(String.format("find locale[%s]", fullText));

        ProgressModelRequestListener<GoogleGeocodingResultModel> listener = new ProgressModelRequestListener<GoogleGeocodingResultModel>(this, save) {
            @Override
            public void onSuccessResponse(GoogleGeocodingResultModel response) {
                Analysis = GoogleGeocodingResultModel.pickLocationType(response);
                if (Analysis) {
                    LocationModel loc = GoogleGeocodingResultModel.pickLocation(response);
                    LogUtil.log(String.format("received loc(%f, %f)", (float) loc.latitude, (float) loc.longitude));
                    writeDatabase(loc);
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
                updateIncidentLocation(fullText, save);
            }
        };
        listener.setRequest(getAPI().getMapAPI().getLocation(listener, fullText)).showDialog();
    }

    /**
     * 出動地点を書き込む
     */
    void writeDatabase(LocationModel locationModel) {
        // Stores the position for this incident, caches it and redraws. Because incidentLocation
        // is now set, the redraw does not geocode again.
        if (!isExist()) {
            return;
        }

        try {
            pushProgress();
            IncidentDatabase db = new IncidentDatabase(getSelf(), DBType.Write);
            db.update(uniqueId, locationModel);
            db.dispose();

            this.incidentLocation = locationModel;

            onReceivedMissionData();
        } finally {
            popProgress();
        }
    }

    /**
     * 受信したミッション情報をUI側にセットする。
     */
    public void reloadDbMissionData() {
        // Called from the mission broadcast. Passing true to getMissionCache forces it to reload
        // from the database before the incident is re-read and the screen redrawn.
        if (!isExist()) {
            return;
        }

        missionHelper.getMissionCache(true);

        incident = IncidentDatabase.loadIncident(this, uniqueId);
        onReceivedMissionData();
    }

    /**
     * Databaseから緊急情報を取得し、通信を開始する
     */
    protected void updateIncidentData(RequestSave save, final boolean loadMission) {
        // Fetches incident histories changed since the newest modification date in the database,
        // and skips this when the incident has already finished. The request auto-retries, and no
        // progress dialog is shown for it.
        if (!isExist()) {
            return;
        }
        LogUtil.log("update incident");

        //終了したミッションを通信する必要はない。
        if (incident.isFinished()) {
            return;
        }

        Date lastDate;
        {
            IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
            lastDate = db.getIncidentLastModifiedDate();
            db.dispose();
        }

        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, save) {
            @Override
            public void onSuccessResponse(IncidentModel[] response) {
                if (!IncidentReplyActivity.this.isExist()) {
                    return;
                }

                IncidentDatabase db = new IncidentDatabase(IncidentReplyActivity.this.getSelf(), DBType.Write);
                db.update(response);
                incident = db.loadIncidentDetail(uniqueId);

                db.dispose();

                // loadMission true comes from the reload broadcast and uses the dialog-backed
                // request without auto-retry. false uses the regular update path.
                if (loadMission) {
                    requestUpdateMission();
                } else {
                    updateMissionData();
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
                updateIncidentData(save, loadMission);
            }

            @Override
            protected boolean isAutoRetry() {
                return true;
            }
        };
        listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, lastDate));
    }

    /**
     * 指令情報を取得する
     */
    public void updateMissionData() {
        if (!isExist()) {
            return;
        }

        // A finished incident whose mission is already cached needs no more fetching.
        if (missionHelper.getMissionCache() != null && incident.isFinished()) {
            //既に終息済みなので更新しない
            LogUtil.log(String.format("finished mission :: %s", uniqueId));
            return;
        }

        // Without a mission there is nothing to fetch, so the incident itself is refreshed. That
        // refresh comes back here once its response is stored.
        if (!incident.isMission()) {
            //ミッション情報が無いということは、ミッション情報を更新したところで何の情報も得られない。
            updateIncidentData(null, false);
            return;
        }

        missionHelper.requestUpdate(new MissionHelper.MissionListener() {
            @Override
            public void onMissionUpdated(MissionHelper helper, MissionModel missionModel) {
                writeDatabase(missionModel);
            }

            @Override
            public boolean isDialogShowing() {
                // Only the first request, with no updates done yet, shows a dialog. Later polls
                // run quietly and auto-retry.
                return missionHelper.getUpdateNum() == 0;
            }

            @Override
            public boolean isAutoRetry() {
                return missionHelper.getUpdateNum() > 0;
            }
        }, getCurrentLocation());
    }


    /**
     * Same fetch as updateMissionData but always with a dialog and without auto-retry, and without
     * the finished or no-mission checks.
     */
    void requestUpdateMission() {
        if (!isExist()) {
            return;
        }
        missionHelper.requestUpdate(new MissionHelper.MissionListener() {
            @Override
            public void onMissionUpdated(MissionHelper helper, MissionModel missionModel) {
                writeDatabase(missionModel);
            }

            @Override
            public boolean isDialogShowing() {
                return true;
            }

            @Override
            public boolean isAutoRetry() {
                return false;
            }
        }, getCurrentLocation());
    }

    /**
     * Taken from the map interface fragment, so it is null whenever the map layout is not in use.
     */
    Location getCurrentLocation() {
        if (mapInterfaceFragment != null) {
            return mapInterfaceFragment.getLastLocationDirect();
        } else {
            return null;
        }
    }

    /**
     * 取得したミッションを書き込む
     */
    void writeDatabase(MissionModel missionModel) {
        // The helper stores the mission. The incident is re-read because the write may change its
        // status, and the screen is then redrawn.
        if (!isExist()) {
            return;
        }
        missionHelper.writeDatabase(missionModel);
        incident = IncidentDatabase.loadIncident(this, uniqueId);

        onReceivedMissionData();
    }
}

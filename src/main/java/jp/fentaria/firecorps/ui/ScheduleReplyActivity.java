/*
 * Shows a stored schedule entry as a message with a set of reply choices, and records the chosen
 * answer. When opened from a push it also wakes the screen and vibrates. onCreate takes the
 * schedule id and group id from the saved state when there is one (otherwise the fields must
 * already hold them), loads the ScheduleItem from ScheduleDatabase and builds a MailModel and an
 * IncidentResponseModel that the fragments can read through the public getters. After a reply is
 * sent, onSendCompleted leads to writeDatabase. That method stores the reply, marks the entry
 * answered, requests answerSchedule and ends in bootNextActivity, which finishes the screen.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.db.ScheduleReplyDatabase;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.model.push.SchedulePushModel;
import jp.fentaria.firecorps.ui.schedule.push.PushMailFragment;
import jp.fentaria.firecorps.ui.schedule.push.PushReplyFragment;
import jp.fentaria.firecorps.util.Util;

public class ScheduleReplyActivity extends BaseActivity {
    public static final int RESULT_ANSWER = 0x3106;

    /**
     * Key of the entry inside the group's ScheduleDatabase; onCreate, writeDatabase and
     * bootNextActivity each load the entry again by this id.
     */
    String uniqueId;

    String groupId;

    /**
     * When true, startPushInfomation alerts the user and bootNextActivity opens
     * ScheduleDetailTabActivity; of the two newIntent factories only the push-model one sets this
     * extra.
     */
    boolean pushMode = false;

    ScheduleModel schedule;

    MailModel mail;

    IncidentResponseModel responseModel;

    PushMailFragment mailFragment;

    PushReplyFragment replyFragment;

    /**
     * The same key strings serve as intent extras and as saved-state keys, so newIntent and
     * onSaveInstanceState write under matching names.
     */
    static final String EXTRA_UNIQUE_ID = "EXTRA_UNIQUE_ID";
    static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    static final String EXTRA_PUSHMODE = "EXTRA_PUSHMODE";

    static final String EXTRA_INTENT_QUEUE = "EXTRA_INTENT_QUEUE";

    /**
     * Intents delivered through onNewIntent, in arrival order, carried across recreation by
     * onSaveInstanceState and onCreate.
     */
    private final ConcurrentLinkedQueue<Intent> intentLinkedQueue = new ConcurrentLinkedQueue<>();

    PowerManager powerManager;

    Vibrator vibrator;

    /**
     * Null on a fresh start and non-null after recreation; onCreate uses this to decide whether to
     * add fragments.
     */
    Bundle savedInstanceState;

    /**
     * Set once the wake-up and vibration have run, so an instance that restores it as true does
     * not alert a second time.
     */
    boolean pushInfomationFinished = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        if (savedInstanceState != null) {
            this.uniqueId = savedInstanceState.getString(EXTRA_UNIQUE_ID);
            this.groupId = this.savedInstanceState.getString(EXTRA_GROUP_ID);

            // Refills the queue in the order onSaveInstanceState wrote it; a missing list leaves
            // the queue empty.
            ArrayList<Intent> list = savedInstanceState.getParcelableArrayList(EXTRA_INTENT_QUEUE);
            if (list != null) {
                for (Intent intent : list) {
                    this.intentLinkedQueue.add(intent);
                }
            }
        }

        getActionBar().hide();
        // Lets the screen appear over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(0
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        {
            // Read-only handle opened just long enough to load the entry and disposed at once;
            // later steps use the models taken from it.
            ScheduleDatabase database = new ScheduleDatabase(this, groupId, DBType.Read);
            ScheduleItem item = database.load(uniqueId);
            database.dispose();

            schedule = item.getModel();

            // Maps the schedule onto a MailModel: title stays title, viewBody becomes message and
            // createDate becomes date.
            MailModel mailModel = new MailModel();
            mailModel.title = item.getModel().title;
            mailModel.message = item.getModel().viewBody;
            mailModel.date = item.getModel().createDate;
            mail = mailModel;

            // 選択肢作成
            List<String> answers = item.getModel().answers;
            // One option per string in answers, in list order, each built with the arguments
            // false, true, -1; an empty list gives a response that holds only the prompt message.
            IncidentResponseModel res = new IncidentResponseModel();
            res.message = "返答しますか？";
            for (String answer : answers) {
                res.requests.add(new IncidentResponseModel.IncidentAnswerModel(answer, false, true, -1));
            }

            responseModel = res;
        }

        setContentView(R.layout.activity_pushreply);

        // 必要情報が存在しない場合、即座にActivityを殺す
        if (mail == null || schedule == null) {
            LogUtil.log("error datas");
            finish();
            return;
        }

        // フラグメント表示
        if (savedInstanceState == null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.add(R.id.push_mail_area, mailFragment = Util.newFragment(PushMailFragment.class));
            if (responseModel != null) {
                // 返信フラグメントを追加
                transaction.add(R.id.push_reply_area, replyFragment = Util.newFragment(PushReplyFragment.class));
            }
            transaction.commit();
        }

        // Runs on every creation. pushMode and the restored pushInfomationFinished flag decide
        // whether the screen is woken and the device vibrates.
        startPushInfomation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both ids must survive recreation because onCreate reloads the entry from them.
        outState.putString(EXTRA_UNIQUE_ID, this.uniqueId);
        outState.putString(EXTRA_GROUP_ID, this.groupId);
        outState.putBoolean(EXTRA_PUSHMODE, this.pushMode);

        // Copied into an ArrayList because Bundle stores parcelable lists only in that type.
        ArrayList<Intent> list = new ArrayList<>();
        for (Intent intent : this.intentLinkedQueue) {
            list.add(intent);
        }
        outState.putParcelableArrayList(EXTRA_INTENT_QUEUE, list);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so getIntent returns the new intent, and that intent is what gets
        // queued.
        this.setIntent(intent);
        this.intentLinkedQueue.offer(this.getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the close happens with no transition animation.
        this.overridePendingTransition(0, 0);
    }

    public ScheduleModel getSchedule() {
        return schedule;
    }

    public MailModel getMail() {
        return mail;
    }

    public IncidentResponseModel getResponseModel() {
        return responseModel;
    }

    /**
     * プッシュ通知
     */
    void startPushInfomation() {
        // Does nothing outside push mode, and at most once per instance thanks to the flag set at
        // the end.
        if (this.pushMode && !this.pushInfomationFinished) {
            // 画面の点灯を伴って通知を行う
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE
                    , "tag" + hashCode());

            wakeLock.acquire();
            // Released after 1000 ms on the UI handler; any exception from release is swallowed.
            UIHandler.postDelayedUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        wakeLock.release();
                    } catch (Exception e) {

                    }
                }
            }, 1000);

            getSetting().playNotification();

            // Durations in milliseconds, read from integer resources.
            long vibeLong = getResources().getInteger(R.integer.vibe_long);
            long vibeShort = getResources().getInteger(R.integer.vibe_short);
            long vibeStop = getResources().getInteger(R.integer.vibe_stop);
            // Alternates off and on times, starting with no delay: long, short, short, then long,
            // short, short again, each on-period followed by a stop gap.
            long[] pattern = {
                    0,
                    vibeLong, vibeStop,
                    vibeShort, vibeStop, vibeShort, vibeStop,
                    vibeLong, vibeStop,
                    vibeShort, vibeStop, vibeShort, vibeStop,
            };

            // Repeat index -1 plays the pattern once, with no looping.
            vibrator.vibrate(pattern, -1);
            this.pushInfomationFinished = true;
        }
    }

    /**
     * Requests openSchedule for the current schedule with a progress dialog; the success and retry
     * callbacks do nothing.
     */
    void connectOpenSchedule(RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel response) {

            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volley) {

            }
        };
        listener.setRequest(getAPI().getAreaAPI().openSchedule(listener, this.schedule))
                .showDialog();
    }

    /**
     * Runs once a reply has been sent and hands both models on to writeDatabase.
     */
    public void onSendCompleted(MissionReplyModel reply, MissionModel receive) {
        this.writeDatabase(reply, receive);
    }

    /**
     * 選択結果を送信する
     */
    void writeDatabase(MissionReplyModel reply, MissionModel receive) {
        // pushProgress here and popProgress in finally always pair up, even when a database step
        // throws.
        try {
            pushProgress();
            // With a null reply nothing is stored or sent, and the flow goes straight on to
            // bootNextActivity.
            if (reply != null) {
                // 選択結果を書き込む
                ScheduleReplyDatabase database;
                database = new ScheduleReplyDatabase(this, DBType.Write);
                try {
                    // Each database is disposed in finally so a failed update does not leave it
                    // open.
                    database.update(reply);
                } finally {
                    database.dispose();
                }

                // 回答済み扱いにする
                ScheduleDatabase scheduleDatabase;
                scheduleDatabase = new ScheduleDatabase(this, groupId, DBType.Write);

                try {
                    ScheduleItem item = scheduleDatabase.load(uniqueId);
                    // Reloads the entry instead of reusing schedule, then sets the answered flag
                    // in its extra data before writing it back.
                    item.getExtra().answered = true;
                    scheduleDatabase.update(item);
                } finally {
                    scheduleDatabase.dispose();
                }
            }

            // On success this listener closes the activity; it is built with a null RequestSave.
            ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, null) {
                @Override
                public void onSuccessResponse(VoidModel response) {
                    ScheduleReplyActivity.this.finish();
                }

                @Override
                protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volley) {

                }
            };
            if (reply != null) {
                // Sends the reply's uniqueId and the chosen answer string.
                listener.setRequest(getAPI().getAreaAPI().answerSchedule(listener, reply.uniqueId, reply.answer.answer))
                        .showDialog();
            }

            // Called right after the request is issued, not from its callback, so it runs whatever
            // the server returns.
            bootNextActivity();
        } finally {
            popProgress();
        }
    }

    /**
     * 次のActivityを起動する
     */
    public void bootNextActivity() {
        // Only push mode goes on to the detail tabs, using the entry as read from the database at
        // that point.
        if (this.pushMode) {
            ScheduleDatabase database;
            database = new ScheduleDatabase(this, this.groupId, DBType.Read);

            try {
                ScheduleItem item = database.load(uniqueId);
                this.startActivity(ScheduleDetailTabActivity.newIntent(this, groupId, item));
            } finally {
                database.dispose();
            }
        }

        // RESULT_OK is set in both modes, so a caller that started this screen for a result sees
        // it as completed.
        this.setResult(Activity.RESULT_OK);
        finish();
    }

    void clickCloseButton() {
        finish();
    }

    /**
     * 他Activityを開くためのIntentを作成する
     */
    public static Intent newIntent(Context context, String uniqueId, String groupId) {
        // Sets no push-mode extra, so the screen opens without alerting and closes without opening
        // the detail screen.
        Intent intent = new Intent(context, Util.annotation(ScheduleReplyActivity.class));
        intent.putExtra(EXTRA_UNIQUE_ID, uniqueId);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        return intent;
    }

    /**
     * 他Activityを開くためのIntentを作成する
     */
    public static Intent newIntent(Context context, SchedulePushModel model) {
        Intent intent = new Intent(context, Util.annotation(ScheduleReplyActivity.class));
        intent.putExtra(EXTRA_UNIQUE_ID, model.schedule.uniqueId);
        intent.putExtra(EXTRA_GROUP_ID, model.groupId);
        // Push start: turns on the alert in onCreate and the detail screen after answering.
        intent.putExtra(EXTRA_PUSHMODE, true);
        return intent;
    }
}

/*
 * Turns Firebase data messages into local database updates and status-bar notifications.
 * onMessageReceived reads the push type and the JSON model from the message data and dispatches to
 * one of three handlers. Plain messages only notify. Incident pushes update the incident and reply
 * databases and notify once per start or finish state. Schedule pushes store the schedule, mark it
 * opened and notify. Extending MyFirebaseInstanceIDService lets this one service also handle token
 * refreshes.
 */
package jp.fentaria.firecorps.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.firebase.messaging.RemoteMessage;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.IncidentReplyDatabase;
import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.push.IncidentPushModel;
import jp.fentaria.firecorps.model.push.MessagePushModel;
import jp.fentaria.firecorps.model.push.PushType;
import jp.fentaria.firecorps.model.push.SchedulePushModel;
import jp.fentaria.firecorps.ui.IncidentReplyActivity;
import jp.fentaria.firecorps.ui.ScheduleReplyActivity;
import jp.fentaria.firecorps.util.JSON;

import org.json.JSONObject;

/**
 * メッセージの受信時に呼ばれる
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Context context = getApplicationContext();

        String pushType = "";
        String model = "";

        try {
            // The data map's string form is parsed as a JSON object. GCMKEY_PUSHTYPE selects the
            // handler, and GCMKEY_MODEL holds the payload, which keeps its initial value if that
            // key is missing.
            String strMessage = remoteMessage.getData().toString();
            JSONObject jsonMessage = new JSONObject(strMessage);
            pushType = (String) jsonMessage.get("GCMKEY_PUSHTYPE");
            try {
                model = jsonMessage.get("GCMKEY_MODEL").toString();
            }catch (Exception e){}
        } catch (Exception e) {
            // ignore
        }

        try {
            // If parsing fails, pushType keeps its initial value, which names no PushType
            // constant, so valueOf throws. That error, a null type (the switch throws) or a bad
            // model is caught and logged, and no notification is shown.
            switch (getType(pushType)) {
                case MESSAGE:
                    onReceiveMessage(context, JSON.decode(model, MessagePushModel.class));
                    break;

                case INCIDENT:
                    onReceiveIncident(context, JSON.decode(model, IncidentPushModel.class));
                    break;

                case SCHEDULE:
                    onReceiveSchedule(context, JSON.decode(model, SchedulePushModel.class));
                    break;
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    /**
     * Returns null for null input and throws IllegalArgumentException for any name that is not a
     * PushType constant.
     */
    public static PushType getType(String pushType) {
        if (pushType == null) {
            return null;
        }
        return PushType.valueOf(pushType);
    }

    void onReceiveMessage(Context context, @NonNull MessagePushModel messagePushModel) {
        channelNotification(context, null, "FCめ組", messagePushModel.message);
    }

    /**
     * プッシュ通知を行って良いエリアの場合はtrue
     */
    boolean isPushArea(Context context, @NonNull IncidentPushModel incidentPushModel) {
        String parsedAddress = incidentPushModel.incident.parsedAddress;
        // A missing address or parsed address counts as inside the push area.
        if (incidentPushModel.incident.address == null) {
            return true;
        }

        if (parsedAddress == null) {
            return true;
        }

        if (incidentPushModel.incident.type == IncidentType.Anpi) {
        }

        return true;
    }

    /**
     * インシデントのプッシュを受け取った場合
     */
    void onReceiveIncident(Context context, @NonNull IncidentPushModel incidentPushModel) {
        if (!incidentPushModel.valid()) {
            // 非互換のためスキップ
            return;
        }

        // インシデント情報を更新
        int pushFlag;
        {
            IncidentDatabase database = new IncidentDatabase(context, DBType.ReadWrite);
            try {
                // The pushed incident is stored first, so loadIncidentDetail finds it even when
                // this push is the first the device has seen of it.
                database.update(new IncidentModel[]{incidentPushModel.incident});

                Incident incident = database.loadIncidentDetail(incidentPushModel.incident.uniqueId);

                // 解決済み(8) or ミッション(4)のフラグを選ぶ
                pushFlag = incidentPushModel.incident.status.isFinished()
                        ? Incident.STATUS_INCIDENTFINISH_PUSH_BIT
                        : Incident.STATUS_INCIDENTSTART_PUSH_BIT;

                // A repeated push for the same state returns here. The finally block still
                // disposes the database, and the reply write and the notification are skipped.
                if (incident.isPushBooted(pushFlag)) {
                    // プッシュ通知ブート済である
                    LogUtil.log(incident.getUniqueId() + " is push booted");
                    return;
                }

                // プッシュ済みフラグ(1)を付与する
                database.addFlags(1 | pushFlag, incident);

                // Sent before the replies are written; receivers get the incident's unique id.
                MissionUpdateService.broadcastUpdateMission(context, incident);
            } finally {
                database.dispose();
            }
        }

        // インシデントの返信を書き込む
        if (incidentPushModel.resp != null) {
            // Replies are written only when the push carries them, through a separate write-mode
            // database.
            IncidentReplyDatabase database = new IncidentReplyDatabase(context, DBType.Write);
            try {
                database.update(incidentPushModel.incident.uniqueId, incidentPushModel.resp);
            } finally {
                database.dispose();
            }
        }

        // 配信エリアに含まれている場合
        if (isPushArea(context, incidentPushModel)) {
            // Incidentに変化があったので新たにPush通知を行う
            channelNotification(context, PendingIntent.getActivity(context, incidentPushModel.incident.uniqueId.hashCode(), IncidentReplyActivity.newIntent(context, incidentPushModel), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), incidentPushModel.incident.mails.get(0).title, incidentPushModel.incident.mails.get(0).message);
        } else {
            Log.e("GCM", "not push area");
        }
    }

    /**
     * スケジュールの更新があった場合
     */
    void onReceiveSchedule(Context context, @NonNull SchedulePushModel scheduleModel) {
        if (!scheduleModel.valid()) {
            // 非互換のためスキップ
            return;
        }

        {
            // Scheduleを更新する
            ScheduleDatabase database = new ScheduleDatabase(context, scheduleModel.groupId, DBType.ReadWrite);
            try {
                database.update(new ScheduleModel[]{scheduleModel.schedule});

                // The schedule is loaded back after the update so its extra data can be changed
                // and written again.
                ScheduleItem item = database.load(scheduleModel.schedule.uniqueId);
                item.getExtra().opened = true;  // 新規扱いで「未読」通知がされているので、開いた扱いにする
                database.update(item);
            } finally {
                database.dispose();
            }
        }

        // As with incidents, the schedule id's hashCode keeps each schedule's tap intent separate.
        channelNotification(context, PendingIntent.getActivity(context, scheduleModel.schedule.uniqueId.hashCode(), ScheduleReplyActivity.newIntent(context, scheduleModel), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), scheduleModel.schedule.title, scheduleModel.schedule.viewBody);
    }

    /**
     * pi may be null, as for message pushes, and then the notification has no tap action. Every
     * path posts with an id taken from the low 32 bits of System.currentTimeMillis(), so
     * notifications posted in different milliseconds stack instead of replacing each other.
     */
    void channelNotification(Context context, PendingIntent pi, String title, String message) {
        int appIcon;

        // Android Lollipop向けに白抜き単色アイコンを使う
        if (Build.VERSION.SDK_INT >= 21) {
            appIcon = R.drawable.ic_statusbar5;
        } else {
            appIcon = R.drawable.ic_statusbar;
        }

        // Three paths by API level. From O, the notification goes to a high-importance channel and
        // shows the title and message directly. From 17 up to O, a fixed app label is the
        // collapsed title with the title as text, and the big-text view shows both. Below 17, only
        // the app label and the title are shown.
        if (Build.VERSION.SDK_INT >= 17) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.channel_name);
                String id = getString(R.string.channel_id);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Creating a channel with an id that already exists updates that channel rather
                // than adding another, so this can run on every notification.
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);

                mChannel.setLightColor(Color.BLUE);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mChannel.enableVibration(true);

                notificationManager.createNotificationChannel(mChannel);

                notificationManager.createNotificationChannel(mChannel);

                // The channel id ties this notification to the channel registered just above.
                NotificationCompat.Builder localNotificationBuilder =
                        new NotificationCompat.Builder(context,id)
                                .setSmallIcon(appIcon)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setWhen(System.currentTimeMillis())
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setLights(Color.BLUE, 1000, 1000)
                                .setContentIntent(pi)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setCategory("msg")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                // 通知するっ！！
                notificationManager.notify((int) System.currentTimeMillis(), localNotificationBuilder.build());
            } else {
                NotificationCompat.Builder localNotificationBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(appIcon)
                                .setContentTitle("FCめ組")
                                .setContentText(title)
                                .setWhen(System.currentTimeMillis())
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setLights(Color.BLUE, 1000, 1000)
                                .setAutoCancel(true)
                                .setContentIntent(pi);

                // BigTextStyle wraps the builder, so build() on the style returns the notification
                // with the expanded title, text and summary.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(localNotificationBuilder);
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.bigText(message);
                bigTextStyle.setSummaryText("FCめ組");

                // 通知するっ！！
                notificationManager.notify((int) System.currentTimeMillis(), bigTextStyle.build());
            }
        } else {
            // Below API 17 the platform builder is used, with default lights, and getNotification
            // builds the result.
            Notification.Builder localNotificationBuilder =
                    new Notification.Builder(context);

            localNotificationBuilder.setContentIntent(pi);
            localNotificationBuilder.setContentTitle("FCめ組");
            localNotificationBuilder.setContentText(title);
            localNotificationBuilder.setWhen(System.currentTimeMillis());
            localNotificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            localNotificationBuilder.setAutoCancel(true);
            localNotificationBuilder.setSmallIcon(appIcon);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) System.currentTimeMillis(), localNotificationBuilder.getNotification());
        }
    }

}

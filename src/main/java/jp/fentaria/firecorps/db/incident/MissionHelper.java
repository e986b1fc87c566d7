/*
 * Keeps a cache of one incident's mission and sends that mission's replies to the server.
 * requestUpdate runs on the UI thread: it builds a reply from the last stored answer plus an
 * optional device location and sends it through IncidentAPI. The listener it creates passes
 * results to a MissionListener and calls requestUpdate again on retry or error. writeDatabase runs
 * off the UI thread: it sorts members, stores the mission and the user's own reply, then replaces
 * the cache and increments updateNum under lock. getMissionCache reloads from IncidentDatabase
 * whenever the cache is null.
 */
package jp.fentaria.firecorps.db.incident;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.api.IncidentAPI;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.api.request.ModelRequest;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.IncidentReplyDatabase;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.ui.BaseActivity;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

/**
 * 指令情報のアップデート統制を行う
 */
public class MissionHelper {
    /**
     * 更新リスナー
     */
    public interface MissionListener {
        /**
         * 更新されたら呼び出される
         *
         * @param helper
         * @param mission
         */
        public void onMissionUpdated(MissionHelper helper, MissionModel mission);

        /**
         * ダイアログを表示するならtrueを返す
         *
         * @return trueが返されたら表示を行う
         */
        public boolean isDialogShowing();

        /**
         * 自動リトライを行う場合、trueを返す
         * @return
         */
        public boolean isAutoRetry();
    }

    /**
     * unique id
     */
    final String incidentId;

    /**
     * 更新番号
     */
    int updateNum;


    /**
     * 親のコンテキスト
     */
    final Context context;

    /**
     * ユーザデータ
     */
    final Setting setting;

    /**
     * Null means the next getMissionCache call loads from IncidentDatabase. It is guarded by lock
     * together with updateNum.
     */
    MissionModel missionCache = null;

    final Object lock = new Object();

    public MissionHelper(Context self, Setting setting, String incidentId) {

        this.context = self;
        this.setting = setting;
        this.incidentId = incidentId;
    }

    /**
     * 最後に取得した返信事実を返す
     *
     * @return 最後に取得した返信事実
     */
    public MissionReplyModel loadLastReply() {
        // Opens a read connection for each call and disposes it in finally, including when no
        // answer is found.
        IncidentReplyDatabase db = new IncidentReplyDatabase(context, DBType.Read);
        try {
            Pair answer = db.loadAnswer(incidentId);
            if (answer == null) {
                return null;
            }

            // The second element of the pair from loadAnswer is cast to MissionReplyModel; any
            // other type there throws ClassCastException.
            return (MissionReplyModel) answer.second;
        } finally {
            db.dispose();
        }
    }

    /**
     * 更新番号を返す
     *
     * @return
     */
    public int getUpdateNum() {
        // Increases by one after each completed writeDatabase, so a caller can compare two values
        // to tell whether a new write happened.
        synchronized (lock) {
            return updateNum;
        }
    }

    /**
     * 指令情報キャッシュを取得する
     *
     * @return
     */
    public MissionModel getMissionCache(boolean reload) {
        // Clearing and reloading take the lock separately, so a writeDatabase that runs between
        // them sets the cache and the reload reads no database.
        synchronized (lock) {
            if (reload) {
                missionCache = null;
            }
        }
        return getMissionCache();
    }

    /**
     * 指令情報キャッシュを取得する
     *
     * @return
     */
    public MissionModel getMissionCache() {
        synchronized (lock) {
            // The database is read while the lock is held, so concurrent callers wait instead of
            // loading twice. If loadMission returns null, the cache stays empty and the next call
            // reads again.
            if (missionCache == null) {
                IncidentDatabase db = new IncidentDatabase(context, DBType.Read);
                try {
                    missionCache = db.loadMission(incidentId);
                } finally {
                    db.dispose();
                }
            }

            return missionCache;
        }
    }

    /**
     * 応答リスナーを生成して返す
     *
     * @param listener
     * @param sendLocation
     * @return
     */
    private ModelResponseListener<MissionModel> newMissionListener(MissionListener listener, Location sendLocation, RequestSave request) {
        // Only a BaseActivity context gets the progress listener with its dialog and retry hooks;
        // any other context gets a plain listener.
        if (context instanceof BaseActivity) {
            return new ProgressModelRequestListener<MissionModel>((BaseActivity) context, request) {
                @Override
                public void onSuccessResponse(MissionModel response) {
                    listener.onMissionUpdated(MissionHelper.this, response);
                }

                // Retries call requestUpdate with the same RequestSave, which builds a new
                // listener around it and sends a fresh reply.
                @Override
                protected void onRetryStart(RequestSave request, ApiErrorModel error, VolleyError volleyError) {
                    // リトライの場合、再度送信を行う
                    requestUpdate(listener, sendLocation, request);
                }

                @Override
                protected boolean isAutoRetry() {
                    return listener.isAutoRetry();
                }
            };
        } else {
            return new ModelResponseListener<MissionModel>() {
                @Override
                public void onSuccessResponse(MissionModel response) {
                    listener.onMissionUpdated(MissionHelper.this, response);
                }

                @Override
                public void onErrorResponse(ApiErrorModel error, VolleyError volleyError) {
                    // Errors flagged norestore end the update. Any other error calls requestUpdate
                    // again with the same location and no RequestSave.
                    if (error.norestore == true) {
                        return;
                    }
                    // エラー時は再度送信を行う
                    requestUpdate(listener, sendLocation, null);
                }

                @Override
                public void onFinished() {

                }
            };
        }
    }

    /**
     * 自分の位置情報を送信するか否か、を判断する
     *
     * @param preb
     * @return
     */
    private boolean isSharedMyLocation(MissionReplyModel preb) {
        // The location is shared only when the user setting allows it, the earlier answer exists
        // and that answer has sendGps set. preb itself must be non-null.
        if (!setting.isSharedMyLocation()) {
            return false;
        } else if (preb.answer == null) {
            return false;
        } else if (!preb.answer.sendGps) {
            return false;
        }

        return true;
    }

    /**
     * 情報更新を要求する
     * サーバへ送信を行い、アップデートを行う。
     */
    private void requestUpdate(MissionListener listener, Location location, RequestSave request) {
        // The assertion fails unless this runs on the UI thread, which includes calls made from
        // the response callbacks.
        Assert.assertTrue(GameUtil.isUIThread());
        // 自己位置を決定する
        MissionReplyModel reply = loadLastReply();
        // With no stored reply, a new model carrying only the incident id is sent instead.
        if (reply == null) {
            // DBから取得できなかった場合、新しく作る
            reply = new MissionReplyModel();
            reply.uniqueId = incidentId;
        }
        if (isSharedMyLocation(reply)) {
            // If sharing applies but no location was given, selfLocation is cleared. If sharing is
            // off, the stored selfLocation is left as loaded and sent unchanged.
            if (location != null) {
                reply.selfLocation = Util.newModel(location, Util.isDeviceGpsSensorEnable(context));
            } else {
                LogUtil.log("location last load");
                reply.selfLocation = null;
            }
        } else {
            LogUtil.log("location not shared");
        }
        LogUtil.log("service selfLocation :: " + reply.selfLocation);

        IncidentAPI api = new IncidentAPI(context, setting);
        // The location and request are captured so that a retry or error resend repeats the same
        // inputs.
        ModelResponseListener<MissionModel> missionListener = newMissionListener(listener, location, request);
        ModelRequest<MissionModel> modelRequest = api.replyMission(missionListener, reply);
        // The dialog is shown only when the caller wants it and the listener is the progress kind,
        // that is, when the context is a BaseActivity.
        if (listener.isDialogShowing() && missionListener instanceof ProgressModelRequestListener) {
            ((ProgressModelRequestListener) missionListener).setRequest(modelRequest).showDialog();
        }
    }

    /**
     * 情報更新を要求する
     * サーバへ送信を行い、アップデートを行う。
     */
    public void requestUpdate(MissionListener listener, Location location) {
        requestUpdate(listener, location, null);
    }

    /**
     * データベースに待避する
     *
     * @param mission
     */
    public void writeDatabase(MissionModel mission) {
        // The assertion fails on the UI thread; a null mission returns before anything is written
        // or cached.
        Assert.assertFalse(GameUtil.isUIThread());
        if (mission == null) {
            return;
        }

        // The whole test reduces to persons being non-null; a null list is written unsorted.
        if (mission.persons == null == false) {
            // ソート順で記録する
            final Map<Object, Integer> priorityMap = new HashMap<Object, Integer>();
            if (mission.pushedResponse != null && mission.pushedResponse.requests != null) {
                // 優先度マップを作る
                for (IncidentResponseModel.IncidentAnswerModel priority : mission.pushedResponse.requests) {
                    // Maps each answer to its priority; if an answer appears twice, the later
                    // entry's priority wins.
                    priorityMap.put(priority.answer, priority.priority);
                }
            }

            // ユーザ一覧を優先度と応答日時でソートする
            Collections.sort(mission.persons, new Comparator<MissionUserInfomationModel>() {
                @Override
                public int compare(MissionUserInfomationModel lhs, MissionUserInfomationModel rhs) {
                    // Messages not in the map rank at 0. Example: priorities 3 and 1 give 1 - 3 =
                    // -2, so the priority-3 member sorts first. Equal priorities fall back to the
                    // newest modifiedAnswerDate first.
                    int lhsPriority = priorityMap.containsKey(lhs.message) ? priorityMap.get(lhs.message) : 0;
                    int rhsPriority = priorityMap.containsKey(rhs.message) ? priorityMap.get(rhs.message) : 0;
                    if (lhsPriority != rhsPriority) {
                        return rhsPriority - lhsPriority;
                    }

                    // 応答日時の新しい順に並べる
                    return rhs.modifiedAnswerDate.compareTo(lhs.modifiedAnswerDate);
                }
            });
        }

        // 指令情報の書き込みを行う
        {
            // The mission row is written before the replies, so the incident record exists even if
            // the reply write below fails.
            IncidentDatabase db = new IncidentDatabase(context, DBType.Write);
            db.update(mission);
            db.dispose();
        }

        // 応答情報が存在するならば、書き込みを行う
        if (mission.pushedResponse != null) {
            IncidentReplyDatabase db = new IncidentReplyDatabase(context, DBType.Write);
            try {
                // The full pushed response is stored under the mission id before the user's own
                // answer is derived from it.
                db.update(mission.uniqueId, mission.pushedResponse);
                // 自分のユーザ情報を探す
                MissionUserInfomationModel self = MissionModel.findUser(mission, setting.getSelfUserId());
                if (self != null) {
                    LogUtil.log("self message :: " + self.message);
                    // 自己の応答事実を書き込みする
                    MissionReplyModel selfAnswer = MissionModel.makeReply(mission, self);
                    if (selfAnswer != null) {
                        // Only a reply that passes valid() is written; otherwise the assertion
                        // fails.
                        Assert.assertTrue(selfAnswer.valid());
                        db.update(selfAnswer);
                    }
                }
            } finally {
                db.dispose();
            }
        }

        // Both values change in one lock hold, after the database writes. getMissionCache then
        // returns this model without rereading, and updateNum counts finished writes.
        synchronized (lock) {
            this.missionCache = mission;
            ++updateNum;
        }
    }
}

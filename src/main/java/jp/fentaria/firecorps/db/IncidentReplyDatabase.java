/*
 * Keeps two records per incident id in resp.db: the response template received for it and the
 * user's own reply. update(String, IncidentResponseModel) stores the template JSON with its
 * receive time, and update(MissionReplyModel) stores the reply JSON with its reply time, both
 * through insertOrUpdate keyed on _uid. loadResponceTemplate and loadAnswer each select only their
 * own columns. All database access, including dispose, runs under one shared lock, and each write
 * runs in its own transaction.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;
import android.util.Pair;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.DBValueType;
import com.eaglesakura.lib.android.db.MultiValueDatabase;
import com.eaglesakura.lib.android.game.util.JsonModel;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

/**
 * 各Incidentに対する応答を保持する
 */
public class IncidentReplyDatabase {
    public static class Extra extends JsonModel {
        public IncidentResponseModel resp = new IncidentResponseModel();
    }

    static final String TABLE_NAME = "_responses";

    /**
     * Primary key; each write names its row by this incident id.
     */
    static final MultiValueDatabase.Column KEY_UNIQUEID = new MultiValueDatabase.Column(DBValueType.Text, "_uid");

    /**
     * Reply time in epoch milliseconds, set by update(MissionReplyModel) and read by loadAnswer.
     */
    static final MultiValueDatabase.Column COLUMN_MYRESPONCE_TIME = new MultiValueDatabase.Column(DBValueType.Integer, "_resptime");

    static final MultiValueDatabase.Column COLUMN_MYRESPONCE_ANSWER = new MultiValueDatabase.Column(DBValueType.Text, "_answer");

    /**
     * Epoch milliseconds at which the template was stored by update(String,
     * IncidentResponseModel).
     */
    static final MultiValueDatabase.Column COLUMN_RECEIVETIME = new MultiValueDatabase.Column(DBValueType.Integer, "_received");

    /**
     * Template JSON decoded by loadResponceTemplate.
     */
    static final MultiValueDatabase.Column COLUMN_QUESTION = new MultiValueDatabase.Column(DBValueType.Text, "_question");

    static final MultiValueDatabase.Column COLUMN_EXTAR = new MultiValueDatabase.Column(DBValueType.Text, "_extra");

    /**
     * データベース上のIncidentTableバージョン。
     * TableやDB構造を変更するときには本気でVerUPする
     */
    private static final int DATABASE_VERSION = 1;

    private static final MultiValueDatabase.ValueList VALUE_LIST = new MultiValueDatabase.ValueList(TABLE_NAME);

    static {
        // Version and column set used when the table is opened; change the version with the
        // columns.
        VALUE_LIST.setDbVersion(DATABASE_VERSION);
        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_RECEIVETIME);
        VALUE_LIST.addColmn(COLUMN_MYRESPONCE_ANSWER);
        VALUE_LIST.addColmn(COLUMN_MYRESPONCE_TIME);
        VALUE_LIST.addColmn(COLUMN_QUESTION);
        VALUE_LIST.addColmn(COLUMN_EXTAR);
    }

    /**
     * Location of resp.db for this context.
     */
    public static final File getDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "resp.db");
    }

    static final int MYRESPONSE_NONE = -1;

    private final Object lock = new Object();

    private final Context context;

    private final MultiValueDatabase db;

    /**
     * There is no null check here, so a null context throws NullPointerException before the
     * database opens.
     */
    public IncidentReplyDatabase(Context context, DBType type) {
        this.context = context.getApplicationContext();
        this.db = new MultiValueDatabase(this.context,
                                         getDatabaseFile(context),
                                         type,
                                         VALUE_LIST);

    }

    /**
     * Decodes the stored template for one id; zero or several matching rows give null.
     */
    public IncidentResponseModel loadResponceTemplate(String uniqueId) {
        synchronized (lock) {
            List<MultiValueDatabase.Data> list = db.list(KEY_UNIQUEID.getName(),
                                                         uniqueId,
                                                         MultiValueDatabase.SelectionType.Equal,
                                                         COLUMN_QUESTION.getName());
            if (list.size() == 1) {
                MultiValueDatabase.Data data = list.get(0);
                return JSON.decodeOrNull(data.getText(COLUMN_QUESTION.getName(), null), IncidentResponseModel.class);
            } else {
                return null;
            }
        }
    }

    /**
     * 保存済みの応答を読み込む
     *
     * @param uniqueId
     * @return
     */
    public Pair<Date, MissionReplyModel> loadAnswer(String uniqueId) {
        // Reads the reply time and reply JSON together. A row without a stored time reports the
        // current time, and any row count other than one gives null instead of a Pair.
        synchronized (lock) {
            List<MultiValueDatabase.Data> result = db.list(KEY_UNIQUEID.getName(),
                                                           uniqueId,
                                                           MultiValueDatabase.SelectionType.Equal,
                                                           COLUMN_MYRESPONCE_TIME.getName(),
                                                           COLUMN_MYRESPONCE_ANSWER.getName());

            if (result.size() == 1) {
                MultiValueDatabase.Data data = result.get(0);
                Date answerTime = new Date(data.getLong(COLUMN_MYRESPONCE_TIME.getName(), System.currentTimeMillis()));
                MissionReplyModel answer = JSON.decodeOrNull(data.getText(COLUMN_MYRESPONCE_ANSWER.getName(), null), MissionReplyModel.class);

                return new Pair<>(answerTime, answer);
            }
            return null;
        }
    }

    /**
     * Stores the moment of this call as the response time, so loadAnswer reads back when the reply
     * was made.
     */
    public void update(MissionReplyModel model) {
        synchronized (lock) {
            try {
                db.beginTransaction();

                Map<String, Object> columnValues = new HashMap<>();
                columnValues.put(KEY_UNIQUEID.getName(), model.uniqueId);
                columnValues.put(COLUMN_MYRESPONCE_TIME.getName(), new Date().getTime());
                columnValues.put(COLUMN_MYRESPONCE_ANSWER.getName(), JSON.encodeOrNull(model));
                db.insertOrUpdate(columnValues);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The time of this call becomes the receive time. Only the id, the time and the template JSON
     * go into the map.
     */
    public void update(String uniqueId, IncidentResponseModel resp) {
        synchronized (lock) {
            try {
                db.beginTransaction();

                Map<String, Object> columnValues = new HashMap<>();
                columnValues.put(KEY_UNIQUEID.getName(), uniqueId);
                columnValues.put(COLUMN_RECEIVETIME.getName(), new Date().getTime());
                columnValues.put(COLUMN_QUESTION.getName(), JSON.encodeOrNull(resp));
                db.insertOrUpdate(columnValues);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * db is final and set in the constructor; the lock makes closing wait for a running read or
     * write.
     */
    public void dispose() {
        synchronized (lock) {
            if (db != null) {
                db.dispose();
            }
        }
    }
}

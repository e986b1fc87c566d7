/*
 * Stores, per unique id, one row in the "_responses" table of resp.db that holds two JSON blobs
 * with timestamps: the received response template and the user's own answer. Each update overload
 * writes its own column pair through insertOrUpdate, keyed on the unique id, so a template and an
 * answer for the same id land in the same row. The two load methods read that row back with an
 * equality query and decode the JSON. Every public operation synchronizes on one lock object.
 * dispose closes the underlying database, so it should be the last call.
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
 * 返信情報DB
 */
public class ScheduleReplyDatabase {
    final static int MYRESPONSE_NONE = -1;
    private static final int DATABASE_VERSION = 1;
    final static String TABLE_NAME = "_responses";
    static final MultiValueDatabase.Column KEY_UNIQUEID = new MultiValueDatabase.Column(DBValueType.Text, "_uid");
    static final MultiValueDatabase.Column COLUMN_MYRESPONCE_TIME = new MultiValueDatabase.Column(DBValueType.Integer, "_resptime");
    static final MultiValueDatabase.Column COLUMN_MYRESPONCE_ANSWER = new MultiValueDatabase.Column(DBValueType.Text, "_answer");
    static final MultiValueDatabase.Column COLUMN_RECEIVETIME = new MultiValueDatabase.Column(DBValueType.Integer, "_received");
    static final MultiValueDatabase.Column COLUMN_QUESTION = new MultiValueDatabase.Column(DBValueType.Text, "_question");
    static final MultiValueDatabase.Column COLUMN_EXTAR = new MultiValueDatabase.Column(DBValueType.Text, "_extra");

    private static final MultiValueDatabase.ValueList VALUE_LIST;

    private final Object lock = new Object();

    static {
        // The schema is built once per class load. The unique id is the primary key, which is what
        // lets insertOrUpdate merge the two kinds of write into one row.
        VALUE_LIST = new MultiValueDatabase.ValueList(TABLE_NAME);
        VALUE_LIST.setDbVersion(DATABASE_VERSION);
        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_RECEIVETIME);
        VALUE_LIST.addColmn(COLUMN_MYRESPONCE_ANSWER);
        VALUE_LIST.addColmn(COLUMN_MYRESPONCE_TIME);
        VALUE_LIST.addColmn(COLUMN_QUESTION);
        VALUE_LIST.addColmn(COLUMN_EXTAR);
    }

    public ScheduleReplyDatabase(Context context, DBType type) {
        this.context = context.getApplicationContext();
        // The database file path comes from the caller's context, while the database itself is
        // opened on the application context.
        db = new MultiValueDatabase(this.context, getDatabaseFile(context), type, VALUE_LIST);
    }


    private final MultiValueDatabase db;

    private final Context context;


    /**
     * 返信したテンプレートを取得する。
     * @param uniqueId
     * @return
     */
    public IncidentResponseModel loadResponceTemplate(String uniqueId) {
        synchronized (lock) {
            // Only the question column is requested. Any result other than exactly one row,
            // including zero rows for an unknown id, gives null.
            List<MultiValueDatabase.Data> list = db.list(KEY_UNIQUEID.getName(), uniqueId, MultiValueDatabase.SelectionType.Equal, new String[]{COLUMN_QUESTION.getName()});
            if (list.size() != 1) {
                return null;
            }
            // A missing column text becomes null and decodeOrNull then yields null, so callers
            // must handle null even when the row exists, such as a row whose question column was
            // never written.
            return JSON.decodeOrNull(list.get(0).getText(COLUMN_QUESTION.getName(), null), IncidentResponseModel.class);
        }
    }

    /**
     * 自分の回答結果を読み込む
     * @param uniqueId
     * @return
     */
    public Pair<Date, MissionReplyModel> loadAnswer(String uniqueId) {
        synchronized (lock) {
            List<MultiValueDatabase.Data> list = db.list(KEY_UNIQUEID.getName(), uniqueId, MultiValueDatabase.SelectionType.Equal, new String[]{COLUMN_MYRESPONCE_TIME.getName(), COLUMN_MYRESPONCE_ANSWER.getName()});
            if (list.size() != 1)
                return null;

            MultiValueDatabase.Data data = list.get(0);
            // If the stored response time is absent, the current clock time is used instead, so
            // the date is never null. The answer half of the pair can still be null when the JSON
            // is missing or fails to decode.
            Date date = new Date(data.getLong(COLUMN_MYRESPONCE_TIME.getName(), System.currentTimeMillis()));
            MissionReplyModel missionReplyModel = JSON.decodeOrNull(data.getText(COLUMN_MYRESPONCE_ANSWER.getName(), null), MissionReplyModel.class);

            return new Pair<>(date, missionReplyModel);
        }
    }

    /**
     * 回答結果を更新する
     * @param out
     */
    public void update(MissionReplyModel out) {
        synchronized (lock) {
            try {
                // The transaction is always ended in finally, even if encoding or the insert
                // throws.
                db.beginTransaction();

                Map<String, Object> map = new HashMap<>();
                map.put(KEY_UNIQUEID.getName(), out.uniqueId);
                // The answer time is stamped at write time in epoch milliseconds rather than taken
                // from the model. The row key comes from out.uniqueId.
                map.put(COLUMN_MYRESPONCE_TIME.getName(), new Date().getTime());
                map.put(COLUMN_MYRESPONCE_ANSWER.getName(), JSON.encodeOrNull(out));

                db.insertOrUpdate(map);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 項目情報を更新する
     * @param uniqueId
     * @param model
     */
    public void update(String uniqueId, IncidentResponseModel model) {
        synchronized (lock) {
            try {
                db.beginTransaction();

                Map<String, Object> map = new HashMap<>();
                map.put(KEY_UNIQUEID.getName(), uniqueId);
                // This write carries only the key, the receive time and the question JSON, and
                // leaves the answer columns to the other update overload.
                map.put(COLUMN_RECEIVETIME.getName(), new Date().getTime());
                map.put(COLUMN_QUESTION.getName(), JSON.encodeOrNull(model));
                db.insertOrUpdate(map);
            } finally {
                db.endTransaction();
            }
        }
    }

    public void dispose() {
        synchronized (lock) {
            if (db != null) {
                db.dispose();
            }
        }
    }

    public static final File getDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "resp.db");
    }

    /**
     * JSON model holding one response template, which starts as an empty IncidentResponseModel
     * instance rather than null.
     */
    public static class Extra extends JsonModel {
        public IncidentResponseModel resp = new IncidentResponseModel();
    }
}

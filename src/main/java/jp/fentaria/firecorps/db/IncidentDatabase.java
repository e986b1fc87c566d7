/*
 * Keeps incident history in two stores: a multi-column table keyed by a text id (modification
 * time, type, status, flag bits, mail list JSON, location JSON and an Extra summary JSON) and a
 * separate text key-value store holding mission JSON per id. The constructor opens both in the
 * requested DBType mode, and dispose closes them. Every instance method that touches a store takes
 * one shared lock. Writers build a column-name-to-value map and pass it to insertOrUpdate inside a
 * transaction. Readers select either a few summary columns or a whole row, and makeIncident turns
 * each row into an Incident.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.DBValueType;
import com.eaglesakura.lib.android.db.MultiValueDatabase;
import com.eaglesakura.lib.android.db.TextKeyValueStore;
import com.eaglesakura.lib.android.game.util.JsonModel;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

/**
 * History保持用のデータベース
 */
public class IncidentDatabase {
    /**
     * Summary stored as JSON in the _extra column by update(IncidentModel[]) and decoded in
     * makeIncident, so listIncidentsSummary can build an Incident without reading the mail list.
     */
    public static class Extra extends JsonModel {
        /**
         * プレビュー用タイトル
         */
        public String overview = "通知がありました";

        /**
         * メールの数
         */
        public int num_mails;

        /**
         * 最後の位置
         */
        public double lat;

        /**
         * 最後の位置
         */
        public double lng;

        /**
         * 信頼性の低い位置情報かどうか
         */
        public boolean reliability;

        /**
         * 送信元アドレス
         */
        public MapCodeModel sender;

        /**
         * 解析済みの出場地
         */
        public String parsedAddress;

        /**
         * 解析済みの純粋な出場地
         */
        public String pureparsedAddress;

        /**
         * Both member fields are copied from the model's answermember and member fields on each
         * update(IncidentModel[]).
         */
        public String answerMember;
        public String member;

        /**
         * 出場指令タイプ
         */
        public boolean distribution;

        /**
         * 検証用タイプ
         */
        public boolean training = false;

        /**
         * 広告を出すかどうか
         */
        public boolean adView = false;

        /**
         * Copied from model.navi when the incident is written.
         */
        public boolean navi;
    }

    /**
     * Table name handed to VALUE_LIST, which holds the schema for every instance.
     */
    static final String TABLE_NAME = "_histories";

    /**
     * Declared primary in the static block; every writer puts this id into its column map to name
     * the row it targets.
     */
    static final MultiValueDatabase.Column KEY_UNIQUEID = new MultiValueDatabase.Column(DBValueType.Text, "_uid");

    /**
     * Epoch milliseconds from model.modified.getTime(); read back as a Date in makeIncident,
     * ordered by the comparators, and maximised in getIncidentLastModifiedDate.
     */
    static final MultiValueDatabase.Column COLUMN_MODIFIED = new MultiValueDatabase.Column(DBValueType.Integer, "_modify");

    /**
     * Type and status are stored as the enum's toString() and parsed with valueOf, so a stored
     * name that no longer matches a constant makes makeIncident throw IllegalArgumentException.
     */
    static final MultiValueDatabase.Column COLUMN_TYPE = new MultiValueDatabase.Column(DBValueType.Text, "_type");

    static final MultiValueDatabase.Column COLUMN_STATUS = new MultiValueDatabase.Column(DBValueType.Text, "_status");

    /**
     * Bit set that addFlags extends with OR; makeIncident reads 0 when the column is empty.
     */
    static final MultiValueDatabase.Column COLUMN_FLAGS = new MultiValueDatabase.Column(DBValueType.Integer, "_flags");

    /**
     * JSON array of MailModel, read only by loadMails.
     */
    static final MultiValueDatabase.Column COLUMN_MAILS = new MultiValueDatabase.Column(DBValueType.Text, "_mails");

    /**
     * 現在の位置情報
     */
    static final MultiValueDatabase.Column COLUMN_LOCATION = new MultiValueDatabase.Column(DBValueType.Text, "_loc");

    /**
     * Encoded Extra; a row without it decodes from "{}" in makeIncident.
     */
    static final MultiValueDatabase.Column COLUMN_EXTRA = new MultiValueDatabase.Column(DBValueType.Text, "_extra");

    /**
     * データベース上のIncidentTableバージョン。
     * TableやDB構造を変更するときには本気でVerUPする
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Schema shared by all instances, filled once in the static block below.
     */
    private static final MultiValueDatabase.ValueList VALUE_LIST = new MultiValueDatabase.ValueList(TABLE_NAME);

    public static final String FILE_NAME = "history.db";

    /**
     * Oldest first: an earlier getModified() sorts before a later one. The equals override only
     * delegates to Object.equals.
     */
    public static final Comparator<Incident> COMPARATOR_AtoZ = new Comparator<Incident>() {
        @Override
        public boolean equals(Object object) {
            return super.equals(object);
        }

        @Override
        public int compare(Incident a, Incident b) {
            return a.getModified().compareTo(b.getModified());
        }
    };

    /**
     * Newest first. listIncidentsSummary uses it, so rows modified at 2000 and 1000 come back in
     * that order.
     */
    public static final Comparator<Incident> COMPARATOR_ZtoA = new Comparator<Incident>() {
        @Override
        public boolean equals(Object object) {
            return super.equals(object);
        }

        @Override
        public int compare(Incident a, Incident b) {
            return b.getModified().compareTo(a.getModified());
        }
    };

    static {
        // Version and column set passed to MultiValueDatabase when the table is opened. Change
        // DATABASE_VERSION together with these columns.
        VALUE_LIST.setDbVersion(DATABASE_VERSION);
        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_MODIFIED);
        VALUE_LIST.addColmn(COLUMN_TYPE);
        VALUE_LIST.addColmn(COLUMN_STATUS);
        VALUE_LIST.addColmn(COLUMN_FLAGS);
        VALUE_LIST.addColmn(COLUMN_MAILS);
        VALUE_LIST.addColmn(COLUMN_LOCATION);
        VALUE_LIST.addColmn(COLUMN_EXTRA);
    }

    /**
     * Guards incidentDb and missionDb together, so one instance serialises reads, writes and
     * dispose.
     */
    private final Object lock = new Object();

    private Context context;

    /**
     * Package-visible handle to the history table; it stays null if the constructor returned
     * early.
     */
    MultiValueDatabase incidentDb;

    private TextKeyValueStore missionDb;

    /**
     * Opens a read-mode instance for a single lookup and disposes it in finally, even when
     * loadIncidentDetail throws on duplicate ids.
     */
    public static Incident loadIncident(Context context, String uniqueId) {
        IncidentDatabase db = new IncidentDatabase(context, DBType.Read);
        try {
            return db.loadIncidentDetail(uniqueId);
        } finally {
            db.dispose();
        }
    }

    public IncidentDatabase(Context context, DBType type) {
        // A null context leaves both stores null. dispose checks for that; the other methods
        // expect open stores.
        if (context == null) {
            return;
        }
        // The stores keep the application context so that they do not hold the caller's own
        // context alive.
        this.context = context.getApplicationContext();

        synchronized (lock) {
            {
                File dbFile = getIncidentHistoryDatabaseFile(context);
                incidentDb = new MultiValueDatabase(this.context, dbFile, type, VALUE_LIST);
            }
            {
                File dbFile = getMissionDatabaseFile(context);
                // Mission JSON lives in table "missionTbl" of a separate file, with store version
                // 1, opened in the same DBType mode as the history table.
                missionDb = new TextKeyValueStore(dbFile, this.context, "missionTbl", type, 1);
            }
        }
    }

    /**
     * 新しく追加するデータベースファイルはここに追加
     *
     * @param context
     */
    public static File getIncidentHistoryDatabaseFile(Context context) {
        // File of the history table; callers such as the constructor get the same path for a given
        // context.
        return Util.getDatabaseFile(context, "incidents.db");
    }

    public static File getMissionDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "mission.db");
    }

    /**
     * Turns one row into an Incident. It returns null when the status column is missing, and
     * listIncidentsSummary then skips the row. A missing modified time becomes the current time,
     * and a missing type makes IncidentType.valueOf(null) throw NullPointerException.
     */
    Incident makeIncident(MultiValueDatabase.Data data) {
        // 必須条件を満たす物のみ
        String uniqueId = data.getText(KEY_UNIQUEID.getName(), null);

        long modified = data.getLong(COLUMN_MODIFIED.getName(), System.currentTimeMillis());
        Date modifiedDate = new Date(modified);

        // Status is the one column whose absence drops the row instead of failing.
        if (data.getText(COLUMN_STATUS.getName(), null) == null) {
            return null;
        }

        IncidentStatus status = IncidentStatus.valueOf(data.getText(COLUMN_STATUS.getName(), null));
        IncidentType type = IncidentType.valueOf(data.getText(COLUMN_TYPE.getName(), null));
        int statusFlags = data.getInteger(COLUMN_FLAGS.getName(), 0);

        String extraJson = data.getText(COLUMN_EXTRA.getName(), "{}");

        Extra extra = JSON.decodeOrNull(extraJson, Extra.class);

        return new Incident(uniqueId,
                type,
                status,
                modifiedDate,
                statusFlags, extra);
    }

    /**
     * 指定したIncidentのメール一覧だけを読み込む
     *
     * @param uniqueId UniqueIDKey
     */
    public MailModel[] loadMails(String uniqueId) {
        // Reads only the mails column for one id. Any row count other than one, or any exception
        // during the query or decode, is logged and gives an empty array, never null.
        synchronized (lock) {
            try {
                List<MultiValueDatabase.Data> list = incidentDb.list(KEY_UNIQUEID.getName(),
                                                                     uniqueId,
                                                                     MultiValueDatabase.SelectionType.Equal,
                                                                     COLUMN_MAILS.getName());
                if (list.size() == 1) {
                    MultiValueDatabase.Data result = list.get(0);
                    return JSON.decode(result.getText(COLUMN_MAILS.getName(), null), MailModel[].class);
                }
            } catch (Exception e) {
                LogUtil.log(e);
            }
            return new MailModel[0];
        }
    }

    /**
     * 最後に更新された時間を取得する
     */
    public Date getIncidentLastModifiedDate() {
        // Asks the table for the row with the largest _modify. An empty table gives new Date(0),
        // so any real incident time compares as newer.
        synchronized (lock) {
            MultiValueDatabase.Data result = incidentDb.maxData(COLUMN_MODIFIED.getName(),
                                                                COLUMN_MODIFIED.getName());
            if (result == null) {
                return new Date(0);
            } else {
                // The 0 default applies only when the matched row has no stored time.
                return new Date(result.getLong(COLUMN_MODIFIED.getName(), 0));
            }
        }
    }

    /**
     * Every column except mails and location, so summary lists skip the potentially large mail
     * JSON.
     */
    private String[] getSummaryDBColumns() {
        return new String[] {
                KEY_UNIQUEID.getName(),
                COLUMN_FLAGS.getName(),
                COLUMN_EXTRA.getName(),
                COLUMN_MODIFIED.getName(),
                COLUMN_STATUS.getName(),
                COLUMN_TYPE.getName(),
        };
    }

    /**
     * 詳細情報を取得する
     *
     * @param uniqueId Unique
     */
    public Incident loadIncidentDetail(String uniqueId) {
        // Reads every column of the row. No match gives null; more than one row with the same id
        // is treated as corruption and throws IllegalStateException.
        synchronized (lock) {
            List<MultiValueDatabase.Data> list = incidentDb.list(KEY_UNIQUEID.getName(),
                                                                 uniqueId);

            if (list.isEmpty()) {
                return null;
            } else if (list.size() > 1) {
                throw new IllegalStateException("list.size() > 1");
            } else {
                return makeIncident(list.get(0));
            }
        }
    }

    /**
     * 概要情報のみを参照する
     *
     * @return
     */
    public List<Incident> listIncidentsSummary() {
        // Lists rows through a NotEqual selection on the id column, fetching only the summary
        // columns. Rows without a status are dropped. The list is sorted newest first after the
        // lock is released, since it is local to this call.
        List<Incident> result = new ArrayList<Incident>();

        synchronized (lock) {
            List<MultiValueDatabase.Data> list = incidentDb.list(KEY_UNIQUEID.getName(),
                                                                 "",
                                                                 MultiValueDatabase.SelectionType.NotEqual,
                                                                 getSummaryDBColumns());
            for (MultiValueDatabase.Data data : list) {
                Incident incident = makeIncident(data);
                if (incident == null) {
                    continue;
                }

                result.add(incident);
            }
        }

        Collections.sort(result, COMPARATOR_ZtoA);
        return result;
    }

    /**
     * Incidentにフラグを追加する
     */
    public void addFlags(int addFlag, Incident incident) {
        // ORs the new bits into the flags held by the passed Incident, not into the stored value.
        // For example, in-memory 0b01 with addFlag 0b10 writes 0b11. The column map carries only
        // the id and the flags.
        synchronized (lock) {
            try {
                incidentDb.beginTransaction();

                int finishedFlag = addFlag | incident.getStatusFlags();

                Map<String, Object> columnValues = new HashMap<String, Object>();
                columnValues.put(KEY_UNIQUEID.getName(), incident.getUniqueId());
                columnValues.put(COLUMN_FLAGS.getName(), finishedFlag);
                incidentDb.insertOrUpdate(columnValues);

                // The in-memory Incident is updated only after insertOrUpdate returns, so a failed
                // write leaves its flags unchanged.
                incident.setStatusFlags(finishedFlag);
            } finally {
                incidentDb.endTransaction();
            }
        }
    }

    /**
     * ミッション面の情報を取得する
     *
     * @param uniqueId
     * @return
     */
    public MissionModel loadMission(String uniqueId) {
        // Mission JSON is read from the key-value store by the same unique id that keys the
        // history table.
        synchronized (lock) {
            return JSON.decodeOrNull(missionDb.getOrNull(uniqueId), MissionModel.class);
        }
    }

    /**
     * 位置情報を取得する
     *
     * @param uniqueId
     * @return
     */
    public LocationModel loadLocation(String uniqueId) {
        // Selects only the location column. Anything other than exactly one row, a JSON value that
        // does not decode, or a model whose valid() is false gives null.
        synchronized (lock) {
            List<MultiValueDatabase.Data> result = incidentDb.list(KEY_UNIQUEID.getName(), uniqueId,
                                                                   MultiValueDatabase.SelectionType.Equal,
                                                                   COLUMN_LOCATION.getName());
            if (result.size() != 1) {
                return null;
            }

            LocationModel model = JSON.decodeOrNull(result.get(0).getText(COLUMN_LOCATION.getName(), null),
                                                    LocationModel.class);
            if (model == null || model.valid() == false) {
                return null;
            }
            return model;
        }
    }

    /**
     * Writes only the id and the location JSON, leaving the incident's other values to earlier
     * updates.
     */
    public void update(String uniqueId, LocationModel model) {
        synchronized (lock) {
            try {
                incidentDb.beginTransaction();

                Map<String, Object> columnValues = new HashMap<String, Object>();
                columnValues.put(KEY_UNIQUEID.getName(), uniqueId);
                columnValues.put(COLUMN_LOCATION.getName(), JSON.encodeOrNull(model));
                incidentDb.insertOrUpdate(columnValues);
            } finally {
                incidentDb.endTransaction();
            }
        }
    }

    /**
     * Keyed by model.uniqueId in the mission store; the history table is not touched.
     */
    public void update(MissionModel model) {
        synchronized (lock) {
            try {
                missionDb.beginTransaction();
                missionDb.insertOrUpdate(model.uniqueId, JSON.encodeOrNull(model));
            } finally {
                missionDb.endTransaction();
            }
        }
    }

    public void update(IncidentResponseModel model) {
        synchronized (lock) {
            try {
                incidentDb.beginTransaction();
            } finally {
                incidentDb.endTransaction();
            }
        }
    }

    /**
     * 新しく発生したメールを登録する
     */
    public void update(IncidentModel[] models) {

        // Writes the whole batch inside one transaction. endTransaction runs in finally even when
        // a model fails its valid() assertion midway.
        synchronized (lock) {
            try {
                incidentDb.beginTransaction();

                for (IncidentModel model : models) {
                    // Assert.assertTrue throws AssertionFailedError on an invalid model, which
                    // aborts the rest of the loop.
                    Assert.assertTrue(model.valid());

                    Map<String, Object> columnValues = new HashMap<String, Object>();
                    {
                        // UniqueID
                        columnValues.put(KEY_UNIQUEID.getName(), model.uniqueId);

                        // 最終更新日
                        columnValues.put(COLUMN_MODIFIED.getName(), model.modified.getTime());

                        // 事案種別
                        columnValues.put(COLUMN_TYPE.getName(), model.type.toString());

                        // ステータス
                        columnValues.put(COLUMN_STATUS.getName(), model.status.toString());
                    }
                    {
                        // タイトル付きの事件概要
                        Extra extra = new Extra();
                        // getPreviewTitle reads mails.get(0), so an incident with an empty mail
                        // list throws IndexOutOfBoundsException here.
                        extra.overview = getPreviewTitle(model);
                        extra.num_mails = model.mails.size();
                        extra.sender = model.address;
                        extra.parsedAddress = model.parsedAddress;
                        extra.pureparsedAddress = model.pureParsedAddress;
                        extra.training = model.training;
                        extra.answerMember = model.answermember;
                        extra.member = model.member;

                        // A null lat or lng leaves Extra's primitive value at 0.0 instead of
                        // unboxing null.
                        if (model.lat != null) {
                            extra.lat = model.lat;
                        }
                        if (model.lng != null) {
                            extra.lng = model.lng;
                        }

                        extra.reliability = model.reliability;
                        extra.distribution = model.distribution;
                        extra.navi = model.navi;

                        columnValues.put(COLUMN_EXTRA.getName(), JSON.encodeOrNull(extra));
                    }

                    {
                        // メール一覧をJSONで保存
                        String mailJson = JSON.encodeOrNull(model.mails);
                        columnValues.put(COLUMN_MAILS.getName(), mailJson);
                    }

                    // All four summary columns, the extra and the mail JSON go in one
                    // insertOrUpdate per model.
                    incidentDb.insertOrUpdate(columnValues);
                }
            } finally {
                incidentDb.endTransaction();
            }
        }
    }

    /**
     * Closes each store in its own try, so a failure closing the history table still lets the
     * mission store close. Holding the lock keeps it from closing under a running query.
     */
    public void dispose() {
        synchronized (lock) {
            try {
                if (incidentDb != null) {
                    incidentDb.dispose();
                }
            } catch (Exception e) {
                LogUtil.log(e);
            }

            try {
                if (missionDb != null) {
                    missionDb.dispose();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Title of the first mail; the model must carry at least one mail.
     */
    public static String getPreviewTitle(IncidentModel model) {
        return model.mails.get(0).title;
    }

}

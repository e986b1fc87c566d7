/*
 * Stores the schedules of one group in the local schedules.db file. Each ScheduleModel is kept as
 * JSON in a row keyed by its unique ID, with its start time, the group ID and a separate JSON
 * Extra holding per-user flags. update(ScheduleModel[]) writes or deletes incoming models, list()
 * reads the group back as ScheduleItems sorted newest first, and update(ScheduleItem) saves the
 * flags. A key-value table in the same file records the group's last-updated time. Instance calls
 * synchronize on a per-instance lock, so two instances don't exclude each other.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.DBValueType;
import com.eaglesakura.lib.android.db.MultiValueDatabase;
import com.eaglesakura.lib.android.db.TextKeyValueStore;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.util.JSON;

/**
 * スケジュールを扱うDB
 */
public class ScheduleDatabase {

    public static final int DATABASE_VERSION = 1;


    /**
     * Primary key for rows of every group in one table, so unique IDs must differ across groups or
     * one group's write replaces another's row.
     */
    static final MultiValueDatabase.Column KEY_UNIQUEID = new MultiValueDatabase.Column(DBValueType.Text, "_uid");

    /**
     * 開始時刻
     */
    static final MultiValueDatabase.Column COLUMN_STARTTIME = new MultiValueDatabase.Column(DBValueType.Integer, "_starttime");

    /**
     * グループID
     */
    static final MultiValueDatabase.Column COLUMN_GROUPID = new MultiValueDatabase.Column(DBValueType.Text, "_groupid");

    /**
     * モデル情報
     */
    static final MultiValueDatabase.Column COLUMN_MODEL = new MultiValueDatabase.Column(DBValueType.Text, "_model");

    /**
     * 追加情報
     */
    static final MultiValueDatabase.Column COLUMN_EXTRA = new MultiValueDatabase.Column(DBValueType.Text, "_extra");


    private static final MultiValueDatabase.ValueList VALUE_LIST = new MultiValueDatabase.ValueList("_schedules");

    static {
        VALUE_LIST.setDbVersion(DATABASE_VERSION);

        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_STARTTIME);
        VALUE_LIST.addColmn(COLUMN_GROUPID);
        VALUE_LIST.addColmn(COLUMN_MODEL);
        VALUE_LIST.addColmn(COLUMN_EXTRA);
    }


    /**
     * 内部オプション
     */
    public static class Extra {
        /**
         * ログ記録済の場合は true
         */
        public boolean copyed = false;

        /**
         * 開催の旨を答えている場合
         */
        public boolean answered = false;

        /**
         * タップした場合
         */
        public boolean opened = false;
    }


    /**
     * Per-instance, unlike the static locks of the marker databases, so it only serializes calls
     * on this object.
     */
    private final Object lock = new Object();

    private final MultiValueDatabase db;

    private final Context context;

    /**
     * 最終更新日を保存する
     */
    private final TextKeyValueStore meta;

    /**
     * 最終更新日のキー
     */
    private final String METAKEY_SCHEDULE_UPDATED;

    /**
     * GroupID
     */
    private final String groupId;


    /**
     * Both stores open the path from getDatabasePath: the rows table and a _meta key-value table
     * in the same file. Example: groupId "g1" gives the meta key "_g1_updated".
     */
    public ScheduleDatabase(Context context, String groupId, DBType dbType) {
        this.context = context.getApplicationContext();
        File path = context.getDatabasePath("schedules.db");
        db = new MultiValueDatabase(this.context, path, dbType, VALUE_LIST);
        meta = new TextKeyValueStore(path, this.context, "_meta", dbType, DATABASE_VERSION);

        this.groupId = groupId;
        METAKEY_SCHEDULE_UPDATED = String.format("_%s_updated", groupId);
    }

    /**
     * Returns null when the model JSON is missing or can't be decoded, and list() drops such rows;
     * a missing or unreadable Extra becomes all-false flags.
     */
    private ScheduleItem create(MultiValueDatabase.Data data) {
        ScheduleModel model = JSON.decodeOrNull(data.getText(COLUMN_MODEL.getName(), null), ScheduleModel.class);
        Extra extra = JSON.decodeOrNull(data.getText(COLUMN_EXTRA.getName(), null), Extra.class);
        if (model == null) {
            return null;
        } else if (extra == null) {
            extra = new Extra();
        }

        return new ScheduleItem(model, extra);
    }

    /**
     * ユニークIDを指定して読み込む
     *
     * @param uniqueId
     * @return
     */
    public ScheduleItem load(String uniqueId) {
        synchronized (lock) {
            List<MultiValueDatabase.Data> datas = db.list(KEY_UNIQUEID.getName(), uniqueId,
                    MultiValueDatabase.SelectionType.Equal,
                    new String[]{COLUMN_MODEL.getName(), COLUMN_EXTRA.getName()});

            // Zero rows, or more than one, gives null. Only the model and extra columns are
            // fetched, which is all create() reads.
            if (datas.size() != 1) {
                return null;
            }

            return create(datas.get(0));
        }
    }


    public List<ScheduleItem> list() {
        List<ScheduleItem> result = new ArrayList<>();

        synchronized (lock) {
            // Filters by this instance's groupId, so rows written for another group are not
            // returned.
            List<MultiValueDatabase.Data> datas = db.list(COLUMN_GROUPID.getName(), groupId,
                    MultiValueDatabase.SelectionType.Equal,
                    new String[]{COLUMN_MODEL.getName(), COLUMN_EXTRA.getName()});

            for (MultiValueDatabase.Data data : datas) {
                ScheduleItem item = create(data);
                if (item != null) {
                    result.add(item);
                }
            }
        }

        // 日付で並び替える
        Collections.sort(result, new Comparator<ScheduleItem>() {
            // Sorting runs after the lock is released, since it only touches the local result
            // list.
            @Override
            public int compare(ScheduleItem lhs, ScheduleItem rhs) {
                // The key is createDate, falling back to the end date when absent. Comparing rt to
                // lt reverses the order so the newest comes first, and equal keys fall back to
                // unique IDs in descending order. Example: keys 100 and 200 put the 200 item
                // first.
                Date lt = lhs.getModel().createDate;
                if (lt == null) {
                    lt = lhs.getEndDate();
                }

                Date rt = rhs.getModel().createDate;
                if (rt == null) {
                    rt = rhs.getEndDate();
                }

                if (lt.equals(rt)) {
                    return rhs.getUniqueId().compareTo(lhs.getUniqueId());
                } else {
                    return rt.compareTo(lt);
                }
            }
        });

        return result;
    }


    /**
     * 指定したスケジュールを削除する
     *
     * @param schedule
     */
    public void remove(ScheduleModel schedule) {
        synchronized (lock) {
            try {
                db.beginTransaction();
                db.remove(schedule.uniqueId);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 追加情報を更新する
     *
     * @param schedule
     */
    public void update(ScheduleItem schedule) {
        // Only _uid and _extra are passed to insertOrUpdate; the model JSON is not rewritten here.
        synchronized (lock) {
            try {
                db.beginTransaction();
                String extra = JSON.encodeOrNull(schedule.getExtra());

                Map<String, Object> item = new HashMap<>();
                item.put(KEY_UNIQUEID.getName(), schedule.getUniqueId());
                item.put(COLUMN_EXTRA.getName(), extra);

                db.insertOrUpdate(item);
            } finally {
                db.endTransaction();
            }
        }
    }


    /**
     * 最終更新時刻を設定する
     *
     * @param date
     */
    public void setLastUpdatedDate(Date date) {
        synchronized (lock) {
            try {
                meta.beginTransaction();
                // Stored as the millisecond count in text form, which getLastUpdatedDate reads
                // back with getLong.
                meta.insertOrUpdate(METAKEY_SCHEDULE_UPDATED, String.valueOf(date.getTime()));
            } finally {
                meta.endTransaction();
            }
        }
    }

    /**
     * 最終更新時刻を取得する
     *
     * @return
     */
    public Date getLastUpdatedDate() {
        synchronized (lock) {
            // When never set the default 0 gives the epoch, earlier than any later update time.
            long date = meta.getLong(METAKEY_SCHEDULE_UPDATED, 0L);
            return new Date(date);
        }
    }


    /**
     * Rows flagged deleted are removed by ID; the rest are upserted with this instance's groupId
     * and the start time in milliseconds. _extra is not supplied here, so in this class the flags
     * are written only through update(ScheduleItem).
     */
    public void update(ScheduleModel[] schedules) {
        synchronized (lock) {
            try {
                LogUtil.log("insert item :: " + schedules.length);

                db.beginTransaction();

                for (ScheduleModel src : schedules) {
                    if (src.deleted) {
                        // 削除
                        db.remove(src.uniqueId);
                    } else {
                        // 挿入
                        Map<String, Object> item = new HashMap<>();

                        item.put(KEY_UNIQUEID.getName(), src.uniqueId);
                        item.put(COLUMN_STARTTIME.getName(), DateModel.toDate(src.startDate).getTime());
                        item.put(COLUMN_GROUPID.getName(), groupId);
                        item.put(COLUMN_MODEL.getName(), JSON.encodeOrNull(src));

                        db.insertOrUpdate(item);
                    }
                }
            } finally {
                db.endTransaction();
            }
        }
    }


    /**
     * Each close has its own try, so a failure closing db still lets meta close. Exceptions are
     * discarded and the lock is not taken.
     */
    public void dispose() {
        try {
            db.dispose();
        } catch (Exception e) {
        }

        try {
            meta.dispose();
        } catch (Exception e) {
        }
    }


    /**
     * 指定ユニークIDのアイテムを取得する
     *
     * @param context
     * @param uniqueId
     * @return
     */
    public static ScheduleItem load(Context context, String uniqueId) {
        // Opens read-only with an empty group ID, which load(uniqueId) does not use since it
        // selects by unique ID; the instance is disposed in finally after the one lookup.
        ScheduleDatabase db = new ScheduleDatabase(context, "", DBType.Read);
        try {
            return db.load(uniqueId);
        } finally {
            db.dispose();
        }
    }


    /**
     * 終了したアイテムかどうかを取得する
     * <p/>
     * 全日の場合、その日いっぱい終わらないとこの結果にはならない
     *
     * @return 終了している場合はtrue
     */
    public static boolean isFinished(ScheduleModel model) {
        // Schedules flagged notDay never count as finished.
        if (model.notDay) {
            return false;
        }

        // 範囲ごと終了を待たない為、終了時刻のみ判定する
        Date targetDate = DateModel.toDate(model.allDay ? DateModel.nextDay(model.endDate) : model.endDate);
        Date now = new Date();

        // Strictly less: a boundary equal to the current millisecond is not finished yet.
        if (targetDate.getTime() < now.getTime()) {
            return true;
        }

        return false;
    }

    /**
     * カレンダー登録用で起動するIntentを指定する
     *
     * @param context
     * @param schedule
     * @return
     */
    public static Intent newCalendarIntent(Context context, ScheduleModel schedule) {
        // Builds an ACTION_INSERT intent on the calendar events URI. The title is always set,
        // while description and location are added only when not empty.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, schedule.title);
        if (!GameUtil.isEmpty(schedule.extra)) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, schedule.extra);
        }
        if (!GameUtil.isEmpty(schedule.place)) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, schedule.place);
        }

        boolean allDay = schedule.allDay;
        DateModel startDate = schedule.startDate;

        if (allDay) {
            // 終日時刻は00:00:00とする
            startDate = new DateModel(startDate);
            startDate.minute = 0;
            startDate.hour = 0;
        }

        // Begin time in epoch milliseconds, the unit CalendarContract uses for
        // EXTRA_EVENT_BEGIN_TIME.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, DateModel.toDate(startDate).getTime());

        intent.putExtra(CalendarContract.Events.ALL_DAY, allDay);


        DateModel endDate = schedule.endDate;
        if (allDay) {
            // 次の日の00:00:00を設定する
            endDate = DateModel.nextDay(schedule.endDate);
        }
        // For all-day items this is the next day's start, the same boundary isFinished uses, so a
        // single-day event spans one full day.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, DateModel.toDate(endDate).getTime());

        return intent;
    }
}

/*
 * Persists groups in one table: a unique ID key, a status text and a JSON extra holding name,
 * member IDs, pending member IDs and permission. The single-model update converts a
 * GroupDetailModel into that extra and upserts the row; the array overload runs those upserts
 * inside one transaction. load and list turn rows back into Group objects through toGroup. Every
 * method using the table holds a private lock, and instances must be disposed to close groups.db.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.DBValueType;
import com.eaglesakura.lib.android.db.MultiValueDatabase;
import com.eaglesakura.lib.android.game.util.JsonModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupStatus;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.user.Group;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

/**
 * 招集班・小隊情報データベース
 */
public class GroupDatabase {

    /**
     * データベースのバージョン
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * テーブル名
     */
    static final String TABLE_NAME = "_groups";

    /**
     * ユニークIDが入っているアドレス
     */
    static final MultiValueDatabase.Column KEY_UNIQUEID = new MultiValueDatabase.Column(DBValueType.Text, "_uid");

    /**
     * 現在のステータス
     */
    static final MultiValueDatabase.Column COLUMN_STATUS = new MultiValueDatabase.Column(DBValueType.Text, "_status");

    /**
     * 拡張情報を入れるアドレス
     */
    static final MultiValueDatabase.Column COLUMN_EXTRA = new MultiValueDatabase.Column(DBValueType.Text, "_extra");

    private static final MultiValueDatabase.ValueList VALUE_LIST = new MultiValueDatabase.ValueList(TABLE_NAME);

    static {
        VALUE_LIST.setDbVersion(DATABASE_VERSION);
        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_STATUS);
        VALUE_LIST.addColmn(COLUMN_EXTRA);
    }

    /**
     * The array update calls the single update while already holding this lock, which works
     * because Java monitors are reentrant.
     */
    private final Object lock = new Object();

    private final MultiValueDatabase db;

    private final Context context;

    /**
     * 班・小隊に紐づく拡張情報
     */
    public static class Extra extends JsonModel {

        /**
         * Defaults used when a decoded extra lacks these fields or a new Extra is filled only
         * partly.
         */
        public String name = "Unknown";

        public String[] members = new String[0];

        public String[] pendings = new String[0];

        public PermissionType permission;

    }

    public GroupDatabase(Context context, DBType type) {
        this.context = context.getApplicationContext();
        this.db = new MultiValueDatabase(this.context, getDatabaseFile(context), type, VALUE_LIST);
    }

    public void dispose() {
        synchronized (lock) {
            db.dispose();
        }
    }

    /**
     * A missing status becomes NONE, and an unknown status text makes valueOf throw
     * IllegalArgumentException; a missing extra is decoded from "{}".
     */
    Group toGroup(MultiValueDatabase.Data data) {
        String uniqueId = data.getText(KEY_UNIQUEID.getName(), null);
        String status = data.getText(COLUMN_STATUS.getName(), GroupStatus.NONE.name());
        String rawExtra = data.getText(COLUMN_EXTRA.getName(), "{}");
        return new Group(uniqueId, GroupStatus.valueOf(status), JSON.decodeOrNull(rawExtra, Extra.class));
    }

    public void update(GroupSummaryModel[] grps) {

    }

    /**
     * 指定の班・小隊をロードする
     */
    public Group load(String uniqueId) {
        synchronized (lock) {
            // Exactly one row must match; zero or several return null.
            List<MultiValueDatabase.Data> list = db.list(KEY_UNIQUEID.getName(), uniqueId);
            if (list.size() != 1) {
                return null;
            }
            return toGroup(list.get(0));
        }
    }

    /**
     * カラム内のstatusに対応したグループ情報を読み出す
     */
    public List<Group> list(GroupStatus status) {
        List<Group> result = new ArrayList<>();
        synchronized (lock) {

            // Exact match on the stored enum name, so only groups with this status are returned.
            for (MultiValueDatabase.Data data : db.list(COLUMN_STATUS.getName(), status.name())) {
                result.add(toGroup(data));
            }
            return result;
        }
    }

    /**
     * 指定のグループ情報のステータスを更新する
     */
    public void update(GroupDetailModel group) {
        synchronized (lock) {
            Extra extra = new Extra();
            extra.name = group.name;
            // Member and pending lists are stored as user ID arrays, not full user models.
            extra.members = UserDetailModel.toUserIdArray(group.members);
            extra.pendings = UserDetailModel.toUserIdArray(group.pendings);
            extra.permission = group.permission;

            Map<String, Object> values = new HashMap<>();
            values.put(KEY_UNIQUEID.getName(), group.uniqueId);
            values.put(COLUMN_STATUS.getName(), group.status.name());
            values.put(COLUMN_EXTRA.getName(), JSON.encodeOrNull(extra));
            db.insertOrUpdate(values);
        }
    }

    /**
     * 指定のグループ配列情報をまとめて更新する
     */
    public void update(GroupDetailModel[] groups) {
        // Wraps all upserts in one transaction, ended in finally even when an update throws.
        synchronized (lock) {
            try {
                db.beginTransaction();

                for (GroupDetailModel model : groups) {
                    update(model);
                }
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * File name of the group table.
     */
    public static File getDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "groups.db");
    }
}

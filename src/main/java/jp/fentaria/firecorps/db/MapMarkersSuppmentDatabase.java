/*
 * Keeps the free-text supplement notes for markers in their own markersSuppment.db table, keyed by
 * marker unique ID and indexed by geohash cell. update() writes only markers that carry a
 * non-empty supplement, together with their name and a save time. loadMarkerGroup() returns the
 * raw rows of one cell and getMarkerSuppment() picks one note out of that list, so a cell is read
 * once and then searched for each marker. Calls synchronize on this class's static lock, which is
 * separate from the one in MapMarkersDatabase, and no rows here expire on read.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.DBValueType;
import com.eaglesakura.lib.android.db.MultiValueDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.ui.map.GeohashGroup;
import jp.fentaria.firecorps.util.Util;

/**
 * Markersの情報をストアするDB
 */
public class MapMarkersSuppmentDatabase {
    final MultiValueDatabase db;

    final Context context;

    /**
     * 内部処理を排他的に行う
     */
    static final Object lock = new Object();


    private static final int DATABASE_VERSION = 1;


    static final String TABLE_NAME = "_markersSuppment";

    /**
     * _uid is the primary key, so a marker has at most one supplement row and a later update
     * replaces it.
     */
    private static final MultiValueDatabase.ValueList VALUE_LIST = new MultiValueDatabase.ValueList(TABLE_NAME);

    static {
        VALUE_LIST.setDbVersion(DATABASE_VERSION);
    }

    /**
     * ユニークIDはマーカーのユニークIDが入る
     */
    static final MultiValueDatabase.Column KEY_UNIQUEID = new MultiValueDatabase.Column(DBValueType.Text, "_uid");

    /**
     * キーはジオハッシュ
     */
    static final MultiValueDatabase.Column COLUMN_GEOHASH = new MultiValueDatabase.Column(DBValueType.Text, "_gh");

    /**
     * supplementは登録された独自のマーカーの備考
     */
    static final MultiValueDatabase.Column COLUMN_SUPPLEMENT = new MultiValueDatabase.Column(DBValueType.Text, "_supplement");

    /**
     * 更新時刻が入る
     */
    static final MultiValueDatabase.Column COLUMN_UPDATED = new MultiValueDatabase.Column(DBValueType.Integer, "_updated");

    /**
     * 保存されたマーカー名
     */
    static final MultiValueDatabase.Column COLUMN_MARKER_NAME = new MultiValueDatabase.Column(DBValueType.Text, "_markername");

    static {
        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_GEOHASH);
        VALUE_LIST.addColmn(COLUMN_SUPPLEMENT);
        VALUE_LIST.addColmn(COLUMN_MARKER_NAME);
        VALUE_LIST.addColmn(COLUMN_UPDATED);
    }

    public MapMarkersSuppmentDatabase(Context context) {
        File fpath = getDatabaseFile(context);
        this.context = context.getApplicationContext();
        synchronized (lock) {
            // Opened with the application context on the shared file path, under the class-wide
            // lock.
            db = new MultiValueDatabase(context.getApplicationContext(), fpath, DBType.ReadWrite, VALUE_LIST);
        }
    }

    /**
     * 指定したユニークIDを削除する
     *
     * @param uniqueId
     */
    public void remove(String uniqueId) {
        synchronized (lock) {
            try {
                db.beginTransaction();
                db.remove(uniqueId);
            } finally {
                db.endTransaction();
            }
        }
    }


    /**
     * Returns rows as stored, with no expiry check or conversion, for use with getMarkerSuppment.
     * The return sits inside try, so endTransaction still runs in finally.
     */
    public List<MultiValueDatabase.Data> loadMarkerGroup(String geohash) {
        synchronized (lock) {
            try {
                db.beginTransaction();
                return db.list(COLUMN_GEOHASH.getName(), geohash);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 取得済みのマーカーグループから、指定したユニークIDのSuppmentを取得する
     *
     * @param list
     * @param uniqueId
     * @return
     */
    public String getMarkerSuppment(List<MultiValueDatabase.Data> list, String uniqueId) {

        // Linear scan that touches only the given list, not the database, so no lock is taken. The
        // first row whose _uid equals uniqueId wins, and an unmatched ID gives an empty string
        // rather than null.
        for(MultiValueDatabase.Data data: list){
            if(data.getText(KEY_UNIQUEID.getName(), "").equals(uniqueId)){
                return data.getText(COLUMN_SUPPLEMENT.getName(), "");
            }
        }

        return "";
    }


    /**
     * マーカーを追加する。
     *
     * @param markers
     */
    public void update(MarkerObjectModel[] markers) {
        synchronized (lock) {
            try {
                db.beginTransaction();
                for (MarkerObjectModel marker : markers) {
                    // Because skipped markers are not written, an existing note for that marker
                    // stays in the table rather than being cleared.
                    if (marker.supplement == null || marker.supplement.isEmpty()) {
                        // 空白は挿入しない
                        continue;
                    }

                    Map<String, Object> item = new HashMap<>();

                    item.put(KEY_UNIQUEID.getName(), marker.uniqueId);
                    item.put(COLUMN_GEOHASH.getName(), GeohashGroup.toGeohash(marker.latitude, marker.longitude));
                    item.put(COLUMN_SUPPLEMENT.getName(), marker.supplement);
                    item.put(COLUMN_UPDATED.getName(), System.currentTimeMillis());
                    item.put(COLUMN_MARKER_NAME.getName(), marker.markerName);

                    // Upserts by _uid, replacing the whole note, name and time of an earlier row
                    // for the same marker.
                    db.insertOrUpdate(item);
                }
            } finally {
                db.endTransaction();
            }
        }
    }

    public void resetTable() {
        synchronized (lock) {
            try {
                db.beginTransaction();
                // Empties only the supplement table; the marker table in MapMarkersDatabase is
                // left as is.
                db.resetTable();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void dispose() {
        synchronized (lock) {
            db.dispose();
        }
    }

    /**
     * DBファイルの内部パスを取得する。
     *
     * @param context
     * @return
     */
    public static File getDatabaseFile(Context context) {
        // The constructor opens this same path, so this names the single file that every instance
        // shares.
        return Util.getDatabaseFile(context, "markersSuppment.db");
    }
}

/*
 * Caches map markers in a local table keyed by marker unique ID, grouped by geohash cell and
 * stamped with the time they were saved. update() turns each MarkerObjectModel into a row, packing
 * coordinates, colour type, creation type and name into JSON. loadMarkerGroup() reads one cell
 * back into a MarkerGroup of MarkerObjects, but deletes the whole cell instead once any of its
 * rows is over a day old. The constructor and every instance method synchronize on one static lock
 * shared by all instances, and reads and writes run inside a begin/end transaction pair.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.DBValueType;
import com.eaglesakura.lib.android.db.MultiValueDatabase;
import com.eaglesakura.lib.android.game.util.JsonModel;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.db.map.MarkerObject;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.ui.map.GeohashGroup;
import jp.fentaria.firecorps.ui.map.MarkerGroup;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

/**
 * Markersの情報をストアするDB
 */
public class MapMarkersDatabase {
    /**
     * Opened in the constructor on the markers.db file with VALUE_LIST as its schema; every access
     * below goes through it while holding lock.
     */
    final MultiValueDatabase db;

    final Context context;

    /**
     * 内部処理を排他的に行う
     */
    static final Object lock = new Object();


    private static final int DATABASE_VERSION = 1;


    static final String TABLE_NAME = "_markers";

    /**
     * Schema shared by every instance: the static blocks set the version, then make _uid the
     * primary key, so insertOrUpdate and remove address rows by marker unique ID.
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
     * ジオハッシュが入る
     */
    static final MultiValueDatabase.Column COLUMN_GEOHASH = new MultiValueDatabase.Column(DBValueType.Text, "_gh");

    /**
     * 更新時刻が入る
     * DBから取得時にこの時刻が宣言文以前であれば削除する
     */
    static final MultiValueDatabase.Column COLUMN_UPDATED = new MultiValueDatabase.Column(DBValueType.Integer, "_updated");


    /**
     * 追加情報が入る
     */
    static final MultiValueDatabase.Column COLUMN_EXTRA = new MultiValueDatabase.Column(DBValueType.Text, "_extra");

    /**
     * タイプが入る
     */
    static final MultiValueDatabase.Column COLUMN_MARKERTYPE = new MultiValueDatabase.Column(DBValueType.Text, "_mtyp");

    static {
        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_MARKERTYPE);
        VALUE_LIST.addColmn(COLUMN_GEOHASH);
        VALUE_LIST.addColmn(COLUMN_UPDATED);
        VALUE_LIST.addColmn(COLUMN_EXTRA);
    }


    /**
     * Values that have no column of their own are packed into this object and stored as JSON text
     * in _extra; update() fills it and toObject() reads it back.
     */
    public static class Extra extends JsonModel {
        /**
         * 緯度
         */
        public double latitude;

        /**
         * 経度
         */
        public double longitude;

        /**
         * マーカーの指定タイプ
         */
        public MarkerColorType markerColorType;

        /**
         * 作成タイプ
         */
        public MarkerCreateType markerCreateType;

        /**
         * 保存されたマーカー名
         */
        public String markerName;

    }

    /**
     * Rebuilds a marker from one row. The type text goes back through MarkerType.valueOf, so it
     * must be an enum name as written by update(), and a row with no _extra is decoded from an
     * empty JSON object.
     */
    MarkerObject toObject(MultiValueDatabase.Data data) {
        String uid = data.getText(KEY_UNIQUEID.getName(), null);
        MarkerType type = MarkerType.valueOf(data.getText(COLUMN_MARKERTYPE.getName(), null));
        Extra extra = JSON.decodeOrNull(data.getText(COLUMN_EXTRA.getName(), "{}"), Extra.class);

        return MarkerObject.createInstance(context, uid, type, extra.markerColorType, extra.markerCreateType,extra.markerName, extra.latitude, extra.longitude);
    }

    /**
     * The file path comes from the caller's context, while the database itself is opened with the
     * application context under the class-wide lock.
     */
    public MapMarkersDatabase(Context context) {
        File fpath = getDatabaseFile(context);
        this.context = context.getApplicationContext();
        synchronized (lock) {
            db = new MultiValueDatabase(context.getApplicationContext(), fpath, DBType.ReadWrite, VALUE_LIST);
        }
    }

    /**
     * Cut-off for fresh markers: 60 * 1000 * 60 * 24 is 86,400,000 ms, one day, so a row updated
     * more than a day before now is stale.
     */
    private long existMarkerDate() {
        return System.currentTimeMillis() - (60 * 1000 * 60 * 24);
    }

    /**
     * ジオハッシュグループを読み込み、期間以内のマーカーのみ取得する。
     *
     * @param geohash
     * @return
     */
    public MarkerGroup loadMarkerGroup(String geohash) {
        synchronized (lock) {
            MarkerGroup result = new MarkerGroup(geohash);
            try {
                db.beginTransaction();
                List<MultiValueDatabase.Data> list = db.list(COLUMN_GEOHASH.getName(), geohash);
                boolean removeOld = false;

                {
                    // 1日以上前のデータを排除する
                    long old = existMarkerDate();
                    for (MultiValueDatabase.Data data : list) {
                        // A row without _updated defaults to the current time and so is never
                        // counted as stale.
                        long updated = data.getLong(COLUMN_UPDATED.getName(), System.currentTimeMillis());
                        if (updated < old) {
                            removeOld = true;
                        }
                    }
                }


                // The stale check above covers the whole list first, so if even one row is stale
                // every row of the cell is deleted and the returned group stays empty. Example:
                // rows saved 2 hours and 25 hours ago are both removed.
                for (MultiValueDatabase.Data data : list) {
                    String uid = data.getText(KEY_UNIQUEID.getName(), "");
                    if (removeOld) {
                        // 1日以上経過している場合、すべて消す
                        LogUtil.log("remove marker :: " + uid);
                        db.remove(uid);
                    } else {
                        // 取得する
                        result.addMarker(toObject(data));
                    }
                }

            } finally {
                // Runs in finally, so a throw from list, remove or toObject still closes the
                // transaction before the lock is released.
                db.endTransaction();
            }

            return result;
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
     * マーカーを追加する。
     *
     * @param markers
     */
    public void update(MarkerObjectModel[] markers) {
        // Each marker is upserted by unique ID with a fresh _updated stamp, so saving a cell again
        // restarts its one-day lifetime. The geohash column is recomputed from the coordinates,
        // which is how loadMarkerGroup finds the row by cell.
        synchronized (lock) {
            try {
                db.beginTransaction();
                for (MarkerObjectModel marker : markers) {
                    Map<String, Object> item = new HashMap<>();

                    item.put(KEY_UNIQUEID.getName(), marker.uniqueId);
                    // Stored as the enum's toString() text, which toObject parses back with
                    // valueOf.
                    item.put(COLUMN_MARKERTYPE.getName(), marker.type.toString());

                    {
                        Extra extra = new Extra();
                        extra.latitude = marker.latitude;
                        extra.longitude = marker.longitude;
                        extra.markerCreateType = marker.markerCreateType;
                        extra.markerColorType = marker.markerColorType;
                        extra.markerName = marker.markerName;
                        item.put(COLUMN_EXTRA.getName(), JSON.encodeOrNull(extra));
                    }

                    item.put(COLUMN_UPDATED.getName(), System.currentTimeMillis());
                    item.put(COLUMN_GEOHASH.getName(), GeohashGroup.toGeohash(marker.latitude, marker.longitude));

                    db.insertOrUpdate(item);
                }
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Empties the marker table inside a transaction, under the same lock as reads and writes.
     */
    public void resetTable() {
        synchronized (lock) {
            try {
                db.beginTransaction();
                db.resetTable();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Takes the class-wide lock without a transaction, so the database cannot be closed while
     * another call on this class is in progress.
     */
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
        return Util.getDatabaseFile(context, "markers.db");
    }
}

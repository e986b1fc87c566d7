/*
 * Keeps sets of district names as text rows in tiku.db through a text key-value store, with one
 * table per municipality id or per boolean flag. Each entry is keyed by the decimal string of its
 * text's hashCode, so adding and deleting look up the same derived key. Every operation
 * synchronizes on one lock, and dispose releases the store.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.TextKeyValueStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.util.Util;

/**
 * 地区情報をもつDB
 */
public class TikuDatabase {
    private static final int DATABASE_VERSION = 1;

    private final Object lock = new Object();

    private final Context context;
    private final TextKeyValueStore db;

    public TikuDatabase(Context context, DBType dbType, String shikuchousonId) {
        this.context = context.getApplicationContext();
        // The table name is the id prefixed with an underscore. The boolean constructor below
        // yields "_true" or "_false".
        this.db = new TextKeyValueStore(getDatabaseFile(context), this.context, "_" + shikuchousonId, dbType, DATABASE_VERSION);
    }

    public TikuDatabase(Context context, DBType dbType, Area area) {
        this.context = context.getApplicationContext();
        this.db = new TextKeyValueStore(getDatabaseFile(context), this.context, "_" + area.getShikuchousonId(), dbType, DATABASE_VERSION);
    }


    public TikuDatabase(Context context, DBType dbType, boolean isIppan) {
        this.context = context.getApplicationContext();
        this.db = new TextKeyValueStore(getDatabaseFile(context), this.context, "_" + isIppan, dbType, DATABASE_VERSION);
    }

    public List<String> listTiku() {
        List<String> result = new ArrayList<>();
        synchronized (lock) {
            for (TextKeyValueStore.Data data : db.list()) {
                result.add(data.getText());
            }
        }
        return result;
    }

    String toKey(String tiku) {
        // For example, "a" hashes to 97, so its key is "97". Distinct texts with equal hash codes
        // share one key.
        return String.valueOf(tiku.hashCode());
    }

    public void addTiku(String tiku) {
        synchronized (lock) {
            db.insert(toKey(tiku), tiku);
        }
    }

    public void delete() {
        synchronized (lock) {
            // Drops this store's whole table rather than single entries.
            db.dropTable();
        }
    }

    public void deleteTiku(String tiku) {
        synchronized (lock) {
            db.remove(toKey(tiku));
        }
    }


    public void dispose() {
        synchronized (lock) {
            db.dispose();
        }
    }

    public static File getDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "tiku.db");
    }
}

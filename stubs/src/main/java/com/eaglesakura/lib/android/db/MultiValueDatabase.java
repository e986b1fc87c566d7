/*
 * Stand-in for the com.eaglesakura library's MultiValueDatabase (no registry serves that library):
 * one SQLite table per ValueList, in the given file.
 */
package com.eaglesakura.lib.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiValueDatabase {

    public static class Column {
        final DBValueType type;
        final String name;

        public Column(DBValueType type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class ValueList {
        final String table;
        int version = 1;
        Column primary;
        final List<Column> columns = new ArrayList<>();

        public ValueList(String table) {
            this.table = table;
        }

        public void setDbVersion(int version) {
            this.version = version;
        }

        public void setPrimary(Column primary) {
            this.primary = primary;
        }

        public void addColmn(Column column) {
            columns.add(column);
        }
    }

    public enum SelectionType {
        Equal, NotEqual
    }

    /** One row; a column missing from it or NULL reads as the default. */
    public static class Data {
        private final Map<String, String> values = new HashMap<>();

        public String getText(String column, String def) {
            String value = values.get(column);
            return value == null ? def : value;
        }

        public long getLong(String column, long def) {
            String value = values.get(column);
            return value == null ? def : Long.parseLong(value);
        }

        public int getInteger(String column, int def) {
            return (int) getLong(column, def);
        }
    }

    private final ValueList valueList;
    private final String table;
    private final SQLiteOpenHelper helper;
    private final SQLiteDatabase db;

    public MultiValueDatabase(Context context, File file, DBType type, ValueList valueList) {
        this.valueList = valueList;
        this.table = "\"" + valueList.table + "\"";
        file.getParentFile().mkdirs();
        helper = new SQLiteOpenHelper(context, file.getAbsolutePath(), null, valueList.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
        };
        // As on Android, a readable database is writable unless the file can only be read.
        db = type == DBType.Read ? helper.getReadableDatabase() : helper.getWritableDatabase();
        if (!db.isReadOnly()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                    .append(definition(valueList.primary)).append(" PRIMARY KEY");
            for (Column column : valueList.columns) {
                sql.append(", ").append(definition(column));
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    private static String definition(Column column) {
        return column.name + (column.type == DBValueType.Integer ? " INTEGER" : " TEXT");
    }

    /** Rows whose column equals value; with a null value, column is taken as a raw WHERE clause. */
    public List<Data> list(String column, String value) {
        return list(column, value, SelectionType.Equal);
    }

    public List<Data> list(String column, String value, SelectionType type, String... projection) {
        if (value == null) {
            return query(column, null, projection);
        }
        String where = column + (type == SelectionType.Equal ? " = ?" : " <> ?");
        return query(where, new String[]{value}, projection);
    }

    /** The row with the greatest value in column, or null when the table is empty. */
    public Data maxData(String column, String... projection) {
        List<Data> result = read(db.query(table, columns(projection), null, null, null, null, column + " DESC", "1"));
        return result.isEmpty() ? null : result.get(0);
    }

    List<Data> query(String where, String[] args, String... projection) {
        return read(db.query(table, columns(projection), where, args, null, null, null));
    }

    private static String[] columns(String[] projection) {
        return projection == null || projection.length == 0 ? null : projection;
    }

    private static List<Data> read(Cursor cursor) {
        List<Data> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Data data = new Data();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    data.values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                result.add(data);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Inserts the row, or updates only the given columns of the row with the same primary key. */
    public void insertOrUpdate(Map<String, Object> values) {
        ContentValues content = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                content.putNull(entry.getKey());
            } else if (value instanceof Number) {
                content.put(entry.getKey(), ((Number) value).longValue());
            } else {
                content.put(entry.getKey(), value.toString());
            }
        }
        String key = String.valueOf(values.get(valueList.primary.name));
        if (db.update(table, content, valueList.primary.name + " = ?", new String[]{key}) == 0) {
            db.insertOrThrow(table, null, content);
        }
    }

    public void remove(String primaryValue) {
        db.delete(table, valueList.primary.name + " = ?", new String[]{primaryValue});
    }

    /** Deletes every row. */
    public void resetTable() {
        db.delete(table, null, null);
    }

    void dropTable() {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /** Transactions nest; each end commits (callers never mark success). */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void endTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void dispose() {
        helper.close();
    }
}

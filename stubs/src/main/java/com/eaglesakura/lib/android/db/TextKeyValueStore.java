/*
 * Stand-in for the com.eaglesakura library's TextKeyValueStore (no registry serves that library):
 * one key/value table per name in the given file.
 */
package com.eaglesakura.lib.android.db;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextKeyValueStore {
    private static final MultiValueDatabase.Column KEY = new MultiValueDatabase.Column(DBValueType.Text, "_key");
    private static final MultiValueDatabase.Column VALUE = new MultiValueDatabase.Column(DBValueType.Text, "_value");

    public static class Data {
        private final String text;

        Data(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final MultiValueDatabase db;

    public TextKeyValueStore(File file, Context context, String table, DBType type, int version) {
        MultiValueDatabase.ValueList valueList = new MultiValueDatabase.ValueList(table);
        valueList.setDbVersion(version);
        valueList.setPrimary(KEY);
        valueList.addColmn(VALUE);
        db = new MultiValueDatabase(context, file, type, valueList);
    }

    /** The entry of key, or null when there is none. */
    public Data get(String key) {
        List<MultiValueDatabase.Data> rows = db.list(KEY.getName(), key);
        return rows.isEmpty() ? null : new Data(rows.get(0).getText(VALUE.getName(), null));
    }

    public String get(String key, String def) {
        Data data = get(key);
        return data == null || data.text == null ? def : data.text;
    }

    public String getOrNull(String key) {
        return get(key, null);
    }

    public long getLong(String key, long def) {
        String value = get(key, null);
        return value == null ? def : Long.parseLong(value);
    }

    /** Adds the entry unless key is already there. */
    public void insert(String key, String value) {
        if (get(key) == null) {
            insertOrUpdate(key, value);
        }
    }

    public void insertOrUpdate(String key, String value) {
        Map<String, Object> values = new HashMap<>();
        values.put(KEY.getName(), key);
        values.put(VALUE.getName(), value);
        db.insertOrUpdate(values);
    }

    public void remove(String key) {
        db.remove(key);
    }

    public List<Data> list() {
        List<Data> result = new ArrayList<>();
        for (MultiValueDatabase.Data row : db.query(null, null)) {
            result.add(new Data(row.getText(VALUE.getName(), null)));
        }
        return result;
    }

    public void dropTable() {
        db.dropTable();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void dispose() {
        db.dispose();
    }
}

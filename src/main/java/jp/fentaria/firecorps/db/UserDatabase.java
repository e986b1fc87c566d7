/*
 * Persists users in the "_users" table of users.db as key-value rows, keyed by unique id, with
 * each user's extra data stored as JSON. Batch updates wrap per-user writes in one transaction
 * while holding the same lock; Java lock reentrancy lets the inner update re-acquire it. The
 * static loadSelf helpers open a read-only instance, load the logged-in user's row by the stored
 * user id, and dispose the instance in finally.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.TextKeyValueStore;
import com.eaglesakura.lib.android.game.util.JsonModel;

import java.io.File;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.model.user.UserPermissionModel;
import jp.fentaria.firecorps.user.User;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

/**
 * ユーザーDB
 */
public class UserDatabase {
    private static final int DATABASE_VERSION = 1;
    final static String TABLE_NAME = "_users";

    private final Object lock = new Object();

    private final Context context;
    private final TextKeyValueStore db;


    public UserDatabase(Context context, DBType dbType) {
        this.context = context.getApplicationContext();
        this.db = new TextKeyValueStore(getDatabaseFile(this.context), this.context, TABLE_NAME, dbType, DATABASE_VERSION);
    }


    /**
     * ユーザー情報を読み込む
     * @param uniqueId
     * @return
     */
    public User load(String uniqueId) {
        synchronized (lock) {
            TextKeyValueStore.Data data = db.get(uniqueId);
            // A missing row or undecodable JSON gives a null Extra, but a User is still returned,
            // so this method does not return null for an absent id.
            Extra extra = data != null ? JSON.decodeOrNull(data.getText(), Extra.class) : null;
            return new User(uniqueId, extra);
        }
    }

    public void update(User user) {
        synchronized (lock) {
            // Each call replaces the whole JSON stored for this id.
            db.insertOrUpdate(user.getUniqueId(), JSON.encodeOrNull(user.getExtra()));
        }
    }

    /**
     * ユーザー情報をすべて更新する
     */
    public void update(User[] users) {
        synchronized (lock) {
            try {
                db.beginTransaction();

                for (User it : users) {
                    update(it);
                }
            } finally {
                db.endTransaction();
            }
        }
    }


    public void update(UserDetailModel[] users) {
        synchronized (lock) {
            try {
                // Each model is converted to a User and written through update(User), all inside
                // this one transaction.
                db.beginTransaction();
                for (UserDetailModel it : users) {
                    User user = new User(it);
                    update(user);
                }
            } finally {
                db.endTransaction();
            }
        }
    }

    public void update(UserDetailModel user) {
        synchronized (lock) {
            try {
                db.beginTransaction();
                User result = new User(user);
                update(result);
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

    public static File getDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "users.db");
    }

    /**
     * 自分自身のユーザー情報を取得する
     * @param context
     * @param setting
     * @return
     */
    public static User loadSelf(Context context, Setting setting) {
        // Returns null without opening the database when no API token is stored.
        if (!setting.isLogin()) {
            return null;
        }

        UserDatabase userDatabase = new UserDatabase(context, DBType.Read);
        User result;
        try {
            result = userDatabase.load(setting.getUserPref().userId().get());
        } finally {
            userDatabase.dispose();
        }
        // The assertion throws an AssertionFailedError if result is null.
        Assert.assertNotNull(result);
        return result;
    }

    public static UserDetailModel loadSelfModel(Context context, Setting setting) {
        if (!setting.isLogin()) {
            return null;
        }

        UserDatabase userDatabase = new UserDatabase(context, DBType.Read);
        User result;
        try {
            result = userDatabase.load(setting.getUserPref().userId().get());
        } finally {
            userDatabase.dispose();
        }
        Assert.assertNotNull(result);
        // Only name and userId are copied into the model. Other UserDetailModel fields keep their
        // defaults.
        UserDetailModel model = new UserDetailModel();
        model.name = result.getName();
        model.userId = result.getUniqueId();
        return model;
    }

    /**
     * New instances start with name "Unknown", no email, no location or permission, and ad view
     * off.
     */
    public static class Extra extends JsonModel {
        public String name = "Unknown";
        public String email = null;
        public LocationModel loc;
        public UserPermissionModel permission;
        public boolean isAdView = false;
    }
}

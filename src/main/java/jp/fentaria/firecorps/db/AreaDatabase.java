/*
 * Keeps the list of areas a user belongs to in two stores. One is a table keyed by a unique ID
 * built from a shikuchouson ID and a UserPostType. The other is a text key-value store holding,
 * per shikuchouson, a display name and a JSON-encoded ShikuchousonExtra. The write methods
 * updateAreaList, updateArea and updatedeleteArea fill both stores together, opening db then
 * metaDataStore transactions and ending them in reverse order. Readers rebuild Area objects by
 * joining a table row with its name and extra entries in loadSummary. Public methods reach the
 * stores only while holding one private lock, and each instance must be disposed; the static
 * helpers open a temporary instance, use it and dispose it.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.db.DBValueType;
import com.eaglesakura.lib.android.db.MultiValueDatabase;
import com.eaglesakura.lib.android.db.TextKeyValueStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.area.AreaDetailModel;
import jp.fentaria.firecorps.model.area.AreaInfoModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

/**
 * 管轄エリア一覧情報を管理する
 */
public class AreaDatabase {

    /**
     * データベースのバージョン
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * テーブル名
     */
    static final String TABLE_NAME = "_areas";

    /**
     * ユニークIDが入っているアドレス
     */
    static final MultiValueDatabase.Column KEY_UNIQUEID = new MultiValueDatabase.Column(DBValueType.Text, "_uid");

    /**
     * 市区町村IDが入っているアドレス
     */
    static final MultiValueDatabase.Column COLUMN_SHIKUCHOUSON_ID = new MultiValueDatabase.Column(DBValueType.Text, "_skcsId");

    /**
     * ユーザーのポジションが入っているアドレス
     */
    static final MultiValueDatabase.Column COLUMN_USERPOSET = new MultiValueDatabase.Column(DBValueType.Text, "_upost");

    /**
     * 拡張情報を入れるアドレス
     */
    static final MultiValueDatabase.Column COLUMN_EXTRA = new MultiValueDatabase.Column(DBValueType.Text, "_extra");

    /**
     * Table schema: primary key _uid plus three text columns, configured once in the static block
     * before any instance can pass it to MultiValueDatabase.
     */
    private static final MultiValueDatabase.ValueList VALUE_LIST = new MultiValueDatabase.ValueList(TABLE_NAME);

    static {
        VALUE_LIST.setDbVersion(DATABASE_VERSION);
        VALUE_LIST.setPrimary(KEY_UNIQUEID);
        VALUE_LIST.addColmn(COLUMN_SHIKUCHOUSON_ID);
        VALUE_LIST.addColmn(COLUMN_USERPOSET);
        VALUE_LIST.addColmn(COLUMN_EXTRA);
    }

    /**
     * Guards both stores; nested calls such as listAreas from loadAdView, or loadPushBooted from
     * updatedeleteArea, re-enter it because Java monitors are reentrant.
     */
    private final Object lock = new Object();

    private final MultiValueDatabase db;

    private final Context context;

    /**
     * Separate file areacode.db, table "_meta"; entries are keyed per shikuchouson, not per post
     * type, so all rows of one shikuchouson share one name and one extra.
     */
    private final TextKeyValueStore metaDataStore;

    /**
     * 市区町村に紐づく拡張情報
     */
    public static final class ShikuchousonExtra {
        /**
         * These defaults are what a missing extra turns into when an update creates a fresh
         * instance: bootPush starts true, every other flag false, URLs empty.
         */
        public boolean bootPush = true;
        public boolean suiri = false;
        public boolean auth = false;
        public boolean secact = false;
        public boolean secver = false;
        public boolean push = false;
        public LocationModel loc = new LocationModel();
        public boolean adView = false;
        public boolean pushScreen = false;
        public String pushSupportUrl = "";
        public String suiriSupportUrl = "";
    }

    /**
     * 地区に紐づく拡張情報
     */
    public static final class Extra {
    }

    private static Map<String, MapCodeModel> todoufukenMap = null;

    SharedPreferences pref;

    /**
     * Keeps the application context so the instance holds no shorter-lived context; type selects
     * read or write access for both stores.
     */
    public AreaDatabase(Context context, DBType type) {
        this.context = context.getApplicationContext();
        this.db = new MultiValueDatabase(this.context, getDatabaseFile(context), type, VALUE_LIST);
        this.metaDataStore = new TextKeyValueStore(getCodeDatabaseFile(this.context), this.context,
                "_meta", type, 1);
    }

    /**
     * 市区町村IDとポジションのペアからユニークIDに変換する
     */
    public static String toUniqueId(String shikuchousonId, UserPostType userPostType) {
        // Example: "abc" with SHOUBOUDAN gives "abc||SHOUBOUDAN"; listAreas(String) finds rows by
        // the "abc||" prefix, so changing this format breaks that lookup.
        return String.format("%s||%s", shikuchousonId, userPostType.name());
    }

    /**
     * 市区町村名を取得するためのキーを取得する
     */
    private static String toMetaNameKey(String shikuchousonId) {
        // Example: "abc" gives the name key "abc_nm".
        return String.format("%s_nm", shikuchousonId);
    }

    /**
     * 市区町村拡張情報を取得するためのキーを取得する
     */
    private static String toMetaExtraKey(String shikuchousonId) {
        // Example: "abc" gives the extra key "abc_ex".
        return String.format("%s_ex", shikuchousonId);
    }

    /**
     * Projection for listing: the extra column is not fetched because summaries read extras from
     * metaDataStore, if at all.
     */
    String[] listSummaryColumns() {
        return new String[] {
                KEY_UNIQUEID.getName(),
                COLUMN_USERPOSET.getName(),
                COLUMN_SHIKUCHOUSON_ID.getName(),
        };
    }

    /**
     * The unique ID is rebuilt from the two columns rather than read from _uid. A missing post
     * type falls back to SHOUBOUDAN, and a stored name that is not a UserPostType constant makes
     * valueOf throw IllegalArgumentException. With summary true no extra is read, so the Area
     * always gets bootPush true and pushScreen false whatever is stored; with false, a missing
     * extra key is decoded from "{}".
     */
    Area loadSummary(MultiValueDatabase.Data data, boolean summary) {
        AreaDetailModel model = new AreaDetailModel();
        String shikuchousonId = model.shikuchousonId = data.getText(COLUMN_SHIKUCHOUSON_ID.getName(), "");
        UserPostType userPostType = model.postType = UserPostType.valueOf(data.getText(COLUMN_USERPOSET.getName(), UserPostType.SHOUBOUDAN.name()));
        String uniqueId = toUniqueId(shikuchousonId, userPostType);

        // A shikuchouson without a name entry shows as "ERROR".
        model.shikuchousonName = metaDataStore.get(toMetaNameKey(shikuchousonId), "ERROR");
        boolean bootPush = true;
        boolean pushScreen = false;
        if (!summary) {
            ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(toMetaExtraKey(shikuchousonId), "{}"), ShikuchousonExtra.class);
            model.info.pushSupported = extra.push;
            model.info.suiriSupported = extra.suiri;
            model.info.pushSupportUrl = extra.pushSupportUrl;
            model.info.suiriSupportUrl = extra.suiriSupportUrl;
            model.info.authorizedSupported = extra.auth;
            model.info.securityCodeVerified = extra.secver;
            model.info.isSecurityActive = extra.secact;
            model.info.loc = extra.loc;
            model.adView = extra.adView;
            bootPush = extra.bootPush;
            pushScreen = extra.pushScreen;
        }
        return new Area(uniqueId, model, bootPush, pushScreen);
    }

    /**
     * 指定の市区町村IDから、起動時プッシュ状態を取得する。
     */
    public boolean loadPushBooted(String shikuchousonId){
        synchronized (lock){
            // No stored extra yields null from decodeOrNull and the method returns false, even
            // though a newly created extra would default bootPush to true.
            ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(toMetaExtraKey(shikuchousonId), null), ShikuchousonExtra.class);
            if (extra != null) {
                return extra.bootPush;
            } else {
                return false;
            }
        }
    }

    /**
     * 指定の市区町村IDから、プッシュ画面の状態を取得する。
     */
    public boolean loadPushScreen(String shikuchousonId){
        synchronized (lock){
            ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(toMetaExtraKey(shikuchousonId), null), ShikuchousonExtra.class);
            if (extra != null) {
                return extra.pushScreen;
            } else {
                return false;
            }
        }
    }

    /**
     * 指定の市区町村の広告表示状態を取得する。
     */
    public boolean loadAdView(String shikuchousonId){
        // Reads the extra only if some stored area has this shikuchouson ID; an unknown ID returns
        // false without touching the extra key.
        synchronized (lock){
            ShikuchousonExtra extra = null;
            for (Area area : listAreas()){
                if(area.getShikuchousonId().equals(shikuchousonId)){
                    extra = JSON.decodeOrNull(metaDataStore.get(toMetaExtraKey(shikuchousonId), null), ShikuchousonExtra.class);
                }
            }
            if (extra != null) {
                return extra.adView;
            } else {
                return false;
            }
        }
    }

    /**
     * 指定のユニークIDからエリア詳細情報を取得する
     */
    public Area loadDetail(String uniqueId) {
        synchronized (lock) {
            // Exactly one row is required; zero or several matches return null.
            List<MultiValueDatabase.Data> list = db.list(KEY_UNIQUEID.getName(), uniqueId);
            if (list.size() != 1) {
                return null;
            }

            return loadSummary(list.get(0), false);
        }
    }

    /**
     * エリア情報を読み込む
     */
    public List<Area> listAreas() {
        List<Area> result = new ArrayList<>();
        synchronized (lock) {
            // Rows whose _uid differs from "." are selected; generated IDs always contain "||", so
            // this lists every row, loaded in summary mode.
            for (MultiValueDatabase.Data data : db.list(KEY_UNIQUEID.getName(), ".", MultiValueDatabase.SelectionType.NotEqual, listSummaryColumns())) {
                result.add(loadSummary(data, true));
            }
            return result;
        }
    }

    /**
     * Uses the full-detail prefix lookup; with no areas the shikuchouson counts as ippan, and any
     * one non-ippan area makes the answer false.
     */
    public boolean isIppanMode(String shikuchousonId) {
        List<Area> areas = listAreas(shikuchousonId);
        if (areas.isEmpty()) {
            // 属性情報が無い場合は、一般とする。
            return true;
        }

        for (Area area : areas) {
            if (!area.isIppanMode()) {
                // 1つでも一般で無い場合は、一般地区扱いとはしない。
                return false;
            }
        }

        // すべて一般モードの場合のみ一般とする。
        return true;
    }

    /**
     * Removes duplicates while keeping first-seen order; one shikuchouson appears once even if it
     * has rows for several post types.
     */
    public List<String> listShikuchousonIds() {
        List<Area> areas = listAreas();
        List<String> shikuchousonIds = new ArrayList<>();
        for (Area area : areas) {
            String shikuchousonId = area.getShikuchousonId();
            if (shikuchousonIds.contains(shikuchousonId)) {
                continue;
            }
            shikuchousonIds.add(shikuchousonId);
        }
        return shikuchousonIds;
    }

    /**
     * 市区町村IDからエリア情報を取得する
     */
    public List<Area> listAreas(String shikuchousonId) {
        List<Area> result = new ArrayList<>();
        synchronized (lock) {
            // SQL文字列リテラル内のクォートをエスケープする
            String escapedId = String.valueOf(shikuchousonId).replace("'", "''");
            // Prefix match on the unique ID: "abc" gives "_uid like 'abc||%'". String.valueOf
            // turns a null ID into "null", so a null argument finds rows of that text rather than
            // throwing.
            String where = KEY_UNIQUEID.getName() + " like '" + escapedId + "||%'";
            for (MultiValueDatabase.Data data : db.list(where, null)) {
                result.add(loadSummary(data, false));
            }
            return result;
        }
    }

    /**
     * 管理が一般地区のみで構成されるか
     */
    public boolean isIppanAreaOnly() {
        // With no stored areas the loop never runs and the result is true.
        synchronized (lock) {
            List<Area> areas = listAreas();
            for (Area area : areas) {
                if (!area.isIppanMode()) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * 認証が実装されているか否か
     */
    public boolean isauthSupported(String shikuchousonId) {
        synchronized (lock) {
            // Decodes the shared extra each call; a missing key or undecodable JSON gives null and
            // the answer false.
            ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(toMetaExtraKey(shikuchousonId), null), ShikuchousonExtra.class);
            if (extra != null) {
                return extra.auth;
            } else {
                // エラー時には、認証実装されていないとみなす
                return false;
            }
        }
    }

    /**
     * 認証のセキュリティコード検証
     */
    public boolean isSecurityCodeVerified(String shikuchousonId) {
        synchronized (lock) {
            ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(toMetaExtraKey(shikuchousonId), null), ShikuchousonExtra.class);
            if (extra != null) {
                return extra.secver;
            } else {
                // エラー時には、未実装とみなす
                return false;
            }
        }
    }

    /**
     * 認証セキュリティコード稼働状態
     */
    public boolean isSecurityActive(String shikuchousonId) {
        synchronized (lock) {
            ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(toMetaExtraKey(shikuchousonId), null), ShikuchousonExtra.class);
            if (extra != null) {
                return extra.secact;
            } else {
                // エラー時には、未実装とみなす
                return false;
            }
        }
    }

    /**
     * 指定の管轄エリア情報を削除する
     */
    public void remove(Area area) {
        synchronized (lock) {
            // Deletes only this post type's row and its TikuDatabase; the shared name and extra
            // entries stay because other rows of the same shikuchouson may use them.
            db.remove(area.getUniqueId());
            TikuDatabase tikuDB = new TikuDatabase(context, DBType.Write, area);
            tikuDB.delete();
            tikuDB.dispose();
        }
    }

    /**
     * 指定の市区町村の起動時プッシュ状態を更新する
     */
    public void updateAreaBootPush(String shikuchousonId, boolean bootPush) {
        synchronized (lock) {
            try {
                // Read-modify-write inside a metaDataStore transaction keeps every other stored
                // field; a missing extra starts from the class defaults.
                metaDataStore.beginTransaction();

                String extraKey = toMetaExtraKey(shikuchousonId);
                ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(extraKey, null), ShikuchousonExtra.class);
                if (extra == null) {
                    extra = new ShikuchousonExtra();
                }

                extra.bootPush = bootPush;
                metaDataStore.insertOrUpdate(extraKey, JSON.encodeOrNull(extra));
            } finally {
                metaDataStore.endTransaction();
            }
        }
    }

    /**
     * 指定の市区町村のプッシュ画面状態を更新する
     */
    public void updateAreaPushScreen(String shikuchousonId, boolean pushScreen){
        // Same read-modify-write as updateAreaBootPush, changing only pushScreen.
        synchronized (lock) {
            try {
                metaDataStore.beginTransaction();

                String extraKey = toMetaExtraKey(shikuchousonId);
                ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(extraKey, null), ShikuchousonExtra.class);
                if (extra == null) {
                    extra = new ShikuchousonExtra();
                }

                extra.pushScreen = pushScreen;
                metaDataStore.insertOrUpdate(extraKey, JSON.encodeOrNull(extra));
            } finally {
                metaDataStore.endTransaction();
            }
        }
    }

    /**
     * 指定の市区町村の起動時プッシュ・プッシュ画面・広告表示状態を更新する
     */
    public void updateAreaMode(String shikuchousonId, boolean bootPush, boolean pushScreen, boolean adView){
        // Updates the three display flags in one write so they change together; all other fields
        // keep their stored values.
        synchronized (lock) {
            try {
                metaDataStore.beginTransaction();

                String extraKey = toMetaExtraKey(shikuchousonId);
                ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(extraKey, null), ShikuchousonExtra.class);
                if (extra == null) {
                    extra = new ShikuchousonExtra();
                }

                extra.bootPush = bootPush;
                extra.pushScreen = pushScreen;
                extra.adView = adView;
                metaDataStore.insertOrUpdate(extraKey, JSON.encodeOrNull(extra));
            } finally {
                metaDataStore.endTransaction();
            }
        }
    }

    /**
     * 指定の市区町村詳細情報を更新する
     */
    public void updateAreaInfo(String shikuchousonId, AreaInfoModel areaInfoModel) {
        synchronized (lock) {
            try {
                metaDataStore.beginTransaction();

                String extraKey = toMetaExtraKey(shikuchousonId);
                ShikuchousonExtra extra = JSON.decodeOrNull(metaDataStore.get(extraKey, null), ShikuchousonExtra.class);
                if (extra == null) {
                    extra = new ShikuchousonExtra();
                }

                // A null model writes nothing, but the transaction is still ended.
                if (areaInfoModel != null) {
                    extra.push = areaInfoModel.pushSupported;
                    extra.suiri = areaInfoModel.suiriSupported;
                    extra.auth = areaInfoModel.authorizedSupported;
                    // A null location keeps the stored location instead of clearing it.
                    if (areaInfoModel.loc != null) {
                        extra.loc = areaInfoModel.loc;
                    }
                    extra.secver = areaInfoModel.securityCodeVerified;
                    extra.secact = areaInfoModel.isSecurityActive;
                    extra.suiriSupportUrl = areaInfoModel.suiriSupportUrl;
                    extra.pushSupportUrl = areaInfoModel.pushSupportUrl;

                    metaDataStore.insertOrUpdate(toMetaExtraKey(shikuchousonId), JSON.encodeOrNull(extra));
                }
            } finally {
                metaDataStore.endTransaction();
            }
        }
    }

    /**
     * 指定のエリア情報を更新する
     */
    public void updateAreaList(AreaSummaryModel[] areaModels) {
        synchronized (lock) {
            try {
                // The db transaction opens first and closes last, nesting the metaDataStore
                // transaction inside it.
                db.beginTransaction();
                metaDataStore.beginTransaction();
                // For each model: upsert the row, add the name only if none exists, then overwrite
                // the extra.
                for (AreaSummaryModel areaModel : areaModels) {
                    Map<String, Object> values = new HashMap<>();
                    values.put(KEY_UNIQUEID.getName(), toUniqueId(areaModel.shikuchousonId, areaModel.postType));
                    values.put(COLUMN_SHIKUCHOUSON_ID.getName(), areaModel.shikuchousonId);
                    values.put(COLUMN_USERPOSET.getName(), areaModel.postType.name());
                    db.insertOrUpdate(values);

                    // 市区町村名は未登録の場合のみインサートする
                    if (metaDataStore.get(toMetaNameKey(areaModel.shikuchousonId), null) == null) {
                        metaDataStore.insert(toMetaNameKey(areaModel.shikuchousonId), areaModel.shikuchousonName);
                    }

                    // The extra starts from defaults, so bootPush, pushScreen, adView and both
                    // support URLs are reset for every listed shikuchouson; example: a stored
                    // bootPush false becomes true after this call.
                    ShikuchousonExtra extra = new ShikuchousonExtra();
                    if (areaModel.info != null) {
                        extra.push = areaModel.info.pushSupported;
                        extra.suiri = areaModel.info.suiriSupported;
                        extra.auth = areaModel.info.authorizedSupported;
                        if (areaModel.info.loc != null) {
                            extra.loc = areaModel.info.loc;
                        }
                        extra.secver = areaModel.info.securityCodeVerified;
                        extra.secact = areaModel.info.isSecurityActive;
                    }
                    metaDataStore.insertOrUpdate(toMetaExtraKey(areaModel.shikuchousonId), JSON.encodeOrNull(extra));
                }
            } finally {
                metaDataStore.endTransaction();
                db.endTransaction();
            }
        }
    }

    public void updateArea(AreaSummaryModel areaModel) {
        synchronized (lock) {
            try {
                db.beginTransaction();
                metaDataStore.beginTransaction();
                Map<String, Object> values = new HashMap<>();
                values.put(KEY_UNIQUEID.getName(), toUniqueId(areaModel.shikuchousonId, areaModel.postType));
                values.put(COLUMN_SHIKUCHOUSON_ID.getName(), areaModel.shikuchousonId);
                values.put(COLUMN_USERPOSET.getName(), areaModel.postType.name());
                db.insertOrUpdate(values);

                // Unlike updateAreaList, the name is written without checking for an existing
                // entry.
                metaDataStore.insert(toMetaNameKey(areaModel.shikuchousonId), areaModel.shikuchousonName);

                // As in updateAreaList, fields not copied from the model return to their defaults.
                ShikuchousonExtra extra = new ShikuchousonExtra();
                if (areaModel.info != null) {
                    extra.push = areaModel.info.pushSupported;
                    extra.suiri = areaModel.info.suiriSupported;
                    extra.auth = areaModel.info.authorizedSupported;
                    extra.loc = areaModel.info.loc;
                    extra.secver = areaModel.info.securityCodeVerified;
                    extra.secact = areaModel.info.isSecurityActive;
                }
                metaDataStore.insertOrUpdate(toMetaExtraKey(areaModel.shikuchousonId), JSON.encodeOrNull(extra));
            } finally {
                metaDataStore.endTransaction();
                db.endTransaction();
            }
        }
    }


    /**
     * 指定のエリア情報を更新し、ポジションが変わった場合は旧エリアを削除する
     */
    public void updatedeleteArea(AreaSummaryModel areaModel,UserPostType prePostType, Area area) {
        synchronized (lock) {
            try {
                db.beginTransaction();
                metaDataStore.beginTransaction();
                Map<String, Object> values = new HashMap<>();
                values.put(KEY_UNIQUEID.getName(), toUniqueId(areaModel.shikuchousonId, areaModel.postType));
                values.put(COLUMN_SHIKUCHOUSON_ID.getName(), areaModel.shikuchousonId);
                values.put(COLUMN_USERPOSET.getName(), areaModel.postType.name());
                db.insertOrUpdate(values);
                // Enum constants compare by identity; when the post type changed, the old row is
                // removed and the TikuDatabase opened for the passed area is deleted.
                if (prePostType!=areaModel.postType) {
                    db.remove(toUniqueId(areaModel.shikuchousonId, prePostType));
                    TikuDatabase tikuDB = new TikuDatabase(context, DBType.Write, area);
                    tikuDB.delete();
                    tikuDB.dispose();
                }

                // The name is overwritten here, unlike updateAreaList which keeps an existing one.
                metaDataStore.insertOrUpdate(toMetaNameKey(areaModel.shikuchousonId), areaModel.shikuchousonName);

                ShikuchousonExtra extra = new ShikuchousonExtra();
                if (areaModel.info != null) {
                    extra.push = areaModel.info.pushSupported;
                    extra.suiri = areaModel.info.suiriSupported;
                    extra.auth = areaModel.info.authorizedSupported;
                    extra.loc = areaModel.info.loc;
                    extra.secver = areaModel.info.securityCodeVerified;
                    extra.secact = areaModel.info.isSecurityActive;
                    // bootPush and pushScreen are read back from the stored extra before it is
                    // replaced, so they survive; for a shikuchouson with no extra yet,
                    // loadPushBooted returns false, so bootPush becomes false instead of the
                    // default true. With info null, every field takes its default.
                    extra.bootPush = loadPushBooted(areaModel.shikuchousonId);
                    extra.adView = areaModel.adView;
                    extra.pushScreen = loadPushScreen(areaModel.shikuchousonId);
                }
                metaDataStore.insertOrUpdate(toMetaExtraKey(areaModel.shikuchousonId), JSON.encodeOrNull(extra));
            } finally {
                metaDataStore.endTransaction();
                db.endTransaction();
            }
        }
    }

    /**
     * Closes both stores under the lock; the instance must not be used afterwards.
     */
    public void dispose() {
        synchronized (lock) {
            db.dispose();
            metaDataStore.dispose();
        }
    }

    /**
     * Table file, separate from the metadata file below.
     */
    public final static File getDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "area.db");
    }

    public final static File getCodeDatabaseFile(Context context) {
        return Util.getDatabaseFile(context, "areacode.db");
    }

    /**
     * Short-lived read instance; returns null unless exactly one row matches.
     */
    public static Area load(Context context, String uniqueId) {
        AreaDatabase db = new AreaDatabase(context, DBType.Read);
        Area area = db.loadDetail(uniqueId);
        db.dispose();
        return area;
    }

    /**
     * Synchronized on the class so the cache is built once; the result is the name field of the
     * cached model for that ID.
     */
    public synchronized static String toTodoufukenNameFromTodoufukenId(String todoufukenId) {
        if (todoufukenMap == null) {
            todoufukenMap = new HashMap<>();
            for (MapCodeModel model : MapCodeModel.getTodoufukenCodes()) {
                todoufukenMap.put(model.id, model);
            }
        }
        return todoufukenMap.get(todoufukenId).name;
    }

    public static String toTodoufukenNameFromShikuchousonId(String shikuchousonId) {
        return toTodoufukenNameFromTodoufukenId(MapCodeModel.toTodoufukenCode(shikuchousonId));
    }

    public static boolean isIppanMode(Context context, String shikuchousonId) {
        AreaDatabase db = new AreaDatabase(context, DBType.Read);
        try {
            return db.isIppanMode(shikuchousonId);
        } finally {
            db.dispose();
        }
    }

    /**
     * Filters the full summary list by exact ID equality instead of the prefix query, so returned
     * areas carry the summary defaults for bootPush and pushScreen.
     */
    public static List<Area> getAreas(Context context, String shikuchousonId) {
        AreaDatabase db = new AreaDatabase(context, DBType.Read);
        try {
            List<Area> areas = db.listAreas();
            for (Iterator<Area> iterator = areas.iterator(); iterator.hasNext(); ) {
                Area area = iterator.next();
                if (!area.getShikuchousonId().equals(shikuchousonId)) {
                    iterator.remove();
                }
            }
            return areas;
        } finally {
            db.dispose();
        }
    }
}

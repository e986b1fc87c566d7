/*
 * Shared base for the app's API clients: it builds request URLs, keeps a per-instance header map
 * and holds one static Volley RequestQueue used by every subclass. The constructor fills the fixed
 * headers (platform and app version) and starts the shared queue if none exists. getHeaders adds
 * the current token and user id from Setting on each call. Subclasses build a ModelRequest with
 * getApiURL and add it to getApiRequests(). cleanUp stops the shared queue, and the next
 * constructor or getApiRequests call builds a new one.
 */
package jp.fentaria.firecorps.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.util.JSON;

/**
 * APIの基礎
 */
public class BaseAPI {
    /**
     * APIからの返答を取得するRequestQueue
     */
    private static RequestQueue apiRequests;

    /**
     * APIアクセス用のヘッダ名
     */
    public static final String APIHEADER_ACCESSTOKEN = "access_token";

    /**
     * アクセス用のユーザID
     */
    public static final String APIHEADEF_USERID = "userid";

    /**
     * 対象のOS情報
     */
    public static final String APIHEADER_PLATFORMINFO = "platform";

    /**
     * アプリバージョンコード
     */
    public static final String APIHEADER_APPVERSION_CODE = "appversion_code";
    /**
     * アプリバージョン名
     */
    public static final String APIHEADER_APPVERSION_NAME = "appversion_name";

    /**
     * 内部的に使用する、GETメソッドを示す
     */
    static final int GET = 0;

    /**
     * 内部的に使用する、POSTメソッドを示す
     */
    static final int POST = 1;

    /**
     * APIアクセス時に使用するヘッダ情報のキャッシュ
     */
    final Map<String, String> headers = new HashMap<String, String>();


    /**
     * アプリ用のコンテキスト
     */
    final Context context;

    /**
     * APIのベースURL
     */
    private static String baseUrl;

    /**
     * APIの設定を管理するクラス
     */
    protected final Setting setting;

    public BaseAPI(Context context, Setting setting) {
        // Only the application context is kept, and the shared queue is built from it as well, so
        // no instance holds on to an Activity.
        this.context = context.getApplicationContext();
        this.setting = setting;

        // A device reporting SDK_INT 23 sends a value of the form "<device>/<hardware>/API23".
        headers.put(APIHEADER_PLATFORMINFO, Build.DEVICE + "/" + Build.HARDWARE + "/API" + Build.VERSION.SDK_INT);

        // バージョン情報を追加
        try {
            // If this lookup throws, the exception is swallowed and both version headers are left
            // out, while construction still finishes.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            headers.put(APIHEADER_APPVERSION_NAME, packageInfo.versionName);
            // versionCode is an int and is sent as its decimal string.
            headers.put(APIHEADER_APPVERSION_CODE, String.valueOf(packageInfo.versionCode));
        } catch (Exception e) {
        }

        // RequestQueueを構築
        if (apiRequests == null) {
            // The queue is static and shared by every API instance. The first constructor after
            // startup, or after cleanUp, creates and starts one, as does getApiRequests.
            apiRequests = Volley.newRequestQueue(this.context);
            apiRequests.start();
        }


    }

    public Context getContext() {
        return context;
    }

    /**
     * リクエスト時に必要なヘッダーを取得する
     *
     * @return
     */
    public Map<String, String> getHeaders() {
        // Token and user id are read again on every call, so a change in Setting shows up on the
        // next request. The returned map is this instance's own cache, not a copy.
        headers.put(APIHEADER_ACCESSTOKEN, setting.getApiToken());
        headers.put(APIHEADEF_USERID, setting.getUserId());

        // アクセストークンはログに出さない
        Map<String, String> logHeaders = new HashMap<String, String>(headers);
        logHeaders.remove(APIHEADER_ACCESSTOKEN);
        LogUtil.log("ApiHeader :: " + logHeaders.toString());
        return headers;
    }

    public RequestQueue getApiRequests() {
        // Callers of this method on any instance lock on BaseAPI.class, so two of them cannot both
        // build a queue.
        synchronized (BaseAPI.class) {
            if (apiRequests == null) {
                apiRequests = Volley.newRequestQueue(context);
                apiRequests.start();
            }
            return apiRequests;
        }
    }

    /**
     * Returns the field as it stands and never creates a queue, so it is null before the first
     * construction and after cleanUp.
     */
    public static RequestQueue getOriginalApiRequests() {
        return apiRequests;
    }

    public void onDestroy() {

    }

    /**
     * RequestQueueを停止する
     */
    public synchronized void cleanUp() {
        // This stops the queue shared by all instances. The next constructor or getApiRequests
        // call builds a new one.
        if (apiRequests != null) {
            apiRequests.stop();
            apiRequests = null;
        }
    }

    /**
     * Post用パラメータをJSONのバイト列にシリアライズする。
     *
     * @param object
     * @return
     */
    public static byte[] model2bytes(Object object) {
        // String.getBytes() here uses the platform default charset.
        return JSON.encodeOrNull(object).getBytes();
    }

    /**
     * API用の引数
     *
     * @return
     */
    public Map<String, String> newArgumetns() {
        // Each call returns a new empty map, so the arguments of different requests never share
        // state.
        return new HashMap<String, String>();
    }


    /**
     * 与えられたパスからURLを組み立てる。
     */
    protected String getApiURL(String path) {
        return getApiURL(path, null);
    }

    /**
     * 与えられたparamsをurlのget引数としてURLを組み立てる。
     */
    protected String getApiURL(String path, Map<String, String> params) {
        // A path starting with "http" is used as an absolute URL. Any other path is appended to
        // the base URL string resource, which is read once and cached statically, so "1/histories"
        // becomes base + "1/histories".
        if (!path.startsWith("http")) {
            if (baseUrl == null) {
                baseUrl = context.getString(R.string.api_baseurl);
            }
            path = baseUrl + path;
        }

        // Keys and values are joined exactly as given, which is why getLocation encodes its
        // address first. For example, {a=1, b=2} appends "?a=1&b=2", and the order follows the
        // HashMap's iteration order.
        if (params != null && !params.isEmpty()) {
            path += "?";

            Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> e = itr.next();

                path += e.getKey() + "=" + e.getValue();

                // "&" goes only between entries, so the URL never ends with a separator.
                if (itr.hasNext()) {
                    path += "&";
                }
            }
        }

        return path;
    }
}

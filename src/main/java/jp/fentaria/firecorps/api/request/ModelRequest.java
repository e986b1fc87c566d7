/*
 * Extends Volley's Request so that each server reply is unwrapped from an ApiPayloadModel
 * envelope, decoded into a caller-chosen class, and handed to a ModelResponseListener. The BaseAPI
 * object supplies headers, context and serialization. Callers attach a JSON or text body, or form
 * parameters, before queuing. parseNetworkResponse turns the bytes into a success or a VolleyError
 * on Volley's network thread. On delivery the inner ListenerWrapper calls the listener's success
 * or error method, then onFinished. When the app_debug resource is true, exportResp dumps request
 * metadata, bodies and replies to external storage.
 */
package jp.fentaria.firecorps.api.request;

import android.content.Context;
import android.os.Environment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.BaseAPI;
import jp.fentaria.firecorps.model.ApiPayloadModel;
import jp.fentaria.firecorps.model.ApiStatus;
import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.util.JSON;

/**
 * Modelを自動生成するRequest
 */
public class ModelRequest<T> extends Request<T> {

    /**
     * Each constant supplies the MIME type that getBodyContentType reports once a body has been
     * set through setPostBody or setPostModel.
     */
    public enum ContentType {
        //! JSON
        JSON {
            @Override
            public String getContentType() {
                return "application/json";
            }
        },

        //! Text
        Text {
            @Override
            public String getContentType() {
                return "text/plain";
            }
        }
        ;

        public abstract String getContentType();
    }


    /* (非 Javadoc)
     * @see com.android.volley.Request#compareTo(com.android.volley.Request)
     */
    @Override
    public int compareTo(Request<T> r) {
        // Volley's queue orders pending requests with compareTo. This keeps its
        // priority-and-sequence order.
        return super.compareTo(r);
    }



    /**
     * Used by the constructor as DefaultRetryPolicy(30000, 5, 1.5): Volley adds timeout×1.5 to the
     * timeout on each retry, so attempts get 30 s, 75 s, 187.5 s and so on, for up to 6 attempts
     * in total.
     */
    public static final int POLICY_TIMEOUT_MS = 30000;
    public static final int POLICY_RETRY = 5;
    public static final float POLICY_BACKOFF = 1.5f;

    public String[] arr;
    public String[] arrCOM;
    public String[] arrFIR;
    public String[] arrVAR;


    /**
     * 送信データ
     */
    byte[] postBody = null;

    /**
     * リクエストパラメータ
     */
    Map<String, String> params = null;

    /**
     * 送信データ形式
     */
    ContentType contentType;

    /**
     * モデルクラス
     */
    Class<T> modelclass;

    /**
     * APIクライアント
     */
    BaseAPI api;

    /**
     * リスナ
     */
    ModelResponseListener<T> listener;

    /**
     * リスナのラッパ
     */
    ListenerWrapper wrapper;


    /**
     * The wrapper reads listener and api from this enclosing request, so both must be non-null by
     * the time a response or error is delivered.
     */
    public ModelRequest(BaseAPI api, Class<T> model, int method, String url, ModelResponseListener<T> listener) {
        // Volley gets no error listener here. deliverError hands every error to ListenerWrapper.
        super(method, url, null);
        setRetryPolicy(new DefaultRetryPolicy(POLICY_TIMEOUT_MS, POLICY_RETRY, POLICY_BACKOFF));
        this.listener = listener;
        wrapper = new ListenerWrapper();
        this.api = api;
        this.modelclass = model;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Every request sends exactly the headers that the shared BaseAPI returns; exportResp also
        // calls this method to record them.
        return api.getHeaders();
    }



    /**
     * パラメータを追加する
     */
    public void putParam(String name, String value) {
        // The map is created lazily, so getParams returns null until the first putParam.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(name, value);
    }

    /* (非 Javadoc)
     * @see com.android.volley.Request#getParams()
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // When a body is set, params are dropped, so putParam values never mix with a posted body.
        if (postBody != null) {
            return null;
        }
        // Without a body, Volley's default getBody form-encodes these params; null or empty params
        // produce no body at all.
        return params;
    }

    /**
     * Post Bodyを設定する
     *
     * @param postBody
     */
    public void setPostBody(byte[] postBody, ContentType contentType) {
        // contentType may be null here, in which case getBodyContentType falls back to Volley's
        // form-encoded default.
        this.postBody = postBody;
        this.contentType = contentType;
    }

    /**
     * モデルをシリアライズしてpostBodyへ設定する
     * JSONとしてシリアライズしたバイナリをpostBodyへ代入する
     * @param model 設定するモデル。
     */
    public void setPostModel(Object model) {
        // The body is always marked as JSON, whatever model2bytes produced.
        this.postBody = BaseAPI.model2bytes(model);
        this.contentType = ContentType.JSON;
    }

    /* (非 Javadoc)
     * @see com.android.volley.Request#getBody()
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        // Returns the stored array itself, the same one passed to setPostBody or produced by
        // setPostModel.
        if (postBody != null) {
            return postBody;
        }
        return super.getBody();
    }

    /* (非 Javadoc)
     * @see com.android.volley.Request#getBodyContentType()
     */
    @Override
    public String getBodyContentType() {
        if (contentType != null) {
            return contentType.getContentType();
        } else {
            return super.getBodyContentType();
        }
    }



    /* (非 Javadoc)
     * @see com.android.volley.Request#parseNetworkResponse(com.android.volley.NetworkResponse)
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        //受信データを保存する
        exportResp(api.getContext(), response.data, null);
        // exportResp has already run with the raw bytes, so debug dumps include replies that later
        // fail to parse. Decoding happens twice: first the envelope, then its modelJson string
        // into modelclass. For example, a SUCCESS payload whose modelJson decodes to a valid
        // UserCheckResultModel becomes a success result.
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(response.data);

            ApiPayloadModel payload = JSON.decode(inputStream, ApiPayloadModel.class);

            // Only this else branch puts the NetworkResponse into the VolleyError, and that is
            // what lets ListenerWrapper decode the server's ApiErrorModel; the null, invalid and
            // exception paths carry no response and end in the MODEL_NOT_RECEIVED fallback.
            if (payload.valid() && payload.status == ApiStatus.SUCCESS) {

                T obj = JSON.decode(payload.modelJson, modelclass);


                if (obj != null) {
                    // The validity check applies only when modelclass implements Model; arrays and
                    // other result types skip it.
                    if (obj instanceof Model) {
                        Model m = (Model) obj;
                        if (m.valid() == false) {
                            LogUtil.log("invalid :: " + getUrl());
                            LogUtil.log("invalid :: resp[" + new String(response.data) + "]");
                            return Response.error(new VolleyError("Model not valid !!"));
                        }
                    }

                    return Response.success(obj, getCacheEntry());
                } else {
                    LogUtil.log("null :: " + getUrl());
                    LogUtil.log("null :: resp[" + new String(response.data) + "]");
                    return Response.error(new VolleyError("Model is null"));
                }
            } else {
                //ペイロードが不正、またはステータスが成功でない場合はレスポンス付きのエラーを返す
                return Response.error(new VolleyError(response));
            }
        } catch (Exception e) {
            LogUtil.log(e);
            // Also covers a null payload, whose valid() call throws NullPointerException.
            return Response.error(new VolleyError("Unknown Error"));
        }
    }

    /* (非 Javadoc)
     * @see com.android.volley.Request#deliverResponse(java.lang.Object)
     */
    @Override
    protected void deliverResponse(T response) {
        // Volley calls this only after a success result; the wrapper adds the onFinished call.
        wrapper.onSuccessResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Overriding Volley's public deliverError sends every failure, including timeouts and
        // parse errors, through ListenerWrapper instead of the null ErrorListener.
        wrapper.onErrorResponse(error);
    }

    /**
     * APIの名称を取得する
     *
     * @return API名称
     */
    private String getAPIName() {
        // For a URL ending in /1/checkuser?id=x, lastIndexOf finds the final slash, giving
        // "/checkuser?id=x", and the query is then cut to leave "/checkuser", which exportResp
        // uses as a folder name.
        String url = getUrl();
        String apiName = url.substring(url.lastIndexOf("/"));
        if (apiName.contains("?")) {
            apiName = apiName.substring(0, apiName.indexOf("?"));
        }

        return apiName;
    }
    /**
     * Lets anonymous subclasses, such as UserAPI's ad request, pass the API's context to
     * exportResp.
     */
    protected Context getContext(){
        return api.getContext();
    }
    /**
     * 受信＆送信データを保存する
     */
    protected void exportResp(Context context, byte[] binary, VolleyError error) {
        // When the app_debug boolean resource is false, nothing is written and storage is never
        // touched.
        boolean debug = context.getResources().getBoolean(R.bool.app_debug);
        if (!debug) {
            return;
        }
        try {
            // A failed mkdirs is not checked; the later FileOutputStream then throws, and the
            // outer catch absorbs it.
            File base = new File(Environment.getExternalStorageDirectory(), "megumi");
            File exportDir = new File(base, getAPIName());
            exportDir.mkdirs();

            // All files from one call share this millisecond key, for example <millis>.meta.txt
            // and <millis>.success.json.
            String fileKey = "" + System.currentTimeMillis();

            //! metaデータ
            {
                String meta = "";
                {
                    // getHeaders can throw AuthFailureError, which aborts the whole dump through
                    // the outer catch before any file is written.
                    meta += "Headers=" + getHeaders().toString() + "\n";
                }
                meta += "Request=" + getUrl() + "\n";
                {
                    meta += "method=";
                    // Only POST and GET are named; other methods leave "method=" with no value and
                    // no newline.
                    switch (getMethod()) {
                        case Method.POST:
                            meta += "POST\n";
                            break;
                        case Method.GET:
                            meta += "GET\n";
                            break;
                        case Method.DELETE:
                        case Method.PUT:
                        default:
                            break;
                    }
                }
                // A status line appears only in error dumps that carried an HTTP response.
                if (error != null && error.networkResponse != null) {
                    meta += "status=" + error.networkResponse.statusCode + "\n";
                }

                File file = new File(exportDir, String.format("%s.meta.txt", fileKey));
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(meta.getBytes());
                stream.flush();
                stream.close();
            }

            // Written in every dump that has a body; when parsing fails after the reply was
            // dumped, the error dump writes the body again under a new key.
            if (postBody != null) {
                File file = new File(exportDir, String.format("%s.body.json", fileKey));
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(postBody);
                stream.flush();
                stream.close();
            }

            if (binary != null) {
                File file = new File(exportDir, String.format("%s.success.json", fileKey));
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(binary);
                stream.flush();
                stream.close();
            }

            // Only errors built with a NetworkResponse produce this file, such as non-SUCCESS
            // payloads or HTTP error statuses from Volley.
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                File file = new File(exportDir, String.format("%s.error.json", fileKey));
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(error.networkResponse.data);
                stream.flush();
                stream.close();
            }
        } catch (Exception e) {
            // Any I/O or header failure is only logged; the request itself continues as if no dump
            // had been attempted.
            LogUtil.log(e);
        }
    }


    /**
     * エラーハンドララッパ
     * - 設定済みのリスナはListenerWrapperに格納し、onErrorがcallされるたびにErrorModelをデコードして渡す。
     * - 以後は、APIでエラーが起きるたびにModel経由でエラー内容を取得可能
     */
    class ListenerWrapper implements Response.ErrorListener {
        /**
         * The order is dump, log, decode, listener error callback, then onFinished. When
         * networkResponse is null, as after a timeout or a parse error raised without a response,
         * reading its data throws; the exception is caught and the fallback below applies.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            //! エラー内容をファイルに出力
            exportResp(api.getContext(), null, error);

            LogUtil.log("error handle :: " + getUrl());

            LogUtil.log("Volley :: " + error.getMessage());
            ApiErrorModel errorModel = null;
            {
                try {
                    String jsonStr = new String(error.networkResponse.data);
                    ApiPayloadModel payload = JSON.decode(jsonStr, ApiPayloadModel.class);
                    LogUtil.log("Error Model :: " + payload.modelJson);
                    errorModel = JSON.decode(payload.modelJson, ApiErrorModel.class);
                } catch (Exception e) {
                    LogUtil.log(e);
                }
            }

            // The fallback ensures the listener always receives a non-null ApiErrorModel, flagged
            // norestore and carrying the MODEL_NOT_RECEIVED message.
            if (errorModel == null) {
                //! エラーモデルを受信できなかった場合
                errorModel = new ApiErrorModel();
                errorModel.errorType = ErrorType.MODEL_NOT_RECEIVED;
                errorModel.message = errorModel.errorType.messageText();
                errorModel.norestore = true;
            }

            LogUtil.log(String.format("ErrorType(%s):%s", errorModel.errorType.name(), errorModel.message));

            // エラーをコールバック
            listener.onErrorResponse(errorModel, error);

            // コールバック終了
            listener.onFinished();
        }

        /**
         * onFinished follows the success callback just as it follows the error callback, so it is
         * the last call on either path.
         */
        public void onSuccessResponse(T response) {
            // 成功をコールバック
            listener.onSuccessResponse(response);

            // コールバック終了
            listener.onFinished();
        }
    }
}

/*
 * Builds and queues the Volley requests for the user-related server endpoints. Each method creates
 * a ModelRequest bound to this API object, with the result class, HTTP method and an endpoint URL
 * from getApiURL. It then attaches a JSON body or query parameters, adds the request to the queue
 * from getApiRequests(), and returns it. Decoding the reply and calling the listener happen later
 * inside ModelRequest, so none of these methods waits for a response. None of them depends on
 * another having been called first.
 */
package jp.fentaria.firecorps.api;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.request.ModelRequest;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.SecurityCodeModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.ad.AdDataModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.push.IncidentPushModel;
import jp.fentaria.firecorps.model.user.UserAdModel;
import jp.fentaria.firecorps.model.user.UserCheckResultModel;
import jp.fentaria.firecorps.model.user.UserIdModel;
import jp.fentaria.firecorps.model.user.UserInfomationChangeModel;
import jp.fentaria.firecorps.model.user.UserLoginModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestResultModel;
import jp.fentaria.firecorps.model.user.UserPermissionModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.model.user.UserRefreshGcmTokenModel;
import jp.fentaria.firecorps.model.user.UserSecurityCodeModel;
import jp.fentaria.firecorps.model.user.UserUpdateModel;
import jp.fentaria.firecorps.util.JSON;

import junit.framework.Assert;

/**
 * Declares no fields of its own; every method relies on members inherited from BaseAPI for URLs,
 * the queue, serialization and the context.
 */
public class UserAPI extends BaseAPI {

    public UserAPI(Context context, Setting pref) {
        super(context, pref);
    }

    /// #login
    //キャッシュする
    public ModelRequest<UserLoginResultModel> login(ModelResponseListener<UserLoginResultModel> listener,
                                                   UserLoginModel model) {
        // This is junit's Assert, which throws AssertionFailedError whenever valid() is false
        // regardless of the JVM's -ea flag, so an invalid model stops before any request is built.
        Assert.assertTrue(model.valid());

        // Unlike makeNewAccount, this request keeps Volley's default should-cache flag.
        ModelRequest<UserLoginResultModel> req = new ModelRequest<UserLoginResultModel>(this, UserLoginResultModel.class, Request.Method.POST, getApiURL("1/login"), listener);
        // model2bytes serializes the model to JSON bytes; once a body is set, ModelRequest ignores
        // any putParam values.
        req.setPostBody(model2bytes(model), ModelRequest.ContentType.JSON);
        // Adding to the queue is what starts the request; the listener is called later through
        // Volley's delivery, after this method has returned.
        getApiRequests().add(req);
        // Returning the queued request gives the caller a handle, for example to cancel it.
        return req;
    }

    //#アカウントの存在確認
    /*
     * HTTP Method
     Get Resource URL
     Method Description
     * GET
     /api/1/checkuser
     * アカウントの存在確認
     * return ::
     */
    public ModelRequest<UserCheckResultModel> existCheck(
            ModelResponseListener<UserCheckResultModel> listener,
            String id) {
        // Starts from the map that newArgumetns() returns and adds id; getApiURL receives the map
        // to build the GET URL.
        Map<String, String> params = newArgumetns();
        params.put("id", id);
        ModelRequest<UserCheckResultModel> req = new ModelRequest<UserCheckResultModel>(this, UserCheckResultModel.class, Request.Method.GET, getApiURL("1/checkuser", params), listener);
        getApiRequests().add(req);
        return req;
    }

    //#アカウントの新規登録
    //キャッシュ無効
    /*
     * HTTP Method
     Get Resource URL
     Method Description
     * POST
     /api/1/makeuser
     * アカウントの新規登録
     * return ::
     */
    public ModelRequest<UserMakeRequestResultModel> makeNewAccount(
            ModelResponseListener<UserMakeRequestResultModel> listener,
            UserMakeRequestModel model) {

        ModelRequest<UserMakeRequestResultModel> req = new ModelRequest<UserMakeRequestResultModel>(this, UserMakeRequestResultModel.class, Request.Method.POST, getApiURL("1/makeuser"), listener);
        // With caching off, Volley sends the request straight to the network queue and skips the
        // cache lookup.
        req.setShouldCache(false);
        // Same body handling as login.
        req.setPostBody(model2bytes(model), ModelRequest.ContentType.JSON);
        getApiRequests().add(req);
        return req;
    }

    //#アカウント情報変更
    //キャッシュ無効
    /*
     * HTTP Method
     Get Resource URL
     Method Description
     * POST
     /api/1/updateuser
     * アカウント情報変更
     * return ::
     */
    public ModelRequest<UserUpdateModel> changeAccountInfo(
            ModelResponseListener<UserUpdateModel> listener,
            UserInfomationChangeModel model) {

        ModelRequest<UserUpdateModel> req = new ModelRequest<UserUpdateModel>(this, UserUpdateModel.class, Request.Method.POST, getApiURL("1/updateuser"), listener);
        req.setShouldCache(false);
        // setPostModel does the same model2bytes-plus-JSON pairing that login spells out by hand.
        req.setPostModel(model);
        getApiRequests().add(req);
        return req;
    }

    //# Gcmリフレッシュ
    //キャッシュ無効
    /*
     * HTTP Method
     Get Resource URL
     Method Description
     * POST
     /api/1/refreshgcmtoken
     * GCMリフレッシュ
     * return ::
     */
    public ModelRequest<VoidModel> refreshGcmToken(
            ModelResponseListener<VoidModel> listener,
            String gcmRegisterId) {

        // Even with VoidModel, the reply's modelJson must still decode to a non-null object, or
        // ModelRequest reports an error.
        ModelRequest<VoidModel> req = new ModelRequest<VoidModel>(this, VoidModel.class, Request.Method.POST, getApiURL("1/refreshgcmtoken"), listener);
        req.setShouldCache(false);

        // Wraps the bare token in a model so that it is posted as a JSON object rather than raw
        // text.
        UserRefreshGcmTokenModel model = new UserRefreshGcmTokenModel();
        model.gcmRegisterId = gcmRegisterId;
        req.setPostModel(model);
        getApiRequests().add(req);
        return req;
    }

    //# アカウント削除
    public ModelRequest<VoidModel> deleteAccount(ModelResponseListener<VoidModel> listener,
                                                 String id) {
        ModelRequest<VoidModel> req = new ModelRequest<VoidModel>(this, VoidModel.class, Request.Method.POST, getApiURL("1/deleteuser"), listener);

        // Wrapping the id in UserIdModel makes the body a JSON object instead of a bare string.
        UserIdModel model = new UserIdModel();
        model.id = id;
        req.setPostBody(model2bytes(model), ModelRequest.ContentType.JSON);
        getApiRequests().add(req);
        return req;
    }


    /// #広告データ読み込み
    public ModelRequest<AdDataModel[]> loadAdData(ModelResponseListener<AdDataModel[]> listener) {
        // The endpoint path is read from the ad_url string resource instead of being a literal.
        String url = getApiURL(context.getString(R.string.ad_url));
        // The anonymous subclass replaces the envelope parsing: the body is decoded directly as an
        // AdDataModel array, with no ApiPayloadModel status check and no valid() check.
        ModelRequest<AdDataModel[]> req = new ModelRequest<AdDataModel[]>(this, AdDataModel[].class, Request.Method.GET, url, listener) {
            @Override
            protected Response<AdDataModel[]> parseNetworkResponse(NetworkResponse response) {
                //受信データを保存する
                exportResp(getContext(), response.data, null);
                try {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(response.data);

                    // An empty JSON array yields a zero-length array, which is still delivered as
                    // a success.
                    AdDataModel[] dataModel =  JSON.decode(inputStream, AdDataModel[].class);

                    return Response.success(dataModel, getCacheEntry());
                } catch (Exception e) {
                    LogUtil.log(e);
                    // This error carries no NetworkResponse, so ListenerWrapper cannot decode a
                    // server error model and falls back to MODEL_NOT_RECEIVED.
                    return Response.error(new VolleyError("Unknown Error"));
                }

            }
        };
        getApiRequests().add(req);
        return req;
    }

    /// #ユーザ権限データ読み込み
    public ModelRequest<UserPermissionModel> loadPermissions(ModelResponseListener<UserPermissionModel> listener) {
        // Parameterless GET; the only request-specific data sent are the headers that
        // BaseAPI.getHeaders() supplies through ModelRequest.
        ModelRequest<UserPermissionModel> req = new ModelRequest<UserPermissionModel>(this, UserPermissionModel.class, Request.Method.GET, getApiURL("1/userpermission"), listener);
        getApiRequests().add(req);
        return req;
    }


    /// #広告の表示
    public ModelRequest<UserAdModel> loadAdView(ModelResponseListener<UserAdModel> listener) {
        ModelRequest<UserAdModel> req = new ModelRequest<UserAdModel>(this, UserAdModel.class, Request.Method.GET, getApiURL("1/useradview"), listener);
        getApiRequests().add(req);
        return req;
    }


    /// (web) セキュリティコード取得
    public ModelRequest<SecurityCodeModel> securitycodeget(ModelResponseListener<SecurityCodeModel> listener, String shikuchousonId, UserPostType postType) {
        // Uses a fresh HashMap rather than newArgumetns(), so exactly these two entries reach
        // getApiURL.
        Map<String, String> params = new HashMap<String, String>();
        params.put("shikuchousonId", shikuchousonId);
        // postType is sent as its toString() text; a null postType throws NullPointerException
        // here, before any request exists.
        params.put("postType", postType.toString());
        ModelRequest<SecurityCodeModel> req = new ModelRequest<SecurityCodeModel>(this, SecurityCodeModel.class, Request.Method.GET, getApiURL("1/securitycodeget", params), listener);
        getApiRequests().add(req);
        return req;
    }

    /// 自治体情報(主要な自治体情報)取得
    public ModelRequest<AreaSummaryModel> updataCityInfo(ModelResponseListener<AreaSummaryModel> listener, String shikuchousonId, UserPostType postType) {
        // Same two parameters as securitycodeget, but sent to 1/updatecity and decoded as
        // AreaSummaryModel.
        Map<String, String> params = new HashMap<String, String>();
        params.put("shikuchousonId", shikuchousonId);
        params.put("postType", postType.toString());
        ModelRequest<AreaSummaryModel> req = new ModelRequest<AreaSummaryModel>(this, AreaSummaryModel.class, Request.Method.GET, getApiURL("1/updatecity",params), listener);
        getApiRequests().add(req);
        return req;
    }

    //#プッシュ情報
    public ModelRequest<IncidentPushModel> pushAPI(
            ModelResponseListener<IncidentPushModel> listener,
            String id) {
        // Same pattern as existCheck, but aimed at 1/incident.
        Map<String, String> params = newArgumetns();
        params.put("id", id);
        ModelRequest<IncidentPushModel> req = new ModelRequest<IncidentPushModel>(this, IncidentPushModel.class, Request.Method.GET, getApiURL("1/incident", params), listener);
        getApiRequests().add(req);
        return req;
    }

    //  現在登録しているセキュリティコードの返却
    public ModelRequest<UserSecurityCodeModel> getUserSecurityCode(ModelResponseListener<UserSecurityCodeModel> listener) {
        ModelRequest<UserSecurityCodeModel> req = new ModelRequest<UserSecurityCodeModel>(this, UserSecurityCodeModel.class, Request.Method.GET, getApiURL("1/getusersecuritycode"), listener);
        getApiRequests().add(req);
        return req;
    }

    // パスワード再設定要求
    public ModelRequest<VoidModel> resetPassword(ModelResponseListener<VoidModel> listener, String mailAddress) {
        // The address travels as a GET query parameter named email, not in a body, and caching is
        // left on.
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", mailAddress);
        ModelRequest<VoidModel> req = new ModelRequest<VoidModel>(this, VoidModel.class, Request.Method.GET, getApiURL("1/resetPassword", params), listener);

        getApiRequests().add(req);
        return req;
    }
}

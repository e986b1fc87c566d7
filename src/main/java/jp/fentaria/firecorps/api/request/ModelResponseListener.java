/*
 * Callback contract for ModelRequest: its ListenerWrapper calls either the success or the error
 * method for a request, then onFinished.
 */
package jp.fentaria.firecorps.api.request;

import com.android.volley.VolleyError;

import jp.fentaria.firecorps.model.error.ApiErrorModel;

public interface ModelResponseListener<T> {
    /**
     * データの正常取得
     * @param response
     */
    void onSuccessResponse(T response);

    /**
     * データ取得に失敗
     * @param apiModel
     * @param volleyError
     */
    void onErrorResponse(ApiErrorModel apiModel, VolleyError volleyError);

    /**
     * 成功・失敗のコールバック後に呼ばれる
     */
    void onFinished();

}

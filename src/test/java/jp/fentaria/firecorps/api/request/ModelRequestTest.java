package jp.fentaria.firecorps.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.api.UserAPI;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.model.user.UserCheckResultModel;

/** The envelope and error handling every request rests on, fed with what the server stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class ModelRequestTest {

    /** What the request hands its listener. */
    static class Heard implements ModelResponseListener<UserCheckResultModel> {
        /**
         * Each field holds the last value its callback received and stays null or false until that
         * callback runs.
         */
        UserCheckResultModel model;
        ApiErrorModel error;
        boolean finished;

        @Override
        public void onSuccessResponse(UserCheckResultModel response) {
            model = response;
        }

        @Override
        public void onErrorResponse(ApiErrorModel apiModel, VolleyError volleyError) {
            error = apiModel;
        }

        @Override
        public void onFinished() {
            finished = true;
        }
    }

    private final Heard heard = new Heard();
    private ModelRequest<UserCheckResultModel> request;

    @Before
    public void setUp() throws Exception {
        Jobs.server();
        UserAPI api = new UserAPI(RuntimeEnvironment.getApplication(), new Setting(RuntimeEnvironment.getApplication()));
        request = new ModelRequest<>(api, UserCheckResultModel.class, Request.Method.GET, "http://127.0.0.1/api/1/checkuser", heard);
    }

    private Response<UserCheckResultModel> parse(String body) {
        // Wraps only the body, so the outcome depends on the body's text alone.
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aSuccessEnvelopeGivesItsModelAndAnInvalidOrUnreadableOneIsAnError() throws Exception {
        // Makes the account first, so checkuser answers with a success envelope whose model has
        // exist set to true.
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        Response<UserCheckResultModel> taken = parse(Jobs.http("GET", "api/1/checkuser?id=taro", null));
        assertTrue(taken.isSuccess());
        assertEquals("taro", taken.result.id);
        assertTrue(taken.result.exist);

        // The status reads SUCCESS, yet parsing still fails: a success needs the inner model to
        // pass its own check as well.
        assertFalse("a model without its id is not valid", parse("{\"status\":\"SUCCESS\",\"modelJson\":\"{\\\"exist\\\":false}\"}").isSuccess());
        assertFalse(parse("<html>not an envelope</html>").isSuccess());

        Response<UserCheckResultModel> refused = parse(Jobs.http("GET", "api/1/resetPassword?email=nobody@example.jp", null));
        request.deliverError(refused.error);
        assertEquals("an error envelope keeps the server's model", ErrorType.UNKNOWN_EMAIL, heard.error.errorType);
    }

    @Test
    public void anErrorReachesTheListenerAsTheServersModelOrAsModelNotReceived() throws Exception {
        String refused = Jobs.http("GET", "api/1/resetPassword?email=nobody@example.jp", null);
        // The same error body wrapped in a 400 response gives the listener the server's type, that
        // type's message text and norestore false, and onFinished runs after the error.
        request.deliverError(new VolleyError(new NetworkResponse(400, refused.getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList())));
        assertEquals(ErrorType.UNKNOWN_EMAIL, heard.error.errorType);
        assertEquals(ErrorType.UNKNOWN_EMAIL.messageText(), heard.error.message);
        assertFalse(heard.error.norestore);
        assertTrue(heard.finished);

        // A timeout carries no response body, so there is no server model and the listener gets
        // MODEL_NOT_RECEIVED with norestore true.
        request.deliverError(new TimeoutError());
        assertEquals(ErrorType.MODEL_NOT_RECEIVED, heard.error.errorType);
        assertTrue(heard.error.norestore);
    }
}

/*
 * Handles login. It checks the entered id and password, then builds a UserLoginModel with the
 * stored GCM token and the Android platform. It sends that model through the user API under a
 * progress dialog, stores the result in the setting, and tells LoginActivity that login is
 * complete. It also starts the new-account and password-reset screens for a result; a new
 * account's credentials are filled in and a login starts at once.
 */
package jp.fentaria.firecorps.ui.frag;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.PlatformType;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserLoginModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.ForgetPasswordActivity;
import jp.fentaria.firecorps.ui.LoginActivity;
import jp.fentaria.firecorps.ui.NewUserActivity;
import jp.fentaria.firecorps.util.Util;

public class UserLoginFragment extends BaseFragment {

    /**
     * Request codes for startActivityForResult, matched in the subclass's onActivityResult to
     * route each returned result.
     */
    static final int REQUEST_ACCOUNT_CREATE = 0x3103;
    static final int REQUEST_PASSWORD_RESET = 0x3104;

    EditText editPassword;

    EditText editUserId;

    @Override
    public void onResume() {
        super.onResume();

        // An existing login is reported to the host straight away. The fields show the stored user
        // id and a fixed text instead of any stored password, and the cast requires a
        // LoginActivity host.
        if (getSetting().isLogin()) {
            ((LoginActivity)getActivity()).onLoginCompleted();
            editUserId.setText(getSetting().getUserId());
            editPassword.setText("password");
        }
    }

    private void connectLogin(final RequestSave save) {
        // The id is checked before the password, so with both fields empty only the id alert is
        // shown; no request is sent in either case.
        if(editUserId.getText().toString().isEmpty()) {
            getBaseActivity().showAlertDialog(R.string.login_idnotfound);
            return;
        }

        if (editPassword.getText().toString().isEmpty()) {
            getBaseActivity().showAlertDialog(R.string.login_passnotfound);
            return;
        }

        // getView() must be non-null here, since the focused view is taken from it to close the
        // keyboard.
        Util.closeIME(getView().findFocus(), getActivity());

        final UserLoginModel model = new UserLoginModel();
        model.id = editUserId.getText().toString();
        model.password = editPassword.getText().toString();
        model.gcmRegisterId = getSetting().getGcmToken();
        model.platformType = PlatformType.Android;

        // Validation rules are in UserLoginModel; a failing model shows a toast and sends nothing.
        if (!model.valid()) {
            toast("\u5165\u529b\u30c7\u30fc\u30bf\u304c\u4e0d\u6b63\u3067\u3059", true);
            return;
        }

        ProgressModelRequestListener<UserLoginResultModel> requestListener = new ProgressModelRequestListener<UserLoginResultModel>(this, save) {
            @Override
            public void onSuccessResponse(UserLoginResultModel response) {
                writeLoginDatabase(response);
            }

            @Override
            protected void onRetryStart(RequestSave data, ApiErrorModel error, VolleyError volleyError) {
                // A retry reruns the whole method, including the empty-field checks, with the
                // saved request state.
                connectLogin(data);
            }
        };
        // The message is set before showDialog so the dialog displays it.
        requestListener.setMessage(getString(R.string.login_progress));
        requestListener.setRequest(getAPI().getUserAPI().login(requestListener, model)).showDialog();
    }

    public void onStartLogin(View view) {
        connectLogin(null);
    }

    void writeLoginDatabase(UserLoginResultModel responce) {
        try {
            // The try/finally pairs every pushProgress with a popProgress, even if onLogin or
            // onLoginSuccess throws.
            pushProgress();
            getSetting().onLogin(responce);
            onLoginSuccess();
        } finally {
            popProgress();
        }
    }

    void onLoginSuccess() {
        ((LoginActivity)getActivity()).onLoginCompleted();
    }

    void onNewAccount(View view) {
        startActivityForResult(
                new Intent(getActivity(), Util.annotation(NewUserActivity.class)),
                REQUEST_ACCOUNT_CREATE);
    }

    void resultNewAccount(int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null) {
            String userId = NewUserActivity.getResultUserId(data);
            String pass = NewUserActivity.getResultUserPassword(data);
            editUserId.setText(userId);
            editPassword.setText(pass);
            // Starts a fresh attempt with no saved state, using the credentials just placed in the
            // fields.
            onStartLogin(null);
        }
    }

    void onForgetPassword(View view) {
        startActivityForResult(
                new Intent(getActivity(), Util.annotation(ForgetPasswordActivity.class)),
                REQUEST_PASSWORD_RESET);
    }

    void resultResetPassword(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            toast("\u9001\u4fe1\u3057\u307e\u3057\u305f", true);
        }
    }
}

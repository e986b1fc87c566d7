/*
 * Drives a password-reset request by email. Each edit re-validates the address and enables the
 * host's send button only when it passes. A click sends the request through the user API under a
 * progress dialog. On success the host ForgetPasswordActivity is told the reset is complete, and a
 * retry re-enters the same send path with the saved request state.
 */
package jp.fentaria.firecorps.ui.frag;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;

import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.UserInputValidation;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.ForgetPasswordActivity;

public class ForgetPasswordFragment extends BaseFragment {

    EditText editEmail;

    void editedAddressCheck() {
        Button button = getSendButton();
        if (button != null) {
            button.setEnabled(validInputData());
        }
    }

    private boolean validInputData() {
        if (!UserInputValidation.validUserEmail(editEmail.getText().toString())) {
            return false;
        }
        return true;
    }

    private Button getSendButton() {
        // The cast requires the host to be a ForgetPasswordActivity; before attachment
        // getActivity() is null and no button is returned.
        ForgetPasswordActivity activity = (ForgetPasswordActivity) getActivity();
        if (activity == null) {
            return null;
        }
        Button button = activity.getSendButton();
        if (button == null) {
            return null;
        }
        return button;
    }

    public void onClickSendButton(View view) {
        // Revalidates so a click never sends an address that fails the check, whatever the
        // button's state.
        if (!validInputData()) {
            return;
        }
        sendResetPassword(editEmail.getText().toString(), null);
    }

    private void sendResetPassword(final String email, final RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {

            @Override
            public void onSuccessResponse(VoidModel response) {
                final ForgetPasswordActivity activity = (ForgetPasswordActivity) ForgetPasswordFragment.this.getActivity();
                // The response can arrive after the fragment is detached, so the host is notified
                // only while it is attached and isExist() is true.
                if (activity != null && ForgetPasswordFragment.this.isExist()) {
                    activity.onCompleteResetPassword();
                }
            }

            @Override
            protected void onRetryStart(RequestSave data, ApiErrorModel error, VolleyError volleyError) {
                // Re-enters the send path with the saved data, so the new listener and request are
                // built from it.
                sendResetPassword(email, data);
            }
        };
        listener.setRequest(getAPI().getUserAPI().resetPassword(listener ,email)).showDialog();
    }
}

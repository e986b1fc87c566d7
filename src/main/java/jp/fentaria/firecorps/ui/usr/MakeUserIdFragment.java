/*
 * Collects the user ID, name, email and password for a new account and keeps the activity's
 * request and next button in step with the fields. Every edit funnels into onUserInputed, which
 * copies the fields into the request and enables the button only when validation passes.
 * onNextButtonClicked checks the passwords, then validUserId asks the server about the ID.
 * onUserIdValidateComplete either reports a taken ID or records a preference and pushes
 * PickAreaFragment. Picking a Google account fills the email and, when possible, the ID.
 */
package jp.fentaria.firecorps.ui.usr;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.common.AccountPicker;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.UserInputValidation;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserCheckResultModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestModel;

/**
 * ユーザID入力
 */
public class MakeUserIdFragment extends BaseNewUserFragment {
    /**
     * ユーザID
     */
    EditText editUser;

    /**
     * ユーザ名
     */
    EditText editName;

    /**
     * メールアドレス
     */
    EditText editEmail;

    /**
     * パスワード
     */
    EditText editPassword;

    /**
     * パスワード確認
     */
    EditText editPasswordChecked;

    /**
     * 完了ボタン
     */
    Button nextButton;

    /**
     * プライバシーポリシー等について書かれたリンクテキスト
     */
    TextView kiyakuText;

    /**
     * GoogleのPrivacyText
     */
    TextView googleprivacytext;

    SharedPreferences pref;



    void onAfterViews() {
        //  利用規約等ＵＲＬを反映させる
        String kiyaku = getString(R.string.usermake_kiyakuurl);
        String privacy = getString(R.string.usermake_privacyurl);
        String google = getString(R.string.usermake_googleprivacyurl);

        CharSequence text = String.format("「次へ」ボタンを押すことで<a href=\"%s\">FIRE CORPSめ組利用規約</a>" +
                "及び<a href=\"%s\">プライバシーポリシー</a>に同意したものとします。\n", kiyaku,privacy);
        CharSequence text2 = String.format("また、MAP等はGoogleのサービスを利用しています。" +
                "「次へ」ボタンを押すことでGoogleの<a href=\"%s\">プライバシーポリシー</a>に同意したものとします。",google);

        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps; without
        // it the links would render but do nothing.
        kiyakuText.setMovementMethod(LinkMovementMethod.getInstance());
        kiyakuText.setText(Html.fromHtml(text.toString()));
        googleprivacytext.setMovementMethod(LinkMovementMethod.getInstance());
        googleprivacytext.setText(Html.fromHtml(text2.toString()));

        // メールアドレスの入力・選択でも入力内容を反映させる
        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including setText from pickEmailActivityResult, so a
                // picked account also updates the request and the button.
                onUserInputed();
            }
        });
    }

    /**
     * ユーザ入力が行われた
     */
    void onUserInputed() {
        // Only these four fields are copied; the confirmation password is never stored in the
        // request.
        UserMakeRequestModel req = getUserMakeRequest();

        req.id = editUser.getText().toString();
        req.name = editName.getText().toString();
        req.email = editEmail.getText().toString();
        req.password = editPassword.getText().toString();

        // Enabling needs a valid ID, name and email plus two non-empty password fields, but not
        // matching ones. Passwords "abc" and "abd" still enable the button; validPassword catches
        // the mismatch on the next click.
        if (!validInputDatas() || editPassword.getText().toString().isEmpty() || editPasswordChecked.getText().toString().isEmpty()) {
            getCompleteButton().setEnabled(false);
        } else {
            getCompleteButton().setEnabled(true);
        }
    }

    /**
     * Each edited* handler simply re-runs onUserInputed for its field.
     */
    void editedUserId() {
        onUserInputed();
    }

    void editedName() {
        onUserInputed();
    }

    void editedPassword() {
        onUserInputed();
    }

    void editedPassCheck() {
        onUserInputed();
    }

    void clickPickEmail(View view) {
        // Googleアカウントを選択させる
        Intent intent = AccountPicker.newChooseAccountIntent(
                null,
                null,
                new String[]{"com.google"}, false, null, null, null, null);
        // The intent offers only com.google accounts, with no preselected account and no forced
        // prompt; REQUEST_PICK_EMAIL tags the result.
        startActivityForResult(intent, REQUEST_PICK_EMAIL);
    }

    static final int REQUEST_PICK_EMAIL = 12547;

    void pickEmailActivityResult(int resultCode, Intent data) {
        // A cancelled picker or a missing account name leaves the fields unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null) {
            return;
        }

        LogUtil.log("account :: "+ account);

        // アドレスからユーザIDを算出できるなら自動で入力を行う
        try {
            // The ID guess is the text before the first '@'. An account made only of '@'
            // characters splits to an empty array; the exception is swallowed and the ID field
            // keeps its text.
            editUser.setText(account.split("@")[0]);
        } catch (Exception e) {

        }
        // The email is set last so that the text watcher's onUserInputed also sees the new ID.
        editEmail.setText(account);
    }

    /**
     * 各種データが正しくすべて入力されているかを返す
     * @return すべて入力されている場合はtrue
     */
    boolean validInputDatas() {
        // Passwords are not checked here; validPassword covers them separately.
        if (!UserInputValidation.validUserId(editUser.getText().toString())) {
            return false;
        }

        if (!UserInputValidation.validUserName(editName.getText().toString())) {
            return false;
        }

        if (!UserInputValidation.validUserEmail(editEmail.getText().toString())) {
            return false;
        }

        return true;
    }

    /**
     * パスワードを確認する
     * @return チェックに成功した場合true
     */
    boolean validPassword() {
        String pass = editPassword.getText().toString();
        String pass2 = editPasswordChecked.getText().toString();

        // Empty fields, a mismatch and a rejected password all return the same false, so the
        // caller shows one message for all three.
        if (pass.isEmpty() || pass2.isEmpty()) {
            return false;
        }

        if (!pass.equals(pass2)) {
            return false;
        }

        if (!UserInputValidation.validUserPassword(pass)) {
            return false;
        }

        return true;
    }

    @Override
    public void onNextButtonClicked() {
        // Refreshes the request from the fields first, so it holds the current text even if no
        // watcher fired.
        onUserInputed();

        if (!validPassword()) {
            getBaseActivity().showAlertDialog(R.string.usermake_passwordfail);
            return;
        }

        // The first attempt passes no RequestSave; retries pass the one supplied by the listener.
        validUserId(editUser.getText().toString(), null);
    }

    /**
     * 入力されたユーザIDを有効かどうかSYSTEMに確認に行く
     * @param userId
     */
    void validUserId(final String userId, RequestSave save) {
        // The listener shows a progress dialog with the check message and routes success to
        // onUserIdValidateComplete. On retry it re-issues the same check with the saved state.
        ProgressModelRequestListener<UserCheckResultModel> listener = new ProgressModelRequestListener<UserCheckResultModel>(this, save) {
            @Override
            public void onSuccessResponse(final UserCheckResultModel result) {
                onUserIdValidateComplete(userId, result);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel model, VolleyError volleyError) {
                validUserId(userId, save);
            }
        };


        listener.setMessage(getString(R.string.usermake_useridcheck));
        listener.setRequest(getAPI().getUserAPI().existCheck(listener, userId)).showDialog();
    }

    /**
     * ユーザIDチェック結果が帰ってきた
     * @param result
     */
    void onUserIdValidateComplete(final String validateEmail, final UserCheckResultModel result) {
        // An existing ID shows an alert naming the request's id, as set by onUserInputed, and the
        // flow stops there.
        if (result.exist) {
            // IDが使用されている
            getBaseActivity().showAlertDialog(getString(R.string.usermake_useridexist, getUserMakeRequest().id));
        } else {
            // 問題なし
            pref = getActivity().getPreferences(Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = pref.edit();
            // commit writes synchronously, so the value is stored before the next fragment is
            // pushed.
            editor.putString(getResources().getStringArray(R.array.preference_ary)[6], "NEWUSER");
            editor.commit();

            // validateEmail receives the user ID from validUserId, so the toast shows the ID.
            Toast.makeText(getActivity(), getString(R.string.usermake_useridok, validateEmail), Toast.LENGTH_SHORT).show();
            getNewUserActivity().pushNewFragment(PickAreaFragment.class);
        }
    }
}

/*
 * Lets the signed-in user edit email, name, password, stoker name, phone and, unless role is "4",
 * the security code, then sends the changes to the server. onAfterViews fills the fields from the
 * intent extras, the user database and settings. Each text edit runs onUserInputed, which rebuilds
 * the shared model through the setup methods and sets whether completeButton is enabled.
 * clickCompleteButton lists the changed items in a confirmation dialog, and its OK button calls
 * startInfomationChange. On success that method stores the new email in preferences and writes the
 * user record, and sometimes the area record, to the local databases.
 */
package jp.fentaria.firecorps.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.common.AccountPicker;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.UserDatabase;
import jp.fentaria.firecorps.model.UserInputValidation;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserInfomationChangeModel;
import jp.fentaria.firecorps.model.user.UserUpdateModel;
import jp.fentaria.firecorps.util.Util;

/**
 * The UserInfomationChangeActivity_ subclass binds completeButton, attaches the click handlers and
 * text watchers that call into this class, and calls onAfterViews once the layout is set.
 */
public class UserInfomationChangeActivity extends BaseActivity {

    Button completeButton;
    /**
     * Outgoing change set: email, name and password stay null unless the field holds a new value,
     * while stokerName and securityCode are filled by their setup methods and by
     * clickCompleteButton.
     */
    UserInfomationChangeModel model = new UserInfomationChangeModel();

    /**
     * Security code from the launch extras; a typed code equal to it counts as unchanged.
     */
    String SecurityCode;
    String role;
    /**
     * Starting values; the setup methods and userinfocheck treat a field as unchanged when its
     * text equals one of these.
     */
    String defEmail;
    String defName;
    String defStokerName;
    String defPhone;
    String stokerName;
    /**
     * Message shown by compliteFinish; the success callback sets it before each toast.
     */
    String compliteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTitle(android.R.drawable.ic_menu_preferences, "ユーザー情報を修正");
    }

    @Override
    public void onAfterViews(){
        super.onAfterViews();
        // The extras supply the original security code, the role and the stoker name; the other
        // starting values come from the user database and settings.
        Bundle bundle = getIntent().getExtras();
        SecurityCode = bundle.getString("securitycode");
        role = bundle.getString("role");

        // All starting values are read before any field text is set below, because each text
        // change fires the subclass's watchers, and those compare the fields against these values.
        defStokerName = bundle.getString("stokerName");
        AQuery qq = new AQuery(this);
        defName = UserDatabase.loadSelf(this, getSetting()).getName();
        defEmail = getSetting().getUserEmail();
        defPhone = getSetting().getUserPhoneNumber();

        // Appends a red marker to the email and name labels; Html.fromHtml turns the FONT tag into
        // styled text.
        String l = qq.id(R.id.usermake_email_label).getText() + " [<FONT color = \"#FF0000\">必須</FONT>]";
        qq.id(R.id.usermake_email_label).text(Html.fromHtml(l));
        l = qq.id(R.id.usermake_name_label).getText() + " [<FONT color = \"#FF0000\">必須</FONT>]";
        qq.id(R.id.usermake_name_label).text(Html.fromHtml(l));

        // role が "4" のときはセキュリティーコード欄を表示しない
        if (!"4".equals(role)) {
            qq.id(R.id.secutitycode_text).visibility(View.VISIBLE);
            qq.id(R.id.secutitycode_frame).visibility(View.VISIBLE);
            qq.id(R.id.usermake_securitycode).text(SecurityCode);
        } else {
            qq.id(R.id.secutitycode_text).visibility(View.GONE);
            qq.id(R.id.secutitycode_frame).visibility(View.GONE);
        }

        // These assignments fire the attached watchers, so onUserInputed runs and completeButton
        // gets its first state from the starting values.
        qq.id(R.id.usermake_name).text(this.defName);
        qq.id(R.id.usermake_email).text(this.defEmail);
        qq.id(R.id.usermake_phone_number).text(defPhone);
        qq.id(R.id.usermake_stokername).text(defStokerName);
    }

    //====================================================================================================
    // 入力系

    boolean setupMailaddress() {
        model.email = null;

        AQuery query = new AQuery(this);
        String email = query.id(R.id.usermake_email).getText().toString();
        if (GameUtil.isEmpty(email)) {
            return true;
        }
        if (defEmail.equals(email)) {
            return true;
        }

        model.email = email;
        return true;
    }


    /**
     * Same rule as setupMailaddress, applied to the name: null when empty or equal to defName,
     * otherwise the typed name, and never false.
     */
    boolean setupUsername() {
        model.name = null;
        String userName = new AQuery(this).id(R.id.usermake_name).getText().toString();
        if (GameUtil.isEmpty(userName)) {
            return true;
        }
        if (defName.equals(userName)) {
            return true;
        }

        model.name = userName;
        return true;
    }

    /**
     * Only a mismatch returns false: both fields empty gives true with no password, equal
     * non-empty text gives true and stores it, and "abc" against an empty check field gives false.
     */
    boolean setupPassword() {
        model.password = null;

        // パスワードの簡易チェック
        AQuery query = new AQuery(this);
        String password = query.id(R.id.usermake_password).getText().toString();
        String checkPassword = query.id(R.id.usermake_passwordcheck).getText().toString();
        if (GameUtil.isEmpty(password) && GameUtil.isEmpty(checkPassword)) {
            return true; // 入力無し、もんだいなし
        } else {
            if (password.equals(checkPassword)) {
                model.password = password; // OKの時はモデルに書き込む
                return true;
            }
            return false;
        }
    }

    /**
     * Always stores the typed code in the model. When the typed code is non-empty and equals the
     * original, it returns the incoming result unchanged. In every other case it returns true.
     * Example: with enable false, an unchanged code gives false and an edited code gives true.
     */
    boolean setupSecurityCode(boolean enable) {
        model.securityCode = null;

        // セキュリティーコードの入力
        AQuery query = new AQuery(this);
        String securityCode = query.id(R.id.usermake_securitycode).getText().toString();

        if (securityCode == null) {
            securityCode = "";
        }

        model.securityCode = securityCode;

        // 入力済みで元のコードと一致する場合のみ、それまでの判定結果を返す
        if (!"".equals(securityCode)) {
            if (SecurityCode.equals(securityCode)) {
                return enable;
            }
        } else {
            SecurityCode.trim();
        }

        return true;
    }

    /**
     * Copies the starting stoker name, not the typed one, turning null into an empty string;
     * clickCompleteButton compares this value with the field text to detect a change. Always
     * returns true.
     */
    boolean setupStokerName() {
        if (defStokerName == null) {
            defStokerName = "";
        }

        model.stokerName = defStokerName;

        return true;
    }


    /**
     * Each edited* method is a watcher target in the subclass, and all of them rerun the same full
     * check, so the button state never depends on which field changed.
     */
    void editedEmail() {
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

    void editedCheck() {
        onUserInputed();
    }

    void editedStokerName() {
        onUserInputed();
    }

    void editedPhoneNumber() {
        onUserInputed();
    }


    void onUserInputed() {
        // Before the code step only setupPassword can clear this, since the email, name and stoker
        // name setups return true on every path.
        boolean enable = true;
        if (!setupMailaddress()) {
            enable = false;
        }
        if (!setupUsername()) {
            enable = false;
        }
        if (!setupPassword()) {
            enable = false;
        }
        if (!setupStokerName()) {
            enable = false;
        }

        // role が "4" のときはセキュリティーコードをチェックしない
        if (!"4".equals(role)) {
            // setupSecurityCode hands enable back only when the typed code matches the original;
            // any other code gives true, which leaves enable as it was.
            if (!setupSecurityCode(enable)) {
                enable = false;
            }
            String s = new AQuery(this).id(R.id.usermake_securitycode).getText().toString();
            // With the code unchanged, the button also needs userinfocheck: a valid email and name
            // plus at least one changed field. With the code changed, only the password match
            // counts; original "123" and typed "999" with both password fields empty enables the
            // button even if the email is invalid.
            if (s.equals(SecurityCode)) {
                completeButton.setEnabled(enable && userinfocheck());
            } else {
                completeButton.setEnabled(enable);
            }
        } else {
            // Role "4" skips the code check and defers to model.valid().
            completeButton.setEnabled(enable && model.valid());
        }
    }

    //入力が妥当で、かついずれかの項目が変更されているかチェック
    //OKボタンの有効化に使用
    boolean userinfocheck() {
        // Reads the fields directly rather than the model. With a valid email and name, every
        // other field at its starting value and both password fields empty, it returns false;
        // typing anything into the password field alone makes it true.
        AQuery query = new AQuery(this);
        String securityCode = query.id(R.id.usermake_securitycode).getText().toString();
        String email = query.id(R.id.usermake_email).getText().toString();
        String name = query.id(R.id.usermake_name).getText().toString();
        String password = query.id(R.id.usermake_password).getText().toString();
        String checkPassword = query.id(R.id.usermake_passwordcheck).getText().toString();
        String phone = query.id(R.id.usermake_phone_number).getText().toString();
        String stokerName = query.id(R.id.usermake_stokername).getText().toString();
        // 入力状況をチェック
        if (!GameUtil.isEmpty(email) && UserInputValidation.validUserEmail(email) && !GameUtil.isEmpty(name) && UserInputValidation.validUserName(name)) {
            // 入力項目が1つも変更されていないか
            if (securityCode.equals(SecurityCode) && email.equals(defEmail) && name.equals(defName) && "".equals(password) && "".equals(checkPassword) && stokerName.equals(defStokerName) && phone.equals(defPhone)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    //====================================================================================================
    // インタラクション系
    static final int REQUEST_PICK_EMAIL = 12547;

    /**
     * E-Mailアドレスをピックする
     */
    void clickPickEmail(View v) {
        // Limits the picker to "com.google" accounts; with false, the chooser is shown only when
        // more than one account qualifies. The subclass routes the result, via REQUEST_PICK_EMAIL,
        // to pickEmailActivityResult.
        String[] options = new String[]{
                "com.google"
        };
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, options, false, null, null, null, null);
        startActivityForResult(intent, REQUEST_PICK_EMAIL);
    }

    //====================================================================================================
    // アクティビティ結果系

    void pickEmailActivityResult(int resultCode, Intent data) {
        // Ignores cancelled results, missing data and a missing account name. Writing the name
        // into the email field fires its watcher, so the model and button update just as they do
        // for typing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (account == null) {
                return;
            }

            LogUtil.log("account :: " + account);
            new AQuery(this).id(R.id.usermake_email).text(account);
        }
    }

    /**
     * Nothing is sent until OK is pressed. This method still updates model.stokerName and
     * model.securityCode before the dialog, and those stay updated if the user cancels. defPhone
     * takes the typed phone only when OK is pressed.
     */
    void clickCompleteButton(View v) {
        // Hides the keyboard through whichever view inside the container holds focus.
        Util.closeIME(findViewById(R.id.container).findFocus(), this);
        AQuery query = new AQuery(this);

        String alertString = "下記の情報を変更しますが、よろしいですか?";
        // The email, name and password lines reflect the model as onUserInputed last rebuilt it.
        if (model.email != null) {
            alertString = alertString + "\n・メールアドレス";
        }
        if (model.name != null) {
            alertString = alertString + "\n・ユーザー名";
        }
        if (model.password != null) {
            alertString = alertString + "\n・パスワード";
        }
        if (model.stokerName == null) {
            model.stokerName = "";
        }

        // Unless an earlier press replaced it and no edit has happened since, model.stokerName
        // holds the starting value from setupStokerName, so a difference means the user changed
        // it.
        String stokerName = query.id(R.id.usermake_stokername).getText().toString();
        if (!model.stokerName.equals(stokerName)) {
            alertString = alertString + "\n・車両名";
            model.stokerName = stokerName;
        }

        if (!"4".equals(role)) {
            // model.securityCode is non-null once onUserInputed has run for a role other than "4";
            // the typed code is stored either way but listed only when it differs from the
            // original.
            if (model.securityCode != null) {
                String securityCode = query.id(R.id.usermake_securitycode).getText().toString();

                if (SecurityCode.equals(securityCode)) {
                    model.securityCode = securityCode;
                } else {
                    model.securityCode = securityCode;
                    alertString = alertString + "\n・セキュリティーコード";
                }
            }
        }

        // On OK, defPhone takes the typed phone, and startInfomationChange writes it to settings.
        final String phone = query.id(R.id.usermake_phone_number).getText().toString();

        //ユーザーに対し本当に実行してよいか確認ダイアログを表示
        AlertDialog.Builder dialog = Util.newAlertBuilder(this);
        // The phone number is never listed here, though a changed number is still saved on OK.
        dialog.setMessage(alertString);
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                defPhone = phone;
                // null marks a first attempt; retries pass their RequestSave back in through
                // onRetryStart.
                startInfomationChange(null);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    //更新処理
    void startInfomationChange(RequestSave save) {
        // Inside this callback, model is the server's UserUpdateModel, while
        // UserInfomationChangeActivity.this.model is the form's change set.
        ProgressModelRequestListener<UserUpdateModel> request
                = new ProgressModelRequestListener<UserUpdateModel>(this, save) {
            @Override
            public void onSuccessResponse(UserUpdateModel model) {
                // メールアドレスの変更
                if (UserInfomationChangeActivity.this.model.email != null) {
                    UserInfomationChangeActivity.this.getSetting().getUserPref().userEmail().put(UserInfomationChangeActivity.this.model.email);
                }
                // ユーザー名の変更
                UserDatabase database = new UserDatabase(UserInfomationChangeActivity.this.getSelf(), DBType.Write);
                // Writes the user record from the response locally, swapping in the edited name
                // only if one was entered; dispose runs even if update throws.
                try {
                    if (UserInfomationChangeActivity.this.model.name != null) {
                        model.user.name = UserInfomationChangeActivity.this.model.name;
                    }
                    database.update(model.user);
                } finally {
                    database.dispose();
                }

                UserInfomationChangeActivity.this.compliteText = "更新しました";
                // セキュリティコード変更
                if (!"88888".equals(model.area.shikuchousonId)) {
                    if (model.area.info.securityCodeVerified && UserInfomationChangeActivity.this.model.securityCode != null) {
                        AreaDatabase areaDb = new AreaDatabase(UserInfomationChangeActivity.this.getSelf(), DBType.Write);
                        try {
                            areaDb.updateArea(model.area);
                        } finally {
                            areaDb.dispose();
                        }
                        UserInfomationChangeActivity.this.compliteFinish();
                        UserInfomationChangeActivity.this.finish();
                    } else {
                        if (UserInfomationChangeActivity.this.model.securityCode != null && !"".equals(UserInfomationChangeActivity.this.model.securityCode)) {
                            UserInfomationChangeActivity.this.compliteText = "セキュリティーコードが違います";
                        }
                        UserInfomationChangeActivity.this.compliteFinish();
                        // セキュリティコードの変更だけはさせずこのページで留まる
                    }
                } else {
                    // For "88888" no area record is written, and the screen closes after the
                    // toast.
                    UserInfomationChangeActivity.this.compliteFinish();
                    UserInfomationChangeActivity.this.finish();
                }
            }

            @Override
            protected void onRetryStart(RequestSave s, ApiErrorModel error, VolleyError errCode) {
                // A retry reruns the whole send, which writes the phone setting again.
                UserInfomationChangeActivity.this.startInfomationChange(s);
            }
        };

        // The phone setting is written before the request goes out, so it is stored whether or not
        // the server accepts the change.
        getSetting().setPhoneNumber(defPhone);

        // The listener serves both as the callback given to changeAccountInfo and as the holder of
        // the request that call returns.
        request.setRequest(getAPI().getUserAPI().changeAccountInfo(request, model)).showDialog();
    }

    /**
     * Passes true as isLongToast; the subclass override posts the toast through UiThreadExecutor,
     * and it is called from the response callback.
     */
    private void compliteFinish() {
        // Always a short toast.
        toast(String.format("%s", compliteText), true);
    }

}

/*
 * Multi-step sign-up screen in which each step is a fragment stored under TAG_USERINPUT_FRAGMENT
 * and all steps fill one shared UserMakeRequestModel. The shared Next button forwards to whichever
 * step is current, and pushNewFragment replaces the step, disabling Next each time.
 * startCreateUser validates the model and sends it; a verified response returns id and password as
 * the activity result. An unverified response offers a resend with postType OTHER. The result
 * stays RESULT_CANCELED unless onCompleteCreateAccount runs, and the static helpers read the
 * extras back.
 */
package jp.fentaria.firecorps.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestResultModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.ui.usr.BaseNewUserFragment;
import jp.fentaria.firecorps.ui.usr.MakeUserIdFragment;
import jp.fentaria.firecorps.util.Util;

/**
 * 新規にユーザーを追加する
 */
public class NewUserActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * 設定画面のフラグメントのタグ
     */
    static final String TAG_USERINPUT_FRAGMENT = "TAG_USERINPUT_FRAGMENT";

    /**
     * 生成されたユーザーID
     */
    public static final String RESULT_USER_ID = "RESULT_USER_ID";

    /**
     * 生成されたユーザーパスワード
     */
    public static final String RESULT_USER_PASSWORD = "RESULT_USER_PASSWORD";

    /**
     * 登録ビューを保持する
     */
    @ViewById(R.id.app_newuser_area)
    View container;

    /**
     * 次の画面へ移動するボタン
     */
    @ViewById(R.id.app_newuser_next)
    Button nextButton;

    /**
     * リクエスト内容
     */
    UserMakeRequestModel request = new UserMakeRequestModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTitle(0, "新規登録");
        // Cancelled by default, so leaving at any step before completion reports no account.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();

        // BackStackの戻るを認識する
        if (getCurrentSettingPage() == null) {
            // Runs only when no step fragment exists; after recreation the fragment manager
            // already holds the restored step, so the first step is not pushed again.
            getFragmentManager().addOnBackStackChangedListener(this);
            pushNewFragment(MakeUserIdFragment.class);
        }
    }

    protected BaseNewUserFragment getCurrentSettingPage() {
        return (BaseNewUserFragment) getFragmentManager().findFragmentByTag(TAG_USERINPUT_FRAGMENT);
    }

    public void pushNewFragment(Class<? extends BaseNewUserFragment> clazz) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment settingsFragment = Util.newFragment(clazz);

        // The first step is not put on the back stack, so Back there leaves the activity; later
        // steps are, so Back returns to the previous one. Example: first step shown, second pushed
        // with addToBackStack, Back pops to the first.
        boolean isBackStack = getCurrentSettingPage() != null;

        // フラグメントをアタッチする
        transaction.replace(R.id.app_newuser_area, settingsFragment, TAG_USERINPUT_FRAGMENT);

        if (isBackStack) {
            // ツリー操作を行う
            transaction.addToBackStack(null);
        }

        transaction.commit();

        // Each new step starts with Next disabled; it stays so until something enables it through
        // getNextButton.
        nextButton.setEnabled(false);
    }

    public void pushNewFragment(Class<? extends BaseNewUserFragment> clazz, String pushSupportUrl, String suiriSupportUrl) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment settingsFragment = Util.newFragment(clazz);

        //引数をつける
        Bundle params = new Bundle();
        // Arguments are read back under these exact keys.
        params.putString("suiriSupportUrl", suiriSupportUrl);
        params.putString("pushSupportUrl", pushSupportUrl);
        settingsFragment.setArguments(params);


        boolean isBackStack = getCurrentSettingPage() != null;

        // フラグメントをアタッチする
        transaction.replace(R.id.app_newuser_area, settingsFragment, TAG_USERINPUT_FRAGMENT);

        if (isBackStack) {
            // ツリー操作を行う
            transaction.addToBackStack(null);
        }

        transaction.commit();




        nextButton.setEnabled(false);
    }

    /**
     * 次画面へ遷移するボタンを取得する
     */
    public Button getNextButton() {
        return nextButton;
    }

    public UserMakeRequestModel getRequest() {
        return request;
    }

    void onCompleteCreateAccount() {
        Intent result = new Intent();
        // Returns the credentials from the shared request model.
        result.putExtra(RESULT_USER_ID, request.id);
        result.putExtra(RESULT_USER_PASSWORD, request.password);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * ユーザーを登録する
     */
    public void startCreateUser(RequestSave saveData) {
        // An invalid model only shows a toast; no request is sent.
        if (request.valid() == false) {
            // フィールドの値が不正である
            Toast.makeText(getSelf(), "入力データが不正です", Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressModelRequestListener<UserMakeRequestResultModel> listener = new ProgressModelRequestListener<UserMakeRequestResultModel>(this, saveData) {
            @Override
            public void onSuccessResponse(final UserMakeRequestResultModel response) {
                // Unverified security code: OK switches postType to OTHER and resends with no
                // saved state; the negative button just closes the dialog and keeps the screen
                // open.
                if (response.securityCodeVerified) {
                    Toast.makeText(getSelf(), R.string.usermake_complete, Toast.LENGTH_SHORT).show();
                    onCompleteCreateAccount();
                } else {
                    // リトライ確認ダイアログを表示する
                    new AlertDialog.Builder(NewUserActivity.this)
                            .setMessage(getString(R.string.usermake_checkmessage_security))
                            .setPositiveButton(getString(R.string.usermake_check_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    NewUserActivity.this.request.postType = UserPostType.OTHER;
                                    startCreateUser(null);
                                }
                            })
                            .setNegativeButton(R.string.usermake_check_cancel, null)
                            .show();
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError error) {
                // A retry resends the same shared model with the saved state.
                startCreateUser(save);
            }
        };
        listener.setRequest(getAPI().getUserAPI().makeNewAccount(listener, request))
                .showDialog();
    }

    /**
     * 次画面に進む
     */
    @Click(R.id.app_newuser_next)
    void requestNext(View child) {
        // The current step decides what Next does; the keyboard is then closed using whichever
        // view in the container has focus.
        getCurrentSettingPage().onNextButtonClicked();
        Util.closeIME(container.findFocus(), this);
    }

    @Override
    public void onBackStackChanged() {

    }

    public static String getResultUserId(Intent data) {
        // Returns null for a missing Intent, as when the screen finished with no result data.
        return data == null ? null : data.getStringExtra(RESULT_USER_ID);
    }

    public static String getResultUserPassword(Intent data) {
        return data == null ? null : data.getStringExtra(RESULT_USER_PASSWORD);
    }
}

/*
 * Hosts password-reset pages, each a ForgetPasswordFragment, in one container under a fixed tag.
 * The first page is added without a back-stack entry, and later pushes replace the current page
 * and can be popped back. The send button is delegated to the current page, and completion returns
 * RESULT_OK.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.ui.frag.ForgetPasswordFragment;
import jp.fentaria.firecorps.util.Util;

public class ForgetPasswordActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
    static final String TAG_USERINPUT_FRAGMENT = "TAG_USERINPUT_FRAGMENT";


    View container;

    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTitle(0, "パスワードを忘れた場合");
        // Defaults to cancelled, so leaving by Back reports a cancel; only onCompleteResetPassword
        // sets OK.
        setResult(Activity.RESULT_CANCELED);
    }


    @Override
    public void onAfterViews() {
        super.onAfterViews();

        // A tagged page already present means it was restored after recreation, so none is added
        // and no listener is registered again.
        if (getCurrentSettingPage() == null) {
            getFragmentManager().addOnBackStackChangedListener(this);
            pushNewFragment(ForgetPasswordFragment.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackStackChanged() {

    }

    /**
     * 現在のページを返す
     */
    protected ForgetPasswordFragment getCurrentSettingPage() {
        return (ForgetPasswordFragment) getFragmentManager().findFragmentByTag(TAG_USERINPUT_FRAGMENT);
    }

    /**
     * ユーザー入力ページを追加する
     */
    public void pushNewFragment(Class<? extends ForgetPasswordFragment> clazz) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = Util.newFragment(clazz);

        // The first page goes without a back-stack entry, so Back leaves the activity; each later
        // page is stacked, so Back returns to the previous page.
        boolean stacked = getCurrentSettingPage() != null;
        transaction.replace(R.id.app_input_area, fragment, TAG_USERINPUT_FRAGMENT);
        if (stacked) {
            // 重ねられるのであれば重ねる
            transaction.addToBackStack(null);
        }
        transaction.commit();

        // Disabled for every new page, whether first or stacked.
        sendButton.setEnabled(false);
    }

    public Button getSendButton() {
        return sendButton;
    }

    /**
     * ユーザー情報を送信する
     */
    void requestSend(final View v) {
        // Precondition: a page must be present. Keyboard closing uses whichever view inside
        // container holds focus.
        this.getCurrentSettingPage().onClickSendButton(v);

        // キーボードを閉じる
        Util.closeIME(this.container.findFocus(), this);
    }

    public void onCompleteResetPassword() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }
}

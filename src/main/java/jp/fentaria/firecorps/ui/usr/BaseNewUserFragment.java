/*
 * Base for new-user setup steps hosted by NewUserActivity; it gives subclasses the activity, its
 * user-creation request and its next button, and requires them to handle that button.
 */
package jp.fentaria.firecorps.ui.usr;

import android.widget.Button;

import jp.fentaria.firecorps.model.user.UserMakeRequestModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.NewUserActivity;

public abstract class BaseNewUserFragment extends BaseFragment {
    public NewUserActivity getNewUserActivity() {
        return (NewUserActivity) getActivity();
    }

    /**
     * 変更対象となるリクエスト
     */
    public UserMakeRequestModel getUserMakeRequest() {
        return getNewUserActivity().getRequest();
    }

    /**
     * 登録完了ボタン
     */
    public Button getCompleteButton() {
        // Unlike getNewUserActivity, which throws ClassCastException under another host, this
        // check returns null there.
        if (getActivity() instanceof NewUserActivity) {
            return ((NewUserActivity) getActivity()).getNextButton();
        } else {
            return null;
        }
    }

    /**
     * 次へボタンが押された
     */
    public abstract void onNextButtonClicked();
}

/*
 * Form step of new-user setup that shows the area, role and support status saved in the activity's
 * preferences, takes a security code and controls the complete button. onCreate reads the role and
 * shikuchouson id from preferences into postData and the two support URLs from the arguments.
 * onAfterViews, which needs the bound views, fills the buttons and texts. Each edit of the code
 * runs onUserInputed, which copies input into the shared user request and updates the complete
 * button, and the next button asks for confirmation before user creation starts.
 */
package jp.fentaria.firecorps.ui.usr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.area.AddAreaRequestModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.util.Util;

public class SecurityCodeFragment extends BaseNewUserFragment {
    protected
    EditText SecurityCode;
    protected
    TextView kiyakuText;
    protected
    TextView roleText;
    protected
    Button AreaButton;

    protected
    Button CityButton;

    protected
    TextView supportPushText;

    protected
    TextView supportSuiriText;

    Button enterButton;

    protected String selectedTodoufukenId;
    protected String selectedShikuchousonId;
    protected String suiriSupportUrl;
    protected String pushSupportUrl;

    protected MapCodeModel selectedShikuchouson;
    protected AddAreaRequestModel postData = new AddAreaRequestModel();
   SharedPreferences pref;
    protected Boolean securtycheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = getActivity().getPreferences(Context.MODE_PRIVATE);

        // The role is stored as a Japanese post name under key index 2; the four known names map
        // to UserPostType values, and any other value, including the empty default, leaves
        // postData.postType unchanged.
        String role = pref.getString(getResources().getStringArray(R.array.preference_ary)[2] , "");
        if ("消防団員".equals(role)) {
        	postData.postType =UserPostType.SHOUBOUDAN;
        } else if ("自治体職員".equals(role)) {
        	postData.postType=UserPostType.COMMUNITY_STAFF;
        } else if ("各種団体".equals(role)) {
        	postData.postType = UserPostType.VARIOUS_STAFF;
        } else if ("消防職員".equals(role)) {
        	postData.postType=UserPostType.FIRESTATION_STAFF;
        }
        // Key index 4 holds the shikuchouson id; a missing entry gives an empty string, not null.
        postData.shikuchousonId = pref.getString(getResources().getStringArray(R.array.preference_ary)[4] , "");

        securtycheck = false;


        // getArguments() must be non-null here, so the fragment needs an arguments bundle; a
        // missing key gives a null URL, which the click handlers below ignore.
        suiriSupportUrl = getArguments().getString("suiriSupportUrl");
        pushSupportUrl = getArguments().getString("pushSupportUrl");
    }

    /**
     * Must run after the views are bound, because it writes to the buttons and texts without null
     * checks.
     */
    protected void onAfterViews() {

        AreaButton.setText(pref.getString(getResources().getStringArray(R.array.preference_ary)[0] , ""));
      selectedTodoufukenId =pref.getString(getResources().getStringArray(R.array.preference_ary)[0] , "");
        selectedShikuchousonId = pref.getString(getResources().getStringArray(R.array.preference_ary)[1] , "");
        CityButton.setText(selectedShikuchousonId);

        roleText.setText(pref.getString(getResources().getStringArray(R.array.preference_ary)[2] , ""));
        String supportPush = pref.getString(getResources().getStringArray(R.array.preference_ary)[8] , "");
        // When the stored push status equals the confirm-status label, it is shown as link-styled
        // text with an empty href; the text view has no link movement method here, so opening the
        // page is left to clickAddareaSupport.
        if (supportPush.equals("対応状況の確認")) {

            Spanned text = Html.fromHtml("<a href=''>対応状況の確認</a>");
            supportPushText.setText(text);
        } else {
            supportPushText.setText(supportPush);
        }
        // Same rule for the suiri status, read from key index 7.
        String supportSuiri = pref.getString(getResources().getStringArray(R.array.preference_ary)[7] , "");
        if (supportSuiri.equals("対応状況の確認")) {
            Spanned text = Html.fromHtml("<a href=''>対応状況の確認</a>");
            supportSuiriText.setText(text);
        } else {
            supportSuiriText.setText(supportSuiri);
        }
    }

    @Override
    public void onNextButtonClicked() {

        // The positive choice starts user creation through the hosting new-user activity; the
        // negative button has no listener, so cancelling only dismisses the dialog.
        final AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());

        builder.setMessage(R.string.usermake_checkmessage);//確認
        builder.setPositiveButton(R.string.usermake_check_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getNewUserActivity().startCreateUser(null);
            }
        });
        builder.setNegativeButton(R.string.usermake_check_cancel, null);
        builder.show();
    }

    void onUserInputed() {
        // Any exception while filling the request is discarded, so the button update below still
        // runs.
        try {
            UserMakeRequestModel model = getUserMakeRequest();
            model.securityCode = SecurityCode.getText().toString();
            // The shikuchouson id is read from preferences again on every edit rather than taken
            // from postData.
            model.shikuchousonId = pref.getString(getResources().getStringArray(R.array.preference_ary)[4] , "");
            model.postType=postData.postType;


        } catch (Exception e) {
        }

        String loginState = pref.getString(getResources().getStringArray(R.array.preference_ary)[6] , "");

        // Key index 6 holds the login state. For NEWUSER the button is enabled whatever was typed;
        // otherwise it is enabled only for a non-empty code, so "" disables it and "1" enables it.
        if ("NEWUSER".equals(loginState)) {
            getCompleteButton().setEnabled(true);
        } else {
            Button complete = getCompleteButton();
            if (complete != null) {
                if (0 < SecurityCode.getText().toString().length()) {
                    // セキュリティコードが入力されていればボタンを押せるようにする
                    complete.setEnabled(true);
                } else {
                    complete.setEnabled(false);
                }
            }

        }
    }

    public void editedSecurity() {
        onUserInputed();
    }

    protected void clickAddareaSupport() {
        // An absent or empty URL makes the tap do nothing; otherwise the URL opens through an
        // ACTION_VIEW intent.
        if (pushSupportUrl != null && !pushSupportUrl.equals("")) {
            Uri uri = Uri.parse(pushSupportUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    protected void clickSuiriSupport() {
        // Same rule for the suiri support URL.
        if (suiriSupportUrl != null && !suiriSupportUrl.equals("")) {
            Uri uri = Uri.parse(suiriSupportUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}

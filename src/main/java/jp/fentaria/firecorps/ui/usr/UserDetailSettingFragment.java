/*
 * Handles the user settings screen. Each click handler starts one action, while the view binding
 * and the threading of loadLisenceText and showLisenceDialog come from the
 * UserDetailSettingFragment_ subclass. Changing user info is a chain: clickUserinfoChange reads
 * the stored role into a field, RoleSecritycode asks the server for a security code, and store
 * launches the change screen with the code, role and name. The notification sound is picked
 * through the system ringtone picker and kept in the app setting. Logout clears that setting after
 * a server call, and the help, policy and privacy buttons open URLs from string resources.
 */
package jp.fentaria.firecorps.ui.usr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.SecurityCodeModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserSecurityCodeModel;
import jp.fentaria.firecorps.ui.AddAreaActivity;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.LisenceDialog;
import jp.fentaria.firecorps.ui.UserInfomationChangeActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * ユーザー情報設定
 */
public class UserDetailSettingFragment extends BaseFragment{

    /**
     * ロギング用TAG情報
     */
    public static final String TAG = UserDetailSettingFragment.class.getSimpleName();

    /**
     * 対応地域追加
     */
    static final int REQUEST_ADDAREA = 12547;

    /**
     * Request code for the ringtone picker; the subclass routes results with this code to
     * resultSoundPick.
     */
    static final int REQUEST_PICKSOUND = 12548;

    protected SecurityCodeModel SecurityCode;

    /**
     * Assigned on each clickUserinfoChange from the activity's private preferences, and null until
     * the first click.
     */
    SharedPreferences pref;

    /**
     * Written when the change button is clicked and read later by store, after the security code
     * request returns, so it holds the value from the most recent click.
     */
    private String role;

    /**
     * ユーザー情報を変更する
     */
    void clickUserinfoChange(View v){
        // getPreferences is scoped to the hosting activity, so the role must have been saved
        // through the same activity's preferences to be found here.
        pref = getActivity().getPreferences(Context.MODE_PRIVATE);

        //選択された職業を取得
        role = pref.getString(getResources().getStringArray(R.array.preference_ary_role)[1], "");

        // The role lookup uses element 1 of preference_ary_role as its key with "" as the
        // fallback, so an unsaved role reaches store as an empty string. The request started here
        // is asynchronous, and store runs only on its success.
        RoleSecritycode();
    }

    /**
     * エリアを追加する
     */
    void clickAddArea(View v) {
        Intent intent = new Intent(getActivity(), Util.annotation(AddAreaActivity.class));
        startActivityForResult(intent, REQUEST_ADDAREA);
    }

    /**
     * サウンド試し再生ボタン押下
     */
    void clickSoundPlay(View v) {
        // Plays the URI currently held by the setting, which resultSoundPick replaces after a
        // successful pick.
        Util.playSound(getActivity(), getSetting().getNotificationUri());
    }

    /**
     * サウンド選択
     */
    void clickSoundPick(View v) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // TYPE_NOTIFICATION limits the picker to notification sounds.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, REQUEST_PICKSOUND);
    }

    void resultSoundPick(int resultCode, Intent data) {
        // A cancelled picker leaves the stored URI unchanged; data is read only on RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The ringtone picker returns a null URI here when the user chooses silence, and that null
        // is stored as is.
        Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        LogUtil.log("uri :: " + uri);

        getSetting().setNotificationUri(uri);
    }

    /**
     * ログアウトボタン押下
     */
    void clickLogoutButton(View v) {
        AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
        builder.setMessage("ログアウトしてアプリを終了しますか?");
        builder.setPositiveButton("ログアウト", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        // Logout runs only from the positive button. The negative button has no listener and just
        // dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    void logout() {
        // On success the local data is cleared before the activity finishes, so nothing from the
        // logged-out user remains once the screen closes.
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, null) {
            @Override
            public void onSuccessResponse(VoidModel voidModel) {
                // データを破棄して閉じる
                getSetting().onLogout();
                getActivity().finish();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
            }
        };
        // The logout call goes through the area API with an empty second argument. The listener
        // both receives the response and holds the request it was attached to.
        listener.setRequest(getAPI().getAreaAPI().logout(listener, "")).showDialog();
    }

    /**
     * ヘルプボタン押下
     */
    void clickHelpButton(View v) {
        // The URL comes from a string resource, and an ACTION_VIEW intent lets the device's
        // handler for that scheme open it. The policy and privacy buttons follow the same pattern.
        Uri uri = Uri.parse(getString(R.string.help_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * 利用規約ボタン押下
     */
    void clickPolicyButton(View v) {
        Uri uri = Uri.parse(getString(R.string.policy_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * プライバシーポリシーボタン押下
     */
    void clickPrivacyButton(View v) {
        Uri uri = Uri.parse(getString(R.string.privacy_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * ライセンスボタン押下
     */
    void clickLisenceButton(View v) {
        loadLisenceText();
    }

    void loadLisenceText() {
        InputStream is = null;
        try {
            // pushProgress is paired with popProgress in finally, so the progress count drops back
            // even when reading fails.
            pushProgress();

            is = getResources().openRawResource(R.raw.license);
            // The whole raw resource is read into memory and decoded with the platform default
            // charset.
            String text = new String(GameUtil.toByteArray(is));
            showLisenceDialog(text);
        } catch(IOException e) {
            LogUtil.log(e);
        } finally {
            try {
                // Any exception from closing is logged here, including the case where the stream
                // was never opened and is null, so popProgress below still runs.
                is.close();
            } catch (Exception e) {
                LogUtil.log(e);
            }
            popProgress();
        }
    }

    void showLisenceDialog(String lisence) {
        // Built with the activity as context. The subclass posts this method to the main thread
        // because loadLisenceText calls it from a background task.
        LisenceDialog dialog = new LisenceDialog(getActivity());
        dialog.setLisence(lisence);
        dialog.show();
    }

    // ユーザー情報の変更用セキュリティコード取得
    protected void RoleSecritycode() {

        // Listener for the security code request; its success handler passes the code and name to
        // store, which starts the change screen.
        ProgressModelRequestListener<UserSecurityCodeModel> listener = new ProgressModelRequestListener<UserSecurityCodeModel>(this, null) {

            @Override
            public void onSuccessResponse(UserSecurityCodeModel model) {
                String sec = model.securityCode;
                String stoker = model.stokerName;


                // A null code sends empty strings for both code and name, dropping any stokerName
                // the model carried. Otherwise both values are passed as received, and stoker may
                // still be null.
                if(sec == null){
                    store("","");
                }
                else{

                    store(sec,stoker);
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
                // A retry builds a whole new request with a new listener rather than resending the
                // saved one.
                RoleSecritycode();
            }
        };
        listener.setRequest(
                getAPI().getUserAPI().getUserSecurityCode(listener)
        ).showDialog();
    }

    // ユーザー情報変更画面にセキュリティコードと職業を渡して起動する
    private void store(String sec,String stoker){

        Intent intent = new Intent(getActivity(), Util.annotation(UserInfomationChangeActivity.class));

        Bundle bundle = new Bundle();
        // The change screen receives these three keys. role comes from the field set in
        // clickUserinfoChange, not from the server response.
        bundle.putString("securitycode",sec);
        bundle.putString("role",role);
        bundle.putString("stokerName", stoker);
        intent.putExtras(bundle);

        startActivity(intent);
    }
}

/*
 * Screen for adding an area to the signed-in user, built on PickAreaFragment's area picker. It
 * starts with a CANCELED result and sends addUserArea behind a progress dialog that can retry. On
 * success, it stores the matching area summary in the area database, refreshes the setting mode,
 * shows a toast and finishes with RESULT_OK. The role buttons set postData.postType, and for
 * municipalities that support authorization they record an "ADD" login state and call
 * RoleSecritycode with the role's code. loadHistories can also fetch the incident history into the
 * local database, mark the user as initialized and then finish.
 */
package jp.fentaria.firecorps.ui.area;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.ui.AddAreaActivity;
import jp.fentaria.firecorps.ui.usr.PickAreaFragment;

public class AddAreaFragment extends PickAreaFragment {

    Button enterButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving any other way returns CANCELED; only onAddareaCompleteFinished switches the
        // result to OK.
        getActivity().setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Fragment-onResume");
        
        // Disabled on every resume, so an enabled state left over from before the pause is reset.
        enterButton.setEnabled(false);
        enterButton.setVisibility(View.VISIBLE);

    }

    @Override
    public Button getCompleteButton() {
        return enterButton;
    }

    /**
     * The first call passes null; a retry re-enters with the nextSave the listener provides.
     */
    void connectAddUserArea(final RequestSave save) {
        ProgressModelRequestListener<UserLoginResultModel> requestListener = new ProgressModelRequestListener<UserLoginResultModel>(this, save) {
            @Override
            public void onSuccessResponse(UserLoginResultModel response) {
                writeDatabase(response, save);
            };

            @Override
            protected void onRetryStart(RequestSave nextSave, ApiErrorModel errorModel,
                    VolleyError err) {
                connectAddUserArea(nextSave);
            }
        };

        requestListener.setRequest(getAPI().getAreaAPI().addUserArea(requestListener, postData)).showDialog();
    }

    void clickAddAreaButton(View v) {
        // Cleared before each add, so no security code left from a role flow is sent.
        postData.securityCode = "";

        connectAddUserArea(null);
    }

    void writeDatabase(UserLoginResultModel response, RequestSave save) {
        try {
            pushProgress();

            for (AreaSummaryModel area : response.areas) {
                // The summary must match both the selected shikuchouson ID and post type, and only
                // the first match is written. With no match, nothing is stored, but the setting
                // update, toast and finish still happen.
                if (area.shikuchousonId.equals(postData.shikuchousonId) && area.postType == postData.postType) {
                    AreaDatabase db = new AreaDatabase(getActivity(), DBType.Write);
                    db.updateAreaList(new AreaSummaryModel[] { area });
                    db.dispose();

                    break;
                }
            }

            getSetting().updateIppanMode();
        } finally {
            // Paired with pushProgress in finally, so the progress indicator is cleared even if
            // the database write throws.
            popProgress();
        }

        onAddareaCompleteFinished();
    }

    /**
     * 基準履歴をローカルDBへ書き込む
     * 
     * @param models
     */
    void writeDatabase(IncidentModel[] models) {
        try {
            pushProgress();
            IncidentDatabase db = new IncidentDatabase(getBaseActivity(), DBType.Write);
            db.update(models);
            db.dispose();
        } finally {
            // 進捗表示を表示していたら、解除
            popProgress();
        }

        // Posted to the UI handler, so the initialized flag and finish run after the current
        // callback returns.
        UIHandler.postUI(new Runnable() {

            @Override
            public void run() {
                // 初期化できるフラグを立てる
                getSetting().getUserPref().initialized().put(true);

                onAddareaCompleteFinished();
            }
        });
    }

    /**
     * 基準履歴をロードする
     */
    void loadHistories(RequestSave save) {
        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, save) {
            public void onSuccessResponse(IncidentModel[] models) {
                writeDatabase(models);
            };

            @Override
            protected void onRetryStart(RequestSave nextSave, ApiErrorModel errorModel,
                    VolleyError err) {
                loadHistories(nextSave);
            }

            protected AlertDialog.Builder setupErrorDialogButton(AlertDialog.Builder dialog, ApiErrorModel errorModel, VolleyError err) {
                dialog = super.setupErrorDialogButton(dialog, errorModel, err);
                if (dialog != null) {
                    // The logout button is added only for errors marked norestore, and only when
                    // the parent returned a builder.
                    if (errorModel.norestore) {
                        dialog.setNeutralButton("ログアウト", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getSetting().onLogout();
                            };
                        });
                    }
                }
                return dialog;
            };

            public void onCancel(android.content.DialogInterface dialog) {
                super.onCancel(dialog);
            };

            @Override
            protected void onRetryCanceled() {
            }
        };

        listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, null)).showDialog();
    }

    void onAddareaCompleteFinished() {
        // The toast names the prefecture and municipality selected in the parent picker.
        toast(
                String.format("%s %sを追加しました",
                        AreaDatabase.toTodoufukenNameFromTodoufukenId(selectedTodoufukenId),
                        selectedShikuchouson.name), true);

        // OKで返す（メインに戻る）
        getActivity().setResult(Activity.RESULT_OK);
        // Finishing returns RESULT_OK to the caller.
        getActivity().finish();
    }

    public AddAreaActivity getAddAreaActivity() {
        return (AddAreaActivity) getActivity();
    }

    //table role:secrity_code
    //0:消防団 1 2
    //1:自治体 2-2
    //2:各種団体 2-3
    //3:消防署 2-4

    @Override
    protected void clickShouboudanButton() {
        //table role-0
        postData.postType = UserPostType.SHOUBOUDAN;
        // Runs after the post type is set, so the parent sees the chosen role.
        onUserInputed();

        // The security-code step starts only when a municipality is selected and it supports
        // authorization; otherwise only the post type changes.
        if (shikuchousonSelected &&
                selectedShikuchouson.authorizedSupported) {
            storeAddLoginState();
            RoleSecritycode("0");
        }
    }

    @Override
    protected void clickJichitaiButton() {
        //table role-2-2
        postData.postType = UserPostType.COMMUNITY_STAFF;
        onUserInputed();

        if (shikuchousonSelected &&
                selectedShikuchouson.authorizedSupported) {
            storeAddLoginState();
            RoleSecritycode("1");
        }
    }

    @Override
    protected void clickKakusyuDantaiButton() {
        //table role-2-3
        postData.postType = UserPostType.VARIOUS_STAFF;
        onUserInputed();

        if (shikuchousonSelected &&
                selectedShikuchouson.authorizedSupported) {
            storeAddLoginState();
            RoleSecritycode("2");
        }
    }

    @Override
    protected void clickShouboushokuinButton() {
        //table role-2-4
        postData.postType = UserPostType.FIRESTATION_STAFF;
        onUserInputed();

        if (shikuchousonSelected &&
                selectedShikuchouson.authorizedSupported) {
            storeAddLoginState();
            RoleSecritycode("3");
        }
    }

    void storeAddLoginState() {
        // getPreferences(0) opens this activity's private preferences file in private mode.
        pref = getActivity().getPreferences(0);
        SharedPreferences.Editor editor = pref.edit();
        String[] preference = getResources().getStringArray(R.array.preference_ary);
        editor.putString(preference[6], "ADD");
        // commit writes synchronously, so the "ADD" state under key index 6 of preference_ary is
        // saved before RoleSecritycode runs.
        editor.commit();
    }
}

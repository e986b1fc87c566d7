/*
 * Handles the last step of adding an area that needs a security code. After the user confirms, the
 * entered code is sent with the post data. If the returned area that matches the chosen
 * municipality and post type is marked verified, it is written to the local database and the
 * screen closes with a toast. Otherwise the user can resend as post type OTHER or keep the
 * original type, which roletype holds from onResume.
 */
package jp.fentaria.firecorps.ui.area;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import jp.fentaria.firecorps.ui.usr.SecurityCodeFragment;
import jp.fentaria.firecorps.util.Util;

public class AddAreaSecurityFragment extends SecurityCodeFragment {

    //コンポーネント
    Button enterButton;

    UserPostType roletype;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the result as cancelled from the start, so the host reports cancellation unless a
        // later setResult replaces it.
        getActivity().setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the button starts disabled each time the screen returns and
        // roletype is refreshed from postData.
        enterButton.setEnabled(false);
        enterButton.setVisibility(View.VISIBLE);
        this.roletype = this.postData.postType;
    }

    @Override
    public Button getCompleteButton() {
        return enterButton;
    }

    public AddAreaActivity getAddAreaActivity() {
        return (AddAreaActivity)getActivity();
    }

    void clickAddAreaSecurityButton(View view) {
        //地域登録の同意
        AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
        builder.setMessage(R.string.areadd_checkmessage);
        builder.setPositiveButton(R.string.areadd_check_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The code is copied from the text field only on confirmation, and the request
                // goes out with a null RequestSave, meaning a fresh call rather than a retry.
                AddAreaSecurityFragment.this.postData.securityCode = AddAreaSecurityFragment.this.SecurityCode.getText().toString();
                connectAddUserArea(null);
            }
        });
        builder.setNegativeButton(R.string.usermake_check_cancel, null);
        builder.show();
    }

    void connectAddUserArea(final RequestSave save) {
        ProgressModelRequestListener<UserLoginResultModel> listener = new ProgressModelRequestListener<UserLoginResultModel>(this, save) {
            @Override
            public void onSuccessResponse(UserLoginResultModel model) {
                AreaSummaryModel newarea[] = model.areas;
                boolean securitycode = false;
                // Every area is scanned, so when several match both municipality id and post type,
                // the last one's verified flag decides; with no match the flag stays false. For
                // example, given areas for municipality 5 as post A unverified and as post B
                // verified, and postData of 5 and B, the result is true.
                for (int i = 0; i < newarea.length; i++) {
                    if (newarea[i].shikuchousonId.equals(postData.shikuchousonId)) {
                        //同じ市区町村の場合は役職を比較
                        if (newarea[i].postType.equals(postData.postType)) {
                            securitycode = newarea[i].info.securityCodeVerified;

                        }
                    }
                }
                if (securitycode) {
                    writeDatabase(model, save);
                } else {
                    AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
                    builder.setMessage(R.string.areadd_checkmessage_security);
                    builder.setPositiveButton(R.string.areadd_check_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resends with the post type switched to OTHER; the reply passes
                            // through this same check.
                            AddAreaSecurityFragment.this.postData.postType = UserPostType.OTHER;
                            connectAddUserArea(null);
                        }
                    });
                    builder.setNegativeButton(R.string.usermake_check_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining restores the post type saved in onResume and sends
                            // nothing.
                            AddAreaSecurityFragment.this.postData.postType = roletype;

                        }
                    });
                    builder.show();
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volley) {
                // A retry reuses the saved request state, unlike the null passed on the first
                // call.
                connectAddUserArea(save);
            }
        };
        listener.setRequest(getAPI().getAreaAPI().addUserArea(listener, postData)).showDialog();
    }

    void writeDatabase(UserLoginResultModel model, final RequestSave save) {

        try {
            // pushProgress and popProgress are paired by try/finally, so the progress count stays
            // balanced even if the write throws; completion runs only when no exception escapes.
            pushProgress();
            for (AreaSummaryModel area : model.areas) {
                if (area.shikuchousonId.equals(postData.shikuchousonId)) {
                    // Only the first area with an equal municipality id and the same post type
                    // instance is stored; other returned areas are not written here.
                    if (area.postType == postData.postType) {
                        AreaDatabase db = new AreaDatabase(this.getActivity(), DBType.Write);
                        db.updateAreaList(new AreaSummaryModel[]{area});
                        db.dispose();
                        break;
                    }
                }
            }
            getSetting().updateIppanMode();
        } finally {
            popProgress();
        }
        onAddareaCompleteFinished();
    }



    void writeDatabase(IncidentModel[] responce) {
        try {
            pushProgress();
            IncidentDatabase db = new IncidentDatabase(getBaseActivity(), DBType.Write);
            db.update(responce);
            db.dispose();
        } finally {
            popProgress();
        }

        // The initialized flag and completion are posted to the UI thread after the incident write
        // finishes.
        UIHandler.postUI(new Runnable() {
            @Override
            public void run() {
                getSetting().getUserPref().initialized().put(true);
                onAddareaCompleteFinished();
            }
        });
    }

    void onAddareaCompleteFinished() {
        // The toast shows the selected prefecture and municipality ids, and the host must be an
        // AddAreaActivity for the cast that finishes it.
        toast(String.format("%s %sを追加しました", selectedTodoufukenId, selectedShikuchousonId), true);

        ((AddAreaActivity) getActivity()).AcitivityFinish();
    }
}

/*
 * Settings screen for an area: adding and removing notification tiku names, toggling boot and
 * screen push, creating a group and leaving the area. Each server call goes through a
 * ProgressModelRequestListener that shows a progress dialog. On success it updates the local
 * database, and on retry it re-enters the same connect method with the saved request. The push
 * checkboxes are set back when the user cancels. Picking a tiku to delete and creating a group are
 * started with request codes and handled in resultDeleteTikuName and resultAddGroup. useraut is
 * computed in onAfterViews and passed to group creation.
 */
package jp.fentaria.firecorps.ui.area;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.TikuDatabase;
import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.area.WhiteListModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.ui.AddGroupActivity;
import jp.fentaria.firecorps.ui.AreaDetailActivity;
import jp.fentaria.firecorps.ui.CodePickActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * 地域詳細設定Fragment
 */
public class AreaDetailSettingFragment extends AreaBaseFragment {

    public static final String TAG = AreaDetailSettingFragment.class.getSimpleName();

    EditText editTikuName;

    Button addTikuButton;

    CheckBox pushBootEnable;

    CheckBox pushScreenEnable;

    /**
     * Also used as the activity result code when the user leaves the area, in
     * onRemoveAreaFinished.
     */
    static final int REQUEST_PICK_REMOVEAREA = 12547;

    static final int REQUEST_CREATE_GROUP = 12548;

    /**
     * useraut becomes false only when the area supports authorization, security is active and the
     * code is not verified. Example: supported, active and unverified gives false, so the
     * general-group labels show even outside ippan mode.
     */
    void onAfterViews() {
        AQuery $ = new AQuery(getView());
        useraut = true;
        if (getArea().isSupportauthorized()) {
            if (getArea().isSecurityActive() && !getArea().securityCodeVerified()) {
                useraut = false;
            }
        }
        if (getArea().isIppanMode() || !useraut) {
            $.id(R.id.areasetting_addgroup).text(R.string.areagroup_button_ippangroup);
            $.id(R.id.areasetting_addgroup_help).text(R.string.areagroup_help_ippangroup);
        } else {
            $.id(R.id.areasetting_addgroup).text(R.string.areagroup_button_shoubougroup);
            $.id(R.id.areasetting_addgroup_help).text(R.string.areagroup_help_shoubougroup);
        }

        // The checkboxes only mirror the stored flags here; the server is contacted only when one
        // is tapped.
        pushBootEnable.setChecked(getArea().isBootPush());
        pushScreenEnable.setChecked(getArea().isPushScreen());
        
    }

    void inputedTikuName() {
        String inputName = editTikuName.getText().toString();
        // Enabled for any non-empty text, including whitespace only.
        addTikuButton.setEnabled(!inputName.isEmpty());
    }

    void clickTikuAdd(View v) {
        final String name = editTikuName.getText().toString();
        // The keyboard is closed before the request's progress dialog appears.
        Util.closeIME(editTikuName, getActivity());
        connectTikuAdd(name, null);
    }

    // 通知地区を追加
    void connectTikuAdd(final String name, final RequestSave retrySave) {
        // retrySave is null on the first attempt and holds the saved request when onRetryStart
        // calls back in.
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, retrySave) {
            @Override
            public void onSuccessResponse(VoidModel value) {
                // 成功したので、DBへ反映させる

                try {
                    // An exception here is swallowed, so the input is still cleared and the toast
                    // still shown after the server accepted the name.
                    TikuDatabase db = new TikuDatabase(getActivity(), DBType.Write, getArea());
                    db.addTiku(name);
                    db.dispose();
                } catch (Exception e) {
                    // DB挿入に失敗しても無視する
                }

                // 名前をクリアする
                {
                    // Clearing the text leaves the field empty, so the button is disabled to match
                    // inputedTikuName's rule.
                    editTikuName.getEditableText().clear();
                    addTikuButton.setEnabled(false);
                    toast(String.format("%s 地区を追加しました", name), true);
                }
            }

            @Override
            protected void onRetryStart(RequestSave request, ApiErrorModel errorModel, VolleyError e) {
                connectTikuAdd(name, request);
            }
        };

        // The API call is built with this listener, then attached to it before the dialog is
        // shown.
        listener.setRequest(getAPI().getAreaAPI().editPushTiku(listener, getArea(), name, EditMode.ADD)).showDialog();
    }

    void clickTikuDelete(View v) {
        // Deletion starts by fetching the current list from the server, not from the local DB.
        connectGetTikuList(null);
    }

    /**
     * Stays false until onAfterViews runs; clickAddGroup passes it under the key "userauth".
     */
    boolean useraut;

    void connectGetTikuList(final RequestSave retrySave) {
        ProgressModelRequestListener<WhiteListModel> listener = new ProgressModelRequestListener<WhiteListModel>(this, retrySave) {

            @Override
            public void onSuccessResponse(WhiteListModel value) {
                // 通知地区一覧が取れたら、リスト選択を行う

                if (value.whitelist.isEmpty()) {
                    toast("通知地区が設定されていません", true);
                } else {
                    Intent intent = CodePickActivity.newPickIntent(getActivity(), value.whitelist);
                    startActivityForResult(intent, REQUEST_PICK_REMOVEAREA);
                }
            }

            @Override
            protected void onRetryStart(RequestSave request, ApiErrorModel errorModel, VolleyError e) {
                connectGetTikuList(request);
            }

        };

        listener.setRequest(getAPI().getAreaAPI().getPushTikuList(listener, getArea())).showDialog();
    }

    void clickAddGroup() {
        Intent intent = AddGroupActivity.newIntent(getActivity(), getArea());
        Bundle bundle = new Bundle();
        bundle.putBoolean("userauth", useraut);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CREATE_GROUP);
    }

    void resultAddGroup(int result, Intent data) {
        // 成功の場合、Activityへ通知する
        if (result == Activity.RESULT_OK) {
            // Assumes the host activity is an AreaDetailActivity; any other host makes this cast
            // throw.
            AreaDetailActivity detailActivity = (AreaDetailActivity) getActivity();
            detailActivity.onGroupCreated();
        }
    }

    void resultDeleteTikuName(int result, Intent data) {
        // 通知地区名が選ばれたので、削除を行う
        if (result == Activity.RESULT_OK && data != null) {
            // The picked title is used directly as the tiku name; a non-OK result or null data
            // does nothing.
            connectDeleteTiku(CodePickActivity.getSelectedTitle(data), null);
        }
    }

    // 通知地区を削除
    void connectDeleteTiku(final String name, final RequestSave retrySave) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, retrySave) {
            @Override
            public void onSuccessResponse(VoidModel value) {
                // 成功したので、DBへ反映する
                try {
                    TikuDatabase db = new TikuDatabase(getActivity(), DBType.Write, getArea());
                    db.deleteTiku(name);
                    db.dispose();
                } catch (Exception e) {
                    // DB削除に失敗しても無視する
                }

                // 成功時
                Toast.makeText(getActivity(), String.format("%s 地区を削除しました", name), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onRetryStart(RequestSave request, ApiErrorModel errorModel, VolleyError e) {
                connectDeleteTiku(name, request);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().editPushTiku(listener, getArea(), name, EditMode.DELETE)).showDialog();
    }

    void clickPushBootEnable(View v) {
        // isChecked already reflects the state after the tap, and that new state is what is sent.
        connectPushEnable(pushBootEnable.isChecked(), null);
    }

    void connectPushEnable(final boolean set, final RequestSave retryRequest) {
        final ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, retryRequest) {
            @Override
            public void onSuccessResponse(VoidModel value) {
                // サーバ側とのチェックボックス同期確立したので、DBへ保存
                AreaDatabase db = new AreaDatabase(getActivity(), DBType.Write);
                // The database is disposed in finally even if the update throws.
                try {
                    db.updateAreaBootPush(getArea().getShikuchousonId(), set);
                } finally {
                    db.dispose();
                }
            }

            @Override
            protected void onRetryStart(RequestSave request, ApiErrorModel errorModel, VolleyError e) {
                connectPushEnable(set, request);
            }

            @Override
            protected void onRetryCanceled() {
                super.onRetryCanceled();
                // Example: ticking the box sends set=true; cancelling the retry unticks it,
                // restoring the state before the tap.
                pushBootEnable.setChecked(!set);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                // Cancelling the progress dialog also restores the pre-tap state, so the box never
                // shows a value the server did not accept.
                pushBootEnable.setChecked(!set);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().setPushEnable(listener, getArea(), set)).showDialog();
    }

    void clickPushScreenEnable(View v) {
        connectPushScreenEnable(pushScreenEnable.isChecked(), null);
    }

    void connectPushScreenEnable(final boolean set, final RequestSave retryRequest) {
        final ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, retryRequest) {
            @Override
            public void onSuccessResponse(VoidModel value) {
                // サーバ側とのチェックボックス同期確立したので、DBへ保存
                AreaDatabase db = new AreaDatabase(getActivity(), DBType.Write);
                // Like the boot flag, this is written locally only after the server call succeeds.
                try {
                    db.updateAreaPushScreen(getArea().getShikuchousonId(), set);
                } finally {
                    db.dispose();
                }
            }

            @Override
            protected void onRetryStart(RequestSave request, ApiErrorModel errorModel, VolleyError e) {
                connectPushScreenEnable(set, request);
            }

            @Override
            protected void onRetryCanceled() {
                super.onRetryCanceled();
                // Restores the pre-tap state when retrying is abandoned.
                pushScreenEnable.setChecked(!set);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                // Restores the pre-tap state when the dialog is cancelled.
                pushScreenEnable.setChecked(!set);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().setPushScreenEnable(listener, getArea(), set)).showDialog();
    }

    void clickAreaRemove(View v) {
        AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
        // The message shows the prefecture name, the municipality name and the user's post in
        // brackets.
        builder.setMessage(String.format("%s %s[%s]から離脱しますか?", getArea().getTodoufukenName()
                , getArea().getShikuchousonName(), getArea().getUserPost().japanese()));
        builder.setPositiveButton("離脱", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null request marks the first attempt.
                startRemoveArea(null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    void startRemoveArea(final RequestSave request) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, request) {
            @Override
            public void onSuccessResponse(VoidModel value) {
                removeArea();
            }

            @Override
            protected void onRetryStart(RequestSave request, ApiErrorModel errorModel, VolleyError e) {
                startRemoveArea(request);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().removeUserArea(listener, getArea())).showDialog();
    }

    void removeArea() {
        // The local removal happens only after the server call has succeeded.
        AreaDatabase db = new AreaDatabase(getActivity(), DBType.Write);
        try {
            db.remove(getArea());
        } finally {
            db.dispose();
        }

        // 一般モードの更新を行う
        getSetting().updateIppanMode();

        // 画面を閉じる
        onRemoveAreaFinished();
    }

    void onRemoveAreaFinished() {
        toast(String.format("%s %s[%s]から離脱しました。", getArea().getTodoufukenName(), getArea().getShikuchousonName(), getArea().getUserPost().japanese()), true);
        // The result code is the constant 12547 rather than RESULT_OK, so the caller sees that
        // value when the area is left.
        getActivity().setResult(REQUEST_PICK_REMOVEAREA);
        getActivity().finish();
    }

}

/*
 * Lets a group member invite others by email, leave the group, and add or remove Tiku names in the
 * group's notification list, and once views exist it also sets the banner and the notification
 * section. Each server action has one shape: a connect method builds a
 * ProgressModelRequestListener with an optional RequestSave, passes it to an AreaAPI call, stores
 * the returned request on that listener and calls showDialog, and onRetryStart calls the same
 * method again with the save. Deleting takes three steps: fetch the list, let CodePickActivity
 * pick an entry, then send an EditMode.DELETE edit with the picked title.
 */
package jp.fentaria.firecorps.ui.group;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.GroupInvitationModel;
import jp.fentaria.firecorps.model.group.GroupWhiteListModel;
import jp.fentaria.firecorps.ui.CodePickActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * グループ設定フラグメント
 */
public class GroupSettingFragment extends BaseGroupDetailFragment {
    public static final String TAG = GroupSettingFragment.class.getSimpleName();

    /**
     * View references stay null until the subclass binds them in onViewChanged, and they are reset
     * to null in onDestroyView, so code that touches them must run while the view exists.
     */
    EditText editTikuName;

    Button addTikuButton;

    Button delTikuButton;

    LinearLayout areaNotificationLayout;

    /**
     * Request code for the pick screen, matched in onActivityResult; it is also the result code
     * handed to the activity after leaving the group.
     */
    static final int REQUEST_PICK_REMOVEAREA = 12547;

    /**
     * Runs after views are bound. The area detail is read from the local database, and the banner
     * is disabled only when a record exists and isAdView is true; a missing record leaves the
     * banner enabled.
     */
    void onAfterViews() {
        AreaDatabase db = new AreaDatabase(getActivity(), DBType.Read);
        try {
            Area area = db.loadDetail(getArea().getUniqueId());
            if(area != null && area.isAdView()) {
                getBaseActivity().getBannarView().setBannarEnable(false);
            } else {
                getBaseActivity().getBannarView().setBannarEnable(true);
            }
        } finally {
            // In finally so the database is disposed even when loadDetail throws.
            db.dispose();
        }
        // The notification section is visible only when the summary's groupWhiteList flag is set,
        // otherwise it is GONE and takes no space.
        if(getDetailActivity().getSummary().groupWhiteList){
            areaNotificationLayout.setVisibility(View.VISIBLE);
        }else{
            areaNotificationLayout.setVisibility(View.GONE);
        }
    }

    void clickInviteButton(View view) {
        connectInvitation(null);
    }

    /**
     * Asks for confirmation first; only the positive button leads to removeGroupSelf, and the
     * cancel button has no listener, so it just closes the dialog.
     */
    void clickRemoveButton(View view) {
        AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
        builder.setMessage(getString(R.string.groupdetail_removedialog, getSummary().name));
        builder.setPositiveButton(R.string.groupdetail_remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeGroupSelf(null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Leaves the group by sending kickGroupMember with the current user's own id. On success the
     * hosting activity gets REQUEST_PICK_REMOVEAREA as its result and is finished.
     */
    void removeGroupSelf(RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel model) {
                toast(getString(R.string.groupdetail_removecomplete, getSummary().name), true);
                getActivity().setResult(REQUEST_PICK_REMOVEAREA);
                getActivity().finish();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
                removeGroupSelf(save);
            }
        };
        // The listener must exist before the API call because the call takes it; the request that
        // call returns is then stored on the same listener before showDialog.
        listener.setRequest(getAPI().getAreaAPI().kickGroupMember(listener, getSummary().uniqueId, getSetting().getSelfUserId())).showDialog();
    }

    @Override
    protected ActionBar.Tab getTab() {
        return getDetailActivity().getSettingTab();
    }

    /**
     * Called on each text change: the add button is enabled whenever the field is non-empty, so
     * whitespace such as " " also enables it.
     */
    void inputedTikuName() {
        String name = editTikuName.getText().toString();
        addTikuButton.setEnabled(!name.isEmpty());
    }

    void clickTikuAdd(View view) {
        // The name is read before the keyboard is closed and is then passed unchanged into
        // connectTikuAdd, so a retry resends exactly this text.
        String name = editTikuName.getText().toString();

        Util.closeIME(editTikuName, getActivity());
        connectTikuAdd(name, null);
    }

    /**
     * name is final so that both the success handler and the retry can reuse it. On success the
     * field is cleared and the add button disabled, leaving the form ready for the next entry.
     */
    void connectTikuAdd(final String name, RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel result) {
                editTikuName.getEditableText().clear();
                addTikuButton.setEnabled(false);

                toast(String.format("%s 地区を追加しました", name), true);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError rawError) {
                connectTikuAdd(name, save);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().editGroupPushTiku(listener, getDetailActivity().getSummary(), name, EditMode.ADD)).showDialog();
    }

    void clickTikuDelete(View view) {
        connectGetTikuList(null);
    }

    /**
     * Fetches the current whitelist before deleting. An empty list stops with a toast rather than
     * opening an empty picker; otherwise the list goes to CodePickActivity, and the choice returns
     * through onActivityResult to resultDeleteTikuName.
     */
    void connectGetTikuList(RequestSave save) {
        ProgressModelRequestListener<GroupWhiteListModel> listener = new ProgressModelRequestListener<GroupWhiteListModel>(this, save) {
            @Override
            public void onSuccessResponse(GroupWhiteListModel result) {
                if (result.whitelist.isEmpty()) {
                    toast("通知地区が設定されていません", true);
                    return;
                }

                Intent intent = CodePickActivity.newPickIntent(getActivity(), result.whitelist);
                startActivityForResult(intent, REQUEST_PICK_REMOVEAREA);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError rawError) {
                connectGetTikuList(save);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().getPushGroupTikuList(listener, getDetailActivity().getSummary())).showDialog();
    }

    void resultDeleteTikuName(int resultCode, Intent data) {
        // A cancelled pick or a missing Intent ends here, so nothing is sent to the server.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        String name = CodePickActivity.getSelectedTitle(data);
        connectDeleteTiku(name, null);
    }

    /**
     * Mirrors connectTikuAdd with EditMode.DELETE; on success it shows a short Toast directly
     * instead of using the toast helper.
     */
    void connectDeleteTiku(final String name, RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel result) {
                Toast.makeText(getActivity(), String.format("%s 地区を削除しました", name), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError rawError) {
                connectDeleteTiku(name, save);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().editGroupPushTiku(listener, getDetailActivity().getSummary(), name, EditMode.DELETE)).showDialog();
    }

    /**
     * The server supplies the invitation mail subject and body, which fill an ACTION_SENDTO intent
     * aimed at a mailto: URI, so only apps that handle mailto can receive it.
     */
    void connectInvitation(RequestSave save) {
        ProgressModelRequestListener<GroupInvitationModel> listener = new ProgressModelRequestListener<GroupInvitationModel>(this, save) {
            @Override
            public void onSuccessResponse(GroupInvitationModel result) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, result.mail_title);
                intent.putExtra(Intent.EXTRA_TEXT, result.mail_message);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // If no app can take the intent, startActivity throws; the exception is logged and
                // the user is told through a toast, so the fragment keeps running.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    LogUtil.log(e);
                    toast("連携可能なメーラーがインストールされていません", true);
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError rawError) {
                connectInvitation(save);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().inviteGroup(listener, getSummary().uniqueId)).showDialog();
    }
}

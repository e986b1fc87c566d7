/*
 * Handles an invitation link. It checks that the user is logged in, takes the invitation id from
 * the link's path, and sends a join-group request behind a progress dialog. On success it opens
 * the joined group's detail screen. Failure paths show a toast and fall back to the login screen
 * or simply close, and the activity finishes in every outcome shown here.
 */
package jp.fentaria.firecorps.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.List;

import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.GroupInvitationResultModel;
import jp.fentaria.firecorps.model.group.GroupRequestModel;
import jp.fentaria.firecorps.util.Util;

public class InvitationReceiveActivity extends  BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a login, the join request cannot be made, so the user is sent to the login
        // screen and the rest of onCreate is skipped.
        if (!getSetting().isLogin()) {
            toast("アプリにログインされていません", true);
            bootApplication();
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            toast("招待IDが無効です", true);
            bootApplication();
            return;
        } else {
            try {
                // The id is the second path segment: a link whose path is /invite/abc123 gives the
                // segments [invite, abc123] and the id abc123. Missing data or fewer than two
                // segments throws, and the catch below turns that into the invalid-id toast.
                String inviteId = intent.getData().getPathSegments().get(1);
                LogUtil.log("invite id :: " + inviteId);
                startInvite(inviteId, null);
            } catch (Exception e) {
                LogUtil.log(e);
                toast("招待IDが無効です", true);
                bootApplication();
                return;
            }
        }
    }

    void bootApplication() {
        // Finishing right after the start keeps this screen off the back stack.
        startActivity(new Intent(this, Util.annotation(LoginActivity.class)));
        finish();
    }

    void startInvite(final String inviteId, final RequestSave save) {
        // Each listener route ends up finishing or restarting. A retry re-sends with the same id
        // and the RequestSave from the failed attempt, while closing the error dialog or
        // cancelling the progress dialog calls finish.
        ProgressModelRequestListener<GroupInvitationResultModel> listener = new ProgressModelRequestListener<GroupInvitationResultModel>(this, save) {
            @Override
            public void onSuccessResponse(GroupInvitationResultModel response) {
                InvitationReceiveActivity.this.toast(String.format("%sへ参加しました", response.summary.name), true);
                InvitationReceiveActivity.this.onFinishInvitation(response);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
                InvitationReceiveActivity.this.startInvite(inviteId, save);
            }

            @Override
            protected void onErrorDialogDismiss() {
                super.onErrorDialogDismiss();
                InvitationReceiveActivity.this.finish();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                InvitationReceiveActivity.this.finish();
            }
        };
        GroupRequestModel req = new GroupRequestModel();
        req.invitationId = inviteId;
        // The request returned by joinGroupFromInvite is attached to the listener before its
        // progress dialog is shown.
        listener.setRequest(getAPI().getAreaAPI().joinGroupFromInvite(listener, req))
                .showDialog();
    }


    void onFinishInvitation(GroupInvitationResultModel response) {
        // Looks up stored areas for the group's address id and uses only the first match; with
        // none, the detail screen is skipped, but the activity still finishes.
        List<Area> areas = AreaDatabase.getAreas(this, response.address.id);
        if (!areas.isEmpty()) {
            startActivity(GroupDetailActivity.newIntent(this, response.summary, areas.get(0)));
        }
        finish();
    }

    void onInviteCompleted() {
        bootApplication();
    }
}

/*
 * Screen for creating a group in one municipality. Before the base onCreate runs, the subclass
 * injects extraAreaUniqueId from the intent. onCreate loads that area and copies its municipality
 * id and user post into model. onAfterViews limits the choice to a private group unless the user
 * post allows more and the intent marks an admin user. Each input event copies the name and
 * permission into model and enables the create button when model.valid() passes. Create shows a
 * confirmation, sends model through the area API with a progress listener, and on success shows a
 * toast, returns RESULT_OK and closes.
 */
package jp.fentaria.firecorps.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.GameUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.GroupCreateModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.util.Util;

/**
 * グループの追加画面
 */
public class AddGroupActivity extends BaseActivity {
    /**
     * 対象とする市区町村のID
     */
    String extraAreaUniqueId;

    /**
     * This field and the two below are assigned in AddGroupActivity_.onViewChanged. They are null
     * until the layout is set.
     */
    EditText groupName;

    RadioGroup permissionSelector;

    Button createButton;

    /**
     * 作成対象
     */
    GroupCreateModel model = new GroupCreateModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an injected area id there is nothing to create the group under, so the screen
        // closes before the area lookup.
        if (GameUtil.isEmpty(extraAreaUniqueId)) {
            finish();
            return;
        }

        setActionbarTitle(android.R.drawable.ic_menu_preferences, "グループを作成");
        Area area = AreaDatabase.load(this, extraAreaUniqueId);
        model.shikuchousonId = area.getShikuchousonId();
        model.userPost = area.getUserPost();
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();

        // A missing "userauth" key reads as false. Intents from newIntent below do not carry it,
        // so they take the private-only branch.
        boolean isAdminUser = getIntent().getExtras().getBoolean("userauth");
        AQuery q = new AQuery(this);
        // Example: userPost OTHER with an admin user still hides the public option, checks private
        // and sets model.permission to PRIVATE. The create button then shows the general-group
        // label.
        if (model.userPost == UserPostType.OTHER || !isAdminUser) {
            q.id(R.id.addgroup_public).gone();
            q.id(R.id.addgroup_private).checked(true);
            model.permission = PermissionType.PRIVATE;
            q.id(R.id.addgroup_create).text(R.string.areagroup_button_ippangroup);
        } else {
            q.id(R.id.addgroup_create).text(R.string.areagroup_button_shoubougroup);
        }
    }

    void groupNameChanged() {
        onUserInputed();
    }

    void permissionPublic() {
        onUserInputed();
    }

    void permissionPrivate() {
        onUserInputed();
    }

    /**
     * All three input handlers end here. The model is rebuilt from the current views each time, so
     * the order of edits does not matter.
     */
    void onUserInputed() {
        model.name = getGroupName();
        model.permission = getPermissionType();
        createButton.setEnabled(model.valid());
    }

    /**
     * Returns null when neither radio button is checked. model.valid() receives that null through
     * model.permission.
     */
    PermissionType getPermissionType() {
        if (permissionSelector.getCheckedRadioButtonId() == R.id.addgroup_public) {
            return PermissionType.PUBLIC;
        } else if (permissionSelector.getCheckedRadioButtonId() == R.id.addgroup_private) {
            return PermissionType.PRIVATE;
        }

        return null;
    }

    String getGroupName() {
        return groupName.getText().toString();
    }

    /**
     * 作成が押された
     */
    void createClicked() {
        AlertDialog.Builder builder = Util.newAlertBuilder(this);
        // The dialog title is built from the views, not from model, using the current name and the
        // Japanese label of the permission.
        builder.setTitle(String.format("グループ「%s」を%s設定で作成しますか？",
                getGroupName(),
                getPermissionType().japanese()));
        builder.setPositiveButton("作成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null save starts a fresh request. Only onRetryStart passes an earlier save
                // back in.
                createGroup(null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * グループ作成APIを実行する
     */
    void createGroup(RequestSave save) {
        // The listener shows progress for the request. On retry it calls createGroup again with
        // the save it was given, sending the same model.
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel response) {
                createComplete();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError volleyError) {
                createGroup(save);
            }
        };

        // The request built by the API call is handed back to its own listener, which then shows
        // the progress dialog.
        listener.setRequest(getAPI().getAreaAPI().createGroup(listener, model)).showDialog();
    }

    /**
     * 作成が完了した
     */
    void createComplete() {
        // The toast again reads the name and permission from the views.
        Toast.makeText(this, String.format("グループ「%s」を%s設定で作成しました",
                getGroupName(),
                getPermissionType().japanese()), Toast.LENGTH_SHORT).show();

        // RESULT_OK tells a caller that started this screen for a result that a group was created.
        setResult(RESULT_OK);
        finish();
    }

    public static Intent newIntent(Context context, Area area) {
        Intent intent = new Intent(context, Util.annotation(AddGroupActivity.class));
        // Only the area id is passed, under the key that AddGroupActivity_.injectExtras_ reads
        // back.
        intent.putExtra(EXTRA_AREA_UNIQUE_ID, area.getUniqueId());
        return intent;
    }

    /**
     * The key string is the same as EXTRA_AREA_UNIQUE_ID_EXTRA in AddGroupActivity_, so newIntent
     * and the generated builder write the extra that injection reads.
     */
    static final String EXTRA_AREA_UNIQUE_ID = "EXTRA_SHIKUCHOUSON_CODE";
}

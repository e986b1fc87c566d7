/*
 * Shows the area's groups in a list, with a spinner that switches between the user's own groups,
 * pending applications and publicly listed groups, and lets the user open, join or cancel an
 * application for a group. loadGroupsData fetches an AreaGroupList from the area API, and
 * onReceiveGrouplist stores it in areaGroups and picks a spinner position. groupSelected(boolean)
 * then copies the matching array into targetGroups, which the adapter reads directly. Join and
 * cancel requests go through ProgressModelRequestListener, whose retry callbacks reissue the same
 * request with a RequestSave. loadCount separates the first list received, which may switch to the
 * public list, from later reloads that keep the current selection.
 */
package jp.fentaria.firecorps.ui.area;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.AreaGroupList;
import jp.fentaria.firecorps.model.group.GroupRequestModel;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.ui.GroupDetailActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * 管轄する分団の一覧を表示するためのフラグメント。
 */
public class GroupSummaryFragment extends AreaBaseFragment{

    public static final String TAG = GroupSummaryFragment.class.getSimpleName();

    /// 所属する分団のインデックス
    static final int SELECTOR_INDEX_SELF = 0;
    /// 申請中の分団のインデックス
    static final int SELECTOR_INDEX_PENDING = 1;
    /// 申請可能な分団のインデックス
    static final int SELECTOR_INDEX_PUBLIC = 2;

    /// 分団詳細画面を開く時のリクエストインデックス
    static final int REQUEST_SHOW_GROUPDETAIL = 12547;

    /**
     * groupList, errorText and groupSelector are assigned in GroupSummaryFragment_.onViewChanged
     * and reset to null in its onDestroyView, so they are usable only while the view exists.
     */
    ListView groupList;

    TextView errorText;

    Spinner groupSelector;

    public static final String ARG_GROUPS = "ARG_GROUPS";

    /**
     * セキュリティコードの認証が必要で、まだ認証されていない場合true
     */
    boolean userauth;
    /**
     * Last list received from the server; null until the first response, and
     * groupSelected(boolean) does nothing while it is null.
     */
    private AreaGroupList areaGroups;
    /**
     * Array the adapter displays; it starts empty so getCount returns 0 before any data arrives.
     */
    private GroupSummaryModel[] targetGroups = {};

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from another screen shows fresh data.
        loadGroupsData(null);
    }

    void onAfterViews() {
        // userauth ends true only when the area supports authorization, security is active and the
        // code is not yet verified; e.g. supported and active but unverified keeps true, while an
        // unsupported or inactive area sets it false.
        userauth = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6, API 23以上でパーミッシンの確認
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED ) {
                // The permission is requested only when it is not granted and no rationale should
                // be shown; when a rationale is expected, nothing is requested here.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                }
            }
        }

        if(getArea().isSupportauthorized() && getArea().isSecurityActive()) {
            if (getArea().securityCodeVerified()) {
                userauth = false;
            }
        }else{
            userauth = false;
        }
        // Ippan mode or pending authorization shows only the help text; otherwise the selector
        // root is made visible and the other help text is used.
        if(getArea().isIppanMode() || userauth){
            errorText.setText(R.string.areagroup_help_ippan);
        }else{
            AQuery q = new AQuery(getView());
            q.id(R.id.areagroup_selector_root).visible();
            errorText.setText(R.string.areagroup_help_shoubou);
        }

        updateSelectorsUI();
    }

    /**
     * 新規グループが作成された場合、所属中グループに移動する
     */
    public void onGroupCreated() {
        if(groupSelector != null) {
            groupSelector.setSelection(SELECTOR_INDEX_SELF);
        }
    }

    void updateSelectorsUI() {
        // The adapter is built once; the three entries are added in the order that matches
        // SELECTOR_INDEX_SELF, SELECTOR_INDEX_PENDING and SELECTOR_INDEX_PUBLIC.
        if(groupSelector.getAdapter() == null ) {
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.view_custom_spinneritem);
            adapter.setDropDownViewResource(R.layout.view_custom_spinnerdropdown);
            adapter.add("所属中グループ");
            adapter.add("申請中グループ");
            adapter.add("市区町村公開グループ一覧");
            groupSelector.setAdapter(adapter);
        }
    }

    /**
     * セレクタが選択された場合の動作
     */
    void groupSelected(boolean selected) {
        // Ignored until a list has been received; on the first loadGroupsData call areaGroups is
        // still null, so this returns early.
        if(selected == false || areaGroups == null){
            return;
        }
        // セレクタが選択された場合、選択状態からリストを更新する
        int select = groupSelector.getSelectedItemPosition();
        LogUtil.log("group selected :: " + select);
        if(select == SELECTOR_INDEX_SELF){
            targetGroups = areaGroups.selfGroups;
        }else if(select == SELECTOR_INDEX_PENDING){
            targetGroups = areaGroups.pendingGroups;
        }else{
            targetGroups = areaGroups.publicGroups;
        }
        updateGroupsUI();
    }

    /**
     * グループ概要が選択された場合のアクション。
     * @param model 選択されたグループ概要モデル
     */
    void groupSelected(final GroupSummaryModel model) {
        // A status not listed in these cases does nothing.
        switch (model.groupStatus){
            case MEMBER:
                Intent intent = GroupDetailActivity.newIntent(getActivity(), model, getArea());
                intent.putExtras(new Bundle());
                // The result returns through onActivityResult with REQUEST_SHOW_GROUPDETAIL and
                // reaches resultGroupDetail.
                startActivityForResult(intent, REQUEST_SHOW_GROUPDETAIL);
                break;
            case PENDING:
            case REQUESTED://申請をキャンセルするかどうか
            {
                AlertDialog.Builder b = Util.newAlertBuilder(getActivity());
                b.setMessage(String.format("%sへの所属申請を取り消しますか?", model.name));
                b.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts with a null RequestSave; a retry passes its own save back into
                        // requestGroupOut.
                        requestGroupOut(model, null);
                    }
                });
                b.setNegativeButton(R.string.cancel, null);
                b.show();
            }
            break;
            case NONE://未所属のため、申し込みをするかどうか
            {
                AlertDialog.Builder b = Util.newAlertBuilder(getActivity());
                b.setMessage(String.format("%sへ所属申請しますか?", model.name));
                b.setPositiveButton("申請", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestGroupIn(model, null);
                    }
                });
                b.setNegativeButton(R.string.cancel, null);
                b.show();
            }
            break;
        }
    }

    /**
     * 分団詳細画面から戻った場合の動作。
     */
    void resultGroupDetail(int resultCode , Intent data) {
        switch(resultCode){
            // Only leaving the group triggers a reload; other results are ignored.
            case GroupDetailActivity.RESULT_GROUP_REMOVESELF:
                loadGroupsData(null);
                break;
        }
    }

    /**
     * サーバに対して所属申請を発行する。
     */
    void requestGroupIn(final GroupSummaryModel selectedGroup, RequestSave save) {
        ProgressModelRequestListener<AreaGroupList> req = new ProgressModelRequestListener<AreaGroupList>(this, save) {
            @Override
            public void onSuccessResponse(AreaGroupList response) {
                // The join response carries a full group list, which is applied the same way as a
                // reload.
                onReceiveGrouplist(response);
            }

            @Override
            protected void onRetryStart(RequestSave retrySave, ApiErrorModel model, VolleyError error) {
                // Reissues the same join with the retry state, so the listener can carry the retry
                // forward.
                requestGroupIn(selectedGroup, retrySave);
            }
        };

        GroupRequestModel request = new GroupRequestModel();
        request.groupId = selectedGroup.uniqueId;
        // The user's post in this area is sent along with the group id.
        request.postType = getArea().getUserPost();
        req.setRequest(getAPI().getAreaAPI().joinGroup(req, request)).showDialog();
    }

    /**
     * サーバに対して所属キャンセル申請を発行する。
     */
    void requestGroupOut(final GroupSummaryModel selectedGroup, final RequestSave save) {
        ProgressModelRequestListener<VoidModel> req = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel response) {
                toast(getString(R.string.groupsummary_kickself, selectedGroup.name), true);
                loadGroupsData(null);
            }
            @Override
            protected void onRetryStart(RequestSave retrySave, ApiErrorModel model, VolleyError error) {
                requestGroupOut(selectedGroup, retrySave);
            }
        };

        // Cancelling an application removes the user's own id from the group through
        // kickGroupMember.
        req.setRequest(getAPI().getAreaAPI().kickGroupMember(req, selectedGroup.uniqueId, getSetting().getSelfUserId()))
            .showDialog();
    }

    /**
     * 自身の所属する分団一覧を取得する。
     */
    void loadGroupsData(RequestSave save) {
        // showDialog is called on the listener before the request is attached with setRequest.
        ProgressModelRequestListener<AreaGroupList> req = new ProgressModelRequestListener<AreaGroupList>(this, save) {

            @Override
            public void onSuccessResponse(AreaGroupList response) {
                onReceiveGrouplist(response);
            }

            @Override
            protected void onRetryStart(RequestSave retrySave, ApiErrorModel model, VolleyError error) {
                loadGroupsData(retrySave);
            }
            @Override
            protected void onRetryCanceled() {
                // When retrying is abandoned, an empty list is applied so the selection logic
                // still runs.
                onReceiveGrouplist(new AreaGroupList());
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Refreshes the list after the parent's finish handling.
                updateGroupsUI();
            }
        }.showDialog();
        req.setRequest(getAPI().getAreaAPI().getGroupList(getArea(), req));

        // Runs right after the request is issued and before its response, so it redraws from the
        // previous areaGroups, or returns at once if none has arrived yet.
        groupSelected(true);
    }

    void onReceiveGrouplist(AreaGroupList areaGroups) {
        this.areaGroups = areaGroups;

        // Same condition that leaves userauth true in onAfterViews: authorization supported,
        // security active and code not verified.
        boolean needAuth = getArea().isSupportauthorized() && getArea().isSecurityActive() && !getArea().securityCodeVerified();
        if(!getArea().isIppanMode() && !needAuth){
            // First list: e.g. with zero own groups the spinner moves to PUBLIC and its listener
            // fills targetGroups; otherwise targetGroups is set directly so it is correct even
            // when the spinner is already at SELF and no selection event follows.
            if(loadCount == 0){
                // 初回読み込み時は所属中グループが無ければ公開グループ一覧を表示する
                if(this.areaGroups.selfGroups.length == 0){
                    groupSelector.setSelection(SELECTOR_INDEX_PUBLIC);
                }else{
                    targetGroups = this.areaGroups.selfGroups;
                    groupSelector.setSelection(SELECTOR_INDEX_SELF);
                }
            }else{
                // Later reloads keep whatever the spinner shows and rebuild targetGroups from the
                // new data.
                groupSelected(true);
            }
        }else{
            // Ippan mode or pending authorization always shows the user's own groups.
            groupSelector.setSelection(SELECTOR_INDEX_SELF);
            groupSelected(true);
        }
        // Incremented after the first-load branch is chosen, so that branch runs only for the
        // first list received.
        loadCount++;
    }

    void updateGroupsUI() {
        // The not-found text is visible whenever the current array is empty.
        if(targetGroups.length == 0){
            errorText.setVisibility(View.VISIBLE);
        }else{
            errorText.setVisibility(View.INVISIBLE);
        }
        // The adapter reads targetGroups directly and is set only once. Later changes are
        // notified to it.
        if(groupList.getAdapter() == null ) {
            groupList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Number of group lists received; 0 means the next onReceiveGrouplist call handles the first
     * list.
     */
    int loadCount = 0;

    // 分団一覧を表示するためのアダプタ
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Reads targetGroups on each call, so replacing the array and calling
            // notifyDataSetChanged is enough to change the list.
            return targetGroups.length;
        }

        @Override
        public Object getItem(int i) {
            return targetGroups[i];
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; items have no stable id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused; only a null view causes a new card to be inflated.
            if(view == null ) {
                view = View.inflate(getActivity(), R.layout.card_groupsummary, null);
            }
            AQuery q = new AQuery(view);
            GroupSummaryModel model = targetGroups[i];

            q.id(R.id.groupsummary_name).text(model.name);

            // MEMBER and PENDING have their own badges; every other status uses the mishozoku
            // badge.
            switch (model.groupStatus) {
                case MEMBER:
                    q.id(R.id.groupsummary_badge).image(R.drawable.groupbadge_self);
                    break;
                case PENDING:
                    q.id(R.id.groupsummary_badge).image(R.drawable.groupbadge_pending);
                    break;
                default:
                    q.id(R.id.groupsummary_badge).image(R.drawable.groupbadge_mishozoku);
                    break;
            }

            // With pending applications the text shows both the member count and the pending
            // count; otherwise it shows only the member count.
            if(model.pendingNum > 0){
                q.id(R.id.groupsummary_menbernum).text( getString(R.string.grousummary_menbernum_haspending,  model.memberNum, model.pendingNum));
            }else{
                q.id(R.id.groupsummary_menbernum).text( getString(R.string.grousummary_menbernum,  model.memberNum));
            }
            return view;
        }
    };
}

/*
 * Drives the group detail screen. Once views are bound, it shows the area row and picks the
 * SHOUBOU panel or the ippan panel by group type. It then enables or disables the report buttons
 * from the group detail and the user's phone number. The member list reads a replaceable users
 * list; tapping a member opens an approve/reject or remove dialog that calls the area API and asks
 * the activity to reload on success. Report buttons either open FireMessageActivity with
 * training/mistake flags or, for extinguish and safety check, confirm and post directly. Each
 * request method passes a RequestSave back into itself so a failed request can be retried.
 */
package jp.fentaria.firecorps.ui.group;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.GameUtil;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.FireMessageModel;
import jp.fentaria.firecorps.model.group.GroupType;
import jp.fentaria.firecorps.model.incident.AnpiCheckModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.ui.FireMessageActivity;
import jp.fentaria.firecorps.ui.GroupDetailActivity;
import jp.fentaria.firecorps.ui.usr.UserDetailFragment;
import jp.fentaria.firecorps.util.Util;

/**
 * グループ詳細
 *
 * メンバーの承認・排除や、出火報・鎮火報・安否確認の送信を行う。
 */
public class GroupDetailFragment extends BaseGroupDetailFragment {

    public static final String TAG = GroupDetailFragment.class.getSimpleName();


    /**
     * Set by GroupDetailFragment_ when the view exists and cleared in its onDestroyView, so it is
     * null outside the view lifetime.
     */
    ListView list;

    /**
     * Starts empty and is replaced by reference in updateUsers; the adapter reads it on every
     * call.
     */
    List<UserDetailModel> users = new ArrayList<UserDetailModel>();

    /**
     * Read from the activity in onAfterViews; every send handler checks it before doing anything.
     */
    String userPhoneNumber;
    /**
     * One message object reused for every extinguish send; its fields are rewritten before each
     * send, and a retry resends the same object.
     */
    FireMessageModel model = new FireMessageModel();

    /**
     * Runs once views are bound; getSummary() is dereferenced here, so the activity must already
     * hold a summary when the view is created.
     */
    void onAfterViews() {
        AQuery aq = new AQuery(getView());

        UserDetailFragment.updateAreaRow(null, getArea(), getView(), false);

        //エリアの投稿ボタンはグループでは非表示
        aq.id(R.id.areasummary_post).gone();
        list.setAdapter(userAdapter);
 
        if (getSummary().type == GroupType.SHOUBOU) {
            aq.id(R.id.groupdetail_shoubou_root).visible();
        } else {
            aq.id(R.id.groupdetail_ippan_root).visible();
        }

        // If detail is not loaded yet, the buttons keep their layout state until updateUsers runs
        // the same check.
        if (getDetail() != null) { //詳細データが取得済みなら、即時反映
            ProductionFireReportControl();
        }

        //電話番号が無い場合は鎮火ボタンを押下不可
        userPhoneNumber = getDetailActivity().getUserTelNumber();
        // A missing number disables only the extinguish button; the other send buttons stay
        // enabled, but their handlers reject the press with a toast.
        if (GameUtil.isEmpty(userPhoneNumber)) {
            aq.id(R.id.groupdetail_firemessagetinka).enabled(false);
        } else {
            aq.id(R.id.groupdetail_firemessagetinka).enabled(true);
        }
    }


    /**
     * Shows each member as "name (userId)". The user's own row hides the next mark and never gets
     * the pending background; other rows get the pending background when the activity reports them
     * as pending.
     */
    private final BaseAdapter userAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and every branch below sets both the next mark visibility and the
            // background, so a reused row never keeps another member's look.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.card_name, null);
            }

            final UserDetailModel model = users.get(position);
            String text = String.format("%s (%s)", model.name, model.userId);

            AQuery aq = new AQuery(convertView);
            aq.id(R.id.name).text(text);
            if (getSetting().isSelfUserId(model.userId)) { //自分自身は選択できない
                aq.id(R.id.nextmark).gone();

                //承認待ちでは無い
                aq.id(R.id.card_item_root).background(R.drawable.card_bg_custom);
            } else {
                aq.id(R.id.nextmark).visible();

                //承認待ちユーザー
                if (getDetailActivity().isPendingUser(model)) {
                    aq.id(R.id.card_item_root).background(R.drawable.card_bg_pendinguser);
                } else {
                    aq.id(R.id.card_item_root).background(R.drawable.card_bg_custom);
                }
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

    };


    /**
     * データを通知する。
     */
    public void updateUsers(List<UserDetailModel> users) {

        // Keeps the caller's list itself, so later changes to it show up on the next adapter
        // refresh.
        this.users = users;

        // list is null before views are bound or after onDestroyView, when there is no list to
        // refresh.
        if (list != null) {
            userAdapter.notifyDataSetChanged();
        }

        // getDetail() is dereferenced there without a null check, so this must only be called once
        // detail has been loaded.
        ProductionFireReportControl();
    }


    /**
     * 詳細データに応じて出火報送信の可否を切り替える
     */
    private void ProductionFireReportControl() {

        AQuery aq = new AQuery(getView());

        // The real report starts disabled and the training report enabled; the branches below can
        // only enable the real report or disable training.
        boolean enableStrict = false;
        boolean enableTraining = true;


        // Cases: for a SHOUBOU group with an unverified code, both buttons are off; with a
        // verified code, the real report follows controlIncidentInfo. For other groups, the real
        // report follows controlIncidentInfo and training stays on. If either flag here is false,
        // both buttons are on.
        if (getDetail().authorizedSupported && getDetail().isSecurityActive) { //認証に対応し、セキュリティモードがONのとき。

            if (getSummary().type == GroupType.SHOUBOU) {
                if (getDetail().securityCodeVerified) {
                    enableStrict = getDetail().controlIncidentInfo;
                } else {
                    //セキュリティコードが未認証の場合、訓練報も不可能にする。
                    enableTraining = false;
                }
            } else {
                if (getDetail().controlIncidentInfo) {
                    enableStrict = true;
                }
            }

        } else {
            //認証非対応、またはセキュリティモードがOFFの場合
            enableStrict = true;
        }


        // The mistake and safety check buttons are not touched here.
        aq.id(R.id.groupdetail_firemessage).enabled(enableStrict);
        aq.id(R.id.groupdetail_firemessagetraining).enabled(enableTraining);
    }

    /**
     * ユーザが選択された
     */
    public void onUserSelected(UserDetailModel user) {
        // Matches the adapter, which hides the next mark on the user's own row.
        if (getSetting().isSelfUserId(user.userId)) { //自分自身なのでダイアログを出す意味がない
            return;
        }
        AlertDialog.Builder alert = Util.newAlertBuilder(getActivity());
        // Pending members get approve, reject (a kick with pending = true) and cancel; current
        // members get remove and cancel.
        if (getDetailActivity().isPendingUser(user)) {

            //承認 or 拒否ダイアログ
            alert.setMessage(String.format("%sの%sへの参加を承認しますか?", user.name, getDetail().name));
            alert.setPositiveButton("承認", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null save starts a fresh request; the retry path re-enters with the save
                    // it is given.
                    acceptMember(user, null);
                }
            });

            alert.setNeutralButton("拒否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    kickUser(user, true, null);
                }
            });
            alert.setNegativeButton(R.string.cancel, null);

        } else {
            alert.setMessage(String.format("%sを%sから排除しますか?", user.name, getDetail().name));
            alert.setPositiveButton("排除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    kickUser(user, false, null);
                }
            });
            alert.setNegativeButton(R.string.cancel, null);
        }
        alert.show();
    }

    /**
     * ユーザーのグループ参加を承認する
     */
    void acceptMember(final UserDetailModel user, RequestSave save) {
        // onRetryStart calls acceptMember again with the save it receives, so a retry keeps the
        // same user.
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel response) {
                getDetailActivity().loadGroupDetailData(null);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError error) {
                acceptMember(user, save);
            }
        };
        // The group is identified by the summary's uniqueId and the member by userId; showDialog
        // is chained onto the listener after setRequest.
        listener.setRequest(getAPI().getAreaAPI().accesptGroupMember(listener, getSummary().uniqueId, user.userId)).showDialog();
    }

    /**
     * ユーザーをグループから排除する（承認待ちの場合は参加を拒否する）
     */
    void kickUser(final UserDetailModel user, final boolean pending, RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel response) {

                // pending chooses the message, a refused join request or a removed member, each
                // formatted with the user's name.
                if (pending) {
                    toast(getString(R.string.groupdetail_kickuser, user.name), true);
                } else {
                    toast(getString(R.string.groupdetail_kickmember, user.name), true);
                }

                getDetailActivity().loadGroupDetailData(null);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError error) {
                kickUser(user, pending, save);
            }
        };
        listener.setRequest(getAPI().getAreaAPI().kickGroupMember(listener, getSummary().uniqueId, user.userId)).showDialog();
    }

    @Override
    protected ActionBar.Tab getTab() {
        return ((GroupDetailActivity) getActivity()).getDetailTab();
    }


    /**
     * Real fire report: training and mistake are both false. The summary and the activity's extra
     * shikuchouson id are passed to FireMessageActivity.
     */
    void clickBootFiremessage(View v) {
        if (GameUtil.isEmpty(userPhoneNumber)) {
            toast("送信者の電話番号が取得出来ませんでした。", false);
            return;
        }

        startActivity(FireMessageActivity.newIntent(getActivity(),
                false /* training */, false /* mistake */, getSummary(), getDetailActivity().getExtraShikuchousonUniqueId()));
    }

    /**
     * Same as the real report, but with training set to true.
     */
    void clickBootFiremessageTraining(View v) {
        if (GameUtil.isEmpty(userPhoneNumber)) {
            toast("送信者の電話番号が取得出来ませんでした。", false);
            return;
        }

        startActivity(FireMessageActivity.newIntent(getActivity(),
                true /* training */, false /* mistake */, getSummary(), getDetailActivity().getExtraShikuchousonUniqueId()));
    }

    /**
     * Same as the real report, but with mistake set to true.
     */
    void clickBootFiremessageMistake(View v) {
        if (GameUtil.isEmpty(userPhoneNumber)) {
            toast("送信者の電話番号が取得出来ませんでした。", false);
            return;
        }

        startActivity(FireMessageActivity.newIntent(getActivity(),
                false /* training */, true /* mistake */, getSummary(), getDetailActivity().getExtraShikuchousonUniqueId()));
    }

    /**
     * Extinguish is posted directly after a confirmation dialog, rather than through
     * FireMessageActivity.
     */
    void clickBootFiremessageTinka(View v) {
        if (GameUtil.isEmpty(userPhoneNumber)) {
            toast("送信者の電話番号が取得出来ませんでした。", false);
            return;
        }
        AlertDialog.Builder alert = Util.newAlertBuilder(getActivity());
        alert.setMessage("出火報が鎮火されます。\nよろしいでしょうか？");
        alert.setPositiveButton("鎮火する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Makes the shared model an extinguish-only message: extinguish is on, and mistake
                // and training are off.
                model.extinguish = true;
                model.mistake = false;
                model.training = false;


                if(null==userPhoneNumber){
                    toast("SIMカードを挿入してください",true);
                    return;
                }else{
                    model.phoneNumber = userPhoneNumber;
                    model.groupid = getDetail().uniqueId;
                    // No position is filled in; only the inaccuracy flag on the model's location
                    // is set.
                    model.location.inaccuracy = true;

                    // A null save starts a new send; retries pass their save through sendMessage.
                    sendMessage(null);
                }
            }
        });
        alert.setNegativeButton("キャンセル", null);

        alert.show();
    }

    void clickBootAnpiMessage(View v) {
        if (GameUtil.isEmpty(userPhoneNumber)) {
            toast("送信者の電話番号が取得出来ませんでした。", false);
            return;
        }
        AlertDialog.Builder alert = Util.newAlertBuilder(getActivity()).setMessage("グループ内の安否確認を行いますか?");
        alert.setPositiveButton("安否確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectSendAnpikakuni(null);
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * The safety check carries only the group's uniqueId; success does nothing here beyond what
     * the listener itself does.
     */
    void connectSendAnpikakuni(RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError error) {
                connectSendAnpikakuni(save);
            }

            @Override
            public void onSuccessResponse(VoidModel response) {
                // どの型から生成することが適切か、わからない
            }
        };
        AnpiCheckModel anpiCheckModel = new AnpiCheckModel();
        anpiCheckModel.groupid = getSummary().uniqueId;
        listener.setRequest(getAPI().getAreaAPI().sendAnpiMessage(listener, anpiCheckModel)).showDialog();
    }


    /**
     * Sends the shared model as it stands, so a retry resends the same flags and phone number.
     */
    void sendMessage(RequestSave save) {
        ProgressModelRequestListener<FireMessageModel> listener = new ProgressModelRequestListener<FireMessageModel>(this, save) {
            @Override
            public void onSuccessResponse(FireMessageModel response) {
                // Goes through showExtinguishResult, which GroupDetailFragment_ posts to the UI
                // thread.
                showExtinguishResult(response);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError error) {
                sendMessage(save);
            }
        };

        listener.setRequest(getAPI().getAreaAPI().sendFireMessage(listener, model)).showDialog();
    }

    void showExtinguishResult(FireMessageModel response) {
        // extinguishFailed in the response selects the "nothing to extinguish" toast instead of
        // the "extinguish report sent" toast.
        if (response.extinguishFailed) {
            toast("鎮火するものがありませんでした", true);
        } else {
            toast("鎮火報を送信しました", true);
        }

    }

}

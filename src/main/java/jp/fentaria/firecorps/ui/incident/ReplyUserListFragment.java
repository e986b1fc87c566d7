/*
 * Shows the users who replied to an incident, plus a panel with the current user's own reply.
 * onResume and updateMembers both call loadUserDatas, which reads the response template and any
 * stored answer for the host's incident from IncidentReplyDatabase. It then calls
 * updateUserReplyUI to fill the panel. The list adapter reads the users field on each call, so
 * replacing that field and notifying the adapter redraws the rows through updateReplyUserView.
 * Tapping the own-reply view opens the reply screen, and an OK result asks the activity to reload
 * its mission data.
 */
package jp.fentaria.firecorps.ui.incident;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.IncidentReplyDatabase;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.IncidentDetailActivity;
import jp.fentaria.firecorps.ui.IncidentReplyActivity;
import jp.fentaria.firecorps.util.Util;

public class ReplyUserListFragment extends BaseFragment {
    /**
     * Request code for the reply screen; the result handler matches it as 12548, which is the
     * decimal value of 0x3104.
     */
    static final int REQUEST_REPLY = 0x3104;
    public static final String TAG = ReplyUserListFragment.class.getSimpleName();

    /**
     * Broadcast action sent by the reload button; this class only sends it and never receives it.
     */
    public static final String ACTION_BROADCAST_REQUEST_RELOAD_REPLY = "jp.fentaria.firecorps.ACTION_BROADCAST_REQUEST_RELOAD_REPLY";

    /**
     * Set and cleared by the view-binding subclass, so it is null before the view exists and after
     * it is destroyed, which is why every use checks for null.
     */
    ListView list;

    /**
     * 表示対象となるユーザー一覧
     */
    List<MissionUserInfomationModel> users = new ArrayList<MissionUserInfomationModel>();

    /**
     * 自分周り
     */
    private IncidentResponseModel respTemplate;
    /**
     * Date paired with the stored answer; forced to null when no template exists, so the panel
     * then shows no answer.
     */
    private Pair<Date, MissionReplyModel> replyedData;

    @Override
    public void onResume() {
        super.onResume();

        //! 回答を読み込む
        loadUserDatas();
    }

    /**
     * 更新ボタンが押された
     */
    void clickReloadButton(View view) {
        // The reload is not done here but requested by broadcast, and it is skipped without notice
        // when the fragment is detached.
        Intent intent = new Intent(ReplyUserListFragment.ACTION_BROADCAST_REQUEST_RELOAD_REPLY);
        Activity activity = getActivity();
        if (activity != null) {
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Reads the users field on every call, so updateMembers swaps lists by reassigning that field
     * rather than handing a new list to the adapter.
     */
    private final BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled: a row is inflated only when none is offered, and
                // updateReplyUserView rewrites the message, time, name and GPS marker so nothing
                // from the previous user stays.
                convertView = View.inflate(getActivity(), R.layout.card_respuserlist_row, null);
            }

            updateReplyUserView(ReplyUserListFragment.this, convertView, users.get(position));
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids do not stay with a user when the list
            // changes.
            return position;
        }
    };

    /**
     * 一覧を変更する
     */
    public void updateMembers(List<MissionUserInfomationModel> users) {
        // Each member update also refreshes the own-reply panel from the database.
        loadUserDatas();

        this.users = users;
        listAdapter.notifyDataSetChanged();
        // The adapter is attached only once. Later calls replace the list the adapter reads from,
        // and the adapter is notified of the change.
        if (list != null && list.getAdapter() == null) {
            list.setAdapter(listAdapter);
            list.invalidateViews();
        }
    }

    /**
     * キャッシュから自分の回答を読み込む
     */
    public void loadUserDatas() {
        // Returns without touching the UI when detached, because the incident id comes from the
        // activity, which must be an IncidentDetailActivity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String id = ((IncidentDetailActivity) activity).getIncident().getUniqueId();
        // Opened read-only and disposed before the UI update, so the database is not held while
        // views change.
        IncidentReplyDatabase db = new IncidentReplyDatabase(activity, DBType.Read);
        respTemplate = db.loadResponceTemplate(id);

        if (respTemplate != null) {
            //! テンプレートが存在する場合のみ、回答から読み込む
            replyedData = db.loadAnswer(id);
        } else {
            replyedData = null;
        }
        db.dispose();

        // In the subclass this runs on a background thread, and this call is dispatched back to
        // the UI thread by the overridden updateUserReplyUI.
        updateUserReplyUI();
    }

    void updateUserReplyUI() {
        AQuery q = new AQuery(getView());
        if (respTemplate == null) {
            //! 返答なし = 返答不要表示にする
            q.id(R.id.incident_response_root).gone();
            q.id(R.id.incident_resp_question).text("返答出来ません");
        } else {
            //! 返答あり表示にする
            q.id(R.id.incident_response_root).visible();
            q.id(R.id.incident_resp_question).text(respTemplate.message);

            // Both the pair and its reply must be present; a stored date without a reply still
            // shows the no-reply string.
            if (replyedData != null && replyedData.second != null) {
                //! 回答済み
                MissionReplyModel reply = replyedData.second;
                q.id(R.id.incident_resp_myresponse).text(reply.answer.answer);
            } else {
                //! 未回答
                q.id(R.id.incident_resp_myresponse).text(R.string.mission_noreply);
            }

            // If already finished, reply button do not work
            if (getIncident().getStatus().isFinished()) {
                q.id(R.id.incident_resp_myresponse).enabled(false);
            } else {
                q.id(R.id.incident_resp_myresponse).enabled(true);
            }
        }

        // update view
        if (list != null) {
            list.invalidateViews();
        }
    }

    /**
     * GPS更新時の閾値時間となる{@link Date}を返す
     */
    static Date getGPSThresholdDate() {
        // 1時間前
        return new Date(System.currentTimeMillis() - 3600000L);
    }

    /**
     * ユーザー情報のViewを更新する
     */
    static void updateReplyUserView(Fragment fragment, View view, MissionUserInfomationModel user) {
        AQuery q = new AQuery(view);
        // A missing message is shown as empty text instead of being passed on as null.
        q.id(R.id.replyed_message).text(user.message != null ? user.message : "");
        q.id(R.id.replyed_time).text(Util.toStringBeforeTime(user.modifiedAnswerDate));
        q.id(R.id.replyed_username).text(user.name);

        // The threshold is one hour (3600000 ms) before now: at 12:00, a GPS update from 10:59
        // hides the marker and one from 11:30 shows it.
        Date gpsDate = getGPSThresholdDate();
        LogUtil.log(String.format("usr(%s) / userLocation :: ", user.name) + user.loc);
        // The marker is hidden with no location, with a location flagged as inaccurate, or with an
        // update older than the threshold; INVISIBLE keeps its space so the row layout does not
        // shift.
        if (user.loc == null || user.loc.inaccuracy || user.modifiedGpsDate.before(gpsDate)) {
            q.id(R.id.replyed_gps).visibility(View.INVISIBLE);
        } else {
            q.id(R.id.replyed_gps).visibility(View.VISIBLE);
        }
    }

    void clickResponse() {
        // The result comes back through onActivityResult with REQUEST_REPLY and is passed to
        // resultReply.
        startActivityForResult(IncidentReplyActivity.newIntent(getActivity(), getIncident()), REQUEST_REPLY);
    }

    void resultReply(int resultCode, Intent data) {
        // A cancelled reply changes nothing; only RESULT_OK triggers the activity's reload of
        // mission data.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // リロード指令を出す
        ((IncidentDetailActivity) getActivity()).reloadDbMissionData();
    }

    /**
     * Like loadUserDatas and resultReply, this depends on the host being an
     * IncidentDetailActivity.
     */
    Incident getIncident() {
        return ((IncidentDetailActivity) getActivity()).getIncident();
    }

}

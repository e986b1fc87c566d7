package jp.fentaria.firecorps.ui.schedule;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.GameUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.ScheduleReplyDatabase;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.ScheduleAnswerListModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.ScheduleReplyActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * 返信したユーザの一覧画面
 */
public class ReplyUserListFragment extends BaseFragment {
    static final String ARG_SCHEDULE_ID = "ARG_SCHEDULE_ID";
    static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    static final String ARG_FINISH_FLG = "ARG_GROUP_FLG";

    public static final String TAG = ReplyUserListFragment.class.getSimpleName();

    /**
     * groupFlg is stored under ARG_FINISH_FLG. updateViews reads it to pick the not-replied
     * heading and to disable the own-response item.
     */
    public static Bundle createInstanceArgment(String groupId, String scheduleId, boolean groupFlg) {
        Bundle result = new Bundle();
        result.putString(ARG_SCHEDULE_ID, scheduleId);
        result.putString(ARG_GROUP_ID, groupId);
        result.putBoolean(ARG_FINISH_FLG, groupFlg);
        return result;
    }

    ListView list;

    List<MissionUserInfomationModel> users = new ArrayList<>();

    /**
     * Own saved answer for this schedule from the local database, paired with a date. It is null
     * when nothing is stored.
     */
    private Pair<Date, MissionReplyModel> replyedData;

    /**
     * The adapter reads users directly, so replacing users must be followed by updateViews, which
     * redraws the list.
     */
    private final BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A row view passed back by the ListView is reused instead of being inflated again.
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.card_respuserlist_row, null);
            }

            updateReplyUserView(ReplyUserListFragment.this, view, users.get(position));
            return view;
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
            // The position doubles as the id, so ids change when the list is reloaded.
            return position;
        }
    };

    /**
     * Reloads on every resume, so an answer made in ScheduleReplyActivity shows up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateDatas();
    }

    void onAfterViews() {
        updateDatas();
    }

    /**
     * In the subclass this runs on a background thread, where the local database is read. isExist
     * stops the work when the fragment is gone.
     */
    public void updateDatas() {
        if (!isExist()) {
            return;
        }

        String groupId = getArguments().getString(ARG_GROUP_ID);
        if (GameUtil.isEmpty(groupId)) {
            getActivity().finish();
            return;
        }

        String scheduleId = getArguments().getString(ARG_SCHEDULE_ID);
        if (GameUtil.isEmpty(scheduleId)) {
            getActivity().finish();
            return;
        }

        {
            ScheduleReplyDatabase db = new ScheduleReplyDatabase(getActivity(), DBType.Read);
            replyedData = db.loadAnswer(scheduleId);
            db.dispose();
        }

        // A retry goes through connectAnswerList with the saved request. The user list is
        // replaced, not merged.
        ProgressModelRequestListener<ScheduleAnswerListModel> listener = new ProgressModelRequestListener<ScheduleAnswerListModel>(this, null) {
            @Override
            public void onSuccessResponse(ScheduleAnswerListModel responceData) {
                users = responceData.persons;
                updateViews();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorData, VolleyError error) {
                connectAnswerList(save);
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        };
        listener.setRequest(getAPI().getAreaAPI().answerList(listener, scheduleId)).showDialog();
    }

    void connectAnswerList(RequestSave save) {
        String scheduleId = getArguments().getString(ARG_SCHEDULE_ID);
        ProgressModelRequestListener<ScheduleAnswerListModel> listener = new ProgressModelRequestListener<ScheduleAnswerListModel>(this, save) {
            @Override
            public void onSuccessResponse(ScheduleAnswerListModel responceData) {
                users = responceData.persons;
                updateViews();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorData, VolleyError error) {
                connectAnswerList(save);
            }
        };
        listener.setRequest(getAPI().getAreaAPI().answerList(listener, scheduleId)).showDialog();
    }


    /**
     * Fetches incidents changed since the latest stored modified date, stores them, then reloads
     * the answer list. Failed requests retry automatically.
     */
    public void connectIncidentHistory(RequestSave save) {
        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(ReplyUserListFragment.this, save) {
            @Override
            public void onSuccessResponse(IncidentModel[] responceData) {
                // An empty result leaves the database untouched, but the answer list is still
                // reloaded.
                if (responceData.length > 0) {
                    IncidentDatabase db = new IncidentDatabase(ReplyUserListFragment.this.getActivity(), DBType.Write);
                    try {
                        db.update(responceData);
                    } finally {
                        db.dispose();
                    }
                }
                connectAnswerList(null);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorData, VolleyError error) {
                connectIncidentHistory(save);
            }

            @Override
            protected boolean isAutoRetry() {
                return true;
            }
        };
        // The database is opened only to read the last modified date and is disposed once the
        // request is queued.
        IncidentDatabase db = new IncidentDatabase(getActivity(), DBType.Read);
        listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, db.getIncidentLastModifiedDate())).showDialog();
        db.dispose();
    }

    /**
     * The subclass runs this on the UI thread.
     */
    void updateViews() {
        boolean groupFlg = getArguments().getBoolean(ARG_FINISH_FLG);

        AQuery query = new AQuery(getView());

        query.id(R.id.incident_response_root).visible();

        // groupFlg takes priority over whether an own reply exists when choosing the heading.
        if (groupFlg) {
            query.id(R.id.incident_resp_question).text(R.string.group_schedule_not_reply_title);
        } else {
            if (replyedData == null) {
                query.id(R.id.incident_resp_question).text(R.string.group_schedule_noreply);
            } else {
                query.id(R.id.incident_resp_question).text(R.string.group_schedule_reply_title);
            }
        }

        // A stored reply must carry a non-null answer, since its text is read directly.
        if (replyedData != null) {
            MissionReplyModel reply = replyedData.second;

            query.id(R.id.incident_resp_myresponse).text(reply.answer.answer);
        } else {
            query.id(R.id.incident_resp_myresponse).text(R.string.group_schedule_noreply);
        }

        query.id(R.id.replyed_gps).visibility(View.GONE);

        query.id(R.id.incident_resp_myresponse).enabled(true);

        // With groupFlg set, the own-response item is disabled so clickResponse cannot open the
        // reply screen.
        if (groupFlg) {
            query.id(R.id.incident_resp_myresponse).enabled(false);
        } else {
            query.id(R.id.incident_resp_myresponse).enabled(true);
        }

        // The adapter is attached only once. Later calls notify it that the rows changed.
        if (list.getAdapter() == null) {
            list.setAdapter(listAdapter);
        }
        listAdapter.notifyDataSetChanged();
    }

    void clickResponse() {
        String groupId = getArguments().getString(ARG_GROUP_ID);
        String scheduleId = getArguments().getString(ARG_SCHEDULE_ID);
        startActivity(ScheduleReplyActivity.newIntent(getActivity(), scheduleId, groupId));
    }

    /**
     * A reload fetches incident history first, and that callback then reloads the answer list.
     */
    void clickReloadButton(View button) {
        connectIncidentHistory(null);
    }

    /**
     * Fills one row. A null message shows as empty text, and the GPS indicator is always hidden.
     */
    static void updateReplyUserView(Fragment fragment, View view, MissionUserInfomationModel data) {

        AQuery query = new AQuery(view);
        // メッセージ
        query.id(R.id.replyed_message).text(data.message != null ? data.message : "");

        // 日時
        {
            query.id(R.id.replyed_time).text(Util.toStringBeforeTime(data.modifiedAnswerDate));
        }

        // ユーザ名
        query.id(R.id.replyed_username).text(data.name);
        // GPS
        query.id(R.id.replyed_gps).visibility(View.GONE);
    }
}

/*
 * Lists the saved incidents as summary cards, keeps the local incident database in step with the
 * server's history feed, and holds the static helper that draws one incident summary, which the
 * detail screen also uses. On attach, connectIncidentHistory requests the histories based on the
 * database's last-modified date. On each resume, loadIncidentHistory makes the same request,
 * writes any incidents that come back and reloads. loadHistoryData reads the summary rows from the
 * database and passes them to setupHistoryUI, which swaps incidentLogs and refreshes the adapter.
 * Tapping a row opens the incident detail for a result, and returning from it reloads the list.
 */
package jp.fentaria.firecorps.ui.incident;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.IncidentDetailActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * 出動指示の概要を一覧表示する画面
 */
public class IncidentSummaryFragment extends BaseFragment {

    public static final String TAG = IncidentSummaryFragment.class.getSimpleName();

    ListView list;

    /**
     * Starts empty so the adapter count is 0 before the first load. setupHistoryUI replaces the
     * list instead of mutating it.
     */
    List<Incident> incidentLogs = new ArrayList<>();

    /**
     * Request code for the detail screen; the subclass's onActivityResult matches the literal
     * 12547, so both must change together.
     */
    static final int REQUEST_OPEN_INCIDENT = 12547;

    /**
     * 履歴情報のみを表示する
     */
    IncidentSummaryFragment historyFragment;

    /**
     * このFragmentがattachされたなら、出動指示の内容を更新する
     */
    @Override
    public void onAttach(Activity activity) {
        // The sync starts at attach time, before any view exists, so the request does not touch
        // list.
        super.onAttach(activity);

        Log.d(TAG, "Fragment-onAttach");
        connectIncidentHistory();
    }

    /**
     * 初期化処理
     */
    void onAfterViews() {
        // The adapter is attached before the first load, so setupHistoryUI only needs to notify
        // it.
        list.setAdapter(adapter);
        loadHistoryData();
    }

    @Override
    public void onResume() {
        // Each resume fetches the histories again with a null save; the retry callback passes its
        // own save back into loadIncidentHistory.
        super.onResume();
        // 履歴情報を取得する
        loadIncidentHistory(null);
    }

    /**
     * 履歴情報を取得する
     */
    public void loadHistoryData() {
        try {
            // pushProgress is paired with popProgress in the outer finally, so the progress count
            // stays balanced even if opening the database throws.
            pushProgress();

            IncidentDatabase database = new IncidentDatabase(getActivity(), DBType.Read);
            // Falls back to the current incidentLogs when the query throws, so a failed read shows
            // the old rows again instead of clearing the list.
            List<Incident> incidents = incidentLogs;
            try {
                incidents = database.listIncidentsSummary();
            } catch (Exception e) {
                LogUtil.log(e);
            } finally {
                database.dispose();
            }

            setupHistoryUI(incidents);
        } finally {
            popProgress();
        }
    }

    /**
     * 履歴情報の自動更新を行う
     */
    void connectIncidentHistory() {
        // Each call replaces any earlier instance with a new one.
        historyFragment = Util.newFragment(IncidentSummaryFragment.class);

        // Auto-retry is enabled; onRetryStart is empty, so nothing else is started when a retry
        // begins.
        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, null) {
            @Override
            protected boolean isAutoRetry() {
                return true;
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel message, VolleyError error) {
            }

            @Override
            public void onSuccessResponse(IncidentModel[] response) {
                LogUtil.log("history updated!" + response);

                // The write connection is disposed in finally even if update throws.
                IncidentDatabase incidentDatabase = new IncidentDatabase(getActivity(), DBType.Write);
                try {
                    incidentDatabase.update(response);

                    // A reload happens only for a non-empty response and only while that fragment
                    // is added to an activity.
                    if (historyFragment != null && response.length > 0 && historyFragment.isAdded()) {
                        // 履歴を自動更新する
                        LogUtil.log("history updated!");
                        historyFragment.loadHistoryData();
                    }
                } finally {
                    // データベースを切断
                    incidentDatabase.dispose();
                }
            }
        };

        // The request is built from the database's last-modified date, and the read connection is
        // closed right after the request is issued, not after the response.
        IncidentDatabase IncidentDatabase = new IncidentDatabase(getActivity(), DBType.Read);
        listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, IncidentDatabase.getIncidentLastModifiedDate()));
        // データベースを切断
        IncidentDatabase.dispose();
    }

    /**
     * 履歴ビューを更新する
     */
    private void loadIncidentHistory(final RequestSave save) {

        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, save) {
            @Override
            protected boolean isAutoRetry() {
                return true;
            }

            // A retry rebuilds the whole request with the same save, so the last-modified date is
            // read from the database again.
            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel message, VolleyError error) {
                loadIncidentHistory(save);
            }

            @Override
            public void onSuccessResponse(IncidentModel[] response) {
                LogUtil.log("history updated!" + response);

                // A null or empty response skips the write but still reloads the list from the
                // database.
                if (response != null && response.length > 0) {
                    IncidentDatabase IncidentDatabase = new IncidentDatabase(getActivity(), DBType.Write);
                    try {
                        IncidentDatabase.update(response);
                    } finally {
                        IncidentDatabase.dispose();
                    }
                }
                loadHistoryData();
            }
        };

        IncidentDatabase incidentDatabase = new IncidentDatabase(getActivity(), DBType.Read);
        listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, incidentDatabase.getIncidentLastModifiedDate()));
        incidentDatabase.dispose();
    }

    void setupHistoryUI(List<Incident> incidents) {
        // Replaced here, on the main thread, so the list sees the new rows only with the notice below.
        incidentLogs = incidents;
        // list is null once the view is destroyed. The first call attaches the adapter, and later
        // calls notify it that incidentLogs changed.
        if (list != null) {
            if (list.getAdapter() == null) {
                list.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // The count follows incidentLogs, so that list must only be replaced together with an
            // adapter notification, which setupHistoryUI does.
            return incidentLogs.size();
        }

        @Override
        public Object getItem(int position) {
            return incidentLogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses the recycled row when given one, and inflates card_incidentsummary only
                // for new rows.
                convertView = View.inflate(getActivity(), R.layout.card_incidentsummary, null);
            }

            // true shows the next-mark arrow on list rows.
            updateIncidentView(IncidentSummaryFragment.this, (ViewGroup) convertView, incidentLogs.get(position), true);

            return convertView;
        }
    };

    void onIncidentClicked(Incident incident) {
        // The result returns under REQUEST_OPEN_INCIDENT and is routed to resultIncidentDetail.
        Intent intent = IncidentDetailActivity.newIncidentPreviewIntent(getActivity(), incident, false);
        startActivityForResult(intent, REQUEST_OPEN_INCIDENT);
    }

    void resultIncidentDetail(int resultCode, Intent data) {
        // Any result reloads the list; resultCode and data are not examined.
        loadHistoryData();
    }

    /**
     * Draws one incident's date, title, sender, address, answer count, icons and text color into
     * view. The sender reads "X Y" only when both the prefecture name X and the municipality name
     * Y are non-empty, and is blank otherwise.
     */
    public static void updateIncidentView(Fragment fragment, ViewGroup view, Incident incident, boolean goVisible) {
        AQuery query = new AQuery(view);

        query.id(R.id.incident_modified).text(Util.toString(incident.getModified()));
        query.id(R.id.incident_title).text(incident.getOverview());

        String todou = incident.getSenderTodoufukenName();
        String shicchousun = incident.getSenderShikuchousonName();

        String parseAddress = incident.getParsedAddress();

        if (GameUtil.isEmpty(todou) || GameUtil.isEmpty(shicchousun)) {
            query.id(R.id.incident_sender).text("");
        } else {
            query.id(R.id.incident_sender).text(String.format("%s %s", todou, shicchousun));
        }

        // 住所の欄を一旦初期化
        query.id(R.id.incident_address).text("");

        // query.text writes to incident_address, the view last selected by id.
        if (!GameUtil.isEmpty(parseAddress) && !GameUtil.isEmpty(parseAddress)) {
            query.text(parseAddress);
        }

        // Each count string becomes a number or INVALID_NUM. The line is hidden only when both are
        // invalid; for example answer "3" and member "10" show 回答者数：3/10人.
        Integer answer = parseMemberString(incident.getAnswerMember());
        Integer member = parseMemberString(incident.getMember());

        if (answer.equals(INVALID_NUM) && member.equals(INVALID_NUM)) {
            query.id(R.id.incident_answer_member).visibility(View.GONE);
        } else {
            query.id(R.id.incident_answer_member).visibility(View.VISIBLE);
            query.id(R.id.incident_answer_member).text("回答者数：" + answer + "/" + member + "人");
        }

        // The color starts as app_light and is overridden for training incidents; the municipality
        // check below runs later, so its color wins over the training color.
        int textColor = fragment.getResources().getColor(R.color.app_light);

        if (incident.isTraining()) {
            textColor = fragment.getResources().getColor(R.color.Incident_Training);
        }

        // The type icon is set first so the keyword branch below can replace it.
        query.id(R.id.incident_type_icon).image(incident.getIncidentDrawableId());

        // 市区町村通信からのサブカテゴリを処理する
        if (incident.getType() == IncidentType.Other) {
            // 土砂災害警戒情報
            boolean land = incident.getOverview().indexOf("土砂災害警戒情報") != -1;
            // 指定河川洪水予報
            boolean river = incident.getOverview().indexOf("指定河川洪水予報") != -1;
            // 避難勧告・指示
            boolean evacu = incident.getOverview().indexOf("避難勧告・指示情報") != -1;

            // Any one of the three keywords in an Other-type overview switches both the color and
            // the icon to the municipality variant.
            if (land || river || evacu) {
                textColor = fragment.getResources().getColor(R.color.incident_municipality);

                // アイコンを自治体情報にする
                query.id(R.id.incident_type_icon).image(incident.getIncidentMunicipalityDrawableId());
            }
        }

        // The same chosen color is applied to all five text views.
        query.id(R.id.incident_modified).textColor(textColor);
        query.id(R.id.incident_sender).textColor(textColor);
        query.id(R.id.incident_address).textColor(textColor);
        query.id(R.id.incident_title).textColor(textColor);
        query.id(R.id.incident_answer_member).textColor(textColor);

        // メール参照アイコン
        query.id(R.id.incident_readed_icon).image(incident.getMailInfoDrawableId());
        // goVisible affects only the next-mark arrow.
        query.id(R.id.nextmark).visibility(goVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Draws the base fields, then replaces the answer count with the mission's figures when
     * details is given; a null details keeps the incident's own counts.
     */
    public static void updateIncidentView(Fragment fragment, ViewGroup view, Incident incident, MissionModel details, boolean goVisible) {
        updateIncidentView(fragment, view, incident, goVisible);
        if (details == null) {
            return;
        }

        AQuery query = new AQuery(view);
        Integer answer = parseMemberString(details.answerMember);
        Integer member = parseMemberString(details.member);

        if (answer.equals(INVALID_NUM) && member.equals(INVALID_NUM)) {
            query.id(R.id.incident_answer_member).visibility(View.GONE);
        } else {
            query.id(R.id.incident_answer_member).visibility(View.VISIBLE);
            query.id(R.id.incident_answer_member).text("回答者数：" + answer + "/" + member + "人");
        }
    }

    /**
     * Sentinel for missing or bad counts; it is compared with equals because the values are boxed
     * Integers.
     */
    static final Integer INVALID_NUM = -99;

    /**
     * Returns the parsed count, or INVALID_NUM for empty, non-numeric or negative input: "12"
     * gives 12, while "-1" and "abc" give -99.
     */
    private static Integer parseMemberString(String member) {
        if (TextUtils.isEmpty(member)) {
            return INVALID_NUM;
        }

        Integer parse;
        try {
            parse = Integer.parseInt(member);
        } catch (NumberFormatException e) {
            parse = INVALID_NUM;
        }

        if (parse < 0) {
            parse = INVALID_NUM;
        }

        return parse;
    }
}

/*
 * Shows one incident's mail messages in a list under a summary row, and can look up an address to
 * show or hide a not-found notice. The incident ID arrives in the bundle built by
 * createInstanceArgment. Once the views exist, onAfterViews calls updateDatas, which reads that
 * incident's mails from the incident database and then calls updateViews to attach mailAdapter and
 * redraw the summary row. The incident and the mission come from the hosting
 * IncidentDetailActivity, so this fragment is meant to run only inside that activity. The mails
 * field is filled by updateDatas and read by the adapter.
 */
package jp.fentaria.firecorps.ui.incident;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.map.google.GoogleGeocodingResultModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.IncidentDetailActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * 出動指示を表示する
 */
public class IncidentDetailFragment extends BaseFragment {

    public static final String TAG = IncidentDetailFragment.class.getSimpleName();

    /**
     * Key under which createInstanceArgment stores the incident ID and updateDatas reads it back.
     */
    static final String ARG_INCIDENT_ID = "ARG_INCIDENT_ID";

    /**
     * Container that IncidentSummaryFragment.updateIncidentView draws the summary row into; it is
     * set when the views are bound.
     */
    ViewGroup historyRowRoot;

    ViewGroup responseRoot;

    ListView list;
    /**
     * Mails for the current incident, replaced on each updateDatas call; mailAdapter indexes this
     * array directly, so getCount and getMail need it to be loaded first.
     */
    private MailModel[] mails;

    void onAfterViews() {
        updateDatas();
    }

    /**
     * データを更新する
     */
    public void updateDatas() {

        if (!isExist()) {
            // 既に終了しているなら抜ける
            return;
        }

        // The arguments must hold the bundle from createInstanceArgment; a missing or empty ID
        // closes the activity instead of loading anything.
        String id = getArguments().getString(ARG_INCIDENT_ID);

        if (GameUtil.isEmpty(id)) {
            // IDが指定されていない
            getActivity().finish();
            return;
        }

        // Opened read-only and disposed as soon as the mails are read, so no connection outlives
        // this call.
        IncidentDatabase IncidentDatabase = new IncidentDatabase(getActivity(), DBType.Read);

        mails = IncidentDatabase.loadMails(id);
        IncidentDatabase.dispose();

        // Views are refreshed only after mails is assigned, so the adapter attached there sees the
        // loaded array.
        updateViews();
    }

    void updateViews() {

        Incident incident = getIncident();

        if (list != null) {
            // The adapter is attached once; later refreshes keep the existing one.
            if (list.getAdapter() == null) {
                list.setAdapter(mailAdapter);
            }
        }

        // The mission is null while detached, and the five-argument updateIncidentView then draws
        // only the incident's own fields; false hides the next-mark arrow.
        MissionModel mission = getMission();
        // サマリを更新する
        IncidentSummaryFragment.updateIncidentView(this, historyRowRoot, incident, mission, false);
    }

    /**
     * 内容を更新する
     */
    public static void updateMailView(MailModel mail, View view) {
        // Fills the subject, timestamp and body of a card_mail view; it is static so any MailModel
        // can be drawn without a fragment.
        AQuery query = new AQuery(view);

        query.id(R.id.maillist_subject).text(mail.title);
        query.id(R.id.maillist_timestamp).text(Util.toString(mail.date));
        query.id(R.id.maillist_body).text(mail.message);
    }

    MailModel getMail(int position) {
        return mails[position];
    }

    private final BaseAdapter mailAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mails.length;
        }

        @Override
        public Object getItem(int position) {
            return getMail(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are just the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list supplies one, and inflates card_mail only for
            // new rows.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.card_mail, null);
            }

            updateMailView(getMail(position), (ViewGroup) convertView);

            return convertView;
        }
    };

    MissionModel getMission() {
        if (getActivity() == null) {
            return null;
        }

        // The cast requires the host activity to be an IncidentDetailActivity.
        return ((IncidentDetailActivity) getActivity()).getMission();
    }

    public static Bundle createInstanceArgment(String id) {
        Bundle result = new Bundle();

        result.putString(ARG_INCIDENT_ID, id);

        return result;
    }

    Incident getIncident() {
        // Unlike getMission there is no null check here, so this must only be called while
        // attached.
        return ((IncidentDetailActivity) getActivity()).getIncident();
    }

    /**
     * 住所から位置を検索し、見つからなければ通知を表示する
     */
    void connectGeoLocation(RequestSave save, String address) {

        // The save is passed to the progress listener; onRetryStart is empty, so nothing extra
        // starts when a retry begins.
        ProgressModelRequestListener<GoogleGeocodingResultModel> listener = new ProgressModelRequestListener<GoogleGeocodingResultModel>(this, save) {
            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel message, VolleyError error) {
            }

            @Override
            public void onSuccessResponse(GoogleGeocodingResultModel response) {

                // A found location hides the not-found notice. Otherwise the notice is shown only
                // for fire incidents and hidden for every other type.
                if (GoogleGeocodingResultModel.pickLocationType(response)) {
                    // 位置が見つかった
                    LocationModel location = GoogleGeocodingResultModel.pickLocation(response);

                    LogUtil.log(String.format("received loc(%f, %f)", (float) location.latitude, (float) location.longitude));

                    new AQuery(getView()).id(R.id.incident_address_notfound).gone();

                } else {
                    // 火災なら表示する
                    if (getIncident().getType() == IncidentType.Fire) {
                        new AQuery(getView()).id(R.id.incident_address_notfound).visible();
                    } else {
                        // 火災でなければ消す
                        new AQuery(getView()).id(R.id.incident_address_notfound).gone();
                    }
                }
            }
        };
        // The request is handed to the listener before showDialog, so the progress dialog belongs
        // to that request.
        listener.setRequest(getAPI().getMapAPI().getLocation(listener, address)).showDialog();
    }
}

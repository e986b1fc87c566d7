/*
 * Shows answer buttons for a schedule reply and passes the chosen answer back to the hosting
 * ScheduleReplyActivity. onAfterViews reads the response template and the schedule from that
 * activity, then adds one button per request plus a close button to reply_answers_root. onResume
 * then hides or adjusts the surrounding views, depending on whether a template exists. Tapping an
 * answer builds a MissionReplyModel through connectReply, and tapping close finishes the activity.
 */
package jp.fentaria.firecorps.ui.schedule.push;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.androidquery.AQuery;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.ScheduleReplyActivity;

import junit.framework.Assert;

public class PushReplyFragment extends BaseFragment {
    /**
     * 回答リクエスト
     */
    IncidentResponseModel respTemplate;

    /**
     * スケジュールモデル
     */
    ScheduleModel scheduleModel;

    /**
     * 初回表示かどうか
     */
    boolean firstBoot = true;

    void onAfterViews() {
        respTemplate = ((ScheduleReplyActivity) getActivity()).getResponseModel();
        scheduleModel = ((ScheduleReplyActivity) getActivity()).getSchedule();

        // A null template adds no answer buttons. Each request becomes a button, in the order given.
        if (respTemplate != null) {
            for (IncidentResponseModel.IncidentAnswerModel req : respTemplate.requests) {
                addReplyButton(req);
            }
        }

        // 閉じるボタン
        addReplyButton(null);
    }

    /**
     * Inflates view_button and labels it. A non-null answer wires it to connectReply; a null
     * answer makes it the close button. The button is appended to reply_answers_root at full
     * width, with its height and top margin taken from dimension resources. getView() must be
     * non-null, which holds when this is called from onAfterViews.
     */
    void addReplyButton(final IncidentResponseModel.IncidentAnswerModel answer) {
        Button button = (Button) View.inflate(getActivity(), R.layout.view_button, null);
        if (answer != null) {
            button.setText(answer.answer);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectReply(answer, null);
                }
            });
        } else {
            button.setText("閉じる");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                this.getResources().getDimensionPixelSize(R.dimen.incidentreply_button_height)
        );
        params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.incidentreply_button_margin);
        ((ViewGroup) new AQuery(getView()).id(R.id.reply_answers_root).getView()).addView(button, params);
    }

    @Override
    public void onResume() {
        super.onResume();

        AQuery q = new AQuery(getView());
        // The close button sits inside reply_answers_root, so with no template it is hidden along
        // with the rest of that container.
        if (respTemplate == null) {
            // 回答の必要なし

            q.id(R.id.reply_answers_root).visibility(View.GONE);
            return;
        } else {
            // 回答が必要である

            q.id(R.id.reply_label).visibility(View.GONE);
            q.id(R.id.reply_message).text("回答内容を選択してください。");
            q.id(R.id.reply_gps).visibility(View.GONE);
            q.id(R.id.reply_spearator_small).visibility(View.INVISIBLE);
        }

        // firstBoot is cleared only in the template branch; the early return above leaves it true.
        firstBoot = false;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // 選択された回答をActivityへ渡す
    void connectReply(IncidentResponseModel.IncidentAnswerModel answer, RequestSave save) {

        // The reply carries the chosen answer and the schedule's uniqueId. junit's assertTrue
        // throws AssertionFailedError when valid() returns false, so a model that fails valid()
        // never reaches onSendCompleted.
        MissionReplyModel model = new MissionReplyModel();
        model.answer = answer;
        model.uniqueId = scheduleModel.uniqueId;

        Assert.assertTrue(model.valid());

        ((ScheduleReplyActivity) getActivity()).onSendCompleted(model, null);
    }
}

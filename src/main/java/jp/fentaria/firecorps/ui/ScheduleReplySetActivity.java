/*
 * Lets the user pick a reply template, edit up to four answer texts and send them as the reply
 * options for a schedule. The screen opens with an intent carrying the schedule as a JSON string
 * and a group id. The template spinner fills the answer fields, edits to the first answer turn the
 * commit button on or off, and the commit button asks for confirmation. Only after confirmation is
 * the intent's schedule decoded, given the four answers, checked and sent. On success the screen
 * closes with RESULT_REQ_CONNECT.
 */
package jp.fentaria.firecorps.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.GameUtil;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

public class ScheduleReplySetActivity extends BaseActivity {

    public static final String EXTRA_SCHEDULE_MODEL = "EXTRA_SCHEDULE_MODEL";
    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";

    /**
     * Passed to setResult only after the server accepts the answers, so the caller can tell a
     * completed save apart from the user backing out.
     */
    public static final int RESULT_REQ_CONNECT = 12547;

    /**
     * Replaced by a fresh decode of the intent's JSON each time the user confirms, and its answers
     * are then overwritten, so this initial instance is never sent.
     */
    ScheduleModel schedule = new ScheduleModel();

    Spinner replySelector;

    /**
     * Nothing in this class assigns it; the subclass copies it from the EXTRA_GROUP_ID extra
     * before the views are bound.
     */
    String groupId;

    /**
     * The schedule travels as a JSON string. If encodeOrNull yields null, the extra is null and
     * clickScheduleResponse closes the screen instead of showing the confirmation.
     */
    public static Intent newIntent(Context context, ScheduleModel schedule, String groupId) {
        String scheduleEncode = JSON.encodeOrNull(schedule);

        Intent intent = new Intent(context, Util.annotation(ScheduleReplySetActivity.class));
        intent.putExtra(EXTRA_SCHEDULE_MODEL, scheduleEncode);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are bound when the layout is set, so onAfterViews, and with it the spinner
        // setup, runs inside this call.
        setContentView(R.layout.activity_schedule_detail_reply_set);
        setActionbarTitle(R.drawable.tab_schedule, "返答項目作成");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();
        updateSelectorsUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called after every change to the first answer field. The commit button stays enabled only
     * while that field is non-empty, so a reply cannot be sent without at least a first answer.
     */
    void editedAnswer1() {
        AQuery $ = new AQuery(this);
        if (!GameUtil.isEmpty($.id(R.id.schedule_answer1).getText().toString())) {
            $.id(R.id.schedule_reply_commit).enabled(true);
        } else {
            $.id(R.id.schedule_reply_commit).enabled(false);
        }
    }

    void updateSelectorsUI() {
        // On the first call the adapter is still null at this point. The adapter is built only
        // once, so repeated calls only reset the selection.
        replySelector.setSelection(0);

        if (replySelector.getAdapter() == null) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                    ScheduleReplySetActivity.this,
                    R.layout.view_custom_spinneritem);
            arrayAdapter.setDropDownViewResource(R.layout.view_custom_spinnerdropdown);
            // The order of these entries is the position read by replySelected's switch. Adding or
            // reordering entries means updating the matching case there.
            arrayAdapter.add("参加、不参加");
            arrayAdapter.add("確認しました");
            arrayAdapter.add("出席、欠席");
            arrayAdapter.add("YES、NO");
            arrayAdapter.add("これから向かいます、時間がかかります");
            replySelector.setAdapter(arrayAdapter);
        }
    }

    /**
     * Used for both spinner callbacks, and it reads the spinner's current position rather than the
     * flag.
     */
    void replySelected(boolean selected) {
        int position = this.replySelector.getSelectedItemPosition();

        AQuery $ = new AQuery(this);
        // All four fields are cleared first, so moving from a two-answer template to the
        // single-answer one leaves no stale second answer. Each write to the first field also
        // re-runs editedAnswer1: the clear turns the button off, and the template text turns it
        // back on.
        $.id(R.id.schedule_answer1).text("");
        $.id(R.id.schedule_answer2).text("");
        $.id(R.id.schedule_answer3).text("");
        $.id(R.id.schedule_answer4).text("");

        // Prefill the answer fields from the chosen template
        switch (position) {
            case 0:
                $.id(R.id.schedule_answer1).text("参加");
                $.id(R.id.schedule_answer2).text("不参加");
                break;
            // Single-answer template: answers 2 to 4 stay empty after the clearing above.
            case 1:
                $.id(R.id.schedule_answer1).text("確認しました");
                break;
            case 2:
                $.id(R.id.schedule_answer1).text("出席");
                $.id(R.id.schedule_answer2).text("欠席");
                break;
            case 3:
                $.id(R.id.schedule_answer1).text("YES");
                $.id(R.id.schedule_answer2).text("NO");
                break;
            case 4:
                $.id(R.id.schedule_answer1).text("これから向かいます");
                $.id(R.id.schedule_answer2).text("時間がかかります");
                break;
            default:
                break;
        }
    }

    /**
     * The click on the commit button only reads the intent. Nothing is decoded or sent unless the
     * user accepts the dialog, and cancelling leaves the screen and fields unchanged.
     */
    void clickScheduleResponse(View view) {
        String json = getIntent().getStringExtra(EXTRA_SCHEDULE_MODEL);
        if (json == null) {
            this.finish();
            return;
        }

        AlertDialog.Builder builder = Util.newAlertBuilder(this);
        builder.setTitle(R.string.group_schedule_confirm_title);
        builder.setMessage(R.string.group_schedule_confirm_body);
        builder.setPositiveButton(R.string.group_schedule_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Decoding at confirmation time means the answers typed so far are applied to an
                // untouched copy of the passed schedule.
                ScheduleModel tempSchedule = JSON.decodeOrNull(json, ScheduleModel.class);
                ScheduleReplySetActivity.this.schedule = tempSchedule;
                // The null save is passed on to the progress listener unchanged.
                connectCommitSchedule(null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    void connectCommitSchedule(RequestSave save) {
        AQuery $ = new AQuery(this);

        // All four fields are sent in order, including empty ones. For example, "YES", "NO", "",
        // "" goes out as a four-element list, and validCreate decides whether that is acceptable.
        List<String> answers = new ArrayList<>();
        answers.add($.id(R.id.schedule_answer1).getText().toString());
        answers.add($.id(R.id.schedule_answer2).getText().toString());
        answers.add($.id(R.id.schedule_answer3).getText().toString());
        answers.add($.id(R.id.schedule_answer4).getText().toString());
        schedule.answers = answers;

        // An invalid schedule shows an error and returns before any request is built, leaving the
        // screen open for corrections.
        if (!schedule.validCreate()) {
            showAlertDialog(R.string.group_schedule_make_error);
            return;
        }

        ProgressModelRequestListener<VoidModel> req = new ProgressModelRequestListener<VoidModel>(this, save) {

            // Left empty, so nothing extra happens on this screen when a retry starts.
            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel model, VolleyError error) {

            }

            @Override
            public void onSuccessResponse(VoidModel response) {
                ScheduleReplySetActivity.this.setResult(RESULT_REQ_CONNECT);
                ScheduleReplySetActivity.this.finish();
            }
        };
        // The listener is created first because the API call needs it as its callback. It then
        // keeps the returned request.
        req.setRequest(getAPI().getAreaAPI().makeReponseSchedule(req, schedule, groupId));
    }
}

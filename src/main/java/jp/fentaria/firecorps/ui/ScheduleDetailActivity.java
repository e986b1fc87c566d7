/*
 * Shows one group schedule either for viewing or for entry, and sends new schedules or deletions
 * to the server. onCreate picks the view-only or editable layout from whether a schedule id extra
 * is present; onAfterViews then loads the stored item for that id or starts a blank schedule
 * spanning today, and updateViews copies the ScheduleModel into the widgets. Edit handlers, date
 * and time pickers and the all-day and no-time checkboxes change the model and call updateViews
 * again. Commit, delete, reply and copy each end the activity with their own result code so the
 * caller can react.
 */
package jp.fentaria.firecorps.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.ui.group.DatePickDialog;
import jp.fentaria.firecorps.ui.group.TimePickDialog;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

/**
 * 個々のスケジュール詳細を確認・修正/編集するActivity
 */
public class ScheduleDetailActivity extends BaseActivity {
    /**
     * Intent key for the stored schedule's unique id; its presence selects the view-only layout in
     * onCreate, and the copy result carries it back.
     */
    public static final String EXTRA_SCHEDULE_ID = "EXTRA_SCHEDULE_ID";

    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";

    public static final String EXTRA_REPLY_FLG = "EXTRA_REPLY_FLG";

    /**
     * Serves both as the result for a saved schedule or reply and as the request code for the
     * reply screen, so resultScheduleDetail compares the reply screen's result against this same
     * value.
     */
    public static final int RESULT_REQ_CONNECT = 12547;

    /**
     * Result sent once the server delete succeeded and the local row was removed.
     */
    public static final int RESULT_DELETED = 12548;

    /**
     * Result sent after handing the schedule to a calendar app; its intent holds
     * EXTRA_SCHEDULE_ID.
     */
    public static final int RESULT_COPYED = 12549;

    CheckBox alldayCheck;

    CheckBox notdayCheck;

    String groupId;

    String scheduleId;

    /**
     * Starts as an empty model; onAfterViews either sets its dates for a new entry or replaces it
     * with the stored item's model.
     */
    ScheduleModel schedule = new ScheduleModel();

    /**
     * Stored row for the shown schedule; set only when onAfterViews loads one, and isViewOnlyMode
     * keys off it.
     */
    ScheduleItem item;

    boolean replyFlg;

    public ScheduleModel getSchedule() { return this.schedule; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Mode here is decided by the extra alone; later checks use isViewOnlyMode, which depends
        // on item having been loaded in onAfterViews.
        if (getIntent().getStringExtra(EXTRA_SCHEDULE_ID) != null) {
            // 確認だけモード
            setContentView(R.layout.activity_schedule_detail_viewonly);
            setActionbarTitle(R.drawable.tab_schedule, "予定確認");
        } else {
            // 編集ができるモード
            setContentView(R.layout.activity_schedule_detail);
            setActionbarTitle(R.drawable.tab_schedule, "予定登録");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();

        // No id means a new entry, so the dates default to the first and last moment of today as
        // DateModel gives them.
        if (scheduleId == null) {
            // 新しいスケジュールを指定する
            schedule.startDate = DateModel.createTodayStart();
            schedule.endDate = DateModel.createTodayLast();
        } else {
            item = ScheduleDatabase.load(this, scheduleId);
            // These asserts throw if the id has no stored row or no group id is set, stopping the
            // screen instead of showing an empty schedule.
            Assert.assertNotNull(item);

            schedule = item.getModel();
        }

        Assert.assertNotNull(schedule);
        Assert.assertNotNull(groupId);

        updateViews();
    }

    void updateViews() {
        AQuery query = new AQuery(this);

        // The reply button is made invisible, not gone, so the layout keeps its space.
        if (!replyFlg) {
            query.id(R.id.schedule_response).visibility(View.INVISIBLE);
        }

        // Text is written only when it differs, because the edit handlers read a field and then
        // call this method; identical text is left untouched.
        if (!GameUtil.isEmpty(schedule.title)) {
            query.id(R.id.schedule_title);
            if (!query.getText().toString().equals(schedule.title)) {
                query.text(schedule.title);
            }
        }

        // In view-only mode an empty note or place hides its whole row; in edit mode the empty
        // field stays so it can be filled.
        if (!GameUtil.isEmpty(schedule.extra)) {
            query.id(R.id.schedule_bikou);
            if (!query.getText().toString().equals(schedule.extra)) {
                query.text(schedule.extra);
            }
        } else if (isViewOnlyMode()) {
            // 編集モードではないのに、特に表示する物もない場合は表示しない
            query.id(R.id.schedule_bikou_root).gone();
        }

        if (!GameUtil.isEmpty(schedule.place)) {
            query.id(R.id.schedule_geo);
            if (!query.getText().toString().equals(schedule.place)) {
                query.text(schedule.place);
            }
        } else if (isViewOnlyMode()) {
            // 編集モードではないのに、特に表示する物もない場合は表示しない
            query.id(R.id.schedule_geo_root).gone();
        }

        DateModel start = schedule.startDate;
        // Dates show as year / month / day with two-digit month and day, and times as two-digit
        // hour : minute, so hour 9 minute 5 shows as 09 : 05.
        query.id(R.id.schedule_start_date)
                .text(String.format("%d / %02d / %02d", start.year, start.month, start.day));
        query.id(R.id.schedule_start_time).text(String.format("%02d : %02d", start.hour,
                start.minute));

        DateModel end = schedule.endDate;
        query.id(R.id.schedule_end_date).text(String.format("%d / %02d / %02d", end.year,
                end.month, end.day));
        query.id(R.id.schedule_end_time).text(String.format("%02d : %02d", end.hour, end.minute));

        query.id(R.id.schedule_allday).checked(schedule.allDay);
        // All-day hides the time fields only on screen; the hours kept in the model are not
        // touched here.
        if (schedule.allDay) {
            query.id(R.id.schedule_start_time).gone();
            query.id(R.id.schedule_end_time).gone();
        } else {
            query.id(R.id.schedule_start_time).visible();
            query.id(R.id.schedule_end_time).visible();
        }

        query.id(R.id.schedule_notday).checked(schedule.notDay);

        // A no-time schedule disables the all-day box and every date and time field, so their
        // pickers can't be opened by tapping.
        if (schedule.notDay) {
            // 時間無し予定なら、編集できない
            query.id(R.id.schedule_allday).enabled(false);
            query.id(R.id.schedule_start_date).enabled(false);
            query.id(R.id.schedule_start_time).enabled(false);
            query.id(R.id.schedule_end_date).enabled(false);
            query.id(R.id.schedule_end_time).enabled(false);
        } else {
            query.id(R.id.schedule_allday).enabled(true);
            query.id(R.id.schedule_start_date).enabled(true);
            query.id(R.id.schedule_start_time).enabled(true);
            query.id(R.id.schedule_end_date).enabled(true);
            query.id(R.id.schedule_end_time).enabled(true);
        }


        // In edit mode commit and reply follow validCreate on every refresh; in view-only mode the
        // author's name and user id are shown instead.
        if (!isViewOnlyMode()) {
            // valid check
            query.id(R.id.schedule_commit).enabled(schedule.validCreate());
            query.id(R.id.schedule_response).enabled(schedule.validCreate());
        } else {
            query.id(R.id.schedule_username).text(
                    String.format("%s(%s)", schedule.author.name, schedule.author.userId));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True once a stored item was loaded, that is when opened with a schedule id; pickers and
     * empty-row hiding depend on it.
     */
    boolean isViewOnlyMode() {
        return item != null;
    }


    void editScheduleTitle() {
        AQuery query = new AQuery(this);
        this.schedule.title = query.id(R.id.schedule_title).getText().toString();
        updateViews();
    }

    void editScheduleBikou() {
        AQuery query = new AQuery(this);
        this.schedule.extra = query.id(R.id.schedule_bikou).getText().toString();
        updateViews();
    }

    void editScheduleGeo() {
        AQuery query = new AQuery(this);
        this.schedule.place = query.id(R.id.schedule_geo).getText().toString();
        updateViews();
    }

    void clickScheduleStartDate(View v) {
        showDatePickDialog(schedule.startDate, "開始日設定");
    }

    void clickScheduleEndDate(View v) {
        showDatePickDialog(schedule.endDate, "終了日設定");
    }

    void clickScheduleStartTime(View v) {
        showTimePickDialog(schedule.startDate, "開始時刻設定");
    }

    void clickScheduleEndTime(View v) {
        showTimePickDialog(schedule.endDate, "終了時刻設定");
    }


    /**
     * The picker writes straight into the given DateModel, the same object held by schedule, so
     * start or end changes in place; in view-only mode nothing opens.
     */
    private void showDatePickDialog(final DateModel model, String title) {
        if (this.isViewOnlyMode()) {
            return;
        }

        DatePickDialog dialog = new DatePickDialog(this, new DatePickDialog.SelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                model.year = year;
                model.month = month;
                model.day = day;
                updateViews();
            }
        });
        dialog.setTitle(title);
        dialog.show(model);
    }

    private void showTimePickDialog(final DateModel model, String title) {
        if (this.isViewOnlyMode()) {
            return;
        }

        TimePickDialog dialog = new TimePickDialog(this, new TimePickDialog.SelectedListener() {
            @Override
            public void onTimeSelected(int hour, int minute) {
                model.hour = hour;
                model.minute = minute;
                updateViews();
            }
        });
        dialog.setTitle(title);
        dialog.show(model);
    }

    /**
     * 終日フラグが押された
     */
    void changeAllday(View v) {
        // Checking all-day pins the times to 00:00 and 23:59; unchecking keeps whatever times were
        // last set.
        if (alldayCheck.isChecked()) {
            // 終日チェックを入れようとしたなら、時間を閉じる
            schedule.startDate.hour = 0;
            schedule.startDate.minute = 0;
            schedule.endDate.hour = 23;
            schedule.endDate.minute = 59;
        }

        schedule.allDay = alldayCheck.isChecked();

        updateViews();
    }

    /**
     *
     * 時間無し予定フラグが押された
     */
    void changeNotday(View v) {
        // Whenever all-day is on when this runs, it is cleared in both checkbox and model before
        // notDay takes the box's state.
        if (schedule.allDay) {
            // 時間無しチェックを入れる という事は、終日チェックは入れられない
            alldayCheck.setChecked(false);
            schedule.allDay = false;
        }

        schedule.notDay = notdayCheck.isChecked();

        updateViews();
    }

    void clickScheduleCommit(View v) {
        AlertDialog.Builder alert = Util.newAlertBuilder(this);
        alert.setTitle(R.string.group_schedule_confirm_title);
        alert.setMessage(R.string.group_schedule_confirm_body);
        // Sending happens only from the positive button; a null save marks a first attempt.
        alert.setPositiveButton(R.string.group_schedule_confirm_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                connectCommitSchedule(null);
            }
        });

        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    void connectCommitSchedule(RequestSave save) {
        AQuery query = new AQuery(this);
        // Fields are re-read from the widgets here, so the latest text is sent even if the edit
        // handlers didn't run, and a retry picks up the current text too.
        schedule.title = query.id(R.id.schedule_title).getText().toString();
        schedule.extra = query.id(R.id.schedule_bikou).getText().toString();
        schedule.place = query.id(R.id.schedule_geo).getText().toString();

        if (query.id(R.id.schedule_allday).isChecked()) {
            // 終日なら時間を閉じる
            schedule.allDay = true;
        } else {
            schedule.allDay = false;
        }

        LogUtil.log("start date :: " + DateModel.toDate(schedule.startDate));
        LogUtil.log("end date :: " + DateModel.toDate(schedule.endDate));

        // valid
        if (!schedule.validCreate()) {
            showAlertDialog(R.string.group_schedule_make_error);
            return;
        }

        // Success shows a toast, returns RESULT_REQ_CONNECT and closes; onRetryStart reruns this
        // method with the saved request state.
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {

            @Override
            public void onSuccessResponse(VoidModel model) {
                toast(String.format("「%s」をグループの予定に追加しました。", schedule.title), false);
                setResult(RESULT_REQ_CONNECT);
                finish();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError error) {
                connectCommitSchedule(save);
            }
        };
        // The request goes to the area API with the current group id, and the listener shows its
        // dialog while it runs.
        listener.setRequest(this.getAPI().getAreaAPI().makeSchedule(listener, schedule, groupId))
                .showDialog();

    }

    /**
     * この予定に対しての返答を決める
     */
    void clickScheduleResponse(View v) {
        AQuery query = new AQuery(this);
        // Same all-day sync and validity check as commit, but nothing is sent here; the reply
        // screen gets the model and group id.
        if (query.id(R.id.schedule_allday).isChecked()) {
            // 終日なら時間を閉じる
            schedule.allDay = true;
        } else {
            schedule.allDay = false;
        }

        // valid
        if (!schedule.validCreate()) {
            showAlertDialog(R.string.group_schedule_make_error);
            return;
        }

        startActivityForResult(ScheduleReplySetActivity.newIntent(this, schedule, groupId), RESULT_REQ_CONNECT);
    }

    /**
     * 返答を設定した結果を送る
     */
    void resultScheduleDetail(int resultCode, Intent data) {
        // Any other result code, including a cancel, leaves this screen open.
        if (resultCode == RESULT_REQ_CONNECT) {
            this.setResult(RESULT_REQ_CONNECT);
            this.finish();
        }
    }

    void clickScheduleCopy(View v) {
        // The intent is built before the try, so only the thread start, launch and result below
        // fall under the catch.
        Intent intent = ScheduleDatabase.newCalendarIntent(this, schedule);

        try {
            // DBのフラグ設定は別スレッドで行う
            new Thread() {
                public void run() {
                    // The copied flag is written on its own thread with a write connection that is
                    // disposed in finally even if update throws.
                    ScheduleDatabase db = new ScheduleDatabase(ScheduleDetailActivity.this,
                            "", DBType.Write);
                    try {
                        item.getExtra().copyed = true;
                        db.update(item);
                    } finally {
                        db.dispose();
                    }
                }
            }.start();

            // カレンダーアプリ呼び出し
            startActivity(intent);

            // The schedule id goes back with the result so the caller can tell which entry was
            // copied.
            setResult(RESULT_COPYED, new Intent().putExtra(ScheduleDetailActivity.EXTRA_SCHEDULE_ID, scheduleId));
            finish();
        } catch (Exception e) {
            // ActivityNotFoundException が出る
            showAlertDialog("対応するカレンダーアプリがインストールされていません。\nGoogle Playからカレンダーアプリをインストールしてください。");
        }
    }

    void clickScheduleDelete(View v) {
        AlertDialog.Builder alert = Util.newAlertBuilder(this);
        alert.setTitle("警告");
        alert.setMessage("予定を削除しますか?\n一度削除した予定は元に戻せません。");
        alert.setPositiveButton("削除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                connectDeleteSchedule(null);
            }
        });
        alert.setNegativeButton("キャンセル", null);
        alert.show();
    }

    void connectDeleteSchedule(RequestSave save) {
        // Retries rebuild the delete request for the same schedule; the local copy is removed only
        // after the server reports success.
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {

            @Override
            public void onSuccessResponse(VoidModel model) {
                accessRemoveScheduleDatabase();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel,
                                        VolleyError error) {
                connectDeleteSchedule(save);
            }
        };
        listener.setRequest(getAPI().getAreaAPI().deleteSchedule(listener, this.schedule))
                .showDialog();

    }

    void accessRemoveScheduleDatabase() {
        try {
            pushProgress();
            // The write connection is opened for this group id; dispose runs in finally, and
            // popProgress pairs with pushProgress even if remove throws.
            ScheduleDatabase db = new ScheduleDatabase(this, groupId, DBType.Write);
            try {
                db.remove(schedule);
            } finally {
                db.dispose();
            }
        } finally {
            popProgress();
        }

        // Toast, result and finish are posted through UIHandler to the UI thread after the local
        // removal has finished.
        UIHandler.postUI(new Runnable() {
            @Override
            public void run() {
                toast(String.format("「%s」を予定から削除しました", schedule.title), true);
                setResult(RESULT_DELETED);
                finish();
            }
        });
    }


    /**
     * Intent for a new entry: no schedule id, so the editable layout opens, and replyFlg decides
     * whether the reply button stays visible.
     */
    static public Intent newIntent(Context context, String groupId, Boolean replyFlg) {
        return new Intent(context, Util.annotation(ScheduleDetailActivity.class))
                .putExtra(EXTRA_GROUP_ID, groupId)
                .putExtra(EXTRA_REPLY_FLG, replyFlg);
    }

    /**
     * Intent for an existing schedule: the item's unique id opens the view-only layout and makes
     * onAfterViews load it from the database.
     */
    static public Intent newIntent(Context context, String groupId, ScheduleItem item) {
        return new Intent(context, Util.annotation(ScheduleDetailActivity.class))
                .putExtra(EXTRA_GROUP_ID, groupId)
                .putExtra(EXTRA_SCHEDULE_ID, item.getUniqueId());
    }
}

/*
 * Shows one schedule entry read from a per-group local database and lets the user delete it or
 * copy it into a calendar app. The fragment arguments carry a group id and a schedule id;
 * updateDatas loads the item and calls updateViews, which copies the item's model into the shared
 * `schedule` field and fills the form. The delete and copy flows both read that field, so they
 * only act on real data after a load has finished. Deleting goes through a confirmation dialog, a
 * server request and a local removal, then returns RESULT_DELETED; copying sends a server request,
 * opens a calendar intent and returns RESULT_COPYED with the schedule's unique id.
 */
package jp.fentaria.firecorps.ui.schedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.GameUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.util.Util;

public class ScheduleDetailFragment extends BaseFragment {
    public static final String TAG = ScheduleDetailFragment.class.getSimpleName();

    /**
     * Key under which createInstanceArgment stores the schedule's unique id and updateDatas reads
     * it back; only the constant is shared, so the string value just has to stay distinct from
     * ARG_GROUP_ID.
     */
    static final String ARG_SCHEDULE_ID = "ARG_INCIDENT_ID";
    static final String ARG_GROUP_ID = "ARG_GROUP_ID";

    /**
     * Result codes and extra returned to the calling activity; EXTRA_SCHEDULE_ID is set only
     * together with RESULT_COPYED.
     */
    public static final String EXTRA_SCHEDULE_ID = "EXTRA_SCHEDULE_ID";
    public static final int RESULT_DELETED = 12548;
    public static final int RESULT_COPYED = 12549;

    /**
     * Both ids must be non-empty, otherwise updateDatas finishes the host activity instead of
     * showing anything.
     */
    public static Bundle createInstanceArgment(String groupUniqueId, String uniqueId) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SCHEDULE_ID, uniqueId);
        bundle.putString(ARG_GROUP_ID, groupUniqueId);
        return bundle;
    }

    /**
     * Null until updateDatas has loaded it; getSchedule returns it as is.
     */
    private ScheduleItem item;

    /**
     * Starts as an empty model and is replaced by updateViews, so delete or copy before the first
     * load works on this empty instance.
     */
    ScheduleModel schedule = new ScheduleModel();

    public ScheduleDetailFragment() {
    }

    public ScheduleItem getSchedule() {
        return this.item;
    }

    void onAfterViews() {
        updateDatas();
    }

    /**
     * DBから情報を読み取ってviewを更新する。
     */
    public void updateDatas() {
        if (!isExist()) {
            return;
        }

        // A missing group or schedule id closes the activity right away, and no view update
        // follows.
        String groupUniqueId = getArguments().getString(ARG_GROUP_ID);
        if (GameUtil.isEmpty(groupUniqueId)) {
            getActivity().finish();
            return;
        }

        String scheduleUniqueId = getArguments().getString(ARG_SCHEDULE_ID);
        if (GameUtil.isEmpty(scheduleUniqueId)) {
            getActivity().finish();
            return;
        }

        // Opened read-only for the group, and disposed before the views are touched, so the
        // connection is not held during the UI update.
        ScheduleDatabase gdb = new ScheduleDatabase(getActivity(), groupUniqueId, DBType.Read);
        item = gdb.load(scheduleUniqueId);
        gdb.dispose();

        updateViews();
    }

    void updateViews() {
        // Relies on updateDatas having set item; calling this before a load would dereference
        // null.
        this.schedule = getSchedule().getModel();

        AQuery $ = new AQuery(getView());
        // Text is written only when it differs from what the view already shows. An empty title
        // leaves the title view unchanged, whereas an empty note or place hides its whole row.
        if (GameUtil.isEmpty(schedule.title) == false) {
            $.id(R.id.schedule_title);
            if ($.getText().toString().equals(schedule.title) == false) {
                $.text(schedule.title);
            }
        }
        if (GameUtil.isEmpty(schedule.extra) == false) {
            $.id(R.id.schedule_bikou);
            if ($.getText().toString().equals(schedule.extra) == false) {
                $.text(schedule.extra);
            }
        } else {
            $.id(R.id.schedule_bikou_root).visibility(View.GONE);
        }
        if (GameUtil.isEmpty(schedule.place) == false) {
            $.id(R.id.schedule_geo);
            if ($.getText().toString().equals(schedule.place) == false) {
                $.text(schedule.place);
            }
        } else {
            $.id(R.id.schedule_geo_root).visibility(View.GONE);
        }

        DateModel start = schedule.startDate;
        DateModel end = schedule.endDate;
        // Month, day, hour and minute are zero-padded to two digits; hour 9 and minute 5 become
        // "09 : 05".
        $.id(R.id.schedule_start_date).text(String.format("%d / %02d / %02d", start.year, start.month, start.day));
        $.id(R.id.schedule_start_time).text(String.format("%02d : %02d", start.hour, start.minute));
        $.id(R.id.schedule_end_date).text(String.format("%d / %02d / %02d", end.year, end.month, end.day));
        $.id(R.id.schedule_end_time).text(String.format("%02d : %02d", end.hour, end.minute));
        // With notDay set, both date buttons and the all-day box are hidden; otherwise the not-day
        // box is hidden. After the next block, the all-day box stays visible only when allDay is
        // true and notDay is false.
        $.id(R.id.schedule_notday).checked(schedule.notDay);
        if (schedule.notDay) {
            $.id(R.id.schedule_start_date_btn).visibility(View.GONE);
            $.id(R.id.schedule_end_date_btn).visibility(View.GONE);
            $.id(R.id.schedule_allday).visibility(View.GONE);
        } else {
            $.id(R.id.schedule_notday).visibility(View.GONE);
        }
        $.id(R.id.schedule_allday).checked(schedule.allDay);
        // All-day entries hide both time fields; other entries show them and hide the all-day box.
        if (schedule.allDay) {
            $.id(R.id.schedule_start_time).gone();
            $.id(R.id.schedule_end_time).gone();
        } else {
            $.id(R.id.schedule_start_time).visible();
            $.id(R.id.schedule_end_time).visible();
            $.id(R.id.schedule_allday).visibility(View.GONE);
        }

        // Shown as "name(userId)" of the author.
        $.id(R.id.schedule_username).text(String.format("%s(%s)", schedule.author.name, schedule.author.userId));
    }

    /**
     * Only the positive button starts deletion, with a null RequestSave so a fresh request is
     * made; cancel just closes the dialog.
     */
    void clickScheduleDelete(View v) {
        AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
        builder.setTitle(R.string.WARNING);
        builder.setMessage(R.string.group_schedule_confirm_delete);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectDeleteSchedule(null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }


    /**
     * On the first call save is null; on a retry the listener hands its RequestSave back here, so
     * the same request state is reused. The local row is removed only after the server reports
     * success.
     */
    void connectDeleteSchedule(final RequestSave save) {
        ProgressModelRequestListener<VoidModel> response = new ProgressModelRequestListener<VoidModel>(ScheduleDetailFragment.this, save) {
            @Override
            public void onSuccessResponse(VoidModel model) {
                accessRemoveScheduleDatabase();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel e, VolleyError error) {
                connectDeleteSchedule(save);
            }
        };
        response.setRequest(getAPI().getAreaAPI().deleteSchedule(response, schedule))
                .showDialog();
    }

    /**
     * pushProgress and popProgress bracket the database work, and both finally blocks make sure
     * the progress pop and dispose happen even if removal throws. The toast and finish are posted
     * to the UI thread because this method may run on a background thread.
     */
    void accessRemoveScheduleDatabase() {
        try {
            pushProgress();

            String groupUniqueId = getArguments().getString(ARG_GROUP_ID);

            ScheduleDatabase gdb = new ScheduleDatabase(getActivity(), groupUniqueId, DBType.Write);
            try {
                gdb.remove(schedule);
            } finally {
                gdb.dispose();
            }
        } finally {
            popProgress();
        }

        UIHandler.postUI(new Runnable() {
            @Override
            public void run() {
                toast(getString(R.string.group_schedule_delete, schedule.title), true);
                getActivity().setResult(RESULT_DELETED);
                getActivity().finish();
            }
        });
    }

    /**
     * The server copy request is sent before the calendar intent is tried. If startActivity
     * throws, for example when no app handles the intent, only an error toast is shown and the
     * activity stays open. On success the copied id is returned with RESULT_COPYED.
     */
    void clickScheduleCopy(View v) {
        connectCopySchedule(null);

        Intent intent = ScheduleDatabase.newCalendarIntent(getActivity(), schedule);
        try {
            startActivity(intent);
            getActivity().setResult(RESULT_COPYED, new Intent().putExtra(EXTRA_SCHEDULE_ID, schedule.uniqueId));
            getActivity().finish();
        } catch (Exception e) {
            toast(getString(R.string.group_schedule_copy_error), true);
        }
    }

    /**
     * Same retry pattern as connectDeleteSchedule; a successful response triggers nothing further
     * here.
     */
    void connectCopySchedule(final RequestSave save) {
        ProgressModelRequestListener<VoidModel> response = new ProgressModelRequestListener<VoidModel>(ScheduleDetailFragment.this, save) {
            @Override
            public void onSuccessResponse(VoidModel model) {
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel e, VolleyError error) {
                connectCopySchedule(save);
            }
        };
        response.setRequest(getAPI().getAreaAPI().copySchedule(response, schedule))
                .showDialog();
    }

    /**
     * Loads the current schedule by its unique id, marks both the model and its extra as opened,
     * and writes the item back. The database is disposed in the inner finally and the progress is
     * popped in the outer one.
     */
    void accessCopyScheduleDatabase() {
        try {
            String groupUniqueId = getArguments().getString(ARG_GROUP_ID);

            ScheduleDatabase gdb = new ScheduleDatabase(getActivity(), groupUniqueId, DBType.Write);
            ScheduleItem item = gdb.load(schedule.uniqueId);
            item.getModel().opened = true;
            item.getExtra().opened = true;
            try {
                gdb.update(item);
            } finally {
                gdb.dispose();
            }
        } finally {
            popProgress();
        }
    }

    /**
     * Static helper that fills a mail list row from a MailModel; it uses no state of this
     * fragment.
     */
    public static void updateMailView(MailModel model, View view) {
        AQuery $ = new AQuery(view);
        $.id(R.id.maillist_subject).text(model.title);
        $.id(R.id.maillist_timestamp).text(Util.toString(model.date));
        $.id(R.id.maillist_body).text(model.message);
    }
}

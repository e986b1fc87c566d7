/*
 * Lists one group's schedules as cards and keeps a local schedule database in step with the
 * server. On each resume it asks the server for schedules changed since the stored last-updated
 * time. The reload button first fetches incident history and then asks for all schedules. The
 * reply is written to the database on a background thread, the database is read back into
 * schedules, and a fresh adapter is built on the UI thread. Tapping a card marks it opened, then
 * opens the detail screen, whose result either refetches, marks a schedule copied or rereads the
 * database. The schedules field is the shared state: background loads replace it, and the adapter
 * and result handlers read it.
 */
package jp.fentaria.firecorps.ui.group;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.ui.ScheduleDetailActivity;
import jp.fentaria.firecorps.ui.ScheduleDetailTabActivity;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * <pre>
 * スケジュール一覧画面。
 * </pre>
 *
 */
@EFragment(R.layout.fragment_schedule_summary)
public class ScheduleSummaryFragment extends BaseGroupDetailFragment {
    public static final String TAG = ScheduleSummaryFragment.class.getSimpleName();

    /**
     * Sentinel that parseMemberString returns for empty, non-numeric or negative counts; it is a
     * boxed Integer, so updateView compares it with equals.
     */
    static final Integer INVALID_NUM = -99;
    /**
     * スケジュールの追加要求コード。
     */
    final static int REQUEST_SCHEDULE_CREATE = 12547;

    /**
     * スケジュールの閲覧要求コード。
     */
    final static int REQUEST_VIEW_SCHEDULE = 12548;

    /**
     * Bound by the subclass in onViewChanged and set to null in onDestroyView, so it is only
     * usable while the fragment's view exists.
     */
    @ViewById
    ListView list;

    /**
     * Replaced as a whole by listSchedules and loadlistSchedules; its elements are also changed in
     * place by the copied and opened flags. It starts empty, so the result handlers can run before
     * the first load.
     */
    List<ScheduleItem> schedules = new ArrayList<>();

    // Adapter
    BaseAdapter adapter;

    /**
     * Shared by every row shown as copied; loaded once in onAfterViews instead of once per row.
     */
    Drawable scheduleCopyed;

    Drawable scheduleNotCopyed;

    /**
     * Both icons must be loaded before the first row is drawn, since updateView hands them to the
     * image views as they are.
     */
    @AfterViews
    void onAfterViews() {
        scheduleCopyed = getResources().getDrawable(R.drawable.schedule_copyed);
        scheduleNotCopyed = getResources().getDrawable(R.drawable.schedule_notcopy);
    }

    /**
     * resumeでリロードさせないフラグ。
     */
    boolean resumeNoConnect = false;

    /**
     * This fragment supplies no action-bar tab.
     */
    @Override
    protected ActionBar.Tab getTab() {
        return null;
    }

    /**
     * 最初の未終了スケジュールの位置を取得する。
     */
    public int findExisttemIndex() {
        // Counts the finished items before the first unfinished one. For finished, finished, open
        // it returns 2; if every item is finished it returns the list size, and for an empty list
        // it returns 0.
        int index = 0;
        for ( ScheduleItem item : schedules ) {
            if ( !item.isFinished()) {
               return index;
            } else {
                index++;
            }
        }
        return index;
    }
    @Override
    public void onResume() {
        // Every resume triggers an incremental fetch (loadAll false), so coming back from any
        // screen refreshes the list.
        super.onResume();

        // スケジュールの読み直し
        connectGetSchedules(false, null);

        getBaseActivity().getBannarView().setBannarEnable(false);
    }

    @Click(R.id.list_reload)
    void clickReloadButton(View v) {
        // Refreshes incident history first; its success handler then requests all schedules.
        connectIncidentHistory(null);
    }

    /**
     * 	サーバから案件の履歴を取得する。
     */
    @UiThread
    public void connectIncidentHistory(final RequestSave save) {
        // The listener is made before the request because the request is built with it; on success
        // it stores the incidents and then starts a full schedule reload.
        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, save) {
            @Override
            public void onSuccessResponse(IncidentModel[] response) {
            	// 履歴がないときはdbに書き込まない
            	if (response.length > 0) {
					IncidentDatabase db = new IncidentDatabase(ScheduleSummaryFragment.this.getActivity(), DBType.Write);
					db.update(response);
					db.dispose();
            	}
                // loadAll true makes connectGetSchedules pass null instead of the stored
                // last-updated date.
                connectGetSchedules(true, null);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel model, VolleyError error) {
                // A retry rebuilds the whole request with the saved state, so the last-modified
                // date is read again.
                connectIncidentHistory(save);
            }

            @Override
            protected boolean isAutoRetry() {
                // Automatic retry is on for incident history only; the schedule listener keeps the
                // listener's default.
                return true;
            }
        };

        {
        	// Opens the incident database read-only just to get the last-modified date sent with
        	// the request, and disposes it once the request is set up.
        	IncidentDatabase db = new IncidentDatabase(getActivity(), DBType.Read);
        	listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, db.getIncidentLastModifiedDate())).showDialog();
        	db.dispose();
        }
    }

    /**
     * サーバからスケジュールの一覧を更新する。
     */
    @UiThread
    void connectGetSchedules(final boolean loadAll, final RequestSave save) {

        // Taken before the request is sent, one millisecond early, and stored only after a
        // non-empty write. The next incremental fetch therefore asks from a time no later than the
        // start of this one.
        final Date updatedTime = new Date(System.currentTimeMillis() - 1);

        ProgressModelRequestListener<ScheduleModel[]> listener = new ProgressModelRequestListener<ScheduleModel[]>(this, save) {
            @Override
            public void onSuccessResponse(final ScheduleModel[] response) {

                // Passes the reply to a background thread, so the database write does not block
                // the UI thread.
                accessWriteSchedule(response, updatedTime);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel model, VolleyError error) {
                // A retry keeps the same loadAll choice.
                connectGetSchedules(loadAll, save);
            }
        };
        {
            // The group's uniqueId selects its schedule database; the finally block disposes it
            // even if building the request throws.
            ScheduleDatabase db = new ScheduleDatabase(getActivity(), getDetail().uniqueId, DBType.Read);
            try {
                listener.setRequest(getAPI().getAreaAPI().listSchedules(listener, getDetail().uniqueId, (loadAll ? null : db.getLastUpdatedDate()))).showDialog();
            } finally {
                db.dispose();
            }
        }
    }

    /**
     * An empty reply leaves both the rows and the stored last-updated date unchanged, so the next
     * incremental fetch sends the same date again. Whatever the reply, the database is read back
     * afterwards.
     */
    @Background
    void accessWriteSchedule(final ScheduleModel[] response, final Date updatedTime) {
        try {
            // pushProgress and popProgress are paired in try/finally, so a failing write still
            // pops.
            pushProgress();
            if ( response.length > 0 ) {
                ScheduleDatabase db = new ScheduleDatabase(getActivity(), getDetail().uniqueId, DBType.Write);
                try {
                    db.update(response);
                    // Stored after the rows inside the same try, so if update throws, the old date
                    // stays and the next fetch covers these rows again.
                    db.setLastUpdatedDate(updatedTime);
                } finally {
                    db.dispose();
                }
            }
        } finally {
            popProgress();
        }

        // schedules をlistする。
        listSchedules();
    }

    /**
     * スケジュールをシステムから読み取って更新する。
     */
    @Background
    void listSchedules() {

        // Reads every stored schedule of the group into schedules in the background, then posts
        // updateSchedulesUI to the UI thread.
        try {
            pushProgress();
            ScheduleDatabase db = new ScheduleDatabase(getActivity(), getDetail().uniqueId, DBType.Read);
            try {
                this.schedules = db.list();
            } finally {
                db.dispose();
            }
        } finally {
            popProgress();
        }
        // Runs only after the new list is assigned, because the UI step takes its list from the
        // field.
        updateSchedulesUI();
    }

    @Background
    void loadlistSchedules() {
        // Does the same read as listSchedules but without a redraw; the list view keeps showing
        // the adapter's earlier list until updateSchedulesUI runs.
        try {
            pushProgress();
            ScheduleDatabase db = new ScheduleDatabase(getActivity(), getDetail().uniqueId, DBType.Read);
            try {
                this.schedules = db.list();
            } finally {
                db.dispose();
            }
        } finally {
            popProgress();
        }
    }

    /**
     * A result code equal to REQUEST_VIEW_SCHEDULE refetches changes, RESULT_COPYED marks one
     * schedule copied in memory, and any other code rereads the database when the list is not
     * empty.
     */
    @OnActivityResult(REQUEST_VIEW_SCHEDULE)
    void resultViewSchedule(int resultCode, Intent data) {
        if ( resultCode == REQUEST_VIEW_SCHEDULE ) {
            // 状態を反映する為、再度読み込み
            connectGetSchedules(false, null);
        } else if ( resultCode == ScheduleDetailActivity.RESULT_COPYED ) {
            // assertNotNull throws an AssertionFailedError when the detail screen returns no
            // schedule id.
            final String targetScheduleId = data.getStringExtra("EXTRA_SCHEDULE_ID");
            Assert.assertNotNull(targetScheduleId);
            // Every item with that id is marked, not just the first one.
            for ( ScheduleItem item : schedules ) {
                if ( item.getUniqueId().equals(targetScheduleId) ) {
                    // コピー済みにする
                    item.getExtra().copyed = true;
                }
            }
            // Redraws the rows without rebuilding the adapter; no database write happens here.
            list.invalidateViews();
        } else if ( !this.schedules.isEmpty() ) {
            // スケジュールが存在するならDBから読み直す。
            listSchedules();
        }
    }

    /**
     * スケジュール1件分の表示を更新する。
     */
    private View updateView(View view, final ScheduleItem item) {
        // Called from getView for new and recycled cards alike. Each branch sets its property for
        // both outcomes, so a recycled card keeps nothing from its previous item.
        AQuery q = new AQuery(view);
        
        {
            final int COLOR = getResources().getColor(R.color.Schedule_Reply);
            final int NOT_REPLY_COLOR = getResources().getColor(R.color.Schedule_NotReply);

            // In effect, an item with a non-empty answers list shows as not replied unless the
            // server's answered flag or the local extra answered flag is set; null or empty
            // answers keep the replied color.
            boolean notReply = false;
            if ( item.getModel().answers != null && !item.getModel().answers.isEmpty() ) {
                if ( item.getModel().answers.size() == 0 || !item.getModel().answered ) {
                    // スケジュールリストで取得された回答済みフラグが立っていないので未回答に見せる
                    notReply = true;
                }

                if ( item.getModel().answers.size() != 0 && item.getExtra().answered ) {
                    // ローカルDBで回答済み指定されたので表示を回答済みに変更
                    notReply = false;
                }
            } else {
                if ( item.getModel().answers != null && !item.getModel().answers.isEmpty() ) {
                    notReply = true;
                }
            }

            q.id(R.id.title).textColor(notReply ? NOT_REPLY_COLOR : COLOR);
            q.id(R.id.schedule_starttime).textColor(notReply ? NOT_REPLY_COLOR : COLOR);
            q.id(R.id.schedule_endtime).textColor(notReply ? NOT_REPLY_COLOR : COLOR);
            q.id(R.id.schedule_tilde).textColor(notReply ? NOT_REPLY_COLOR : COLOR);
            q.id(R.id.schedule_answer_member).textColor(notReply ? NOT_REPLY_COLOR : COLOR);
        }

        // The unopened icon shows only when both the local flag and the server flag say the item
        // is not opened.
        if ( item.getExtra().opened == false && item.getModel().opened == false) {
            // 未開封アイコン
            q.id(R.id.schedule_readed_icon).image(R.drawable.icon_mail_noopen);
        } else {
            q.id(R.id.schedule_readed_icon).image(R.drawable.icon_mail_open);
        }
        q.id(R.id.title).text(item.getModel().title);

        // Finished schedules get the pending-user card background.
        if(item.isFinished()) {
            q.id(R.id.card_item_root).background(R.drawable.card_bg_pendinguser);
        } else {
            q.id(R.id.card_item_root).background(R.drawable.card_bg_custom);
        }

        // コピー済みならコピー時の色で表示させる。
        if ( item.isCopyed() || item.getModel().copied ) {
            q.id(R.id.schedule_icon).image(scheduleCopyed);
        } else {
            q.id(R.id.schedule_icon).image(scheduleNotCopyed);
        }

        // notDay blanks both date texts and hides the tilde between them.
        if ( item.getModel().notDay ) {
            // 日付表示しないなら空にする
            q.id(R.id.schedule_starttime).text("");
            q.id(R.id.schedule_endtime).text("");
            q.id(R.id.schedule_tilde).visibility(View.GONE);
        } else {

            // All-day items show year/month/day only, with 終日 after the end date; the others add a
            // zero-padded hour and minute, so hour 9 and minute 5 read 09:05.
            if ( item.isAllday() ) {
                q.id(R.id.schedule_starttime).text(String.format("%d/%d/%d", item.getModel().startDate.year, item.getModel().startDate.month, item.getModel().startDate.day));
                q.id(R.id.schedule_tilde).visibility(View.VISIBLE);
                q.id(R.id.schedule_endtime).text(String.format("%d/%d/%d [終日]", item.getModel().endDate.year, item.getModel().endDate.month, item.getModel().endDate.day));
            } else {
                q.id(R.id.schedule_starttime).text(String.format("%d/%d/%d %02d:%02d", item.getModel().startDate.year, item.getModel().startDate.month, item.getModel().startDate.day, item.getModel().startDate.hour, item.getModel().startDate.minute));
                q.id(R.id.schedule_tilde).visibility(View.VISIBLE);
                q.id(R.id.schedule_endtime).text(String.format("%d/%d/%d %02d:%02d", item.getModel().endDate.year, item.getModel().endDate.month, item.getModel().endDate.day, item.getModel().endDate.hour, item.getModel().endDate.minute));
            }
        }
        {
            // Counts arrive as strings. The text is left empty only when neither parses; otherwise
            // it reads like 回答者数：3/10人 for answermember "3" and member "10".
            Integer current = parseMemberString(item.getModel().answermember);
            Integer total = parseMemberString(item.getModel().member);
            if ( current.equals(INVALID_NUM) && total.equals(INVALID_NUM) ) {
                // データが空
                q.id(R.id.schedule_answer_member).visibility(View.VISIBLE);
                q.id(R.id.schedule_answer_member).text("");
            } else {
                // 表示
                q.id(R.id.schedule_answer_member).visibility(View.VISIBLE);
                q.id(R.id.schedule_answer_member).text("回答者数：" + current + "/" + total + "人");
            }
        }

        // クリックイベントの作成
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // resumeでの再読み込みを抑止する。
                resumeNoConnect = true;

                // 非同期で開封状態の更新処理を行う。
                // サーバに開封を通知する
                if ( item.getExtra().opened == false ) {
                    // This check runs before opened is set to true below, so the server is told
                    // only on an item's first open.
                    connectOpenSchedule(null, item);
                }

                // DBに開封状態を記録する。
                {
                    // The opened flag is saved to the database before the detail screen starts.
                    ScheduleDatabase db = new ScheduleDatabase(getActivity(), "", DBType.Write);
                    try {
                        item.getExtra().opened = true;
                        db.update(item);
                    } finally {
                        db.dispose();
                    }
                }

                // Redraws so the opened-mail icon shows at once.
                list.invalidateViews();

                Intent intent = ScheduleDetailTabActivity.newIntent(getActivity(), getDetail().uniqueId, item);
                // REQUEST_VIEW_SCHEDULE routes the result to resultViewSchedule.
                startActivityForResult(intent, REQUEST_VIEW_SCHEDULE);
            }
        });

        return view;
    }

    @Background
    void connectOpenSchedule(final RequestSave save, final ScheduleItem item) {
        // Both handlers are empty, so a failed notice is not retried and the list is not
        // refreshed.
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel response) {
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel model, VolleyError error) {
            }
        };
        listener.setRequest(getAPI().getAreaAPI().openSchedule(listener, item.getModel())).showDialog();
    }

    /**
     * 単純にスケジュールリスト一覧を画面に反映させる。
     */
    @UiThread
    void updateSchedulesUI() {
        // The adapter keeps the list it is made with: a later load swaps schedules in the background.
        final List<ScheduleItem> items = schedules;
        // A new adapter is built on each call. getView reuses convertView and inflates the card
        // layout only when there is none to recycle.
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if ( view == null ) {
                    view = View.inflate(getActivity(), R.layout.card_schedule_summary, null);
                }
                return updateView(view, items.get(position));
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public long getItemId(int position) {
                // Item ids are positions, so they do not follow an item across reloads.
                return position;
            }
        };
        list.setAdapter(adapter);
        list.setSelection(Math.min(0, schedules.size() - 1));

        {
            AQuery q = new AQuery(getView());
            // Shows the "none" view when there are no schedules and hides it otherwise.
            if ( this.schedules.isEmpty() ) {
                q.id(R.id.schedule_none).visible();
            } else {
                q.id(R.id.schedule_none).gone();
            }
        }
    }

    /**
     * Opens the editor for a new schedule in this group, passing the group's reply flag; the
     * result comes back to resultScheduleDetail.
     */
    @Click(R.id.schedule_add)
    void clickAddSchedule(View v) {
        // 終了時に徒に更新を行わないようにする。
        resumeNoConnect = true;

        startActivityForResult(ScheduleDetailActivity.newIntent(getActivity(), getDetail().uniqueId, Boolean.valueOf(getDetail().isReplyFlg)), REQUEST_SCHEDULE_CREATE);
    }

    /**
     * Refetches changes only when the result code equals REQUEST_SCHEDULE_CREATE; any other result
     * leaves the list as it is.
     */
    @OnActivityResult(REQUEST_SCHEDULE_CREATE)
    void resultScheduleDetail(int resultCode, Intent data) {
        if ( resultCode == REQUEST_SCHEDULE_CREATE ) {
            connectGetSchedules(false, null);
        }
    }

    /**
     * 渡された文字列をIntegerに変換する
     * @param str
     * @return 変換できない、または負数の場合は INVALID_NUM
     */
    private static Integer parseMemberString(String str) {
        // TextUtils.isEmpty covers both null and "". For example, "12" gives 12 and "0" gives 0,
        // while "-3" and "abc" give INVALID_NUM.
        if ( TextUtils.isEmpty(str) ) {
            return INVALID_NUM;
        }
        Integer result;
        try {
            result = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return INVALID_NUM;
        }
        return ( result < 0 )? INVALID_NUM: result;
    }
}

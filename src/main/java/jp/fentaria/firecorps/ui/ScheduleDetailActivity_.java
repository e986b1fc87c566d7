/*
 * Extends ScheduleDetailActivity to bind its views, click handlers and text watchers, copy intent
 * extras into its fields, and move selected base methods onto the UI thread or a background
 * thread. In onCreate, a listener is registered and extras are injected before the base onCreate
 * runs. Any later setContentView call fires onViewChanged, which looks up views by id, attaches
 * listeners and finally calls onAfterViews. The static intent methods return an IntentBuilder_
 * that writes the same extra keys injectExtras_ reads, so a launched activity reads back what the
 * caller set. Dialog, progress, toast, connectCommitSchedule and connectDeleteSchedule are
 * reposted to the UI thread, while accessRemoveScheduleDatabase runs on a background thread.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScheduleDetailActivity_ extends ScheduleDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Keys shared by injectExtras_ and IntentBuilder_. Their string values match the EXTRA_ keys
     * of ScheduleDetailTabActivity, so an intent built for either activity carries these values
     * under the same names.
     */
    public final static String GROUP_ID_EXTRA = "EXTRA_GROUP_ID";
    public final static String REPLY_FLG_EXTRA = "EXTRA_REPLY_FLG";
    public final static String SCHEDULE_ID_EXTRA = "EXTRA_SCHEDULE_ID";
    /**
     * Per-instance notifier: init_ registers this activity with it, and every setContentView
     * overload notifies it, so view binding reaches this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean storage keyed by class, holding one bean per class; a second putBean with the same
     * class replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this instance's notifier the current one means the registration inside init_
        // lands on onViewChangedNotifier_. The previous notifier is restored after the base
        // onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras must be injected before super.onCreate, so base code running during onCreate
        // already sees groupId, replyFlg and scheduleId.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    
    @SuppressWarnings({ "unchecked", "TypeParameterUnusedInFormals" })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, not here; an id not in the layout gives null.
        return (T)findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Registration comes first so that any setContentView reached from the base onCreate
        // already notifies this activity.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notification runs after the layout is inflated so that onViewChanged can find views.
        // A second setContentView call repeats the whole binding against the new layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for building a launch intent. The Fragment form needs an attached fragment,
     * since the builder takes fragment.getActivity() as its context.
     */
    public static ScheduleDetailActivity_.IntentBuilder_ intent(Context context) {
        return new ScheduleDetailActivity_.IntentBuilder_(context);
    }

    public static ScheduleDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ScheduleDetailActivity_.IntentBuilder_(fragment);
    }

    @SuppressWarnings({ "unchecked", "TypeParameterUnusedInFormals" })
    @Override
    public <T> T getBean(Class<T> clazz) {
        // Returns null when no bean of that class was put.
        return (T)beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * Any lookup returns null when the layout lacks that id. Each listener is guarded, so absent
     * views are skipped without failing, while bannarView, alldayCheck and notdayCheck are still
     * assigned, possibly to null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        bannarView = (BannarView) hasViews.internalFindViewById(R.id.ad);
        alldayCheck = (CheckBox) hasViews.internalFindViewById(R.id.schedule_allday);
        notdayCheck = (CheckBox) hasViews.internalFindViewById(R.id.schedule_notday);
        View view_date_start = hasViews.internalFindViewById(R.id.schedule_start_date);
        View view_date_end = hasViews.internalFindViewById(R.id.schedule_end_date);
        View view_time_start = hasViews.internalFindViewById(R.id.schedule_start_time);
        View view_time_end = hasViews.internalFindViewById(R.id.schedule_end_time);
        View view_commit = hasViews.internalFindViewById(R.id.schedule_commit);
        View view_response = hasViews.internalFindViewById(R.id.schedule_response);
        View view_copy = hasViews.internalFindViewById(R.id.schedule_copy);
        View view_delete = hasViews.internalFindViewById(R.id.schedule_delete);
        // Each click listener only forwards the clicked view to the matching
        // ScheduleDetailActivity method; this block and the nine click blocks after it follow the
        // same pattern.
        if (view_date_start != null) {
            view_date_start.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleStartDate(view);
                }

            }
            );
        }
        if (view_date_end!= null) {
            view_date_end.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleEndDate(view);
                }

            }
            );
        }
        if (view_time_start != null) {
            view_time_start.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleStartTime(view);
                }

            }
            );
        }
        if (view_time_end != null) {
            view_time_end.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleEndTime(view);
                }

            }
            );
        }
        // The check boxes use a click listener rather than a checked-change listener, so
        // changeAllday and changeNotday run on user taps but not on setChecked calls from code.
        if (alldayCheck != null) {
            alldayCheck.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.changeAllday(view);
                }

            }
            );
        }
        if (notdayCheck != null) {
            notdayCheck.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.changeNotday(view);
                }

            }
            );
        }
        if (view_commit != null) {
            view_commit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleCommit(view);
                }

            }
            );
        }
        if (view_response != null) {
            view_response.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleResponse(view);
                }

            }
            );
        }
        if (view_copy != null) {
            view_copy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleCopy(view);
                }

            }
            );
        }
        if (view_delete != null) {
            view_delete.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleDetailActivity_.this.clickScheduleDelete(view);
                }

            }
            );
        }
        // onTextChanged fires for every edit, including setText from code, so editScheduleTitle
        // also runs when the field is filled programmatically. The handler takes no arguments, so
        // any text it needs must be read from the view itself.
        TextView textView_title = (TextView) hasViews.internalFindViewById(R.id.schedule_title);
        if (textView_title != null) {
            textView_title.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    ScheduleDetailActivity_.this.editScheduleTitle();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            }
            );
        }
        // The bikou and geo fields follow the same pattern, where only onTextChanged forwards, to
        // editScheduleBikou and editScheduleGeo respectively.
        TextView textView_bikou = (TextView)hasViews.internalFindViewById(R.id.schedule_bikou);
        if (textView_bikou != null) {
            textView_bikou.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ScheduleDetailActivity_.this.editScheduleBikou();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            }
            );
        }
        TextView textView_geo = (TextView) hasViews.internalFindViewById(R.id.schedule_geo);
        if (textView_geo != null) {
            textView_geo.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ScheduleDetailActivity_.this.editScheduleGeo();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            }
            );
        }
        // Called last, after every field is assigned and every listener attached, so onAfterViews
        // can rely on the bound views.
        onAfterViews();
    }

    private void injectExtras_() {
        // A missing bundle or a missing key leaves the field at whatever value it already had. For
        // example, an intent without EXTRA_REPLY_FLG keeps replyFlg unchanged.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(GROUP_ID_EXTRA)) {
                groupId = ((String) extras_.getString(GROUP_ID_EXTRA));
            }
            if (extras_.containsKey(REPLY_FLG_EXTRA)) {
                replyFlg = extras_.getBoolean(REPLY_FLG_EXTRA);
            }
            if (extras_.containsKey(SCHEDULE_ID_EXTRA)) {
                scheduleId = ((String) extras_.getString(SCHEDULE_ID_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent re-runs extra injection so the fields follow the new intent; views
        // and listeners are not rebound.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 12547 is routed to resultScheduleDetail with the result code and data.
        // Every other code gets only the base handling from super.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12547:
                resultScheduleDetail(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void showShutdownDialog(final int messageId) {
        // The base call is posted to the UI thread through UiThreadExecutor with zero delay, so
        // this method can be called from any thread and returns before the dialog is shown. The
        // alert, progress and toast overrides below work the same way.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.showShutdownDialog(messageId);
            }

        }
        , 0);
    }

    @Override
    public void showAlertDialog(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.showAlertDialog(messageId);
            }

        }
        , 0);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.showAlertDialog(message);
            }

        }
        , 0);
    }

    @Override
    public void pushProgress() {
        // pushProgress and popProgress are posted to the same UI thread queue with equal delay, so
        // a push followed by a pop runs in that order.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.pushProgress();
            }

        }
        , 0);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.pushProgressMessage(message);
            }

        }
        , 0);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.popProgress();
            }

        }
        , 0);
    }

    @Override
    public void toast(final String text, final boolean isShort) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.toast(text, isShort);
            }

        }
        , 0);
    }

    @Override
    void connectCommitSchedule(final RequestSave requestSave) {
        // Unlike the database removal, connectCommitSchedule also runs on the UI thread. The
        // RequestSave is captured as final and passed through unchanged.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.connectCommitSchedule(requestSave);
            }

        }
        , 0);
    }

    @Override
    void connectDeleteSchedule(final RequestSave requestSave) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleDetailActivity_.super.connectDeleteSchedule(requestSave);
            }

        }
        , 0);
    }

    @Override
    void accessRemoveScheduleDatabase() {
        // The base database removal runs as a BackgroundExecutor task, so the caller does not wait
        // for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                // Any Throwable, errors included, is handed to the default uncaught exception
                // handler instead of being lost inside the executor task.
                try {
                    ScheduleDetailActivity_.super.accessRemoveScheduleDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Fluent builder for launching this activity. Its extra setters store values under the keys
     * injectExtras_ reads, and start or startForResult launches the activity.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<ScheduleDetailActivity_.IntentBuilder_> {

        /**
         * Set only by the Fragment constructor; when present, startForResult goes through the
         * fragment so the result returns to it.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScheduleDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ScheduleDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter returns the builder itself so calls can chain, for example
         * intent(ctx).groupId(g).scheduleId(s).startForResult(code).
         */
        public ScheduleDetailActivity_.IntentBuilder_ groupId(String groupId) {
            return ((ScheduleDetailActivity_.IntentBuilder_) super.extra(GROUP_ID_EXTRA, groupId));
        }

        public ScheduleDetailActivity_.IntentBuilder_ replyFlg(boolean replyFlg) {
            return ((ScheduleDetailActivity_.IntentBuilder_) super.extra(REPLY_FLG_EXTRA, replyFlg));
        }

        public ScheduleDetailActivity_.IntentBuilder_ scheduleId(String scheduleId) {
            return ((ScheduleDetailActivity_.IntentBuilder_) super.extra(SCHEDULE_ID_EXTRA, scheduleId));
        }

    }

}

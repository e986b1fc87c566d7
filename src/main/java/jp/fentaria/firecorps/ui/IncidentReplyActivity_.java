/*
 * Extends IncidentReplyActivity to supply its wiring. Before the base onCreate runs, it fills in
 * the power manager, the vibrator, the intent extras and the saved flag. Once setContentView is
 * called, it binds the banner view and the two button handlers and then calls onAfterViews. Many
 * base methods are overridden so that UI work is queued to the main thread, while the three
 * writeDatabase overloads run on a background executor. The nested IntentBuilder_ writes the same
 * extra keys that injectExtras_ reads, so starting the screen through intent(...) is what fills
 * uniqueId, hasResTemplate and pushMode.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Declared final. BeanHolder is backed by beans_, HasViews by internalFindViewById, and
 * OnViewChangedListener by onViewChanged.
 */
public final class IncidentReplyActivity_
    extends IncidentReplyActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * The Intent's extras.
     */
    public final static String UNIQUE_ID_EXTRA = "EXTRA_UNIQUE_ID";
    /**
     * These constants hold the same keys that injectExtras_ and IntentBuilder_ spell out as
     * literals, so changing one spelling without the others stops that extra from arriving.
     */
    public final static String HAS_RES_TEMPLATE_EXTRA = "EXTRA_HAS_RESPTEMPLATE";
    public final static String PUSH_MODE_EXTRA = "EXTRA_PUSHMODE";
    /**
     * Holds this activity's view-change listeners and is fired from each setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-instance bean store keyed by class; it keeps one bean per class, and a second put for
     * the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier as the current one so that the registration made
        // inside init_ lands on onViewChangedNotifier_; the previous notifier is put back
        // afterwards so other objects are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the system services, extras and restored flag are already
        // set when the base onCreate, and any setContentView it calls, reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Must come first, because it adds this activity as a listener on the notifier that
        // onCreate just installed.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        injectExtras_();
        // Runs after the extras are read and only touches pushInfomationFinished, so the two steps
        // never overwrite each other.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant fires the notifier after the layout is in place, which makes
        // onViewChanged bind the views; content attached any other way skips that binding and
        // onAfterViews.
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

    public static IncidentReplyActivity_.IntentBuilder_ intent(Context context) {
        return new IncidentReplyActivity_.IntentBuilder_(context);
    }

    public static IncidentReplyActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new IncidentReplyActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Returns null when no bean of that class has been put.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_ .put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Null if the current layout has no R.id.ad view; the cast does not fail on null.
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        {
            // The close and dismiss_map handlers are attached only when the view exists in the
            // current layout, so a layout without them simply gets no handler.
            View view = hasViews.internalFindViewById(R.id.close);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        IncidentReplyActivity_.this.clickCloseButton();
                    }

                }); }
        }
        {
            View view = hasViews.internalFindViewById(R.id.dismiss_map);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        IncidentReplyActivity_.this.clickDismissButton();
                    }

                }); }
        }
        // Called after all bindings, so onAfterViews can rely on bannarView and the click handlers
        // already being set.
        onAfterViews();
    }

    private void injectExtras_() {
        // With no extras bundle, all three fields keep their current values.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each field is overwritten only when its key is present, so a missing key leaves the
            // prior value instead of resetting it. Example: an intent carrying only
            // EXTRA_PUSHMODE=true changes pushMode and leaves uniqueId and hasResTemplate as they
            // were.
            if (extras_.containsKey("EXTRA_UNIQUE_ID")) {
                uniqueId = extras_.getString("EXTRA_UNIQUE_ID");
            }
            if (extras_.containsKey("EXTRA_HAS_RESPTEMPLATE")) {
                hasResTemplate = extras_.getBoolean("EXTRA_HAS_RESPTEMPLATE");
            }
            if (extras_.containsKey("EXTRA_PUSHMODE")) {
                pushMode = extras_.getBoolean("EXTRA_PUSHMODE");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so that a replacement intent also updates uniqueId, hasResTemplate
        // and pushMode.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only pushInfomationFinished survives recreation; the other injected fields are rebuilt
        // from the intent extras.
        savedInstanceState.putBoolean("pushInfomationFinished", pushInfomationFinished);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh start has no bundle, so the field keeps its initial value.
        if (savedInstanceState == null) {
            return ;
        }
        // getBoolean yields false when the key is absent.
        pushInfomationFinished = savedInstanceState.getBoolean("pushInfomationFinished");
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IncidentReplyActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, IncidentReplyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), IncidentReplyActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses how to launch. When built from a fragment, the fragment starts the activity
            // so that the result returns to it; otherwise an activity context starts it through
            // ActivityCompat with any stored options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-activity context cannot receive a result, so the request code is
                    // dropped and a plain start is used.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }
        
        /**
         * Each setter stores its extra under the key that injectExtras_ reads back and returns the
         * builder for chaining, e.g. intent(ctx).uniqueId(id).pushMode(true).
         */
        public IncidentReplyActivity_.IntentBuilder_ uniqueId(String uniqueId) {
            return super.extra("EXTRA_UNIQUE_ID", uniqueId);
        }

        public IncidentReplyActivity_.IntentBuilder_ hasResTemplate(boolean hasResTemplate) {
            return super.extra("EXTRA_HAS_RESPTEMPLATE", hasResTemplate);
        }

        public IncidentReplyActivity_.IntentBuilder_ pushMode(boolean pushMode) {
            return super.extra("EXTRA_PUSHMODE", pushMode);
        }

    }

    @Override
    public  void showShutdownDialog(final int stringId) {
        // Hands the base call to the main-thread executor with zero delay, and the caller does not
        // wait for it. Code placed after a call to this or any later UI wrapper, down to
        // requestUpdateMission, therefore runs before the dialog, progress, toast or data update
        // takes effect.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.showShutdownDialog(stringId);
            }

        }
        , 0);
    }

    @Override
    public  void showAlertDialog(final int stringId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.showAlertDialog(stringId);
            }

        }
        , 0);
    }

    @Override
    public  void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.showAlertDialog(message);
            }

        }
        , 0);
    }

    @Override
    public  void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.pushProgress();
            }

        }
        , 0);
    }

    @Override
    public  void pushProgressMessage(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.pushProgressMessage(msg);
            }

        }
        , 0);
    }

    @Override
    public  void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.popProgress();
            }

        }
        , 0);
    }

    @Override
    public  void toast(final String msg, final boolean isShort) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.toast(msg, isShort);
            }

        }
        , 0);
    }

    @Override
    public  void onSendCompleted(final MissionReplyModel model, final MissionModel mission) {
        // Both models are captured as finals and passed unchanged to the base handler on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.onSendCompleted(model, mission);
            }

        }
        , 0);
    }

    @Override
    public  void bootNextActivity(final boolean showReplyTab) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.bootNextActivity(showReplyTab);
            }

        }
        , 0);
    }

    @Override
    protected  void onReceivedMissionData() {
        // Queued like the others, so whoever reports received mission data returns before the base
        // handler runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.onReceivedMissionData();
            }

        }
        , 0);
    }

    @Override
    protected  void updateIncidentLocation(final String address, final RequestSave requestSave) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.updateIncidentLocation(address, requestSave);
            }

        }
        , 0);
    }

    @Override
    public  void reloadDbMissionData() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.reloadDbMissionData();
            }

        }
        , 0);
    }

    @Override
    protected  void updateIncidentData(final RequestSave requestSave, final boolean loadMission) {
        // The loadMission flag and requestSave are captured and passed through unchanged.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.updateIncidentData(requestSave, loadMission);
            }

        }
        , 0);
    }

    @Override
    public  void updateMissionData() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.updateMissionData();
            }

        }
        , 0);
    }

    @Override
    void requestUpdateMission() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentReplyActivity_ .super.requestUpdateMission();
            }

        }
        , 0);
    }

    @Override
    void writeDatabase(final MissionReplyModel replyMission, final MissionModel receiveMission) {
        // Runs the base database write off the main thread; the caller returns at once and must
        // not assume the row is already written.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IncidentReplyActivity_ .super.writeDatabase(replyMission, receiveMission);
                } catch (Throwable e) {
                    // Any Throwable, errors included, is forwarded to the default
                    // uncaught-exception handler along with the worker thread, so a failed write
                    // is reported there instead of vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void writeDatabase(final LocationModel model) {
        // Same background pattern for the location write; its failures go to the same default
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IncidentReplyActivity_ .super.writeDatabase(model);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void writeDatabase(final MissionModel receiveMission) {
        // Same background pattern for writing a received mission alone.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IncidentReplyActivity_ .super.writeDatabase(receiveMission);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}

/*
 * Extends IncidentDetailActivity with the launch, saved-state and threading setup its base class
 * relies on. Before the base onCreate runs, init_ reads the tab flags, incident id and GPS-wait
 * flag from the intent and then applies any saved state; after that, setContentView binds the ad
 * banner and calls onAfterViews. UI-facing methods are routed through UiThreadExecutor so the base
 * body runs on the main thread, while waitGpsPosition and both writeDatabase overloads run on a
 * background thread via BackgroundExecutor. waitGps and selectIndex survive re-creation through
 * the instance-state bundle, and IntentBuilder_ sets the four extras under the keys that
 * injectExtras_ expects.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IncidentDetailActivity_ extends IncidentDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key names for the four intent extras. The same literals appear in injectExtras_ and
     * IntentBuilder_, and all three places must stay in step.
     */
    public final static String OPEN_MAP_TAB_EXTRA = "EXTRA_OPEN_MAPTAB";
    public final static String OPEN_REPLY_TAB_EXTRA = "EXTRA_OPEN_REPLYTAB";
    public final static String INCIDENT_UNIQUE_ID_EXTRA = "EXTRA_INCIDENT_UNIQUEID";
    public final static String WAIT_GPS_EXTRA = "EXTRA_WAIT_GPS_POSITION";
    /**
     * The listener registered during init_ attaches to this notifier, and every setContentView
     * overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only while init_ and the base onCreate run, and the previous
        // one is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the base onCreate sees the extras and the restored waitGps
        // and selectIndex.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The notification from this call binds bannarView and calls onAfterViews, after the base
        // onCreate is done.
        setContentView(R.layout.activity_incidentdetail);
    }

    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // Applied after the extras, so on re-creation the saved waitGps wins over the intent. For
        // example, an intent with waitGps true and saved state with false gives false.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies, so a later setContentView reruns onViewChanged and onAfterViews.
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

    public static IncidentDetailActivity_.IntentBuilder_ intent(Context context) {
        return new IncidentDetailActivity_.IntentBuilder_(context);
    }

    public static IncidentDetailActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new IncidentDetailActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T >
    T getBean(Class<T> clazz) {
        // Unchecked cast: a bean stored under one class and read under another fails at the
        // caller.
        return ((T) beans_.get(clazz));
    }

    @Override
    public<T >
    void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * A missing R.id.ad leaves bannarView null when onAfterViews runs; a view of another class
     * throws at the cast.
     */
    public void onViewChanged(HasViews hasViews) {
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        onAfterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, all four fields keep their current values.
        if (extras_!= null) {
            // Fields change only for keys that are present, so the booleans keep their prior
            // values when absent instead of being forced to false.
            if (extras_.containsKey("EXTRA_OPEN_MAPTAB")) {
                openMapTab = extras_.getBoolean("EXTRA_OPEN_MAPTAB");
            }
            if (extras_.containsKey("EXTRA_OPEN_REPLYTAB")) {
                openReplyTab = extras_.getBoolean("EXTRA_OPEN_REPLYTAB");
            }
            if (extras_.containsKey("EXTRA_INCIDENT_UNIQUEID")) {
                incidentUniqueId = extras_.getString("EXTRA_INCIDENT_UNIQUEID");
            }
            if (extras_.containsKey("EXTRA_WAIT_GPS_POSITION")) {
                waitGps = extras_.getBoolean("EXTRA_WAIT_GPS_POSITION");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras for a replacement intent. Fields whose keys the new intent lacks
        // keep the values from the old one.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_.
        outState.putBoolean("waitGps", waitGps);
        outState.putInt("selectIndex", selectIndex);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first launch has no saved state, so the values from the extras and the field defaults
        // stand.
        if (savedInstanceState == null) {
            return;
        }
        // Bundle returns false and 0 for missing keys, so a bundle saved without these entries
        // resets both fields.
        waitGps = savedInstanceState.getBoolean("waitGps");
        selectIndex = savedInstanceState.getInt("selectIndex");
    }

    @Override
    public void showShutdownDialog(final int msgId) {
        // Queued on UiThreadExecutor with zero delay, so it is callable from any thread. The base
        // method runs in that queued task, possibly after this method returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.showShutdownDialog(msgId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final int msgId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.showAlertDialog(msgId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.showAlertDialog(msg);
            }
        }, 0L);
    }

    @Override
    public void pushProgress() {
        // Progress calls are queued like the dialogs. Calls from one thread keep their order, so a
        // pop made after a push runs after it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.pushProgress();
            }
        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.pushProgressMessage(message);
            }
        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.popProgress();
            }
        }, 0L);
    }

    @Override
    public void toast(final String string, final boolean showAsLong) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.toast(string, showAsLong);
            }
        }, 0L);
    }

    @Override
    public void reloadDbMissionData() {
        // Reloading and updating mission data are both moved to the UI thread, so the base methods
        // can touch views directly.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.reloadDbMissionData();
            }
        }, 0L);
    }

    @Override
    public void updateMissionData() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.updateMissionData();
            }
        }, 0L);
    }

    @Override
    protected void updateIncidentData(final RequestSave save, final boolean updateInfo) {
        // Both arguments are captured as final and reach the base method unchanged on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.updateIncidentData(save, updateInfo);
            }
        }, 0L);
    }

    @Override
    void requestUpdateMission() {
        // Package-private like the base method, and it is also queued onto the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.requestUpdateMission();
            }
        }, 0L);
    }

    @Override
    protected void updateIncidentLocation(final String locationData, final RequestSave save) {
        // The location string and request object are passed through unchanged once the queued task
        // runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.updateIncidentLocation(locationData, save);
            }
        }, 0L);
    }

    @Override
    protected void onReceivedMissionData() {
        // Callbacks arriving on a worker thread reach the base handler on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailActivity_.super.onReceivedMissionData();
            }
        }, 0L);
    }

    @Override
    public void waitGpsPosition() {
        // Runs the base wait on a BackgroundExecutor thread, so a blocking wait does not hold up
        // the UI thread that called it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IncidentDetailActivity_.super.waitGpsPosition();
                } catch (Throwable e) {
                    // The executor would otherwise swallow the error, so it is passed to the
                    // default uncaught-exception handler, the same handler an uncaught throw on a
                    // plain thread would reach.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void writeDatabase(final MissionModel receiveMission) {
        // Database writes run off the UI thread and return at once. The mission is captured as
        // final, so later changes to that object before the task runs are seen by the write.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IncidentDetailActivity_.super.writeDatabase(receiveMission);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void writeDatabase(final LocationModel location) {
        // Same background hand-off and error routing as the mission overload; only the argument
        // type differs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IncidentDetailActivity_.super.writeDatabase(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IncidentDetailActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, IncidentDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is read once, here, so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), IncidentDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result itself, and an Activity context starts with the
            // stored options. Any other context has no result channel, so the request code is
            // dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // Returned so the caller can chain a transition on the same context.
            return new PostActivityStarter(context);
        }

        public IncidentDetailActivity_.IntentBuilder_ openMapTab(boolean openMapTab) {
            // Boolean extras are read back with getBoolean only when their key is present, so
            // leaving a setter uncalled keeps the base-class default.
            return super.extra("EXTRA_OPEN_MAPTAB", openMapTab);
        }

        public IncidentDetailActivity_.IntentBuilder_ openReplyTab(boolean openReplyTab) {
            return super.extra("EXTRA_OPEN_REPLYTAB", openReplyTab);
        }

        public IncidentDetailActivity_.IntentBuilder_ incidentUniqueId(String incidentUniqueId) {
            // Stores the id under the key that injectExtras_ copies into incidentUniqueId.
            return super.extra("EXTRA_INCIDENT_UNIQUEID", incidentUniqueId);
        }

        public IncidentDetailActivity_.IntentBuilder_ waitGps(boolean waitGps) {
            return super.extra("EXTRA_WAIT_GPS_POSITION", waitGps);
        }

    }

}

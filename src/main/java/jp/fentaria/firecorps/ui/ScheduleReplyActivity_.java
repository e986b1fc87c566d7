/*
 * Supplies what ScheduleReplyActivity needs around its lifecycle: system services, intent extras,
 * the restored alert flag, view binding and the close button. onCreate installs this instance's
 * OnViewChangedNotifier and runs init_ for services, extras and the saved flag. Only then does it
 * run the parent onCreate, whose setContentView triggers onViewChanged. Calls that touch the UI
 * are posted to the main thread through UiThreadExecutor, while writeDatabase and
 * connectOpenSchedule move to BackgroundExecutor. IntentBuilder_ builds start intents under the
 * same extra keys the parent reads.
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

public final class ScheduleReplyActivity_
    extends ScheduleReplyActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Same strings as the parent's EXTRA_ keys, made public for callers.
     */
    public static final String GROUP_ID_EXTRA = "EXTRA_GROUP_ID";
    public static final String PUSH_MODE_EXTRA = "EXTRA_PUSHMODE";
    public static final String UNIQUE_ID_EXTRA = "EXTRA_UNIQUE_ID";

    /**
     * Collects this activity as a listener during onCreate, so each setContentView call can reach
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Beans keyed by their class; putBean replaces any earlier bean of the same class, and getBean
     * returns null for a class never stored.
     */
    private final Map<Class<?> , Object > beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed around init_ and the parent onCreate so the listener registered in init_ lands
        // on this instance's notifier; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must run before the parent onCreate, which loads the entry by uniqueId and groupId and,
        // through startPushInfomation, uses pushMode, pushInfomationFinished, powerManager and
        // vibrator.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong type argument fails with ClassCastException where the result is
        // assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        // Extras are applied before saved state, and the parent onCreate later overwrites uniqueId
        // and groupId from the saved bundle when there is one.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies only after the layout is in place, so the lookups
        // in onViewChanged find the new views.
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

    public static ScheduleReplyActivity_.IntentBuilder_ intent(Context context) {
        return new ScheduleReplyActivity_.IntentBuilder_(context);
    }

    public static ScheduleReplyActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ScheduleReplyActivity_.IntentBuilder_(fragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        View view_close = hasViews.internalFindViewById(R.id.close);
        // The click listener is attached only when the layout contains the close view; a click
        // calls clickCloseButton, which finishes the activity.
        if (view_close!= null) {
            view_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleReplyActivity_.this.clickCloseButton();
                }

            }
            );
        }
        // Runs after both views have been looked up.
        onAfterViews();
    }

    private void injectExtras_() {
        // Only keys that are present overwrite fields, so without a pushMode extra the field keeps
        // its current value (false on a fresh instance).
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_UNIQUE_ID)) {
                uniqueId = extras_.getString(EXTRA_UNIQUE_ID);
            }
            if (extras_.containsKey(EXTRA_GROUP_ID)) {
                groupId = extras_.getString(EXTRA_GROUP_ID);
            }
            if (extras_.containsKey(EXTRA_PUSHMODE)) {
                pushMode = extras_.getBoolean(EXTRA_PUSHMODE);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are read again whenever the intent is replaced, so the parent's onNewIntent
        // refreshes uniqueId, groupId and pushMode from the newest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the alert flag under its own key next to the parent's entries; init_ reads it
        // back through restoreSavedInstanceState_.
        outState.putBoolean("pushInfomationFinished", pushInfomationFinished);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh start nothing is restored, and the flag keeps its default of false.
        if (savedInstanceState == null) {
            return ;
        }
        pushInfomationFinished = savedInstanceState.getBoolean("pushInfomationFinished");
    }

    @Override
    public void showShutdownDialog(final int errorMessage) {
        // Dialog, progress and toast calls are posted to the main thread with zero delay, so the
        // background writeDatabase can call them; the parent's version runs inside the posted
        // task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.showShutdownDialog(errorMessage);
            }

        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final int textId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.showAlertDialog(textId);
            }

        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final String text) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.showAlertDialog(text);
            }

        }
        , 0L);
    }

    @Override
    public void pushProgress() {
        // When reached from writeDatabase, this post is queued before the posts for
        // bootNextActivity and popProgress, so the main thread sees push, then the next activity,
        // then pop.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.pushProgress();
            }

        }
        , 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.pushProgressMessage(message);
            }

        }
        , 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.popProgress();
            }

        }
        , 0L);
    }

    @Override
    public void toast(final String msg, final boolean shortTime) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.toast(msg, shortTime);
            }

        }
        , 0L);
    }

    @Override
    public void onSendCompleted(final MissionReplyModel reply, final MissionModel receive) {
        // Moves to the main thread; the parent then calls writeDatabase, which this class sends on
        // to a background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.onSendCompleted(reply, receive);
            }

        }
        , 0L);
    }

    @Override
    public void bootNextActivity() {
        // Posted so startActivity and finish run on the main thread even when this is reached from
        // the background writeDatabase.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplyActivity_.super.bootNextActivity();
            }

        }
        , 0L);
    }

    @Override
    void connectOpenSchedule(final RequestSave save) {
        // Builds the request on a background thread; any Throwable goes to the default
        // uncaught-exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){


            public void execute() {
                try {
                    ScheduleReplyActivity_.super.connectOpenSchedule(save);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void writeDatabase(final MissionReplyModel reply, final MissionModel receive) {
        // The database writes and the answer request run off the main thread, with the same
        // handling of Throwables as connectOpenSchedule.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){


            public void execute() {
                try {
                    ScheduleReplyActivity_.super.writeDatabase(reply, receive);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Fluent builder whose setters write the same extra keys that injectExtras_ reads.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScheduleReplyActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScheduleReplyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ScheduleReplyActivity_.class);
            // Kept so startForResult can deliver the result to this fragment instead of its
            // activity.
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment start wins; otherwise an Activity context starts for a result with any
            // stored options, and any other context falls back to a plain start, from which no
            // result can come back.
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

        public ScheduleReplyActivity_.IntentBuilder_ uniqueId(String uniqueId) {
            return super.extra("EXTRA_UNIQUE_ID", uniqueId);
        }

        public ScheduleReplyActivity_.IntentBuilder_ groupId(String groupId) {
            return super.extra("EXTRA_GROUP_ID", groupId);
        }

        public ScheduleReplyActivity_.IntentBuilder_ pushMode(boolean pushMode) {
            // Passing true gives the same alerting start as the parent's push-model newIntent.
            return super.extra("EXTRA_PUSHMODE", pushMode);
        }

    }

}

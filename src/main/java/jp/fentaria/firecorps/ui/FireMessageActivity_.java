/*
 * Wires FireMessageActivity into the Android lifecycle. It injects intent extras and the telephony
 * service before the parent's onCreate, then sets the layout. Every setContentView binds views and
 * click handlers and then calls onAfterViews. Dialog, toast, progress and sendMessage calls are
 * queued onto the main thread through UiThreadExecutor, while writeDatabase runs on
 * BackgroundExecutor. It also offers a chainable IntentBuilder_ and a per-instance bean map keyed
 * by class.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FireMessageActivity_
    extends FireMessageActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * These values equal the parent's key constants, so intents built by newIntent and by
     * IntentBuilder_ are both read here.
     */
    public static final String EXTRA_GROUPSUMMARY_JSON_EXTRA = "EXTRA_GROUPSUMMARY_JSON";
    public static final String EXTRA_MISTAKE_EXTRA = "EXTRA_MODE_MISTAKE";
    public static final String EXTRA_SHIKUCHOUSON_UNIQUE_ID_EXTRA = "EXTRA_SHIKUCHOUSON_UNIQUEID";
    public static final String EXTRA_TRAINING_EXTRA = "EXTRA_MODE_TRAINING";
    /**
     * Receives this instance's view-changed listener during init_; setContentView fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object > beans_ = (new HashMap<Class<?> , Object > ());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. Swapping in this instance's notifier makes init_'s registration land
        // on it. Extras must be injected before super.onCreate decodes extraGroupsummaryJson. The
        // previous notifier is then restored, and setContentView comes last so onViewChanged and
        // onAfterViews run after the parent's setup.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_firemessage);
    }

    @Override
    public<T extends View > T internalFindViewById(int id) {
        // The return type is inferred from the caller's assignment, so a wrong view type fails at
        // the caller's cast.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        telManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners, so the fields are rebound and
        // onAfterViews runs again after every layout change.
        onViewChangedNotifier_.notifyViewChanged((this));
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged((this));
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged((this));
    }

    public static FireMessageActivity_.IntentBuilder_ intent(Context context) {
        return new FireMessageActivity_.IntentBuilder_(context);
    }

    public static FireMessageActivity_.IntentBuilder_ intent(Fragment fragmentSupport) {
        return new FireMessageActivity_.IntentBuilder_(fragmentSupport);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        // The cast is unchecked. It returns null when no bean is stored for the class, and putBean
        // replaces any earlier bean of the same class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_ .put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks the id; click listeners are attached only to
        // views that were found.
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        sendButton = ((Button) hasViews.internalFindViewById(R.id.firemessage_send));
        phoneNumber = ((TextView) hasViews.internalFindViewById(R.id.firemessage_phonenumber));
        userAddressText = ((EditText) hasViews.internalFindViewById(R.id.firemessage_addressinput));
        waningText = ((TextView) hasViews.internalFindViewById(R.id.firemessage_warning_text));
        filterView = hasViews.internalFindViewById(R.id.firemessage_filter);
        fireImage = ((ImageView) hasViews.internalFindViewById(R.id.firemessage_fireicon));
        View view_firemessage_geocoding = hasViews.internalFindViewById(R.id.firemessage_geocoding);
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FireMessageActivity_.this.clickSendMessage((view));
                }
            });
        }
        if (view_firemessage_geocoding!= null) {
            view_firemessage_geocoding.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FireMessageActivity_.this.clickGeocodingButton((view));
                }
            });
        }
        // onAfterViews runs only after every field has been bound, since it writes to those views.
        onAfterViews();
    }

    private void injectExtras_() {
        // Keys that are absent leave their fields at the defaults, false or null. Null extras
        // change nothing.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_MISTAKE_EXTRA)) {
                extraMistake = extras_.getBoolean(EXTRA_MISTAKE_EXTRA);
            }
            if (extras_.containsKey(EXTRA_SHIKUCHOUSON_UNIQUE_ID_EXTRA)) {
                extraShikuchousonUniqueId = extras_.getString(EXTRA_SHIKUCHOUSON_UNIQUE_ID_EXTRA);
            }
            if (extras_.containsKey(EXTRA_TRAINING_EXTRA)) {
                extraTraining = extras_.getBoolean(EXTRA_TRAINING_EXTRA);
            }
            if (extras_.containsKey(EXTRA_GROUPSUMMARY_JSON_EXTRA)) {
                extraGroupsummaryJson = extras_.getString(EXTRA_GROUPSUMMARY_JSON_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new intent only refreshes the extra fields; the group, area and map set up in onCreate
        // are not redone.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showShutdownDialog(final int messageResId) {
        // Each UI override queues the parent's implementation for the main thread with zero delay
        // and an empty id. The caller returns at once, so it can be called from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.showShutdownDialog((messageResId));
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.showAlertDialog((messageResId));
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.showAlertDialog((message));
            }
        }, 0L);
    }

    @Override
    public void pushProgress() {
        // writeDatabase calls this from a background thread, so both the push and the pop are
        // routed to the main thread here.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.pushProgress();
            }
        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.pushProgressMessage((message));
            }
        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.popProgress();
            }
        }, 0L);
    }

    @Override
    public void toast(final String message, final boolean isShort) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.toast((message), (isShort));
            }
        }, 0L);
    }

    @Override
    void sendMessage(final RequestSave save) {
        // Called from the confirmation dialog's click handler and from retries; the request is
        // built on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FireMessageActivity_.super.sendMessage((save));
            }
        }, 0L);
    }

    @Override
    void writeDatabase(final LocationModel loc) {
        // The database write runs off the main thread. Any Throwable is handed to the default
        // uncaught-exception handler rather than being dropped on the worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    FireMessageActivity_.super.writeDatabase((loc));
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * A chainable intent builder; its extra setters use the same key strings that injectExtras_
     * reads.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<FireMessageActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FireMessageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The intent is built from the fragment's activity, and the fragment is kept so
            // results are routed back to it.
            super(fragment.getActivity(), FireMessageActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment gets the result in its own onActivityResult. An Activity context uses
            // ActivityCompat with any stored options. Any other context starts the activity
            // without a result, and requestCode is not used.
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

        public FireMessageActivity_.IntentBuilder_ extraTraining(boolean extraTraining) {
            // Each setter returns this builder cast back to its own type, so calls chain.
            return ((FireMessageActivity_.IntentBuilder_) super.extra("EXTRA_MODE_TRAINING", extraTraining));
        }

        public FireMessageActivity_.IntentBuilder_ extraMistake(boolean extraMistake) {
            return ((FireMessageActivity_.IntentBuilder_) super.extra("EXTRA_MODE_MISTAKE", extraMistake));
        }

        public FireMessageActivity_.IntentBuilder_ extraGroupsummaryJson(String extraGroupsummaryJson) {
            return ((FireMessageActivity_.IntentBuilder_) super.extra("EXTRA_GROUPSUMMARY_JSON", extraGroupsummaryJson));
        }

        public FireMessageActivity_.IntentBuilder_ extraShikuchousonUniqueId(String extraShikuchousonUniqueId) {
            return ((FireMessageActivity_.IntentBuilder_) super.extra("EXTRA_SHIKUCHOUSON_UNIQUEID", extraShikuchousonUniqueId));
        }
    }
}

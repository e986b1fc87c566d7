/*
 * Extends GroupDetailActivity with the setup its base class relies on. onCreate first reads the
 * group summary JSON and the shikuchouson id from the launching intent and fetches the
 * TelephonyManager, then runs the base onCreate, then sets the layout, which binds the ad banner
 * and calls onAfterViews. Dialog, progress, toast and data-loading methods are overridden so that
 * the base-class body runs on the UI thread through UiThreadExecutor. The nested IntentBuilder_
 * writes extras under the same keys that injectExtras_ reads, so callers can start this screen
 * with typed setters.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupDetailActivity_ extends GroupDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key names for the two intent extras. injectExtras_ and IntentBuilder_ repeat these literals,
     * so a rename must change all three places or the value is silently dropped.
     */
    public final static String EXTRA_GROUP_SUMMARY_JSON_EXTRA = "EXTRA_GROUP_SUMMARY";
    public final static String EXTRA_SHIKUCHOUSON_UNIQUE_ID_EXTRA = "EXTRA_SHIKUCHOUSON_UNIQUEID";
    /**
     * Notifier owned by this activity. The listener registered in init_ attaches to it, and each
     * setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds one bean per class: putBean replaces any earlier entry, and getBean returns null for a
     * class never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so that the registerOnViewChangedListener
        // call in init_ attaches to it. The previous notifier is restored right after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the base onCreate already sees telManager and the intent
        // extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes last because the notification it fires binds bannarView and calls onAfterViews, so
        // onAfterViews runs only after the base onCreate has finished.
        setContentView(R.layout.activity_groupdetail);
    }

    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast. A view of the wrong type fails only where the caller uses the result,
        // such as the BannarView cast in onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies, so setting the content again rebinds bannarView and runs
        // onAfterViews a second time.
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

    public static GroupDetailActivity_.IntentBuilder_ intent(Context context) {
        return new GroupDetailActivity_.IntentBuilder_(context);
    }

    /**
     * The builder takes the fragment's activity as its context and sends startForResult through
     * the fragment.
     */
    public static GroupDetailActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new GroupDetailActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T >
    T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public<T >
    void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * If the layout has no R.id.ad view, bannarView is null when onAfterViews runs; a view of
     * another class makes the cast throw instead.
     */
    public void onViewChanged(HasViews hasViews) {
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        onAfterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // When the intent carries no extras, both fields keep their current values.
        if (extras_!= null) {
            // Each field is set only when its key is present, so an absent key leaves the earlier
            // value in place rather than clearing it.
            if (extras_.containsKey("EXTRA_GROUP_SUMMARY")) {
                extraGroupSummaryJson = extras_.getString("EXTRA_GROUP_SUMMARY");
            }
            if (extras_.containsKey("EXTRA_SHIKUCHOUSON_UNIQUEID")) {
                extraShikuchousonUniqueId = extras_.getString("EXTRA_SHIKUCHOUSON_UNIQUEID");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so the fields follow a replacement intent. Keys missing from the new
        // intent do not reset values taken from the old one.
        injectExtras_();
    }

    @Override
    public void showShutdownDialog(final int msgId) {
        // Queues the base implementation on UiThreadExecutor with zero delay, so it can be called
        // from any thread. The dialog appears from that queued task, possibly after this method
        // has returned.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.showShutdownDialog(msgId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final int msgId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.showAlertDialog(msgId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.showAlertDialog(msg);
            }
        }, 0L);
    }

    @Override
    public void pushProgress() {
        // Progress calls are queued the same way. Calls made from one thread run in the order they
        // were made, so a pop issued after a push also runs after it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.pushProgress();
            }
        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.pushProgressMessage(message);
            }
        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.popProgress();
            }
        }, 0L);
    }

    @Override
    public void toast(final String string, final boolean showAsLong) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.toast(string, showAsLong);
            }
        }, 0L);
    }

    @Override
    public void loadGroupDetailData(final RequestSave save) {
        // The request object is captured and passed unchanged to the base method on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.loadGroupDetailData(save);
            }
        }, 0L);
    }

    @Override
    protected void onReceiveDetail(final GroupDetailModel model) {
        // May be called from a worker thread. The model reaches the base handler on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupDetailActivity_.super.onReceiveDetail(model);
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<GroupDetailActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, GroupDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() is read once, here, so the builder must be created while the fragment
            // is attached.
            super(fragment.getActivity(), GroupDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment gets the result in its own onActivityResult, and an Activity context
            // starts with the stored options. Any other context cannot return a result, so the
            // request code is dropped on that path.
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
            // Returned so that the caller can chain a transition on the same context.
            return new PostActivityStarter(context);
        }

        public GroupDetailActivity_.IntentBuilder_ extraGroupSummaryJson(String groupSummaryJson) {
            // Stores the JSON under the key that injectExtras_ copies into extraGroupSummaryJson.
            return super.extra("EXTRA_GROUP_SUMMARY", groupSummaryJson);
        }

        public GroupDetailActivity_.IntentBuilder_ extraShikuchousonUniqueId(String shikuchousonUniqueId) {
            return super.extra("EXTRA_SHIKUCHOUSON_UNIQUEID", shikuchousonUniqueId);
        }

    }

}

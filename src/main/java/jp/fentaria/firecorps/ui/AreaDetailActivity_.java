/*
 * Concrete subclass that wires AreaDetailActivity into the AndroidAnnotations runtime. During
 * onCreate it registers itself for view-change notices and copies the EXTRA_AREA_ID extra into
 * extraUniqueId before the parent onCreate reads it. It then sets the layout, and the resulting
 * notice finds the banner view and calls onAfterViews. It also offers an intent builder. Several
 * UI-facing methods are overridden to pass the parent implementation to UiThreadExecutor, so calls
 * made from any thread reach the main thread.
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
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AreaDetailActivity_
    extends AreaDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds the same key string as EXTRA_AREA_ID, and the injection code reads with EXTRA_AREA_ID.
     */
    public static final String EXTRA_UNIQUE_ID_EXTRA = "EXTRA_AREA_ID";
    /**
     * Per-instance notifier. registerOnViewChangedListener adds listeners to whichever notifier is
     * current, and setContentView fires this one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store behind getBean and putBean; each class holds at most one bean, and a later
     * put replaces the earlier one.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    /**
     * The order matters. Swapping in this notifier makes init_ register into it. Extras are
     * injected before super.onCreate so loadArea sees extraUniqueId. The previous notifier is
     * restored afterwards. setContentView comes last, so onAfterViews runs after the tabs exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_areadetail);
    }

    /**
     * Unchecked cast: the caller's expected type decides T, and a mismatch surfaces as
     * ClassCastException where the result is used.
     */
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Each setContentView variant fires the notifier, so onViewChanged, and with it onAfterViews,
     * runs again on every content change.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static AreaDetailActivity_.IntentBuilder_ intent(Context context) {
        return new AreaDetailActivity_.IntentBuilder_(context);
    }

    public static AreaDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AreaDetailActivity_.IntentBuilder_(fragment);
    }

    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Runs inside onCreate, so bannarView is assigned before BaseActivity.onStart and onResume
     * read it.
     */
    public void onViewChanged(HasViews hasViews) {
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        onAfterViews();
    }

    /**
     * When there are no extras or the key is missing, extraUniqueId is left as it was, which is
     * null on a fresh instance.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(EXTRA_AREA_ID)) {
                extraUniqueId = extras_.getString(EXTRA_AREA_ID);
            }
        }
    }

    /**
     * A later setIntent updates extraUniqueId but does not reload area; that happens only on the
     * next loadArea.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AreaDetailActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AreaDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AreaDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A builder made from a fragment starts through that fragment. An Activity context uses
         * ActivityCompat with lastOptions. Any other context starts without a result, since there
         * is no activity to receive one.
         */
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
         * Stores the value under EXTRA_AREA_ID, the key that injectExtras_ reads.
         */
        public AreaDetailActivity_.IntentBuilder_ extraUniqueId(String extraUniqueId) {
            return super.extra(EXTRA_AREA_ID, extraUniqueId);
        }

    }

    /**
     * This and the following overrides share one pattern: each wraps AreaDetailActivity_.super's
     * method in a Runnable and passes it to UiThreadExecutor.runTask with zero delay. Dialogs,
     * toasts and the progress counter are therefore touched from the main thread.
     */
    public void showShutdownDialog(final int stringResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.showShutdownDialog(stringResId);
            }

        }
        , 0L);
    }

    public void showAlertDialog(final int stringResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.showAlertDialog(stringResId);
            }

        }
        , 0L);
    }

    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.showAlertDialog(message);
            }

        }
        , 0L);
    }

    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.pushProgress();
            }

        }
        , 0L);
    }

    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.pushProgressMessage(message);
            }

        }
        , 0L);
    }

    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.popProgress();
            }

        }
        , 0L);
    }

    public void toast(final String text, final boolean shortDisplay) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.toast(text, shortDisplay);
            }

        }
        , 0L);
    }

    /**
     * onAfterViews calls this override through dynamic dispatch, so the area info request also
     * starts from a task handed to the main thread.
     */
    void updateAreaInformation() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.updateAreaInformation();
            }

        }
        , 0L);
    }

    /**
     * Tab selection and fragment updates in the parent method are likewise run from a main-thread
     * task.
     */
    public void onGroupCreated() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AreaDetailActivity_.super.onGroupCreated();
            }

        }
        , 0L);
    }

}

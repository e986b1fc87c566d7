/*
 * Concrete subclass that is actually launched. It binds the ad view after the layout is set and
 * moves dialog, progress and toast calls onto the main thread. In onCreate it makes its own
 * view-change notifier current, registers itself with it, runs the base onCreate and restores the
 * previous notifier. It then sets the layout. The overridden setContentView calls back
 * onViewChanged, which binds bannarView and calls onAfterViews. IntentBuilder_ builds the intent
 * that starts this class from a Context or a support Fragment.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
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

public final class AddAreaActivity_
        extends AddAreaActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Owned by this instance and current only during onCreate. Every setContentView overload
     * notifies it, so onViewChanged runs again whenever the content view changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store keyed by class. putBean replaces any earlier bean of the same class, and getBean
     * returns null for a class never stored.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before. Registration in init_ goes
        // to whichever notifier is current, so init_ must run between this swap and the restore
        // below.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the restore, so the notifier owned by this instance still has the
        // listener. The overridden setContentView then triggers onViewChanged and onAfterViews,
        // after AddAreaActivity.onCreate has set the title.
        setContentView(R.layout.activity_addarea);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A wrong view type fails with ClassCastException where the caller
        // assigns the result.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the base call means the views from the new layout already exist when
        // onViewChanged looks them up.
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

    public static AddAreaActivity_.IntentBuilder_ intent(Context context) {
        return new AddAreaActivity_.IntentBuilder_(context);
    }

    public static AddAreaActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new AddAreaActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If the layout has no R.id.ad view, findViewById returns null and bannarView stays null.
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        onAfterViews();
    }

    @Override
    public void showShutdownDialog(final int messageResId) {
        // The base implementation is queued on the main thread with zero delay. Callers on any
        // thread return at once, and the dialog appears later.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the inherited implementation rather than this
                // override, so the task does not queue itself again.
                AddAreaActivity_.super.showShutdownDialog(messageResId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaActivity_.super.showAlertDialog(messageResId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaActivity_.super.showAlertDialog(message);
            }
        }, 0L);
    }

    @Override
    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaActivity_.super.pushProgress();
            }
        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaActivity_.super.pushProgressMessage(message);
            }
        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaActivity_.super.popProgress();
            }
        }, 0L);
    }

    @Override
    public void toast(final String message, final boolean shortToast) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaActivity_.super.toast(message, shortToast);
            }
        }, 0L);
    }

    /**
     * Builds the Intent that starts AddAreaActivity_ and chooses how to launch it, depending on
     * whether it was created from a Context or a support Fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<AddAreaActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AddAreaActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() is the context. A fragment that is not attached returns null here.
            super(fragment.getActivity(), AddAreaActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Fragment launches go through the fragment, so the result is delivered to that
            // fragment. Otherwise, an Activity context is used with any stored launch options.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot receive a result, so requestCode is
                    // dropped and the screen is started normally.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }
    }
}

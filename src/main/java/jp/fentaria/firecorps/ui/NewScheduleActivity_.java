/*
 * Subclass of NewScheduleActivity that binds views, keeps a per-class bean map and sends dialog,
 * progress and toast calls to the main thread. onCreate installs this instance's notifier only
 * while super.onCreate runs, then sets the layout. Setting the layout fires onViewChanged, which
 * binds the banner view and calls onAfterViews. IntentBuilder_ starts the screen from a Context or
 * a Fragment, with or without a request code.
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

public final class NewScheduleActivity_
    extends NewScheduleActivity
    implements HasViews, BeanHolder, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The static notifier slot is swapped so init_ registers this activity as listener on its
        // own notifier, then restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after NewScheduleActivity.onCreate, so the title is set before views are bound
        // and onAfterViews runs.
        setContentView(R.layout.activity_newschedule);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a mismatched view type surfaces as ClassCastException where the result
        // is assigned.
        return (T)findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies, so any content replacement rebinds the banner view and repeats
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

    public static NewScheduleActivity_.IntentBuilder_ intent(Context context) {
        return new NewScheduleActivity_.IntentBuilder_(context);
    }

    public static NewScheduleActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new NewScheduleActivity_.IntentBuilder_(fragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        // Returns null for an unknown class; putBean overwrites an earlier bean of the same class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // bannarView ends up null if the layout lacks a view with id ad.
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        onAfterViews();
    }

    @Override
    public void showShutdownDialog(final int message) {
        // Empty id and zero delay; wrapping lets worker threads call these UI methods.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Qualified super invokes the base body, so the call does not re-enter this
                // override.
                NewScheduleActivity_.super.showShutdownDialog(message);
            }
        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewScheduleActivity_.super.showAlertDialog(message);
            }
        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewScheduleActivity_.super.showAlertDialog(message);
            }
        }
        , 0L);
    }

    @Override
    public void pushProgress() {
        // Progress push and pop share this executor, so from one calling thread they arrive in
        // call order.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewScheduleActivity_.super.pushProgress();
            }
        }
        , 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewScheduleActivity_.super.pushProgressMessage(message);
            }
        }
        , 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewScheduleActivity_.super.popProgress();
            }
        }
        , 0L);
    }

    @Override
    public void toast(final String message, final boolean longer) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewScheduleActivity_.super.toast(message, longer);
            }
        }
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<NewScheduleActivity_.IntentBuilder_>
    {

        /**
         * Non-null only when built from a Fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewScheduleActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, because its activity becomes the builder's Context.
            super(fragment.getActivity(), NewScheduleActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment route delivers the result to the fragment; a non-Activity Context
            // cannot receive results, so requestCode is ignored there.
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
    }
}

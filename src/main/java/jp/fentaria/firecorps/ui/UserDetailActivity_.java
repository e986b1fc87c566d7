/*
 * Extends UserDetailActivity to wire up its views, saved state and threading. onCreate sets the
 * activity_userdetail layout after the base setup, and the resulting view-changed notice binds the
 * banner view and calls onAfterViews. UI-facing methods run their base version through
 * UiThreadExecutor, while the token update and both database writes run through
 * BackgroundExecutor, with any throwable handed to the default uncaught handler. incidentBooted is
 * kept in the instance Bundle, and IntentBuilder_ starts this class from a Context or a support
 * Fragment.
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
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.user.UserAdModel;
import jp.fentaria.firecorps.model.user.UserPermissionModel;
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
 * Only this class sets the layout, binds the banner and moves work between threads, so it is the
 * one to start; IntentBuilder_ targets it.
 */
public final class UserDetailActivity_ extends UserDetailActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * setContentView fires this notifier, so onViewChanged runs after each new content view.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by class; the unchecked cast in getBean holds because putBean accepts only a
     * value of the key's type.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only while init_ and super.onCreate run, so listeners
        // registered during them land on this activity's notifier; the previous one is put back
        // before the layout is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, so onAfterViews runs after the base onCreate has
        // built the tabs and started the token update.
        setContentView(R.layout.activity_userdetail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just made
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so the banner is rebound and onAfterViews, with
        // its server requests, runs again for each new content view.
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

    public static UserDetailActivity_.IntentBuilder_ intent(Context context) {
        return new UserDetailActivity_.IntentBuilder_(context);
    }

    public static UserDetailActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new UserDetailActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The banner is bound from R.id.ad before onAfterViews starts any request.
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        onAfterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity does not reopen the last incident preview.
        outState.putBoolean("incidentBooted", incidentBooted);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh start has no Bundle and keeps incidentBooted false.
        if (savedInstanceState == null) {
            return;
        }
        incidentBooted = savedInstanceState.getBoolean("incidentBooted");
    }

    @Override
    public void showShutdownDialog(final int messageId) {
        // Hands the base call to the main thread with no delay; the wrappers below follow the same
        // pattern, so background code such as updateGcmToken can call them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.showShutdownDialog(messageId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final int resId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.showAlertDialog(resId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.showAlertDialog(message);
            }
        }, 0L);
    }

    @Override
    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.pushProgress();
            }
        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.pushProgressMessage(msg);
            }
        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.popProgress();
            }
        }, 0L);
    }

    @Override
    public void toast(final String message, final boolean longTime) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.toast(message, longTime);
            }
        }, 0L);
    }

    @Override
    void sendNewGcmRegisterId(final RequestSave save) {
        // The request is always built on the main thread, including the first send from the
        // background token update and later retries.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.sendNewGcmRegisterId(save);
            }
        }, 0L);
    }

    @Override
    public void connectIncidentHistory() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.connectIncidentHistory();
            }
        }, 0L);
    }

    @Override
    public void connectUserPermissions() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.connectUserPermissions();
            }
        }, 0L);
    }

    @Override
    void connectAdView() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserDetailActivity_.super.connectAdView();
            }
        }, 0L);
    }

    @Override
    void updateGcmToken() {
        // Runs off the main thread because the base method blocks on Tasks.await; its
        // pushProgress, popProgress and sendNewGcmRegisterId calls return to the main thread
        // through the wrappers above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UserDetailActivity_.super.updateGcmToken();
                } catch (Throwable e) {
                    // A throwable, such as a failed Assert, goes to the default uncaught handler
                    // instead of being dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void accessWriteUserData(final UserPermissionModel model) {
        // Database writes run in the background; as the base methods are synchronized, permission
        // and ad writes still run one at a time when both answers arrive together.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UserDetailActivity_.super.accessWriteUserData(model);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void accessWriteUserData(final UserAdModel model) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UserDetailActivity_.super.accessWriteUserData(model);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<UserDetailActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, UserDetailActivity_.class);
        }

        /**
         * Uses the fragment's activity as context and keeps the fragment so it can receive the
         * result.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), UserDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A given fragment receives the result; otherwise an Activity context starts for a
            // result with the stored options, and any other Context starts the intent plainly,
            // dropping requestCode.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

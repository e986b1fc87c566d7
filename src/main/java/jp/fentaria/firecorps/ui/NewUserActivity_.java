/*
 * Extends NewUserActivity to bind its views, wire the next button and move several UI calls onto
 * the UI thread. During onCreate the static notifier is swapped for this instance's own notifier,
 * so init_ registers this activity on it, and the earlier notifier is restored before the layout
 * is set. Each setContentView overload then notifies that notifier, which calls onViewChanged to
 * look up the banner, container and next button and finally onAfterViews. The nested
 * IntentBuilder_ builds intents aimed at this class and starts it from a context or a fragment.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

public final class NewUserActivity_
    extends NewUserActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier that the setContentView overloads fire; it holds this activity as its listener once
     * init_ has run while it was the current static notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Store behind getBean/putBean with one object per Class key; a second putBean for the same
     * class replaces the first, and an absent key yields null.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this instance's notifier first so the registration in init_ lands on it rather
        // than on whatever notifier was current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The listener stays on onViewChangedNotifier_, which the setContentView overloads notify
        // directly, so the static notifier can be restored here.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers notifyViewChanged, so view binding and onAfterViews happen
        // here, after the parent onCreate has returned.
        setContentView(R.layout.activity_newuser);
    }

    @Override
    public <T
        extends View > T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type must match the view under the id, or a
        // ClassCastException surfaces at the assignment.
        return ((T) NewUserActivity_.this.findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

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

    public static NewUserActivity_.IntentBuilder_ intent(Context context) {
        return new NewUserActivity_.IntentBuilder_(context);
    }

    public static NewUserActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new NewUserActivity_.IntentBuilder_(fragment);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public<T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        container = ((View) hasViews.internalFindViewById(R.id.app_newuser_area));
        nextButton = ((Button) hasViews.internalFindViewById(R.id.setting_next));
        // The click listener is attached only when the layout actually contains the next button.
        if (nextButton!= null) {
            nextButton.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewUserActivity_.this.requestNext(view);
                }

            }
            );
        }
        // Runs once per notification, so each setContentView call re-binds the fields and invokes
        // onAfterViews again.
        onAfterViews();
    }

    @Override
    public void showShutdownDialog(final int resId) {
        // This and the following overrides pass the same arguments to the parent implementation
        // inside a Runnable that UiThreadExecutor runs on the UI thread with no delay, so callers
        // on any thread reach dialogs, progress, toasts and account completion there.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.showShutdownDialog(resId);
            }

        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final int resId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.showAlertDialog(resId);
            }

        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final java.lang.String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.showAlertDialog(message);
            }

        }
        , 0L);
    }

    @Override
    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.pushProgress();
            }

        }
        , 0L);
    }

    @Override
    public void pushProgressMessage(final java.lang.String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.pushProgressMessage(message);
            }

        }
        , 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.popProgress();
            }

        }
        , 0L);
    }

    @Override
    public void toast(final java.lang.String text, final boolean isLong) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.toast(text, isLong);
            }

        }
        , 0L);
    }

    @Override
    void onCompleteCreateAccount() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewUserActivity_.super.onCompleteCreateAccount();
            }

        }
        , 0L);
    }

    /**
     * Builder for intents targeting NewUserActivity_; when built from a fragment it keeps the
     * fragment so the result goes back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<NewUserActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewUserActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), NewUserActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: the fragment if one was given, else an Activity context with the
            // stored options, else a plain startActivity, where the request code is dropped and no
            // result comes back.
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

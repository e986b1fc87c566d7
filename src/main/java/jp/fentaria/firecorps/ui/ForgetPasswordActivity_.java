/*
 * Adds view wiring and main-thread dispatch on top of ForgetPasswordActivity. onCreate installs
 * this activity's own view-change notifier so that init_ registers the activity as a listener.
 * Every setContentView override then fires that notifier, and onViewChanged looks up the banner,
 * input area and send button, attaches requestSend to the button and calls onAfterViews. The
 * dialog, progress, toast and reset-completion overrides each hand the parent's implementation to
 * the UI thread. The static intent() methods return a builder that starts this activity from a
 * Context or a support Fragment.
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

/**
 * パスワード再送信Activity.
 * 
 */
public final class ForgetPasswordActivity_
    extends ForgetPasswordActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity and fired directly after each setContentView, so the listeners
     * registered during onCreate are notified even after the global notifier has been restored.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans are keyed by class, so putBean replaces any bean stored under the same class and
     * getBean returns null for a class never stored.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current. Restoring it after super.onCreate
        // limits this activity's notifier to registrations made inside init_ and super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored; this still reaches onViewChanged
        // because the overrides below call the field, not the global notifier.
        setContentView(R.layout.activity_forgetpassword);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if the view has another type, the ClassCastException appears at the
        // caller's assignment, not here.
        return ((T) findViewById(id));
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

    public static ForgetPasswordActivity_ .IntentBuilder_ intent(Context context) {
        return new ForgetPasswordActivity_ .IntentBuilder_(context);
    }

    public static ForgetPasswordActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new ForgetPasswordActivity_ .IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Runs after every setContentView. Views missing from the layout leave their fields null, and
     * onAfterViews is still called.
     */
    public void onViewChanged(HasViews hasViews) {
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        container = ((View) hasViews.internalFindViewById(R.id.app_input_area));
        sendButton = ((Button) hasViews.internalFindViewById(R.id.send_reset));
        if (sendButton!= null) {
            sendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ForgetPasswordActivity_.this.requestSend(view);
                }

            }
            );
        }
        onAfterViews();
    }

    @Override
    public void showShutdownDialog(final int message) {
        // Posts to the UI thread through UiThreadExecutor with an empty id and zero delay, so
        // callers on a background thread can show the dialog; each later override uses the same
        // pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.showShutdownDialog(message);
            }

        }
        , 0);
    }

    @Override
    public void showAlertDialog(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.showAlertDialog(message);
            }

        }
        , 0);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.showAlertDialog(message);
            }

        }
        , 0);
    }

    @Override
    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.pushProgress();
            }

        }
        , 0);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.pushProgressMessage(message);
            }

        }
        , 0);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.popProgress();
            }

        }
        , 0);
    }

    @Override
    public void toast(final String message, final boolean longTime) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.toast(message, longTime);
            }

        }
        , 0);
    }

    @Override
    public void onCompleteResetPassword() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForgetPasswordActivity_.super.onCompleteResetPassword();
            }

        }
        , 0);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ForgetPasswordActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ForgetPasswordActivity_.class);
        }

        /**
         * Uses the fragment's activity as the context, so the fragment must already be attached
         * for getActivity() to be non-null.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ForgetPasswordActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting through the fragment sends the result back to that fragment; an Activity
            // context starts with ActivityCompat and lastOptions; any other context cannot receive
            // a result, so the request code is dropped and a plain start is used.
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

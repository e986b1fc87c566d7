/*
 * Extends InvitationReceiveActivity so that its dialog, progress, toast and invitation calls run
 * on the main thread. It also binds the banner view once content is set, then calls onAfterViews.
 * No extras or saved state are handled, because the base onCreate reads the link from the intent
 * data. Since the base class reaches startInvite and toast through ordinary method calls, those
 * calls, including the listener's retries, dispatch to the queued versions here.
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
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Declared final. BeanHolder is backed by beans_, HasViews by internalFindViewById, and
 * OnViewChangedListener by onViewChanged.
 */
public final class InvitationReceiveActivity_
    extends InvitationReceiveActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds the view-change listeners and is fired from each setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-instance bean store keyed by class; a later put for the same class replaces the earlier
     * bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this notifier so that the registration in init_ attaches to it before the base
        // onCreate runs, then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // The only setup done before the base onCreate; this screen injects no extras or services.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires the listener after the layout is in place, which leads to onViewChanged and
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

    public static InvitationReceiveActivity_.IntentBuilder_ intent(Context context) {
        return new InvitationReceiveActivity_.IntentBuilder_(context);
    }

    public static InvitationReceiveActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new InvitationReceiveActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Returns null when no bean of that class has been put.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_ .put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // bannarView is null if the layout has no R.id.ad view; no click handlers are bound on
        // this screen.
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        onAfterViews();
    }

    @Override
    public  void showShutdownDialog(final int stringId) {
        // Queued to the main thread with zero delay; the caller does not wait for the dialog to
        // appear.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.showShutdownDialog(stringId);
            }

        }
        , 0);
    }

    @Override
    public  void showAlertDialog(final int stringId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.showAlertDialog(stringId);
            }

        }
        , 0);
    }

    @Override
    public  void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.showAlertDialog(message);
            }

        }
        , 0);
    }

    @Override
    public  void pushProgress() {
        // Progress push and pop are queued in call order, so a push followed by a pop still shows
        // and then removes the indicator.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.pushProgress();
            }

        }
        , 0);
    }

    @Override
    public  void pushProgressMessage(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.pushProgressMessage(msg);
            }

        }
        , 0);
    }

    @Override
    public  void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.popProgress();
            }

        }
        , 0);
    }

    @Override
    public  void toast(final String msg, final boolean isShort) {
        // The toasts in the base onCreate also come through here, so they are queued rather than
        // shown inline before the screen finishes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.toast(msg, isShort);
            }

        }
        , 0);
    }

    @Override
    void startInvite(final String inviteId, final RequestSave save) {
        // The base onCreate's call returns before the request is built; the listener, the request
        // and the progress dialog are created on a later main-thread pass, and retries take the
        // same route.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.startInvite(inviteId, save);
            }

        }
        , 0);
    }

    @Override
    void onInviteCompleted() {
        // Queued like the others, so the login screen starts on a later main-thread pass.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvitationReceiveActivity_ .super.onInviteCompleted();
            }

        }
        , 0);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<InvitationReceiveActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, InvitationReceiveActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), InvitationReceiveActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launches through the fragment when built from one, so the result returns there;
            // otherwise it uses an activity context with the stored options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-activity context cannot receive a result, so the request code is
                    // dropped.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

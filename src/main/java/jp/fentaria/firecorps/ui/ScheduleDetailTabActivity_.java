/*
 * Extends ScheduleDetailTabActivity to read the reply and finished flags from the intent before
 * the base onCreate builds its tabs, then sets the tab layout and binds the banner view. In
 * onCreate, the listener is registered and extras are injected, and then the base onCreate adds
 * the tabs. The setContentView call that follows triggers onViewChanged, which assigns bannarView
 * and calls onAfterViews. Dialog, progress and toast methods are reposted to the UI thread, and
 * IntentBuilder_ writes the same flag keys that injectExtras_ reads.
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

public final class ScheduleDetailTabActivity_ extends ScheduleDetailTabActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * These keys use the same strings as EXTRA_REPLY_FLG and EXTRA_FINISH_FLG in the base class,
     * so intents from ScheduleDetailTabActivity.newIntent fill these fields.
     */
    public final static String IS_REPLY_EXTRA = "EXTRA_REPLY_FLG";
    public final static String IS_FINISHED_EXTRA = "EXTRA_FINISH_FLG";
    /**
     * Per-instance notifier; the registration in init_ targets it because onCreate makes it the
     * current notifier first.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, init_ registers the activity on it; the previous
        // notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // This must run before super.onCreate, because the base reads isReply to decide whether to
        // add the reply tab. Injecting any later would leave the flag at false during tab setup.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the previous notifier is restored. It still reaches
        // onViewChanged, because setContentView notifies onViewChangedNotifier_ directly, and this
        // activity is registered there.
        setContentView(R.layout.activity_schedule_detail_tab);
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a mismatched type fails at the caller's assignment, and a missing
        // id returns null.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after inflation, so onViewChanged runs once per setContentView
        // call.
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

    public static ScheduleDetailTabActivity_.IntentBuilder_ intent(Context context) {
        return new ScheduleDetailTabActivity_.IntentBuilder_(context);
    }

    public static ScheduleDetailTabActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ScheduleDetailTabActivity_.IntentBuilder_(fragment);
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    @Override
    public <T> T getBean(Class<T> clazz) {
        // Returns null if no bean was put for that class; putBean with the same class overwrites
        // the earlier bean.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // bannarView may be null if the layout lacks the id; onAfterViews runs right after the
        // assignment.
        bannarView = (BannarView) hasViews.internalFindViewById(jp.fentaria.firecorps.R.id.ad);
        onAfterViews();
    }

    private void injectExtras_() {
        // An absent bundle or key leaves the flag at its previous value, which is false by
        // default.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(IS_REPLY_EXTRA)) {
                isReply = extras_.getBoolean(IS_REPLY_EXTRA);
            }
            if (extras_.containsKey(IS_FINISHED_EXTRA)) {
                isFinished = extras_.getBoolean(IS_FINISHED_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new intent refreshes only the flags. Tabs built in onCreate are not rebuilt, so a
        // changed reply flag neither adds nor removes the reply tab.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showShutdownDialog(final int messageId) {
        // The base call is posted to the UI thread with zero delay and runs after this method
        // returns. The other dialog, progress and toast overrides below work the same way.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleDetailTabActivity_.super.showShutdownDialog(messageId);
            }

        }, 0L);
    }

    @Override
    public void showAlertDialog(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleDetailTabActivity_.super.showAlertDialog(messageId);
            }

        }, 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleDetailTabActivity_.super.showAlertDialog(message);
            }

        }, 0L);
    }

    @Override
    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleDetailTabActivity_.super.pushProgress();
            }

        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleDetailTabActivity_.super.pushProgressMessage(message);
            }

        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleDetailTabActivity_.super.popProgress();
            }

        }, 0L);
    }

    @Override
    public void toast(final String text, final boolean isShort) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleDetailTabActivity_.super.toast(text, isShort);
            }

        }, 0L);
    }

    /**
     * Builder for launching this activity; isReply and isFinished store the flags under the keys
     * injectExtras_ reads.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<ScheduleDetailTabActivity_.IntentBuilder_> {

        /**
         * Non-null only after the Fragment constructor runs; in that case the result is delivered
         * to that fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScheduleDetailTabActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ScheduleDetailTabActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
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
         * Returns the builder so calls chain, for example
         * intent(ctx).isReply(true).isFinished(false).start().
         */
        public ScheduleDetailTabActivity_.IntentBuilder_ isReply(boolean isReply) {
            return ((ScheduleDetailTabActivity_.IntentBuilder_) super.extra(IS_REPLY_EXTRA, isReply));
        }

        public ScheduleDetailTabActivity_.IntentBuilder_ isFinished(boolean isFinished) {
            return ((ScheduleDetailTabActivity_.IntentBuilder_) super.extra(IS_FINISHED_EXTRA, isFinished));
        }

    }

}

/*
 * Extends the reply screen to bind its views, read the group id and provide an intent builder.
 * onCreate installs its own view-change notifier, registers itself and reads the extras before the
 * parent's onCreate. When the parent sets the layout, onViewChanged finds the banner, spinner,
 * commit button and first answer field, attaches their listeners and calls onAfterViews. The
 * previous notifier is restored afterwards. Dialog, progress, toast, spinner setup and commit
 * methods are handed to UiThreadExecutor so that the parent's versions run on the main thread.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScheduleReplySetActivity_
    extends ScheduleReplySetActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Same key as the parent's EXTRA_GROUP_ID, so intents from newIntent and from IntentBuilder_
     * both reach injectExtras_.
     */
    public final static String GROUP_ID_EXTRA = "EXTRA_GROUP_ID";
    /**
     * Owned per instance and only swapped in during onCreate, so layouts set in that window report
     * to this activity alone.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Plain map keyed by class; getBean returns null for a class that was never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ must run before super.onCreate: the parent sets the layout there, and both the
        // listener registration and the group id have to exist by then.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View>
        T internalFindViewById(int id) {
        // Unchecked cast; a view of the wrong type fails with ClassCastException where the result
        // is assigned.
        return ((T) (findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies after the layout is in place, so onViewChanged
        // always looks views up in the new layout.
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

    public static ScheduleReplySetActivity_.IntentBuilder_ intent(Context context) {
        return new ScheduleReplySetActivity_.IntentBuilder_(context);
    }

    public static ScheduleReplySetActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ScheduleReplySetActivity_.IntentBuilder_(fragment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> T getBean(Class<T> localClass) {
        return ((T) beans_ .get(localClass));
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> void putBean(Class<T> clazz, T bean) {
        beans_ .put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        bannarView = hasViews.internalFindViewById(R.id.ad);
        // Each view below is looked up and null-checked separately, so a layout missing one of
        // these ids only skips that binding.
        replySelector = hasViews.internalFindViewById(R.id.schedule_reply_selecter);
        View view_schedule_reply_commit = hasViews.internalFindViewById(R.id.schedule_reply_commit);
        if (view_schedule_reply_commit!= null) {
            view_schedule_reply_commit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleReplySetActivity_.this.clickScheduleResponse(view);
                }

            }
            );
        }
        {
            Spinner view_schedule_reply_selecter = replySelector;
            if (view_schedule_reply_selecter!= null) {
                // Both callbacks delegate to replySelected, which re-reads the selected position
                // itself.
                view_schedule_reply_selecter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onNothingSelected(AdapterView<?>adapterView) {
                        ScheduleReplySetActivity_.this.replySelected(false);
                    }

                    @Override
                    public void onItemSelected(AdapterView<?>adapterView, View view, int position, long id) {
                        ScheduleReplySetActivity_.this.replySelected(true);
                    }

                }
                );
            }
        }
        TextView view_schedule_answer1 = hasViews.internalFindViewById(R.id.schedule_answer1);
        if (view_schedule_answer1 != null) {
            // Only afterTextChanged does work, so editedAnswer1 sees the finished text. This
            // includes text written by replySelected.
            view_schedule_answer1 .addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ScheduleReplySetActivity_.this.editedAnswer1();
                }

            }
            );
        }
        // Runs last, after every field and listener above is set, because the parent's
        // onAfterViews resets the spinner, which needs replySelector.
        onAfterViews();
    }

    /**
     * Only the group id is injected. The schedule JSON stays in the intent and is read when the
     * commit button is clicked. If the key is missing, groupId keeps its previous value.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(GROUP_ID_EXTRA)) {
                groupId= extras_.getString(GROUP_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so groupId follows an intent set later.
        injectExtras_();
    }

    @Override
    public void showShutdownDialog(final int messageResId) {
        // Each override of this kind hands the parent's method to UiThreadExecutor with an empty
        // id and zero delay, so it can be called from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.showShutdownDialog(messageResId);
            }
        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.showAlertDialog(messageResId);
            }
        }
        , 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.showAlertDialog(message);
            }
        }
        , 0L);
    }

    @Override
    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.pushProgress();
            }
        }
        , 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.pushProgressMessage(message);
            }
        }
        , 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.popProgress();
            }
        }
        , 0L);
    }

    @Override
    public void toast(final String text, final boolean isLong) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.toast(text, isLong);
            }
        }
        , 0L);
    }

    @Override
    void updateSelectorsUI() {
        // Keeps the spinner and adapter changes in the parent method on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.updateSelectorsUI();
            }
        }
        , 0L);
    }

    @Override
    void connectCommitSchedule(final RequestSave save) {
        // Sends the commit through UiThreadExecutor as well, so the answer fields are read and the
        // request is built on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleReplySetActivity_.super.connectCommitSchedule(save);
            }
        }
        , 0L);
    }

    /**
     * Builds an intent for this subclass rather than the parent class; groupId is its only typed
     * extra.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScheduleReplySetActivity_.IntentBuilder_>
    {

        /**
         * Set only by the fragment constructor. When it is present, results go to that fragment
         * instead of its activity.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScheduleReplySetActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ScheduleReplySetActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses how to start the screen. A fragment gets the result itself, an Activity
            // context uses ActivityCompat with any stored options, and any other context starts it
            // without a request code, so no result comes back.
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

        public ScheduleReplySetActivity_.IntentBuilder_ groupId(String groupId) {
            // Goes through the builder's extra method, which hands back this builder for chaining,
            // for example intent(context).groupId(id).startForResult(code).
            return super.extra(GROUP_ID_EXTRA, groupId);
        }

    }

}

/*
 * Wires UserInfomationChangeActivity to its layout through the AndroidAnnotations runtime.
 * onCreate registers this instance with its own view-change notifier, and setting the content view
 * fires onViewChanged, which finds views, attaches click handlers and text watchers, and finally
 * calls onAfterViews. Activity results for the email picker are routed back to the parent class,
 * and dialog, progress and toast calls are handed to UiThreadExecutor so the parent versions run
 * on the UI thread. IntentBuilder_ starts this activity from a Context or a Fragment, with or
 * without a request code.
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
import android.widget.Button;
import android.widget.TextView;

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

public final class UserInfomationChangeActivity_ extends UserInfomationChangeActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this instance; onCreate makes it current while init_ registers this
     * activity, and the setContentView overrides notify it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-class bean store behind BeanHolder; getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so init_ registers into it, then restores
        // whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate, so base setup such as the action bar title runs before
        // views are bound and onAfterViews is called.
        setContentView(R.layout.activity_userinfomationchange);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies only after the layout is in place, so onViewChanged
        // can find the views.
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup that onViewChanged uses through the HasViews interface.
        return super.findViewById(id);
    }

    /**
     * onAfterViews reads the securitycode, role and stokerName extras from the intent these
     * builders make.
     */
    public static UserInfomationChangeActivity_.IntentBuilder_ intent(Context context) {
        return new UserInfomationChangeActivity_.IntentBuilder_(context);
    }

    public static UserInfomationChangeActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new UserInfomationChangeActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast of whatever putBean stored under that class.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    private void init_(Bundle savedInstanceState) {
        // Runs while onViewChangedNotifier_ is current, so this activity is the listener that
        // setContentView notifies.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Assigns the ad view to the inherited bannarView field.
        bannarView = (BannarView) hasViews.internalFindViewById(R.id.ad);
        // Bound before any watcher is attached, because every watcher ends in onUserInputed, and
        // that method sets this button's enabled state.
        completeButton = (Button) hasViews.internalFindViewById(R.id.userinfomationchange_complete);
        {
            View view = hasViews.internalFindViewById(R.id.pick_email);
            // Each view is null-checked, so an id missing from the layout leaves that handler
            // unattached instead of throwing.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserInfomationChangeActivity_.this.clickPickEmail(view);
                    }
                });
            }
        }
        // Pressing the complete button opens the confirmation dialog built in clickCompleteButton.
        if (completeButton != null) {
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserInfomationChangeActivity_.this.clickCompleteButton(view);
                }
            });
        }
        {
            TextView view = (TextView) hasViews.internalFindViewById(R.id.usermake_email);
            if (view != null) {
                // Only afterTextChanged does work; it also fires for text set in code, such as in
                // onAfterViews or by the email picker.
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UserInfomationChangeActivity_.this.editedEmail();
                    }
                });
            }
        }
        {
            TextView view = (TextView) hasViews.internalFindViewById(R.id.usermake_name);
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UserInfomationChangeActivity_.this.editedName();
                    }
                });
            }
        }
        {
            TextView view = (TextView) hasViews.internalFindViewById(R.id.usermake_password);
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UserInfomationChangeActivity_.this.editedPassword();
                    }
                });
            }
        }
        {
            TextView view = (TextView) hasViews.internalFindViewById(R.id.usermake_passwordcheck);
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UserInfomationChangeActivity_.this.editedPassCheck();
                    }
                });
            }
        }
        {
            // The security-code field's watcher calls editedCheck.
            TextView view = (TextView) hasViews.internalFindViewById(R.id.usermake_securitycode);
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UserInfomationChangeActivity_.this.editedCheck();
                    }
                });
            }
        }
        {
            TextView view = (TextView) hasViews.internalFindViewById(R.id.usermake_stokername);
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UserInfomationChangeActivity_.this.editedStokerName();
                    }
                });
            }
        }
        {
            // Phone edits rerun the check too, which matters for the no-change test in
            // userinfocheck.
            TextView view = (TextView) hasViews.internalFindViewById(R.id.usermake_phone_number);
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        UserInfomationChangeActivity_.this.editedPhoneNumber();
                    }
                });
            }
        }
        // Called last, so the text it sets fires the watchers attached above and gives the button
        // its first state.
        onAfterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs for every request code; REQUEST_PICK_EMAIL also puts the picked account into
        // the email field.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_EMAIL:
                pickEmailActivityResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void showShutdownDialog(final int msgResId) {
        // Posted with no delay, so the parent dialog is shown on the UI thread whichever thread
        // calls this.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserInfomationChangeActivity_.super.showShutdownDialog(msgResId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final int msgResId) {
        // Same posting pattern for the resource-id alert; the message id is captured as a final
        // value for the runnable.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserInfomationChangeActivity_.super.showAlertDialog(msgResId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserInfomationChangeActivity_.super.showAlertDialog(message);
            }
        }, 0L);
    }

    @Override
    public void pushProgress() {
        // Progress push, message and pop calls all reach the parent through the executor in the
        // same way.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserInfomationChangeActivity_.super.pushProgress();
            }
        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserInfomationChangeActivity_.super.pushProgressMessage(message);
            }
        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserInfomationChangeActivity_.super.popProgress();
            }
        }, 0L);
    }

    @Override
    public void toast(final String message, final boolean isLongToast) {
        // compliteFinish, called from the response callback, reaches the parent toast through this
        // override.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserInfomationChangeActivity_.super.toast(message, isLongToast);
            }
        }, 0L);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<UserInfomationChangeActivity_.IntentBuilder_> {

        /**
         * Set only by the Fragment constructor; it decides whether a result returns to the
         * fragment or to the activity.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, UserInfomationChangeActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context for the intent.
            super(fragment.getActivity(), UserInfomationChangeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                // With a fragment, the result goes to that fragment's onActivityResult.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // lastOptions carries any activity options set on the builder.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A plain Context cannot receive results, so the request code is dropped and
                    // the activity starts normally.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }
}

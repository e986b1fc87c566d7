/*
 * Adds view binding, click wiring and activity-result routing on top of UserLoginFragment through
 * the androidannotations notifier, and moves two steps across threads. After a successful
 * response, writeLoginDatabase runs on a background executor where the setting is updated.
 * onLoginSuccess is then posted back to the UI thread before it reaches LoginActivity. The view
 * lifecycle follows the same order as ForgetPasswordFragment_: onCreate registers, onCreateView
 * inflates, onViewCreated notifies and onViewChanged binds.
 */
package jp.fentaria.firecorps.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserLoginFragment_ extends UserLoginFragment
    implements HasViews, OnViewChangedListener, BeanHolder
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public static UserLoginFragment_ .FragmentBuilder_ builder() {
        return new UserLoginFragment_ .FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Registration inside init_ reaches this instance's notifier only because it is made
        // current here; the previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no content view is held.
        return ((contentView_ == null)?null:contentView_.<T>findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // fragment_login is inflated only when the superclass supplies no view.
            contentView_ = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Both fields are null from here until the next bind, so code that reads them must not run
        // between views.
        editUserId = null;
        editPassword = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only now, when contentView_ is set and lookups can succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        return((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T t) {
        beans_.put(clazz, t);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        editUserId = ((EditText) hasViews.internalFindViewById(R.id.login_inputuserid));
        editPassword = ((EditText) hasViews.internalFindViewById(R.id.login_inputpassword));
        View view_ = hasViews.internalFindViewById(R.id.login_start);
        View view_f = hasViews.internalFindViewById(R.id.new_account);
        View view_f1 = hasViews.internalFindViewById(R.id.login_forget);
        // Each click target is optional; a missing id simply leaves that action unwired.
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserLoginFragment_ .this.onStartLogin(view);
                }

            });
        }
        if (view_f!= null) {
            view_f.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserLoginFragment_ .this.onNewAccount(view);
                }

            });
        }
        if (view_f1!= null) {
            view_f1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserLoginFragment_ .this.onForgetPassword(view);
                }

            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, REQUEST_ACCOUNT_CREATE goes to resultNewAccount, which may start a login;
        // unknown codes fall through to the default and are ignored.
        switch (requestCode) {
            case REQUEST_ACCOUNT_CREATE:
                resultNewAccount(resultCode, data);
                break;
            case REQUEST_PASSWORD_RESET:
                resultResetPassword(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    void onLoginSuccess() {
        // Posts the original onLoginSuccess to the main thread with no delay, because in this
        // class it is reached from the background task in writeLoginDatabase.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserLoginFragment_ .super.onLoginSuccess();
            }

        }
        , 0);
    }

    @Override
    void writeLoginDatabase(final UserLoginResultModel responce) {
        // Moves the original write, and with it setting.onLogin, off the calling thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    UserLoginFragment_ .super.writeLoginDatabase(responce);
                } catch (final Throwable e) {
                    // Any failure is handed to the default uncaught-exception handler together
                    // with the worker thread, after the original finally block has already run
                    // popProgress.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, UserLoginFragment>
    {


        @Override
        public UserLoginFragment build() {
            UserLoginFragment_ fragment_ = new UserLoginFragment_ ();
            // Arguments gathered by the builder become the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

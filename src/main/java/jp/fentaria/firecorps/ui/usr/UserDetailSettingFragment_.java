/*
 * Extends UserDetailSettingFragment with its layout, click bindings, result routing and threading.
 * onCreate registers this fragment on its own OnViewChangedNotifier. onCreateView inflates
 * fragment_userdetailsetting when the superclass returns no view, and onViewCreated fires the
 * notifier so onViewChanged can look up the nine buttons and attach one click handler to each. The
 * ringtone picker result is routed by request code. loadLisenceText is moved to a background task
 * and showLisenceDialog back to the main thread, so the raw license file is read off the main
 * thread and only the dialog is shown on it.
 */
package jp.fentaria.firecorps.ui.usr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserDetailSettingFragment_
    extends UserDetailSettingFragment
    implements BeanHolder,HasViews,OnViewChangedListener
{

    /**
     * Root view used by internalFindViewById; null before onCreateView and after onDestroyView.
     */
    private View contentView_;
    /**
     * Notifier owned by this instance. It is made current during onCreate so that init_ registers
     * on it, and it is fired in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Beans keyed by class: a class never put yields null from getBean, and a second put for the
     * same class replaces the first.
     */
    private final Map<Class<? >, Object> beans_ = new HashMap<Class<? >, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved and restored after super.onCreate, so this fragment's
        // notifier is current only while its own creation runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked" ,
        "rawtypes"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            // Returns null while no view exists; findViewById below also returns null when the id
            // is absent from the layout.
            return null;
        }
        return((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A superclass view takes precedence. Otherwise the layout is inflated with attachToRoot
        // false, because the fragment manager attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_userdetailsetting, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root is cleared. No view fields are kept here; the buttons are referenced only
        // by the listeners attached to them.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Called from onCreate while this fragment's notifier is current, so the registration goes
        // onto onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must follow super.onViewCreated, since onViewChanged looks views up through
        // contentView_, which is set by now.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> clazz) {
        return((T) beans_.get(clazz));
    }

    public<T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these ids may be missing from the layout. A null lookup skips that listener, so
        // the button stays inert instead of throwing.
        View view_changeinfo = hasViews.internalFindViewById(R.id.usersetting_changeinfo);
        View view_addarea = hasViews.internalFindViewById(R.id.usersetting_addarea);
        View view_soundPlay = hasViews.internalFindViewById(R.id.soundpick_play);
        View view_soundPick = hasViews.internalFindViewById(R.id.soundpick_select);
        View view_logout = hasViews.internalFindViewById(R.id.usersetting_logout);
        View view_help = hasViews.internalFindViewById(R.id.usersetting_help);
        View view_policy = hasViews.internalFindViewById(R.id.usersetting_policy);
        View view_privacy = hasViews.internalFindViewById(R.id.usersetting_privacy);
        View view_lisence = hasViews.internalFindViewById(R.id.usersetting_lisence);
        if (view_changeinfo!= null) {
            view_changeinfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Each listener forwards the clicked view to one superclass handler; none of
                    // the shown handlers read that argument.
                    UserDetailSettingFragment_.this.clickUserinfoChange(view);
                }

            }
            );
        }
        if (view_addarea!= null) {
            view_addarea.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserDetailSettingFragment_.this.clickAddArea(view);
                }

            }
            );
        }
        if (view_soundPlay!= null) {
            view_soundPlay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserDetailSettingFragment_.this.clickSoundPlay(view);
                }

            }
            );
        }
        if (view_soundPick!= null) {
            view_soundPick.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserDetailSettingFragment_.this.clickSoundPick(view);
                }

            }
            );
        }
        if (view_logout!= null) {
            view_logout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The logout handler only opens the confirmation dialog; the server call
                    // happens when its positive button is pressed.
                    UserDetailSettingFragment_.this.clickLogoutButton(view);
                }

            }
            );
        }
        if (view_help!= null) {
            view_help.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserDetailSettingFragment_.this.clickHelpButton(view);
                }

            }
            );
        }
        if (view_policy!= null) {
            view_policy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserDetailSettingFragment_.this.clickPolicyButton(view);
                }

            }
            );
        }
        if (view_privacy!= null) {
            view_privacy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserDetailSettingFragment_.this.clickPrivacyButton(view);
                }

            }
            );
        }
        if (view_lisence!= null) {
            view_lisence.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Reaches the overridden loadLisenceText below, so the file is read on a
                    // background thread.
                    UserDetailSettingFragment_.this.clickLisenceButton(view);
                }

            }
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_PICKSOUND is dispatched here; results with any other request code reach
        // only super.onActivityResult.
        switch (requestCode) {
            case(REQUEST_PICKSOUND) :
                resultSoundPick(resultCode, data);
                break;
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, UserDetailSettingFragment>
    {


        @Override
        public UserDetailSettingFragment build() {
            UserDetailSettingFragment_ fragment_ = new UserDetailSettingFragment_();
            // args is the Bundle the builder collected. Building this subclass rather than the
            // base class is what brings in the bindings above.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    @Override
    void showLisenceDialog(final String lisence) {
        // Posted with no delay and an empty id; the dialog is built and shown on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserDetailSettingFragment_.super.showLisenceDialog(lisence);
            }

        }
        , 0);
    }

    @Override
    void loadLisenceText() {
        // The superclass body, including its pushProgress and popProgress pair, runs on a worker
        // thread, and the dialog comes back to the main thread through showLisenceDialog.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserDetailSettingFragment_.super.loadLisenceText();
                } catch (Throwable e) {
                    // A failure in the read is handed to the default uncaught handler on the
                    // worker thread, so it is handled like any uncaught exception instead of being
                    // lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}

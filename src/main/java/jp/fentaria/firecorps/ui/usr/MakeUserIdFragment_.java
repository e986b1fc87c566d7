/*
 * Binds the widgets of the user-id creation screen to the MakeUserIdFragment fields and forwards
 * their events to its handler methods. onCreate installs this fragment's own OnViewChangedNotifier
 * while init_ registers the fragment as a listener, then restores the previous notifier. Once
 * onCreateView has produced the content view, onViewCreated fires that notifier. This calls
 * onViewChanged, which looks up each widget, attaches click and text-change listeners, and finally
 * calls onAfterViews. onDestroyView clears every bound reference, so the next view creation binds
 * everything again.
 */
package jp.fentaria.firecorps.ui.usr;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.user.UserCheckResultModel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MakeUserIdFragment_
    extends MakeUserIdFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bean store for this instance, keyed by class: it holds one bean per class, and a second
     * putBean with the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public<T >T getBean(Class<T> beanClass) {
        // Unchecked cast of whatever was stored for beanClass; yields null when nothing was put
        // for that class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so this fragment's notifier is
        // installed first and the previous one is restored afterwards, keeping the registration
        // scoped to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so a lookup outside the view's
        // lifetime gives null fields instead of throwing.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent may build its own view; only when it returns null is the default layout
        // inflated, without attaching it to the container, since the fragment framework attaches
        // it.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_newuser_makeid, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the content view and every widget field so nothing keeps the destroyed hierarchy
        // alive; the next onViewChanged assigns them again.
        contentView_ = null;
        editUser = null;
        editName = null;
        editEmail = null;
        editPassword = null;
        editPasswordChecked = null;
        nextButton = null;
        kiyakuText = null;
        googleprivacytext = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the super call so the view is in place when onViewChanged looks up widgets
        // through internalFindViewById.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup may be null if the layout lacks that id; the casts assume the declared widget
        // types.
        editUser = ((EditText) hasViews.internalFindViewById(R.id.usermake_userid));
        editName = ((EditText) hasViews.internalFindViewById(R.id.usermake_name));
        editEmail = ((EditText) hasViews.internalFindViewById(R.id.usermake_email));
        editPassword = ((EditText) hasViews.internalFindViewById(R.id.usermake_password));
        editPasswordChecked = ((EditText) hasViews.internalFindViewById(R.id.usermake_passwordcheck));
        nextButton = ((Button) hasViews.internalFindViewById(R.id.setting_next));
        kiyakuText = ((TextView) hasViews.internalFindViewById(R.id.kiyaku_text));
        googleprivacytext = ((TextView) hasViews.internalFindViewById(R.id.googleprivacy_text));
        View view_pick_email = hasViews.internalFindViewById(R.id.pick_email);
        // The click handler and each text watcher below are attached only when their view exists,
        // so a missing id quietly skips that handler.
        if (view_pick_email!= null) {
            view_pick_email.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MakeUserIdFragment_.this.clickPickEmail(view);
                }

            }
            );
        }
        TextView userIdView = ((TextView) hasViews.internalFindViewById(R.id.usermake_userid));
        if (userIdView!= null) {
            userIdView.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    MakeUserIdFragment_.this.editedUserId();
                }

            }
            );
        }
        TextView userNameView = ((TextView) hasViews.internalFindViewById(R.id.usermake_name));
        if (userNameView!= null) {
            userNameView.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    MakeUserIdFragment_.this.editedName();
                }

            }
            );
        }
        TextView passwordView = ((TextView) hasViews.internalFindViewById(R.id.usermake_password));
        if (passwordView!= null) {
            passwordView.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    MakeUserIdFragment_.this.editedPassword();
                }

            }
            );
        }
        TextView passwordCheckView = ((TextView) hasViews.internalFindViewById(R.id.usermake_passwordcheck));
        if (passwordCheckView!= null) {
            passwordCheckView.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    MakeUserIdFragment_.this.editedPassCheck();
                }

            }
            );
        }
        // Called last so that onAfterViews sees every field and listener in place.
        onAfterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Request code 12547 goes to pickEmailActivityResult; any other code gets only the
        // parent's handling.
        switch (requestCode) {
            case 12547:
                pickEmailActivityResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    void onUserIdValidateComplete(final String userId, final UserCheckResultModel resp) {
        // Reposts the completion to the UI thread with no delay, so the parent's handler can touch
        // views on whichever thread the validation result arrived.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MakeUserIdFragment_.super.onUserIdValidateComplete(userId, resp);
            }

        }, 0L);
    }

    /**
     * Builder whose build creates this subclass, so the view binding above applies to the built
     * fragment, and passes on the collected arguments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MakeUserIdFragment>
    {


        @Override
        public MakeUserIdFragment build() {
            MakeUserIdFragment_ fragment_ = new MakeUserIdFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

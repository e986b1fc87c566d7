/*
 * Concrete subclass launched for group creation. It fills the area-id field from the intent, binds
 * the form views and their listeners, and moves dialog, progress and toast calls onto the main
 * thread. onCreate swaps in its own notifier, and init_ registers the listener and injects extras.
 * The base onCreate then runs, so it already sees extraAreaUniqueId. After the notifier is
 * restored, setContentView triggers onViewChanged. That method binds fields, attaches click and
 * text listeners, and finally calls onAfterViews. setIntent injects extras again, and
 * IntentBuilder_ can set the area id extra when building a launch intent.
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
import android.widget.EditText;
import android.widget.RadioGroup;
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

public final class AddGroupActivity_
        extends AddGroupActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Same string as AddGroupActivity.EXTRA_AREA_UNIQUE_ID, so intents from newIntent and from
     * this builder are read the same way.
     */
    public static final String EXTRA_AREA_UNIQUE_ID_EXTRA = "EXTRA_SHIKUCHOUSON_CODE";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listener registration in init_ goes to the current notifier. It must happen between this
        // swap and the restore after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection happens before super.onCreate because the base onCreate finishes the screen
        // when extraAreaUniqueId is empty.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The overridden setContentView notifies onViewChanged. Fields and listeners are bound
        // here, after the base onCreate has filled model from the area.
        setContentView(R.layout.fragment_addgroup);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A view of the wrong type fails with ClassCastException at the
        // caller's assignment.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the base call, so lookups in onViewChanged see the new
        // layout.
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

    public static AddGroupActivity_.IntentBuilder_ intent(Context context) {
        return new AddGroupActivity_.IntentBuilder_(context);
    }

    public static AddGroupActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new AddGroupActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Returns null for a class that putBean never stored. A second putBean for the same class
        // replaces the first.
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view id missing from the layout leaves the matching field null.
        bannarView = ((BannarView) hasViews.internalFindViewById(R.id.ad));
        groupName = ((EditText) hasViews.internalFindViewById(R.id.addgroup_name));
        permissionSelector = ((RadioGroup) hasViews.internalFindViewById(R.id.addgroup_permission));
        createButton = ((Button) hasViews.internalFindViewById(R.id.addgroup_create));
        View view_addgroup_public = hasViews.internalFindViewById(R.id.addgroup_public);
        View view_addgroup_private = hasViews.internalFindViewById(R.id.addgroup_private);

        // Each listener is attached only if its view exists, so a layout without one of them still
        // binds the rest.
        if (view_addgroup_public != null) {
            // Tapping a radio button recomputes model and the button state. These listeners react
            // to clicks, not to setChecked calls.
            view_addgroup_public.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissionPublic();
                }
            });
        }
        if (view_addgroup_private != null) {
            view_addgroup_private.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissionPrivate();
                }
            });
        }
        if (createButton != null) {
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createClicked();
                }
            });
        }

        // The name field is looked up again as a TextView to attach the watcher. Every edit, such
        // as each typed character, calls groupNameChanged and so rechecks model.valid().
        TextView textView_addgroup_name = ((TextView) hasViews.internalFindViewById(R.id.addgroup_name));
        if (textView_addgroup_name != null) {
            textView_addgroup_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    groupNameChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // onAfterViews runs last, after fields and listeners are set, so the base code can change
        // views through AQuery. Its checked(true) on the private button fires no click listener,
        // which is why it assigns model.permission directly.
        onAfterViews();
    }

    private void injectExtras_() {
        // With no extras, or no area-id key, the field keeps its earlier value, which starts out
        // null.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(EXTRA_AREA_UNIQUE_ID_EXTRA)) {
                extraAreaUniqueId = extras_.getString(EXTRA_AREA_UNIQUE_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Only the field is refreshed from the new intent. The area lookup in onCreate is not run
        // again, so model keeps the area it loaded first.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showShutdownDialog(final int messageResId) {
        // The base implementation is queued on the main thread with zero delay. The caller returns
        // before it runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the inherited method, not this override, so the
                // task does not queue itself again.
                AddGroupActivity_.super.showShutdownDialog(messageResId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddGroupActivity_.super.showAlertDialog(messageResId);
            }
        }, 0L);
    }

    @Override
    public void showAlertDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddGroupActivity_.super.showAlertDialog(message);
            }
        }, 0L);
    }

    @Override
    public void pushProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddGroupActivity_.super.pushProgress();
            }
        }, 0L);
    }

    @Override
    public void pushProgressMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddGroupActivity_.super.pushProgressMessage(message);
            }
        }, 0L);
    }

    @Override
    public void popProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddGroupActivity_.super.popProgress();
            }
        }, 0L);
    }

    @Override
    public void toast(final String message, final boolean shortToast) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddGroupActivity_.super.toast(message, shortToast);
            }
        }, 0L);
    }

    /**
     * Builds the Intent that starts AddGroupActivity_. When created from a support Fragment, it
     * also remembers that fragment for launching.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<AddGroupActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AddGroupActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is the context. A fragment that is not attached yields null
            // here.
            super(fragment.getActivity(), AddGroupActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Fragment launches deliver the result to the fragment. Otherwise, an Activity context
            // is used together with any stored launch options.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot take a result, so requestCode is
                    // ignored.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Writes the area id under the key that injectExtras_ reads. Without it, the new screen
         * closes itself in onCreate.
         */
        public AddGroupActivity_.IntentBuilder_ extraAreaUniqueId(String extraAreaUniqueId) {
            return super.extra(EXTRA_AREA_UNIQUE_ID_EXTRA, extraAreaUniqueId);
        }
    }
}

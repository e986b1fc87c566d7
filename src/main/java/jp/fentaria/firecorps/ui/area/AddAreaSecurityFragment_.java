/*
 * Extends the security-code step of area adding with view inflation, view binding, listener wiring
 * and thread dispatch. onCreate registers the fragment on its own notifier, and onCreateView keeps
 * the root view. onViewCreated then fires the notifier, so onViewChanged binds the code field,
 * labels, buttons and support links, attaches listeners and calls onAfterViews. Database writes
 * run on a background executor, and because the parent's writeDatabase ends by calling
 * onAddareaCompleteFinished, that call is queued back onto the main thread.
 */
package jp.fentaria.firecorps.ui.area;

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
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddAreaSecurityFragment_ extends AddAreaSecurityFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView; lookups give null while it is null, which is before
     * creation and after onDestroyView.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Beans keyed by class; putBean overwrites an existing entry and getBean returns null for a
     * class never stored.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our notifier is current only while init_ and super.onCreate run, so this fragment's
        // registration goes to it, and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The fragment_security layout is inflated only when the parent provides no view;
            // attachToRoot is false because the fragment manager attaches it.
            contentView_ = inflater.inflate(R.layout.fragment_security, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and bound views lets the old view tree be collected while the fragment
        // lives on; they are bound again on the next view creation.
        contentView_ = null;
        SecurityCode = null;
        kiyakuText = null;
        roleText = null;
        AreaButton=null;
        CityButton=null;
        supportPushText = null;
        supportSuiriText = null;
        enterButton = null;
        enterButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views missing from the layout come back null, and their listeners are skipped below.
        SecurityCode = ((EditText) hasViews.internalFindViewById(R.id.city_securitycode));
        kiyakuText = ((TextView) hasViews.internalFindViewById(R.id.kiyaku_text));
        roleText = ((TextView) hasViews.internalFindViewById(R.id.securitycode_role));
        AreaButton = ((Button) hasViews.internalFindViewById(R.id.securitycode_todoufuken));
        CityButton = ((Button) hasViews.internalFindViewById(R.id.securitycode_shikuchouson));
        supportPushText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_push));
        supportSuiriText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_suiri));
        enterButton = ((Button) hasViews.internalFindViewById(R.id.pickarea_enter));
        if (supportPushText != null) {
            supportPushText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaSecurityFragment_.this.clickAddareaSupport();
                }
            });
        }
        if (supportSuiriText != null) {
            supportSuiriText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaSecurityFragment_.this.clickSuiriSupport();
                }
            });
        }
        if (enterButton != null) {
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaSecurityFragment_.this.clickAddAreaSecurityButton(view);
                }
            });
        }
        // The code field is looked up again as a TextView to attach a watcher; editedSecurity runs
        // after every change to its text, while the before-change and on-change callbacks do
        // nothing.
        TextView textView = (TextView) hasViews.internalFindViewById(R.id.city_securitycode);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    AddAreaSecurityFragment_.this.editedSecurity();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        // Runs last, so the parent sees all fields bound and all listeners attached.
        onAfterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AddAreaSecurityFragment> {

        @Override
        public AddAreaSecurityFragment build() {
            // Creates this subclass so the wiring applies, with the builder's argument bundle set
            // as the fragment arguments.
            AddAreaSecurityFragment_ fragment_ = new AddAreaSecurityFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    @Override
    void onAddareaCompleteFinished() {
        // Queued with no delay onto the main thread, so the toast and activity finish happen there
        // even though the parent's writeDatabase calls this from a background task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaSecurityFragment_.super.onAddareaCompleteFinished();
            }
        }, 0);
    }

    @Override
    void writeDatabase(final UserLoginResultModel model, final RequestSave save) {
        // Called from the connect success callback, this returns at once; the parent's write runs
        // on a background thread, and any Throwable is passed to the default uncaught-exception
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AddAreaSecurityFragment_.super.writeDatabase(model, save);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void writeDatabase(final IncidentModel[] responce) {
        // Same background dispatch for the incident overload, whose parent code posts its own
        // follow-up to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AddAreaSecurityFragment_.super.writeDatabase(responce);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}

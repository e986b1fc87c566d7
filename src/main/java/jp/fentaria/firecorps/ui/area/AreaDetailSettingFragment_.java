/*
 * Subclass of AreaDetailSettingFragment that binds the area settings layout to its fields and
 * routes events into the parent's methods. onCreate registers this fragment with its own
 * OnViewChangedNotifier, and onCreateView supplies the content view. onViewCreated then fires the
 * notifier, so onViewChanged looks up the views, attaches click and text listeners, and finally
 * calls onAfterViews. removeArea is moved onto BackgroundExecutor and onRemoveAreaFinished onto
 * the UI thread, so the parent's removal work and its completion handling run on different
 * threads. onActivityResult maps two request codes to the parent's result handlers.
 */
package jp.fentaria.firecorps.ui.area;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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

public final class AreaDetailSettingFragment_ extends AreaDetailSettingFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; only listeners registered while it is the current notifier (see
     * onCreate) receive its view-changed callback.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Holds beans by class for BeanHolder; getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current so init_ registers the listener on it rather than
        // on whatever notifier was current, then restores the previous one after super.onCreate so
        // other components are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView or after onDestroyView; onViewChanged then gets null for every
        // id and skips attaching listeners.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast: a bean stored under a class is returned as that type without any check.
        return (T) beans_.get(beanClass);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent sees the result first; request codes other than the two below are ignored
        // here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12547:
                resultDeleteTikuName(resultCode, data);
                break;
            case 12548:
                resultAddGroup(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's own view takes precedence; the area settings layout is inflated only when
        // the parent returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_areasetting, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root view and the child references lets the old hierarchy be freed; they
        // are bound again on the next onViewChanged.
        contentView_ = null;
        editTikuName = null;
        addTikuButton = null;
        pushBootEnable = null;
        pushScreenEnable = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment after the parent has handled the new view, so
        // bindings happen only once the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the id is absent from the view; the null checks below then
        // leave that control without a listener.
        editTikuName = (EditText) hasViews.internalFindViewById(R.id.areasetting_tikuname);
        addTikuButton = (Button) hasViews.internalFindViewById(R.id.areasetting_addtiku);
        pushBootEnable = (CheckBox) hasViews.internalFindViewById(R.id.areasetting_pushbousai);
        pushScreenEnable = (CheckBox) hasViews.internalFindViewById(R.id.areasetting_pushscreen);
        View view_deletetiku = hasViews.internalFindViewById(R.id.areasetting_deletetiku);
        View view_addgroup = hasViews.internalFindViewById(R.id.areasetting_addgroup);
        View view_remove = hasViews.internalFindViewById(R.id.areasetting_remove);
        if (addTikuButton != null) {
            addTikuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AreaDetailSettingFragment_.this.clickTikuAdd((View) view);

                }
            });
        }
        if (view_deletetiku != null) {
            view_deletetiku.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AreaDetailSettingFragment_.this.clickTikuDelete((View) view);

                }
            });
        }
        if (view_addgroup != null) {
            view_addgroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AreaDetailSettingFragment_.this.clickAddGroup();

                }
            });
        }
        if (pushBootEnable != null) {
            pushBootEnable.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AreaDetailSettingFragment_.this.clickPushBootEnable((View) view);

                }
            });
        }
        if (pushScreenEnable != null) {
            pushScreenEnable.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AreaDetailSettingFragment_.this.clickPushScreenEnable((View) view);

                }
            });
        }
        if (view_remove != null) {
            view_remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AreaDetailSettingFragment_.this.clickAreaRemove((View) view);

                }
            });
        }
        // Same id as editTikuName, looked up again as a TextView so a watcher can be attached to
        // it.
        TextView textView_tikunametext = (TextView) hasViews.internalFindViewById(R.id.areasetting_tikuname);
        if (textView_tikunametext != null) {
            textView_tikunametext.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Called on every edit, including each typed character, so inputedTikuName
                    // runs after each change to the text.
                    AreaDetailSettingFragment_.this.inputedTikuName();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        // Runs only after all fields are bound and listeners attached, so onAfterViews can rely on
        // them.
        onAfterViews();
    }

    @Override
    void onRemoveAreaFinished() {
        // Posts the parent's handler to the UI thread with zero delay, so it can be called from a
        // background thread and still touch views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AreaDetailSettingFragment_.super.onRemoveAreaFinished();
            }
        }, 0);
    }

    @Override
    void removeArea() {
        // Runs the parent's removeArea on a background thread; any Throwable is handed to the
        // default uncaught exception handler rather than staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AreaDetailSettingFragment_.super.removeArea();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AreaDetailSettingFragment> {

        @Override
        public AreaDetailSettingFragment build() {
            // Creates this subclass, so the bindings and thread handling above apply, and passes
            // it the arguments collected by the builder.
            AreaDetailSettingFragment_ fragment_ = new AreaDetailSettingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

/*
 * Extends IncidentDetailFragment to supply its layout, bind its views and move work onto the right
 * threads. onCreate registers this object on its own view-changed notifier. After onViewCreated
 * that notifier calls onViewChanged, which looks up the view fields and calls onAfterViews.
 * updateDatas runs on a background executor, and the updateViews it calls is posted to the UI
 * thread, so the database read stays off the main thread while view changes stay on it. builder()
 * creates instances that already carry their arguments.
 */
package jp.fentaria.firecorps.ui.incident;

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

public final class IncidentDetailFragment_ extends IncidentDetailFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    public IncidentDetailFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in only around init_ and super.onCreate, so the
        // registration lands on it; the previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, since contentView_ is cleared
        // then.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence; fragment_incidentdetail is inflated only
        // when the superclass returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_incidentdetail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references lets the null check on list in updateViews skip adapter
        // work once the view is gone.
        contentView_ = null;
        historyRowRoot = null;
        responseRoot = null;
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewChanged runs only after the view exists, so its lookups can find the children.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    @SuppressWarnings({

        "unchecked"
    })
    public <T> T getBean(Class<T> beanClass) {
        // beans_ is a per-instance map keyed by class, so a class that was never put returns null.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are assigned before onAfterViews, because the refresh chain it starts reads
        // them.
        historyRowRoot = hasViews.internalFindViewById(R.id.view_history_row_root);
        responseRoot = hasViews.internalFindViewById(R.id.incident_response_root);
        list = hasViews.internalFindViewById(android.R.id.list);
        onAfterViews();
    }

    @Override
    void updateViews() {
        // Posted to the UI thread with no delay, because updateDatas calls this from a background
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentDetailFragment_.super.updateViews();
            }
        }, 0);
    }

    @Override
    public void updateDatas() {
        // Any exception thrown in the background task goes to the default uncaught-exception
        // handler instead of being dropped by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    IncidentDetailFragment_.super.updateDatas();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, IncidentDetailFragment>
    {


        @Override
        public IncidentDetailFragment build() {
            // build always returns this subclass, carrying the builder's args as its arguments, so
            // the view binding and threading here apply.
            IncidentDetailFragment_ fragment_ = new IncidentDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

/*
 * Extends IncidentSummaryFragment to inflate fragment_history_main, bind the list and its click
 * handler, and route work across threads. onCreate registers on its own notifier, and
 * onViewCreated fires onViewChanged, which finds the list, links row taps to onIncidentClicked and
 * calls onAfterViews. loadHistoryData runs on a background executor, and setupHistoryUI, where it
 * ends, is posted to the UI thread. As a result the database read happens off the main thread,
 * while incidentLogs and the adapter change on it. onActivityResult sends the detail screen's
 * result to resultIncidentDetail.
 */
package jp.fentaria.firecorps.ui.incident;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.incident.Incident;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IncidentSummaryFragment_ extends IncidentSummaryFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    public IncidentSummaryFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is installed only around init_ and super.onCreate so the
        // registration lands on it, and the previous notifier is then put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Returns null when there is no content view, either before creation or after
        // onDestroyView.
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A superclass view takes precedence; fragment_history_main is the fallback.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_history_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing list makes setupHistoryUI skip adapter work after the view is gone.
        list = null;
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

    @Override
    @SuppressWarnings({

        "unchecked"
    })
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = hasViews.internalFindViewById(android.R.id.list);
        // The click handler is attached only when the list exists; the cast holds because the
        // adapter's items are the Incident entries of incidentLogs.
        if (list!= null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onIncidentClicked(((Incident) parent.getAdapter().getItem(position)));
                }
            });
        }
        // onAfterViews uses list without a null check, so the layout must contain
        // android.R.id.list.
        onAfterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 12547 is REQUEST_OPEN_INCIDENT; all other request codes are ignored.
            case 12547:
                resultIncidentDetail(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    void setupHistoryUI(final List<Incident> incidents) {
        // Posted to the UI thread with no delay, because loadHistoryData calls this from a
        // background thread; incidents is final so the runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentSummaryFragment_.super.setupHistoryUI(incidents);
            }
        }, 0);
    }

    @Override
    public void loadHistoryData() {
        // Any exception thrown in the background task goes to the default uncaught-exception
        // handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    IncidentSummaryFragment_.super.loadHistoryData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, IncidentSummaryFragment>
    {


        @Override
        public IncidentSummaryFragment build() {
            // build always returns this subclass, carrying the builder's args, so the view binding
            // and threading here apply.
            IncidentSummaryFragment_ fragment_ = new IncidentSummaryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

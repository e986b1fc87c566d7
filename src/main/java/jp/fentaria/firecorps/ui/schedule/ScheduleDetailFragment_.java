/*
 * Subclass the fragment is instantiated as: it inflates fragment_schedule_detail when the
 * superclass returns no view, looks up views inside that root, wires the delete and copy buttons,
 * and then calls onAfterViews. It also decides where work runs. updateDatas and both database
 * methods go to BackgroundExecutor, while updateViews and both connect methods run on the UI
 * thread through UiThreadExecutor, so updateDatas reads the database off the main thread and its
 * updateViews call hops back. Call order is onCreate registering this listener, onViewCreated
 * notifying it, and onViewChanged binding clicks before loading.
 */
package jp.fentaria.firecorps.ui.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScheduleDetailFragment_
        extends ScheduleDetailFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView until onDestroyView; while it is null, every lookup returns
     * null.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Beans keyed by class; getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier only while init_ registers the listener, so the
        // registration lands here, then restores the previous notifier for other components.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins; the layout is inflated only when none is returned, with
        // attachToRoot false because the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_schedule_detail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so later lookups return null instead of touching a destroyed view hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass's onViewCreated, so onViewChanged sees the finished view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ScheduleDetailFragment_.FragmentBuilder_ builder() {
        return new ScheduleDetailFragment_.FragmentBuilder_();
    }

    @Override
    @SuppressWarnings({
            "unchecked",
    })
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Buttons missing from the layout just get no listener.
        View view_schedule_delete = hasViews.internalFindViewById(R.id.schedule_delete);
        View view_schedule_copy = hasViews.internalFindViewById(R.id.schedule_copy);
        if (view_schedule_delete != null) {
            view_schedule_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScheduleDetailFragment_.this.clickScheduleDelete(view);
                }
            });
        }
        if (view_schedule_copy != null) {
            view_schedule_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScheduleDetailFragment_.this.clickScheduleCopy(view);
                }
            });
        }
        // Called only after both listeners are bound, and it starts the background load through
        // updateDatas.
        onAfterViews();
    }

    @Override
    void updateViews() {
        // Hands the superclass update to the UI thread, since updateDatas calls it from a
        // background task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleDetailFragment_.super.updateViews();
            }
        }, 0);
    }

    @Override
    void connectDeleteSchedule(final RequestSave save) {
        // Both connect methods are moved to the UI thread because accessors such as the progress
        // dialog are UI work, and they may be called from retry callbacks.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleDetailFragment_.super.connectDeleteSchedule(save);
            }
        }, 0);
    }

    @Override
    void connectCopySchedule(final RequestSave save) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleDetailFragment_.super.connectCopySchedule(save);
            }
        }, 0);
    }

    @Override
    public void updateDatas() {
        // The database read runs on a background thread. Any Throwable is passed to the default
        // uncaught-exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ScheduleDetailFragment_.super.updateDatas();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void accessRemoveScheduleDatabase() {
        // Removal runs in the background; the superclass posts its own toast and finish back to
        // the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ScheduleDetailFragment_.super.accessRemoveScheduleDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void accessCopyScheduleDatabase() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ScheduleDetailFragment_.super.accessCopyScheduleDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * build always returns a ScheduleDetailFragment_ with the arguments gathered by the builder,
     * so the overrides above take effect.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<ScheduleDetailFragment_.FragmentBuilder_, ScheduleDetailFragment> {

        @Override
        public ScheduleDetailFragment build() {
            ScheduleDetailFragment_ fragment_ = new ScheduleDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

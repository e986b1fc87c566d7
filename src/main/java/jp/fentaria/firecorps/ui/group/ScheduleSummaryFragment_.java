/*
 * Adds to the schedule list fragment the wiring its annotations ask for. It inflates the layout,
 * finds the list and the two buttons once the view exists, binds their clicks and routes activity
 * results by request code. Methods marked for the UI thread are re-posted through
 * UiThreadExecutor, and background ones through BackgroundExecutor, before the parent's body runs.
 * A call such as connectGetSchedules therefore runs on the right thread whichever thread makes it.
 * Instances made through the nested builder get this behavior; an instance of the parent class
 * alone gets no view binding and no thread switching.
 */
package jp.fentaria.firecorps.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScheduleSummaryFragment_ extends ScheduleSummaryFragment implements BeanHolder, HasViews, OnViewChangedListener {

	/**
	 * Held from onCreateView until onDestroyView; view lookups return null while it is null.
	 */
	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in this fragment's own notifier so init_ registers with it, then restores the
		// previous notifier after super.onCreate; the restore must come after both steps.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return contentView_ == null ? null : (T) contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses a view from the parent class if it makes one; otherwise it inflates the layout
		// without attaching it to the container, since the fragment system attaches it.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_schedule_summary, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view references so the destroyed hierarchy is not kept; list stays null until
		// the next onViewChanged.
		contentView_ = null;
		list = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// Notifies only after super, so onViewChanged sees the fully created view.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public <T> T getBean(Class<T> beanClass) {
		// Unchecked cast; returns null for a class that was never stored.
		return (T) beans_.get(beanClass);
	}

	@Override
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans_.put(beanClass, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// The list is found by the platform id android.R.id.list. A button missing from the layout
		// simply gets no listener.
		list = (ListView) hasViews.internalFindViewById(android.R.id.list);
		View view_list_reload = hasViews.internalFindViewById(R.id.list_reload);
		View view_schedule_add = hasViews.internalFindViewById(R.id.schedule_add);
		if (view_list_reload != null) {
			view_list_reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickReloadButton(view);
				}
			});
		}
		if (view_schedule_add != null) {
			view_schedule_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickAddSchedule(view);
				}
			});
		}
		// Runs last, once every field is bound.
		onAfterViews();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Dispatches by request code only; each handler checks the result code itself.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SCHEDULE_CREATE:
			resultScheduleDetail(resultCode, data);
			break;
		case REQUEST_VIEW_SCHEDULE:
			resultViewSchedule(resultCode, data);
			break;
		}
	}

	@Override
	public void connectIncidentHistory(final RequestSave save) {
		// Posts the parent's body to the UI thread with no delay.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				ScheduleSummaryFragment_.super.connectIncidentHistory(save);
			}
		}, 0L);
	}

	@Override
	void connectGetSchedules(final boolean loadAll, final RequestSave save) {
		// Posting here lets background code start a fetch safely.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				ScheduleSummaryFragment_.super.connectGetSchedules(loadAll, save);
			}
		}, 0L);
	}

	@Override
	void updateSchedulesUI() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				ScheduleSummaryFragment_.super.updateSchedulesUI();
			}
		}, 0L);
	}

	@Override
	void accessWriteSchedule(final ScheduleModel[] response, final Date updatedTime) {
		// Runs the parent's body on a background thread; any Throwable goes to the default
		// uncaught exception handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					ScheduleSummaryFragment_.super.accessWriteSchedule(response, updatedTime);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void listSchedules() {
		// Same background dispatch; the parent's body then posts updateSchedulesUI itself.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					ScheduleSummaryFragment_.super.listSchedules();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void loadlistSchedules() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					ScheduleSummaryFragment_.super.loadlistSchedules();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void connectOpenSchedule(final RequestSave save, final ScheduleItem item) {
		// Same dispatch, so the open notice is set up off the UI thread.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					ScheduleSummaryFragment_.super.connectOpenSchedule(save, item);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ScheduleSummaryFragment> {

		@Override
		public ScheduleSummaryFragment build() {
			// Builds this subclass rather than the parent and attaches the collected arguments.
			ScheduleSummaryFragment_ fragment_ = new ScheduleSummaryFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}

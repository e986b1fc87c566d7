/*
 * Subclass that binds the views, wires the clicks and moves the base class's work onto the right
 * threads with AndroidAnnotations helpers. onCreate registers this instance as a view-changed
 * listener through a temporarily swapped notifier. onViewCreated then fires it, so onViewChanged
 * looks up the views, sets click listeners and finally calls onAfterViews. loadAreaData runs on a
 * background executor, while updateInfomationUI and updateTikuListUI are posted to the UI thread,
 * so the base load-then-update chain crosses threads. onDestroyView drops the view references, and
 * FragmentBuilder_ creates instances carrying arguments.
 */
package jp.fentaria.firecorps.ui.area;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

public final class AreaDetailFragment_
        extends AreaDetailFragment
        implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Per-instance notifier that collects the listeners registered during onCreate and is fired
     * from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registration in init_ land here;
        // restoring the previous one afterwards leaves the global notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View > T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, so lookups return null at those times.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may supply its own view; the fragment_areadetail layout is inflated only
        // when it returns null.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_areadetail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With tikuList cleared, a background load that finishes after the view is gone reaches
        // the base updateTikuListUI and returns early instead of touching old views.
        contentView_ = null;
        tikuList = null;
        tikuEmptyText = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must follow super so the content view exists; this triggers onViewChanged below.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AreaDetailFragment_.FragmentBuilder_ builder() {
        return new AreaDetailFragment_.FragmentBuilder_();
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T >T getBean(Class<T> clazz) {
        // Unchecked cast; returns null when no bean was stored for the class.
        return ((T) beans_.get(clazz));
    }

    public <T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tikuList = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        tikuEmptyText = ((TextView) hasViews.internalFindViewById(R.id.areadetail_tikuempty));
        View view_addarea_suppport_push = hasViews.internalFindViewById(R.id.addarea_suppport_push);
        final View view_addarea_suppport_suiri = hasViews.internalFindViewById(R.id.addarea_suppport_suiri);
        // Null checks let a layout without these views still bind the rest.
        if (view_addarea_suppport_push!= null) {
            view_addarea_suppport_push.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickAddareaSupport();
                }

            }
            );
        }
        if (view_addarea_suppport_suiri!= null) {
            view_addarea_suppport_suiri.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickSuiriSupport();
                }

            }
            );
        }
        // Called last so the views above are already assigned; the updateInfomationUI it triggers
        // is itself posted to the UI thread.
        onAfterViews();
    }

    @Override
    public void updateInfomationUI() {
        // Posted with zero delay, so even when called on the UI thread it runs after the current
        // message completes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AreaDetailFragment_.super.updateInfomationUI();
            }

        }
        , 0);
    }

    @Override
    void updateTikuListUI() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AreaDetailFragment_.super.updateTikuListUI();
            }

        }
        , 0);
    }

    @Override
    void loadAreaData() {
        // The base loadAreaData calls updateTikuListUI, which this class overrides, so the DB read
        // happens here and the list update is posted back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AreaDetailFragment_.super.loadAreaData();
                } catch (Throwable e) {
                    // Any throwable from the load, such as a DB error, is handed to the default
                    // uncaught-exception handler on the background thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder< AreaDetailFragment_.FragmentBuilder_ , AreaDetailFragment >
    {


        @Override
        public AreaDetailFragment build() {
            // Returns this subclass so the view binding and threading apply, with the arguments
            // collected by the builder.
            AreaDetailFragment_ fragment_ = new AreaDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

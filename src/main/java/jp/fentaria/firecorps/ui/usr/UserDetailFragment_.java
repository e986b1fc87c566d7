/*
 * Wraps UserDetailFragment so that its view lookups, list clicks, activity results and threading
 * are wired in without the base class doing it itself. onCreate registers the fragment on its own
 * OnViewChangedNotifier. Once the view exists, onViewCreated fires that notifier, which calls
 * onViewChanged to bind areaList and noAreaText, attach the row click handler and then run
 * onAfterViews. The two load methods are moved onto a background executor under the serial
 * "userDetail", and the two UI update methods are posted to the main thread, so the loaders can
 * call the update methods from their worker thread.
 */
package jp.fentaria.firecorps.ui.usr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.area.Area;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserDetailFragment_
    extends UserDetailFragment
    implements BeanHolder,HasViews,OnViewChangedListener
{

    /**
     * Root view from onCreateView; every lookup goes through it, and it is cleared in
     * onDestroyView, so internalFindViewById returns null while no view exists.
     */
    private View contentView_;
    /**
     * Notifier owned by this instance: onCreate makes it the current one so that init_ registers
     * this fragment on it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Beans keyed by class. getBean returns null for a class that was never put, and putting the
     * same class again replaces the earlier bean.
     */
    private final Map<Class<? >, Object> beans_ = new HashMap<Class<? >, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps in this fragment's notifier and returns the one that was current,
        // so the registration in init_ lands here. Restoring the previous notifier after
        // super.onCreate leaves the shared current notifier as it was before this call.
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
            return null;
        }
        // Unchecked cast: the caller's T must match the real view type, or a ClassCastException
        // surfaces where the result is assigned.
        return((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins. The layout is inflated only when it returns
        // null, with attachToRoot false because the fragment manager adds the returned view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_userdetail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and the bound views lets them be collected while the fragment outlives
        // its view; onViewChanged binds them again on the next onViewCreated.
        contentView_ = null;
        areaList = null;
        noAreaText = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come after super.onViewCreated, since onViewChanged reads views through
        // contentView_, which onCreateView has set by then.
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
        // android.R.id.list is the framework id. Either lookup yields null when the layout has no
        // such view, and the click binding below is then skipped.
        areaList = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        noAreaText = hasViews.internalFindViewById(R.id.userinfo_noarea);
        ListView view_areaList = areaList;
        if (view_areaList!= null) {
            view_areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter item at the tapped position is cast to Area, so the list's
                    // adapter must hold Area objects.
                    UserDetailFragment_.this.areaRowClicked(((Area) parent.getAdapter().getItem(position)));
                }

            }
            );
        }
        // Runs only after the views are bound and the click handler is attached, so onAfterViews
        // can rely on both.
        onAfterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12548 is routed to viewAreaResult; any other code reaches only the
        // superclass.
        switch (requestCode) {
            case 12548 :
                viewAreaResult(resultCode, data);
                break;
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, UserDetailFragment>
    {


        @Override
        public UserDetailFragment build() {
            UserDetailFragment_ fragment_ = new UserDetailFragment_();
            // args is the Bundle collected by the builder and becomes the fragment's arguments.
            // The instance is the subclass, so all the wiring above is in place.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    @Override
    void updateUserDetailUI() {
        // Posts the superclass body to the main thread with no delay and an empty id, so a call
        // from a background loader still touches views on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserDetailFragment_.super.updateUserDetailUI();
            }

        }
        , 0);
    }

    @Override
    void updateRelationAreaUI(final List<Area> areas) {
        // areas is captured as final for the runnable, and the same list reference reaches the
        // superclass on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserDetailFragment_.super.updateRelationAreaUI(areas);
            }

        }
        , 0);
    }

    @Override
    void loadSelfDetail() {
        // The superclass body runs on a background thread, after the areas' load of the same serial.
        // Any Throwable is passed to the default uncaught handler rather than dying silently in the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "userDetail") {


            @Override
            public void execute() {
                try {
                    UserDetailFragment_.super.loadSelfDetail();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void loadUserRelationArea() {
        // Uses the same serial "userDetail" as loadSelfDetail, so the executor runs the two loads
        // one at a time in the order they are submitted rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "userDetail") {


            @Override
            public void execute() {
                try {
                    UserDetailFragment_.super.loadUserRelationArea();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}

/*
 * Subclass that makes ActionEventMapInterfaceFragment usable: it inflates fragment_mapactionevent,
 * binds reloadButton and its click handler, and moves the marker and database methods onto other
 * threads. During onCreate it registers itself with a private OnViewChangedNotifier. onViewCreated
 * then fires that notifier, so onViewChanged can look up views through internalFindViewById on the
 * stored content view. Map and marker methods are handed to UiThreadExecutor, while loading and
 * database writes go to BackgroundExecutor; each override calls the parent's version inside its
 * task. builder() creates instances of this subclass carrying the builder's arguments.
 */
package jp.fentaria.firecorps.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActionEventMapInterfaceFragment_
        extends ActionEventMapInterfaceFragment
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Receives this fragment's registration in onCreate and is fired in onViewCreated, so view
     * binding happens only after the layout exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The view returned from onCreateView. internalFindViewById searches it, and onDestroyView
     * clears it.
     */
    private android.view.View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The static current notifier is swapped for this fragment's own before init_, so the
        // registration lands in onViewChangedNotifier_. It is restored afterwards so other
        // components keep theirs.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no content view exists, such as before onCreateView or after
        // onDestroyView, and onViewChanged then leaves reloadButton null.
        return (contentView_ == null) ? null : ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating fragment_mapactionevent only when the parent's onCreateView
        // returns null.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_mapactionevent, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed views be released and makes
        // setReloadButtonVisible skip the button until views are bound again.
        contentView_ = null;
        reloadButton = null;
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
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast of whatever putBean stored under clazz; returns null when nothing was
        // stored.
        return ((T) beans_.get(clazz));
    }

    public <T> void putBean(Class<T> clazz, T t) {
        beans_.put(clazz, t);
    }

    public void onViewChanged(HasViews hasViews) {
        // Looks up the button through internalFindViewById and routes its clicks to
        // clickReloadButton, whose own guards decide whether a reload starts.
        reloadButton = ((Button) hasViews.internalFindViewById(R.id.mapedit_reload));
        if (reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionEventMapInterfaceFragment_.this.clickReloadButton(view);
                }
            });
        }
    }

    @Override
    void updateMarkerVisible() {
        // Hands the parent's call to UiThreadExecutor with no delay so map objects are touched on
        // the main thread. The same pattern repeats for the marker methods below.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.updateMarkerVisible();
            }
        }, 0L);
    }

    @Override
    void refreshMarkerVisible() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.refreshMarkerVisible();
            }
        }, 0L);
    }

    @Override
    public void update(final Incident incident, final MissionModel missionModel, final LocationModel locationModel) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.update(incident, missionModel, locationModel);
            }
        }, 0L);
    }

    @Override
    public void loadLocationMarker(final boolean isAnimate, final CameraPosition cameraPosition, final ReloadMapDataListener reloadMapDataListener) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.loadLocationMarker(isAnimate, cameraPosition, reloadMapDataListener);
            }
        }, 0L);
    }

    @Override
    void clearGeohashMarkers() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.clearGeohashMarkers();
            }
        }, 0L);
    }

    @Override
    void loadBousaiMarkers(final List<String> geohashs, final ReloadMapDataListener reloadMapDataListener) {
        // This overload, which takes geohashes, runs on the main thread, while the overload that
        // takes only a listener, further down, runs in the background.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.loadBousaiMarkers(geohashs, reloadMapDataListener);
            }
        }, 0L);
    }

    @Override
    void loadBousaiMarkersSuppment(final List<String> geohashs) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.loadBousaiMarkersSuppment(geohashs);
            }
        }, 0L);
    }

    @Override
    void showMarker(final MarkerGroup markers) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.showMarker(markers);
            }
        }, 0L);
    }

    @Override
    void removeMarker(final MarkerGroup markers) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActionEventMapInterfaceFragment_.super.removeMarker(markers);
            }
        }, 0L);
    }

    @Override
    void loadBousaiMarkers(final ReloadMapDataListener reloadMapDataListener) {
        // Runs on a BackgroundExecutor thread, so onResume and the other callers of this method do
        // not block the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActionEventMapInterfaceFragment_.super.loadBousaiMarkers(reloadMapDataListener);
                } catch (Throwable e) {
                    // Any failure from the parent method is passed to the default uncaught
                    // exception handler, since the background task has no caller to throw to.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void writeDatabase(final MarkerObjectModel[] responce, final ReloadMapDataListener reloadMapDataListener) {
        // Database writes run as background tasks with the same error routing, and
        // reloadMapDataListener is forwarded to the parent's writeDatabase as given.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActionEventMapInterfaceFragment_.super.writeDatabase(responce, reloadMapDataListener);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void writeDatabaseSuppment(final MarkerObjectModel[] responce) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActionEventMapInterfaceFragment_.super.writeDatabaseSuppment(responce);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void resetWriteDatabaseSuppment(final MarkerObjectModel[] responces) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActionEventMapInterfaceFragment_.super.resetWriteDatabaseSuppment(responces);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ActionEventMapInterfaceFragment>
    {


        @Override
        public ActionEventMapInterfaceFragment build() {
            // Always creates this subclass and attaches the builder's collected arguments before
            // returning it as the parent type.
            ActionEventMapInterfaceFragment_ fragment_ = new ActionEventMapInterfaceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

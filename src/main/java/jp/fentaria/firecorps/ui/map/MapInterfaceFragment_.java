/*
 * Wraps the parent read-only map fragment with lifecycle hooks and thread dispatch, without
 * binding widgets or saving state. onCreate installs this fragment's own OnViewChangedNotifier
 * around the parent's onCreate, onCreateView stores whatever root the parent returns, and
 * onViewCreated fires the notifier. Marker display and data updates are re-posted to the main
 * thread through UiThreadExecutor. Data loads and database writes run on BackgroundExecutor, with
 * any throwable handed to the default uncaught-exception handler. The builder creates this
 * subclass and sets the collected arguments on it.
 */
package jp.fentaria.firecorps.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapInterfaceFragment_
    extends MapInterfaceFragment
    implements BeanHolder, HasViews
{

    /**
     * Installed as the current notifier during onCreate and fired from onViewCreated; this class
     * registers no listener with it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view used by internalFindViewById; null before onCreateView and after onDestroyView.
     */
    private View contentView_;
    /**
     * Bean store keyed by class, holding at most one value per class.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped around the parent's onCreate and restored afterwards, so
        // registrations elsewhere go back to the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Returns null rather than throwing when no view exists.
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no fallback layout here: if the parent returns null, contentView_ stays null
        // and every lookup returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root is cleared because this class binds no widget fields.
        contentView_ = null;
    }

    /**
     * Empty: no listener registration and no saved-state restore happen in this class.
     */
    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only listeners added while this notifier was installed in onCreate, since this
        // class adds none itself.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The Builder for the {@link MapInterfaceFragment} fragment.
     */
    public static FragmentBuilder_ builder() {
        return new MapInterfaceFragment_.FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Unchecked cast; an absent class key gives null.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        // A later put for the same class replaces the earlier value.
        beans_.put(key, value);
    }

    @Override
    void updateMarkerVisible() {
        // Posts the parent's method to the main thread with zero delay and does not wait for it;
        // every method through removeMarker follows this pattern.
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.updateMarkerVisible();
                    }

                }
            , 0);
    }

    @Override
    void refreshMarkerVisible() {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.refreshMarkerVisible();
                    }

                }
            , 0);
    }

    @Override
    public void update(final Incident incident, final MissionModel mission, final LocationModel location) {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.update(incident, mission, location);
                    }

                }
            , 0);
    }

    @Override
    public void loadLocationMarker(final boolean isInit, final CameraPosition position, final ReloadMapDataListener listener) {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.loadLocationMarker(isInit, position, listener);
                    }

                }
            , 0);
    }

    @Override
    void clearGeohashMarkers() {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.clearGeohashMarkers();
                    }

                }
            , 0);
    }

    @Override
    void loadBousaiMarkers(final List<String> geohashs, final ReloadMapDataListener listener) {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        // This List overload runs on the main thread, unlike the listener-only
                        // overload below, which runs in the background.
                        MapInterfaceFragment_.super.loadBousaiMarkers(geohashs, listener);
                    }

                }
            , 0);
    }

    @Override
    void loadBousaiMarkersSuppment(final List<String> geohashs) {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.loadBousaiMarkersSuppment(geohashs);
                    }

                }
            , 0);
    }

    @Override
    void showMarker(final MarkerGroup group) {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.showMarker(group);
                    }

                }
            , 0);
    }

    @Override
    void removeMarker(final MarkerGroup group) {
        UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        MapInterfaceFragment_.super.removeMarker(group);
                    }

                }
            , 0);
    }

    @Override
    void loadBousaiMarkers(final ReloadMapDataListener listener) {
        // Runs the parent's method on a background thread without waiting; the database write
        // methods below are wrapped the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


                    @Override
                    public void execute() {
                        try {
                            MapInterfaceFragment_.super.loadBousaiMarkers(listener);
                        } catch (Throwable e) {
                            // Any throwable goes to the process-wide default handler, so failures
                            // are reported there rather than only ending the task.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                }
            );
    }

    @Override
    void writeDatabase(final MarkerObjectModel[] responce, final ReloadMapDataListener listener) {
        // The array reference crosses to the background thread as given, so it should stay
        // unchanged until the write finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


                    @Override
                    public void execute() {
                        try {
                            MapInterfaceFragment_.super.writeDatabase(responce, listener);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                }
            );
    }

    @Override
    void writeDatabaseSuppment(final MarkerObjectModel[] responce) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


                    @Override
                    public void execute() {
                        try {
                            MapInterfaceFragment_.super.writeDatabaseSuppment(responce);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                }
            );
    }

    @Override
    void resetWriteDatabaseSuppment(final MarkerObjectModel[] responce) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


                    @Override
                    public void execute() {
                        try {
                            MapInterfaceFragment_.super.resetWriteDatabaseSuppment(responce);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                }
            );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MapInterfaceFragment>
    {


        @Override
        public MapInterfaceFragment build() {
            // Builds this subclass so the lifecycle and thread wiring apply; args gathered by the
            // builder become the fragment's arguments.
            MapInterfaceFragment_ fragment_ = new MapInterfaceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

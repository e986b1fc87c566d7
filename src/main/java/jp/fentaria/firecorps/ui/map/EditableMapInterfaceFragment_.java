/*
 * Wraps the parent editable-map fragment with lifecycle wiring, widget binding, saved state and
 * thread dispatch. onCreate installs this fragment's own OnViewChangedNotifier, registers the
 * fragment as its listener and restores addButtonHelpBooted. onCreateView keeps the root view,
 * falling back to inflating fragment_mapedit. onViewCreated fires the notifier, so onViewChanged
 * binds the widgets, attaches click handlers and calls onAfterViews. Most overridden methods
 * re-post the parent's call to the main thread through UiThreadExecutor; data loads, database
 * writes and permission or add/remove access run on BackgroundExecutor instead. Any throwable from
 * a background task goes to the default uncaught-exception handler.
 */
package jp.fentaria.firecorps.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.db.map.MarkerObject;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.model.user.UserPermissionModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditableMapInterfaceFragment_
  extends EditableMapInterfaceFragment
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Made the current notifier during onCreate, so listeners registered then (this fragment,
   * through init_) are called when onViewCreated fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Root view from onCreateView and the base for every internalFindViewById lookup; null before
   * the view exists and again after onDestroyView.
   */
  private View contentView_;
  /**
   * Bean store keyed by class, so it holds at most one value per class.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping the static current notifier first makes the registration inside init_ land in this
    // fragment's own notifier; the previous one is restored after the parent's onCreate so
    // registrations elsewhere go back to it.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate, so addButtonHelpBooted is already restored when the
    // parent's onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    View view = contentView_;
    // Returns null instead of throwing when no view exists; every binding in onViewChanged then
    // yields null and skips its click handler.
    if (view == null) {
      return null;
    }
    return (T) view.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent's view is used if it returns one; otherwise fragment_mapedit is inflated with
    // attachToRoot false, because the fragment manager adds the returned view to the container
    // itself.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_mapedit, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Clears the root and every bound widget so the destroyed hierarchy is not held until the next
    // onCreateView; onViewChanged binds fresh widgets for the new view.
    super.onDestroyView();
    contentView_ = null;
    editStartButton = null;
    mapeditSelectAreaRoot = null;
    mapSelector = null;
    iconSelector = null;
    commitButton = null;
    reloadButton = null;
  }

  private void init_(Bundle savedInstanceState) {
    // Registers with whichever notifier onCreate installed, which is why init_ is called only from
    // inside onCreate.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    restoreSavedInstanceState_(savedInstanceState);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A lookup gives null when the layout lacks that id; the null checks below then leave that
    // button without a handler instead of failing.
    editStartButton = ((Button) hasViews.internalFindViewById(R.id.mapedit_start));
    mapeditSelectAreaRoot = ((ViewGroup) hasViews.internalFindViewById(R.id.mapedit_areaselect_root));
    // Both spinners are bound here but receive no listener in this class.
    mapSelector = ((Spinner) hasViews.internalFindViewById(R.id.mapedit_area));
    iconSelector = ((Spinner) hasViews.internalFindViewById(R.id.mapedit_icon));
    commitButton = ((Button) hasViews.internalFindViewById(R.id.mapedit_commit));
    reloadButton = ((Button) hasViews.internalFindViewById(R.id.mapedit_reload));
    {
      View view = editStartButton;
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            EditableMapInterfaceFragment_.this.clickEditButton(view);
          }
        });
      }
    }
    {
      View view = commitButton;
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            EditableMapInterfaceFragment_.this.clickCommitButton(view);
          }
        });
      }
    }
    {
      View view = reloadButton;
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            EditableMapInterfaceFragment_.this.clickReloadButton(view);
          }
        });
      }
    }
    // Called last so the parent's setup sees every widget field assigned and the three click
    // handlers attached.
    onAfterViews();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // After the parent's onViewCreated, runs the listeners registered in onCreate; contentView_ is
    // already set here because onCreateView returns before onViewCreated is called.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one read in restoreSavedInstanceState_ for the flag to survive
    // recreation.
    outState.putBoolean("addButtonHelpBooted", addButtonHelpBooted);
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    // Null on first creation: nothing to restore, so the field keeps its initial value.
    if (savedInstanceState == null) {
      return ;
    }
    // getBoolean yields false when the bundle lacks the key.
    addButtonHelpBooted = savedInstanceState.getBoolean("addButtonHelpBooted");
  }

  /**
   * The Builder for the {@link EditableMapInterfaceFragment} fragment.
   */
  public static FragmentBuilder_ builder() {
    return new EditableMapInterfaceFragment_.FragmentBuilder_();
  }

  @Override
  public <T> T getBean(Class<T> key) {
    // Unchecked cast; a class that was never put gives null.
    return (T) beans_.get(key);
  }

  @Override
  public <T> void putBean(Class<T> key, T value) {
    // A second put for the same class replaces the earlier value.
    beans_.put(key, value);
  }

  @Override
  void updateMarkerVisible() {
    // Posts the parent's method to the main thread with zero delay and does not wait for it, so
    // callers on any thread may use it; every method down to connectSuiriList follows this
    // pattern.
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.updateMarkerVisible();
          }

        }
      , 0);
  }

  @Override
  void refreshMarkerVisible() {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.refreshMarkerVisible();
          }

        }
      , 0);
  }

  @Override
  public void update(final Incident incident, final MissionModel mission, final LocationModel location) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.update(incident, mission, location);
          }

        }
      , 0);
  }

  @Override
  public void loadLocationMarker(final boolean isInit, final CameraPosition position, final ReloadMapDataListener listener) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.loadLocationMarker(isInit, position, listener);
          }

        }
      , 0);
  }

  @Override
  void clearGeohashMarkers() {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.clearGeohashMarkers();
          }

        }
      , 0);
  }

  @Override
  void loadBousaiMarkers(final List<String> geohashs, final ReloadMapDataListener listener) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            // This List overload goes to the main thread, while the listener-only overload further
            // down runs on a background thread.
            EditableMapInterfaceFragment_.super.loadBousaiMarkers(geohashs, listener);
          }

        }
      , 0);
  }

  @Override
  void loadBousaiMarkersSuppment(final List<String> geohashs) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.loadBousaiMarkersSuppment(geohashs);
          }

        }
      , 0);
  }

  @Override
  void showMarker(final MarkerGroup group) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.showMarker(group);
          }

        }
      , 0);
  }

  @Override
  void removeMarker(final MarkerGroup group) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.removeMarker(group);
          }

        }
      , 0);
  }

  @Override
  public void updateUserPermission() {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.updateUserPermission();
          }

        }
      , 0);
  }

  @Override
  void receiveUserPermission(final UserPermissionModel responce) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            // Arrives on the main thread even when invoked from the background permission access
            // below.
            EditableMapInterfaceFragment_.super.receiveUserPermission(responce);
          }

        }
      , 0);
  }

  @Override
  void connectCommitMarker(final RequestSave requset) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.connectCommitMarker(requset);
          }

        }
      , 0);
  }

  @Override
  void addMarker(final MarkerObjectModel responce) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.addMarker(responce);
          }

        }
      , 0);
  }

  @Override
  void connectRemoveMarker(final MarkerObject object, final RequestSave requset) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.connectRemoveMarker(object, requset);
          }

        }
      , 0);
  }

  @Override
  void showCommitHelpDialog() {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.showCommitHelpDialog();
          }

        }
      , 0);
  }

  @Override
  void connectSuiriList(final String shichouson, final RequestSave commitObject) {
    UiThreadExecutor.runTask("", new Runnable() {


          @Override
          public void run() {
            EditableMapInterfaceFragment_.super.connectSuiriList(shichouson, commitObject);
          }

        }
      , 0);
  }

  @Override
  void loadBousaiMarkers(final ReloadMapDataListener listener) {
    // Runs the parent's method on a background thread without waiting; the same wrapping applies
    // to every method down to accessRemoveDatabase.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


          @Override
          public void execute() {
            try {
              EditableMapInterfaceFragment_.super.loadBousaiMarkers(listener);
            } catch (Throwable e) {
              // Passes any throwable to the process-wide default handler, so a failure in the task
              // is reported there rather than only ending the task.
              Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          }

        }
      );
  }

  @Override
  void writeDatabase(final MarkerObjectModel[] responce, final ReloadMapDataListener listener) {
    // The array reference is handed to the background thread as given, so callers should not
    // change it while the write is pending.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


          @Override
          public void execute() {
            try {
              EditableMapInterfaceFragment_.super.writeDatabase(responce, listener);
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
              EditableMapInterfaceFragment_.super.writeDatabaseSuppment(responce);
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
              EditableMapInterfaceFragment_.super.resetWriteDatabaseSuppment(responce);
            } catch (Throwable e) {
              Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          }

        }
      );
  }

  @Override
  void accessUserPermission() {
    // Background counterpart of updateUserPermission and receiveUserPermission, which run on the
    // main thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


          @Override
          public void execute() {
            try {
              EditableMapInterfaceFragment_.super.accessUserPermission();
            } catch (Throwable e) {
              Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          }

        }
      );
  }

  @Override
  void accessAddDatabase(final MarkerObjectModel responce) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


          @Override
          public void execute() {
            try {
              EditableMapInterfaceFragment_.super.accessAddDatabase(responce);
            } catch (Throwable e) {
              Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          }

        }
      );
  }

  @Override
  void accessRemoveDatabase(final MarkerObject object) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


          @Override
          public void execute() {
            try {
              EditableMapInterfaceFragment_.super.accessRemoveDatabase(object);
            } catch (Throwable e) {
              Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          }

        }
      );
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, EditableMapInterfaceFragment>
  {


    @Override
    public EditableMapInterfaceFragment build() {
      // Creates this subclass, not the parent, so the wiring above applies; args gathered by the
      // builder become the fragment's arguments.
      EditableMapInterfaceFragment_ fragment_ = new EditableMapInterfaceFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }
  }

}

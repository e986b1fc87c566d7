/*
 * Subclass of MissionUpdateService that runs each @UiThread method on the UI thread through
 * UiThreadExecutor, and runs writeDatabase on BackgroundExecutor. Each override calls the parent's
 * body from its executor. Any Throwable from the background write is handed to the default
 * uncaught-exception handler rather than lost inside the executor.
 */
package jp.fentaria.firecorps.service;

import android.content.Context;
import android.location.Location;

import jp.fentaria.firecorps.model.incident.MissionModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class MissionUpdateService_
    extends MissionUpdateService {

    /**
     * Builds intents that target this subclass; starting MissionUpdateService itself would run the
     * parent methods with no thread switching.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }
    void onReceiveLocation(final Location location) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MissionUpdateService_.super.onReceiveLocation(location);
            }
        }, 0L);
    }

    void broadcastMissionUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MissionUpdateService_.super.broadcastMissionUpdated();
            }
        }, 0L);
    }

    void requestNextUpdate() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MissionUpdateService_.super.requestNextUpdate();
            }
        }, 0L);
    }

    void writeDatabase(final MissionModel receiveMission) {
        // The write runs off the UI thread. Its follow-up calls to broadcastMissionUpdated and
        // requestNextUpdate dispatch to the overrides above, which post them back to the UI
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MissionUpdateService_.super.writeDatabase(receiveMission);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, MissionUpdateService_.class);
        }

    }

}

/*
 * Checks two rules of ScheduleDatabase for group g1. A server update keeps the _extra data the app
 * wrote locally. Schedules flagged deleted, or passed to remove, disappear. sync opens a Write
 * instance, updates and disposes it in finally. The other steps each open a ReadWrite or Read
 * instance and dispose it before the next one opens.
 */
package jp.fentaria.firecorps.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Start, end and creation share one instant, and every schedule is in group g1, the group the
     * tests open.
     */
    private static ScheduleModel schedule(String id, String title, long created) {
        ScheduleModel model = new ScheduleModel();
        model.uniqueId = id;
        model.groupId = "g1";
        model.title = title;
        model.startDate = DateModel.create(new Date(created));
        model.endDate = DateModel.create(new Date(created));
        model.createDate = new Date(created);
        return model;
    }

    private void sync(ScheduleModel... schedules) {
        // As the schedule list job does with the server's answer.
        ScheduleDatabase db = new ScheduleDatabase(context, "g1", DBType.Write);
        try {
            db.update(schedules);
        } finally {
            db.dispose();
        }
    }

    @Test
    public void updatesKeepTheColumnsTheyDoNotWrite() {
        sync(schedule("s1", "訓練", 1_000_000L));

        // Opening the schedule marks it opened; only _extra is written.
        ScheduleDatabase db = new ScheduleDatabase(context, "g1", DBType.ReadWrite);
        // The same ReadWrite instance loads the item and writes its changed extra back.
        ScheduleItem item = db.load("s1");
        item.getExtra().opened = true;
        db.update(item);
        db.dispose();

        // A later sync rewrites the model but not _extra.
        sync(schedule("s1", "訓練(変更)", 1_000_000L));

        // The static load opens its own database, so it reads what the earlier writes left on
        // disk.
        ScheduleItem reloaded = ScheduleDatabase.load(context, "s1");
        assertEquals("訓練(変更)", reloaded.getModel().title);
        assertTrue(reloaded.getExtra().opened);
    }

    @Test
    public void deletedSchedulesAreRemoved() {
        sync(schedule("s1", "訓練", 1_000_000L), schedule("s2", "点検", 2_000_000L),
                schedule("s3", "会議", 3_000_000L));

        // A copy of s1 flagged deleted goes through update; the test expects update to delete the
        // row rather than store it.
        ScheduleModel gone = schedule("s1", "訓練", 1_000_000L);
        gone.deleted = true;
        sync(gone);
        ScheduleDatabase db = new ScheduleDatabase(context, "g1", DBType.Write);
        // s3 is removed through a model with the same id, leaving s2 as the only untouched row.
        db.remove(schedule("s3", "会議", 3_000_000L));
        db.dispose();

        db = new ScheduleDatabase(context, "g1", DBType.Read);
        try {
            List<ScheduleItem> list = db.list();
            assertEquals(1, list.size());
            assertEquals("s2", list.get(0).getUniqueId());
            // load is expected to return null for an id that has no row.
            assertNull(db.load("s1"));
        } finally {
            db.dispose();
        }
    }
}

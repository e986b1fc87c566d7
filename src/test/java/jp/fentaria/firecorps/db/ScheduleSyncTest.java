/*
 * Checks that ScheduleDatabase keeps its rows and its last sync date separately for each group id.
 * sync applies a server answer and then stamps the sync date, through one Write instance disposed
 * in finally. read opens a Read instance that the caller must dispose.
 */
package jp.fentaria.firecorps.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ScheduleModel schedule(String id, String groupId) {
        ScheduleModel model = new ScheduleModel();
        model.uniqueId = id;
        model.groupId = groupId;
        model.title = id;
        model.startDate = DateModel.create(new Date(1_000_000L));
        model.endDate = DateModel.create(new Date(1_000_000L));
        model.createDate = new Date(1_000_000L);
        return model;
    }

    /** As the 予定 tab does with the server's answer for its group. */
    private void sync(String groupId, Date at, ScheduleModel... answer) {
        // update runs before setLastUpdatedDate, so the stored date marks an answer that has
        // already been applied.
        ScheduleDatabase db = new ScheduleDatabase(context, groupId, DBType.Write);
        try {
            db.update(answer);
            db.setLastUpdatedDate(at);
        } finally {
            db.dispose();
        }
    }

    private ScheduleDatabase read(String groupId) {
        return new ScheduleDatabase(context, groupId, DBType.Read);
    }

    @Test
    public void eachGroupKeepsItsOwnRowsAndLastSyncDate() {
        sync("g1", new Date(5000L), schedule("a", "g1"));
        sync("g2", new Date(9000L), schedule("b", "g2"));

        // A second g1 sync sends a flagged deleted, so g1's list should empty and its date move
        // from 5000 to 7000 ms. g2's row b and its 9000 ms must stay as they were.
        ScheduleModel gone = schedule("a", "g1");
        gone.deleted = true;
        sync("g1", new Date(7000L), gone);

        ScheduleDatabase g1 = read("g1");
        ScheduleDatabase g2 = read("g2");
        ScheduleDatabase g3 = read("g3");
        try {
            assertEquals(new Date(7000L), g1.getLastUpdatedDate());
            assertEquals(new Date(9000L), g2.getLastUpdatedDate());
            assertEquals(0, g1.list().size());
            assertEquals("b", g2.list().get(0).getUniqueId());
            // g3 was never synced and is expected to report epoch 0, not null.
            assertEquals(new Date(0L), g3.getLastUpdatedDate());
        } finally {
            g1.dispose();
            g2.dispose();
            g3.dispose();
        }
    }
}

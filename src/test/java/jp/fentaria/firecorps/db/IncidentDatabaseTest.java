/*
 * Checks that incidents written through a write-mode IncidentDatabase come back from a separate
 * read-mode instance, newest modification first, with the first mail's title as the overview. The
 * writer is disposed before the reader opens, so the read sees the finished write. The reader is
 * disposed in finally, so a failed assertion does not leave it open.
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
import java.util.List;

import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MailModel;

@RunWith(RobolectricTestRunner.class)
public class IncidentDatabaseTest {

    /**
     * Builds an unsolved fire incident with one mail that shares the incident's modified time; the
     * title given here is what getOverview and loadMails are expected to return.
     */
    private static IncidentModel incident(String id, long modified, String title) {
        IncidentModel model = new IncidentModel();
        model.uniqueId = id;
        model.type = IncidentType.Fire;
        model.status = IncidentStatus.UNSOLVED;
        model.modified = new Date(modified);
        MailModel mail = new MailModel();
        mail.title = title;
        mail.message = "建物火災です。";
        mail.date = model.modified;
        model.mails.add(mail);
        return model;
    }

    @Test
    public void incidentsFromHistoryAreListedNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();

        // As the history job does with the server's answer.
        IncidentDatabase write = new IncidentDatabase(context, DBType.Write);
        // Rows go in out of order (a, c, b), so the assertions prove the sorting happens on read
        // and not by insertion order.
        write.update(new IncidentModel[]{
                incident("a", 1_000_000L, "火災一"),
                incident("c", 3_000_000L, "火災三"),
                incident("b", 2_000_000L, "火災二"),
        });
        write.dispose();

        IncidentDatabase read = new IncidentDatabase(context, DBType.Read);
        try {
            List<Incident> list = read.listIncidentsSummary();
            assertEquals(3, list.size());
            // c has the largest modified value, 3,000,000 ms, so it leads; b at 2,000,000 and a at
            // 1,000,000 follow.
            assertEquals("c", list.get(0).getUniqueId());
            assertEquals("火災三", list.get(0).getOverview());
            assertEquals("b", list.get(1).getUniqueId());
            assertEquals("a", list.get(2).getUniqueId());
            // Expected to be the largest modified time over all rows, here c's 3,000,000 ms.
            assertEquals(new Date(3_000_000L), read.getIncidentLastModifiedDate());
            assertEquals("火災二", read.loadMails("b")[0].title);
        } finally {
            read.dispose();
        }
    }
}

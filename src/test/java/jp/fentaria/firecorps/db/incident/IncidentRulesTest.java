/*
 * Checks the rules the incident code relies on. Incident derives its status from age and type,
 * picks icons, and keeps push-stage flag bits. MissionHelper orders mission answers and keeps the
 * user's own reply. IncidentPushModel.valid checks what a push needs. Incidents are built directly
 * in memory with an IncidentDatabase.Extra that carries the training flag. The mission test writes
 * through MissionHelper on a worker thread and reads its cache back.
 */
package jp.fentaria.firecorps.db.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.model.push.IncidentPushModel;

/** The rules the incident jobs rest on: incident state and flags, answer order, push validity. */
@RunWith(RobolectricTestRunner.class)
public class IncidentRulesTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void anUnsolvedMissionFinishesTwelveHoursAfterItsLastChange() {
        long now = System.currentTimeMillis();
        // 11 and 13 hours before now lie either side of the twelve-hour limit. The 13-hour one
        // reports FINISHED from getStatus, while getStatusDirect still gives the stored UNSOLVED.
        Incident fresh = incident(IncidentType.Fire, IncidentStatus.UNSOLVED, now - 11 * HOUR, 0, false);
        Incident stale = incident(IncidentType.Fire, IncidentStatus.UNSOLVED, now - 13 * HOUR, 0, false);
        assertEquals(IncidentStatus.UNSOLVED, fresh.getStatus());
        assertTrue(fresh.isUnsolvedMission());
        assertEquals(IncidentStatus.FINISHED, stale.getStatus());
        assertEquals(IncidentStatus.UNSOLVED, stale.getStatusDirect());
        // MISTAKE stays MISTAKE even when just modified.
        assertEquals(IncidentStatus.MISTAKE, incident(IncidentType.Fire, IncidentStatus.MISTAKE, now, 0, false).getStatus());
        // An Other-type incident counts as finished even when it is stored unsolved and fresh.
        assertTrue(incident(IncidentType.Other, IncidentStatus.UNSOLVED, now, 0, false).isFinished());
    }

    @Test
    public void theIncidentIconFollowsItsStatusAndTraining() {
        long now = System.currentTimeMillis();
        // The icon follows status and training. Unsolved fire gives the fire icon and finished
        // fire the tinka one, each with a training variant. Mistake has its own icon, and a
        // finished Anpi incident gets the anpi end icon.
        assertEquals(R.drawable.map_incident_fire, incident(IncidentType.Fire, IncidentStatus.UNSOLVED, now, 0, false).getIncidentDrawableId());
        assertEquals(R.drawable.map_incident_firetraining, incident(IncidentType.Fire, IncidentStatus.UNSOLVED, now, 0, true).getIncidentDrawableId());
        assertEquals(R.drawable.map_incident_tinka, incident(IncidentType.Fire, IncidentStatus.FINISHED, now, 0, false).getIncidentDrawableId());
        assertEquals(R.drawable.map_incident_tinkatraining, incident(IncidentType.Fire, IncidentStatus.FINISHED, now, 0, true).getIncidentDrawableId());
        assertEquals(R.drawable.map_incident_mistake, incident(IncidentType.Fire, IncidentStatus.MISTAKE, now, 0, false).getIncidentDrawableId());
        assertEquals(R.drawable.icon_anpi_end, incident(IncidentType.Anpi, IncidentStatus.FINISHED, now, 0, false).getIncidentDrawableId());
    }

    @Test
    public void pushFlagsAreKeptPerStageAndTheReadBitPicksTheMailIcon() {
        long now = System.currentTimeMillis();
        // flags is a bit mask; here the read bit and the start-push bit are set together.
        Incident started = incident(IncidentType.Fire, IncidentStatus.UNSOLVED, now, Incident.STATUS_READED_BIT | Incident.STATUS_INCIDENTSTART_PUSH_BIT, false);
        assertTrue(started.isPushBooted(Incident.STATUS_INCIDENTSTART_PUSH_BIT));
        assertFalse(started.isPushBooted(Incident.STATUS_INCIDENTFINISH_PUSH_BIT));
        // isPushBooted accepts only push-stage bits; the read bit is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> started.isPushBooted(Incident.STATUS_READED_BIT));
        // The read bit alone picks the opened or unopened mail icon.
        assertEquals(R.drawable.icon_mail_open, started.getMailInfoDrawableId());
        assertEquals(R.drawable.icon_mail_noopen, incident(IncidentType.Fire, IncidentStatus.UNSOLVED, now, 0, false).getMailInfoDrawableId());
    }

    @Test
    public void missionAnswersAreOrderedByPriorityThenNewestAndTheOwnAnswerIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Setting setting = new Setting(context);
        // Stores the own user id so MissionHelper can tell which answer is the user's own.
        setting.getUserPref().userId().put("taro");
        MissionHelper helper = new MissionHelper(context, setting, "1a2b");
        MissionModel mission = new MissionModel();
        mission.uniqueId = "1a2b";
        mission.status = IncidentStatus.UNSOLVED;
        mission.pushedResponse = IncidentResponseModel.getFireResponse();
        mission.persons = new ArrayList<>(Arrays.asList(
                person("saburo", "火点へ向かいます", 1000), person("jiro", "機関員", 500),
                person("shiro", "出場できません", 3000), person("taro", "詰所へ向かいます", 2000)));

        // Runs writeDatabase on a separate thread and waits with get, which rethrows any failure
        // wrapped in ExecutionException.
        Executors.newSingleThreadExecutor().submit(() -> helper.writeDatabase(mission)).get();

        List<String> order = new ArrayList<>();
        for (MissionUserInfomationModel p : helper.getMissionCache(true).persons) {
            order.add(p.userId);
        }
        // jiro leads despite the oldest time, 500 ms, so answer priority outranks time.
        assertEquals(Arrays.asList("jiro", "taro", "saburo", "shiro"), order);
        // The kept reply is the one whose user id matches the stored id.
        assertEquals("詰所へ向かいます", helper.loadLastReply().answer.answer);
    }

    @Test
    public void aPushIsValidOnlyWithAValidIncidentAndAUsableTemplate() {
        IncidentPushModel push = new IncidentPushModel();
        // A fire incident stamped now is valid on its own, with no response template.
        push.incident = IncidentModel.getFireIncidentNow();
        assertTrue(push.valid());
        push.resp = IncidentResponseModel.getFireResponse();
        assertTrue(push.valid());
        // A template with its requests emptied cannot be used, so valid fails. Without a template,
        // an incident with no mails also fails, and so does a null incident.
        push.resp.requests.clear();
        assertFalse(push.valid());
        push.resp = null;
        push.incident.mails.clear();
        assertFalse(push.valid());
        push.incident = null;
        assertFalse(push.valid());
    }

    /**
     * Builds an Incident with a fixed id; flags carries the status bits and training goes through
     * Extra.
     */
    private static Incident incident(IncidentType type, IncidentStatus status, long modified, int flags, boolean training) {
        IncidentDatabase.Extra extra = new IncidentDatabase.Extra();
        extra.training = training;
        return new Incident("1a2b", type, status, new Date(modified), flags, extra);
    }

    /**
     * The answered time is used for both the answer and the GPS dates, and the id doubles as the
     * name.
     */
    private static MissionUserInfomationModel person(String id, String answer, long answered) {
        MissionUserInfomationModel p = new MissionUserInfomationModel();
        p.userId = id;
        p.name = id;
        p.message = answer;
        p.modifiedAnswerDate = new Date(answered);
        p.modifiedGpsDate = new Date(answered);
        return p;
    }
}

package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.group.GroupStatus;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Before
    public void setUp() throws Exception {
        Jobs.server();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void scheduleTabListsTheGroupsSchedulesAndLaterOnlyTheChanges() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        Jobs.account("hanako", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, "g1");
        Jobs.waitUntil("the empty list", () -> Jobs.screen(group.get()).contains("予定はありません"));

        String hanako = token("hanako", "pass1234");
        make(hanako, "g1", "ポンプ点検", null);
        make(hanako, "g1", "夜警", null);
        group.pause().resume();
        Jobs.waitUntil("two schedules", () -> rows(group.get()) == 2);
        String screen = Jobs.screen(group.get());
        assertTrue(screen, screen.contains("ポンプ点検") && screen.contains("夜警") && screen.contains("回答者数：0/2人"));
        assertFalse(screen, screen.contains("予定はありません"));

        String id = scheduleId(hanako, "g1", "夜警");
        call(hanako, "POST", "api/1/deleteschedule", "{\"uniqueId\":\"" + id + "\"}");
        group.pause().resume();
        Jobs.waitUntil("the deletion", () -> rows(group.get()) == 1);
        assertTrue(Jobs.screen(group.get()).contains("ポンプ点検"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the group screen as the area's group list does, and its 予定 tab once the group has loaded. */
    private static ActivityController<GroupDetailActivity_> openScheduleTab(Activity from, String groupId) {
        GroupSummaryModel summary = new GroupSummaryModel();
        summary.uniqueId = groupId;
        summary.name = "第一分団";
        summary.permission = PermissionType.PRIVATE;
        summary.groupStatus = GroupStatus.MEMBER;
        Intent intent = GroupDetailActivity.newIntent(from, summary, AreaDatabase.load(from, "13101||SHOUBOUDAN"));
        ActivityController<GroupDetailActivity_> c = Robolectric.buildActivity(GroupDetailActivity_.class, intent).setup();
        Jobs.waitUntil("the group", () -> c.get().getDetail() != null);
        c.get().getActionBar().selectTab(c.get().getActionBar().getTabAt(1));
        return c;
    }

    private static int rows(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Another member's phone: logs in and returns the token. */
    private static String token(String id, String password) throws Exception {
        String reply = Jobs.http("POST", "api/1/login", "{\"id\":\"" + id + "\",\"password\":\"" + password
                + "\",\"platformType\":\"Android\",\"gcmRegisterId\":\"phone-" + id + "\"}");
        return JSON.readTree(JSON.readTree(reply).get("modelJson").asText()).get("token").asText();
    }

    /** A request from another member's phone (token from token()); returns the model. */
    private static JsonNode call(String token, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("access_token", token);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        JsonNode reply = JSON.readTree(buf.toString(StandardCharsets.UTF_8));
        assertEquals(buf.toString(StandardCharsets.UTF_8), "SUCCESS", reply.get("status").asText());
        return JSON.readTree(reply.get("modelJson").asText());
    }

    private static String base() {
        String api = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.api_baseurl);
        return api.substring(0, api.indexOf('/', 8) + 1);
    }

    /** Another member makes a schedule for today, 19:00-21:00, asking the given answers (or none). */
    private static void make(String token, String groupId, String title, String answers) throws Exception {
        java.time.LocalDate d = java.time.LocalDate.now();
        String date = "\"year\":" + d.getYear() + ",\"month\":" + d.getMonthValue() + ",\"day\":" + d.getDayOfMonth();
        call(token, "POST", "api/1/" + (answers == null ? "makeschedule" : "makeresponseschedule"),
                "{\"groupdId\":\"" + groupId + "\",\"schedule\":{\"title\":\"" + title + "\",\"startDate\":{" + date
                        + ",\"hour\":19,\"minute\":0},\"endDate\":{" + date + ",\"hour\":21,\"minute\":0},\"answers\":["
                        + (answers == null ? "" : answers) + "]}}");
    }

    /** The id of the group's schedule with that title, as the member's list gives it. */
    private static String scheduleId(String token, String groupId, String title) throws Exception {
        for (JsonNode s : call(token, "POST", "api/1/schedulelist?group_id=" + groupId, null)) {
            if (s.get("title").asText().equals(title)) {
                return s.get("uniqueId").asText();
            }
        }
        throw new AssertionError("no schedule " + title);
    }
}

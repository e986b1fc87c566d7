/*
 * Robolectric tests in which jiro's phone reports fires and answers over HTTP while the app,
 * logged in as taro, receives them. setUp makes both accounts and their group and keeps the group
 * id in a static field that the static helpers read. jiroReports logs jiro in once per test
 * instance, keeps the token in jiroToken and returns the id of the incident it reported. The app
 * side gets pushes with Jobs.deliverPushes and opens a notification by building the reply screen
 * from its saved content intent. Server replies wrap their JSON model as a string in modelJson,
 * which envelope unwraps before parsing.
 */
package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.service.MissionUpdateService_;
import jp.fentaria.firecorps.service.MyFirebaseMessagingService;
import jp.fentaria.firecorps.ui.incident.push.PushMailFragment;
import jp.fentaria.firecorps.ui.incident.push.PushReplyFragment;

/**
 * The fire report, incident push, reply, incident detail, history, mission update, extinguish and
 * push token jobs, run through the app against the server stand-in. Member "taro" uses the app;
 * "jiro" is another member of the same fire brigade, whose phone is played over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidentJobsTest {
    /**
     * One mapper serves every test, both for the reply envelope and for the model inside it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Static so openFireReport, a static helper, can use it; setUp sets it again before every
     * test.
     */
    private static String group;
    private static final String ADDRESS = "東京都 青梅市 東青梅1丁目2-3";

    @Before
    public void setUp() throws Exception {
        Jobs.server();
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        Jobs.account("jiro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        // Both members share the same area and district code, and Jobs.group puts them into one
        // new group whose id is kept.
        group = Jobs.group("13205", "taro", "jiro");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void aFireReportFromAGroupPushesAnIncidentToItsMembers() throws Exception {
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        // Neither training nor mistake, so this is a real fire report.
        FireMessageActivity_ fire = openFireReport(main, false, false);
        Jobs.type(fire, R.id.firemessage_addressinput, ADDRESS);
        Jobs.tap(fire, R.id.firemessage_geocoding);
        // The send button turns on only after the geocoding search has found the typed place.
        Jobs.waitUntil("the place found", () -> fire.findViewById(R.id.firemessage_send).isEnabled());
        Jobs.tap(fire, R.id.firemessage_send);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the report sent", () -> "出火報を送信しました".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fire.isFinishing());

        String pushes = Jobs.http("GET", "stub/pushes?userid=jiro", null);
        // The push text drops the prefecture and the spaces and adds 付近: "東京都 青梅市 東青梅1丁目2-3"
        // becomes "青梅市東青梅1丁目2-3付近".
        assertTrue(pushes, pushes.contains("【火災発生のお知らせ】") && pushes.contains("青梅市東青梅1丁目2-3付近"));
    }

    @Test
    public void aPushNotifiesAndItsReplyIsStoredSentAndOpensTheMap() throws Exception {
        // A fire and then a training from jiro give taro two pushes, and the fire's id is kept.
        String id = jiroReports(false);
        jiroReports(true);
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        assertEquals(2, Jobs.deliverPushes("taro"));

        Notification n = Jobs.notification("【火災発生のお知らせ】");
        // The controller is kept so the same screen can be recreated below.
        ActivityController<IncidentReplyActivity_> opened = Robolectric.buildActivity(IncidentReplyActivity_.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup();
        IncidentReplyActivity_ reply = opened.get();
        Jobs.waitUntil("the answers", () -> Jobs.screen(reply).contains("出場しますか？"));
        assertTrue(Jobs.screen(reply).contains("【火災発生のお知らせ】"));
        assertEquals("one mail and one answer part", 2, reply.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PushMailFragment || f instanceof PushReplyFragment).count());
        // The phone turned: the screen is made again, with its mail and answers.
        IncidentReplyActivity_ turned = opened.recreate().get();
        Jobs.waitUntil("the answers after turning", () -> Jobs.screen(turned).contains("出場しますか？"));
        Jobs.answer(turned, "出場できません");

        // Answering opens the incident detail with the マップ tab selected.
        IncidentDetailActivity_ detail = Jobs.next(turned, IncidentDetailActivity_.class);
        assertEquals("マップ", detail.getActionBar().getSelectedTab().getText());
        // taro's answer is read back through jiro's token, since only a member's token can ask for
        // the incident.
        Jobs.waitUntil("the answer at the server", () -> Jobs.answerOf(jiroToken, id, "taro").contains("出場できません"));
        // The stored setting remembers this incident as the last one answered.
        assertTrue(main.getSetting().isLastReplyIncident(id));

        // Logging out drops the stored incidents: the other notification, tapped then, closes its screen.
        main.getSetting().onLogout();
        assertTrue(Robolectric.buildActivity(IncidentReplyActivity_.class,
                shadowOf(Jobs.notification("【訓練 - 火災発生】").contentIntent).getSavedIntent()).setup().get().isFinishing());
    }

    @Test
    public void theIncidentDetailShowsMailsMapRepliesAndSettings() throws Exception {
        String id = jiroReports(false);
        // jiro answers with GPS sharing at 35.79, 139.28, so the map must show a marker at exactly
        // that point.
        mission(jiroToken, "{\"uniqueId\":\"" + id + "\",\"answer\":{\"answer\":\"火点へ向かいます\",\"sendGps\":true},"
                + "\"selfLocation\":{\"inaccuracy\":false,\"latitude\":35.79,\"longitude\":139.28}}");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        IncidentDetailActivity_ detail = openFromHistory(main, 0);

        // One of the group's two members has answered.
        Jobs.waitUntil("the summary", () -> Jobs.screen(detail).contains("回答者数：1/2人"));
        assertTrue(Jobs.screen(detail).contains("ただ今青梅市東青梅1丁目2-3付近で火災が発生しました。"));

        selectTab(detail, "マップ");
        GoogleMap map = map(detail);
        Jobs.waitUntil("the fire point and jiro", () -> markerTitles(map).contains("出火点") && map.getMarkers().size() >= 2);
        // The map draws two circles around the incident.
        assertEquals(2, map.getCircles().size());
        assertTrue(hasMarkerAt(map, 35.79, 139.28));

        selectTab(detail, "返答");
        Jobs.waitUntil("the replies", () -> Jobs.screen(detail).contains("火点へ向かいます") && Jobs.screen(detail).contains("jiro"));
        // taro has not answered, so his row shows the no-reply text.
        assertTrue(Jobs.screen(detail).contains(detail.getString(R.string.mission_noreply)));
        Jobs.tap(detail, R.id.incident_resp_myresponse);
        IncidentReplyActivity_ change = Jobs.next(detail, IncidentReplyActivity_.class);
        Jobs.answer(change, "出場できません");
        Jobs.waitUntil("the reply screen closed", change::isFinishing);
        // The changed answer reaches the detail screen only through this result, which makes it
        // reload its replies.
        shadowOf(detail).receiveResult(change.getIntent(), Activity.RESULT_OK, null);
        Jobs.waitUntil("my answer changed", () -> Jobs.screen(detail).contains("出場できません"));

        selectTab(detail, "設定");
        Jobs.waitUntil("the map settings", () -> detail.findViewById(R.id.mapsetting_shoukasen) != null);
    }

    @Test
    public void theHistoryListsIncidentsNewestFirstAndATapOpensOne() throws Exception {
        jiroReports(false);
        jiroReports(true);
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ListView list = historyList(main);
        Jobs.waitUntil("two incidents", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Newest first: the training, reported second, is row 0.
        assertEquals("【訓練 - 火災発生】", cardTitle(list, 0));
        assertEquals("【火災発生のお知らせ】", cardTitle(list, 1));

        // The history is read again in the background; the rows change only with the list's notice.
        jiroReports(false);
        // Going to TOP and back to tab index 2 builds the list again, and
        // executePendingTransactions commits that at once so findViewById finds the new list.
        selectTab(main, "TOP");
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        main.getFragmentManager().executePendingTransactions();
        ListView again = main.findViewById(android.R.id.list);
        Jobs.untilRows(again, 3);

        // Row 1 is the training, as the fire just reported now sits at row 0; position and id are
        // both 1.
        again.performItemClick(null, 1, 1);
        IncidentDetailActivity_ detail = Jobs.next(main, IncidentDetailActivity_.class);
        assertEquals("訓練火災", String.valueOf(detail.getActionBar().getTitle()));
        // Looks through every dialog shown so far for a ProgressDialog with the GPS-wait message.
        assertFalse("opened from the list, it waits for no GPS fix", ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                d instanceof ProgressDialog && detail.getString(R.string.mission_gpswait).equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
    }

    @Test
    public void theMissionUpdateSendsTheSharedPlaceAndSetsItsNextRun() throws Exception {
        String id = jiroReports(false);
        Jobs.login("taro", "pass1234");
        Jobs.deliverPushes("taro");
        // The location permission and an enabled GPS provider let the reply share taro's place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IncidentReplyActivity_ reply = Robolectric.buildActivity(IncidentReplyActivity_.class,
                shadowOf(Jobs.notification("【火災発生のお知らせ】").contentIntent).getSavedIntent()).setup().get();
        Jobs.waitUntil("the answers", () -> Jobs.screen(reply).contains("火点へ向かいます"));
        assertTrue("sharing is on by default", ((android.widget.CheckBox) reply.findViewById(R.id.reply_gps)).isChecked());
        Jobs.answer(reply, "火点へ向かいます");
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        // Waits until the answer is stored, as the service reads the last answered incident.
        Jobs.waitUntil("the answer stored", () -> new Setting(reply).isLastReplyIncident(id));

        // Starting the service and then delivering a location at 35.7901, 139.2802 should send
        // that place with taro's answer.
        Robolectric.setupService(MissionUpdateService_.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7901);
        fix.setLongitude(139.2802);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        Jobs.waitUntil("the place at the server", () -> Jobs.answerOf(jiroToken, id, "taro").contains("35.7901"));
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The service sets an alarm for its next run whose pending intent targets the service
        // itself.
        Jobs.waitUntil("the next run", () -> shadowOf(am).peekNextScheduledAlarm() != null);
        assertEquals(MissionUpdateService_.class.getName(), shadowOf(shadowOf(am).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anExtinguishReportClosesTheIncidentAndItsReply() throws Exception {
        String id = jiroReports(false);
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        Jobs.deliverPushes("taro");
        IncidentDetailActivity_ detail = openFromHistory(main, 0);
        selectTab(detail, "マップ");
        GoogleMap map = map(detail);
        Jobs.waitUntil("the fire point", () -> markerTitles(map).contains("出火点"));
        // The reply is raw text where modelJson is an escaped string, so the Java literal's three
        // backslashes match \" inside it.
        String answer = report(jiroToken, "{\"groupid\":\"" + group + "\",\"extinguish\":true,\"location\":{\"inaccuracy\":true}}");
        assertTrue(answer, answer.contains("\\\"extinguishFailed\\\":false"));
        // The single push is the finish notice for the open incident.
        assertEquals(1, Jobs.deliverPushes("taro"));
        // The open map draws the finished fire point in place of the old one, with its zone once.
        Jobs.settle();
        assertEquals(1, markerTitles(map).stream().filter("出火点"::equals).count());
        assertEquals(2, map.getCircles().size());

        Notification finish = Jobs.notification("【鎮火のお知らせ】");
        // The stored incident is FINISHED and uses the finished-fire map icon.
        Incident incident = IncidentDatabase.loadIncident(RuntimeEnvironment.getApplication(), id);
        assertEquals(IncidentStatus.FINISHED, incident.getStatus());
        assertEquals(R.drawable.map_incident_tinka, incident.getIncidentDrawableId());
        IncidentReplyActivity_ reply = Robolectric.buildActivity(IncidentReplyActivity_.class,
                shadowOf(finish.contentIntent).getSavedIntent()).setup().get();
        Jobs.waitUntil("the finish mail", () -> Jobs.screen(reply).contains("付近の火災は鎮火しました。"));
        // A finished incident's reply screen shows the finish mail and asks no question.
        assertFalse(Jobs.screen(reply).contains("出場しますか？"));
    }

    @Test
    public void aNewPushTokenIsStoredAndTheMainScreenSendsIt() throws Exception {
        Jobs.login("taro", "pass1234");
        String token = FirebaseMessaging.getInstance().newToken();
        // onNewToken stores the token in the app's settings right away.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        assertEquals(token, new Setting(RuntimeEnvironment.getApplication()).getGcmToken());

        // A new main screen sends the stored token, which the server then holds for taro.
        Robolectric.buildActivity(UserDetailActivity_.class).setup();
        Jobs.waitUntil("the token at the server",
                () -> pushToken("taro").contains(token));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void searchingAPlaceItDoesNotKnowSaysNotFoundAndKeepsSendOff() throws Exception {
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        FireMessageActivity_ fire = openFireReport(main, false, true);
        // A mistake report shows the firemistake title.
        assertEquals(fire.getString(R.string.firemessage_title_firemistake),
                ((TextView) fire.findViewById(R.id.firemessage_title)).getText().toString());
        // Only the prefecture and city, with a trailing space, is typed; the search finds no place
        // and the not-found dialog shows.
        Jobs.type(fire, R.id.firemessage_addressinput, "東京都 青梅市 ");
        Jobs.tap(fire, R.id.firemessage_geocoding);
        Jobs.waitUntil("the not-found message", () -> dialogSays(fire.getString(R.string.firemessage_notfound)));
        assertFalse(fire.findViewById(R.id.firemessage_send).isEnabled());
    }

    @Test
    public void aPushNotifiesOncePerStageAndDropsAnInvalidOne() throws Exception {
        jiroReports(false);
        Jobs.login("taro", "pass1234");
        String pushes = Jobs.http("GET", "stub/pushes?userid=taro", null);
        // The first push recorded for taro is fed to the service by hand, its fields used as the
        // message data.
        JsonNode push = JSON.readTree(pushes).get(0);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        java.util.Map<String, String> data = JSON.convertValue(push, java.util.Map.class);
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        // The same message twice must still give one notification.
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        // "\"mails\":[{…}]" becomes "\"mails\":[],\"x\":[{…}]", leaving the model with no mails;
        // the service drops it and the count stays at 1.
        data.put("GCMKEY_MODEL", data.get("GCMKEY_MODEL").replace("\"mails\":[", "\"mails\":[],\"x\":["));
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void theServerHandsOnOnlyChangesAndRefusesWhatItCannotDo() throws Exception {
        String first = jiroReports(false);
        JsonNode all = JSON.readTree(envelope(Jobs.http(jiroToken, "GET", "api/1/histories", null)));
        long modified = all.get(0).get("modified").asLong();
        String second = jiroReports(true);
        // date = modified + 1 asks only for entries changed after the first report, so just the
        // second incident comes back.
        JsonNode changed = JSON.readTree(envelope(Jobs.http(jiroToken, "GET", "api/1/histories?date=" + (modified + 1), null)));
        assertEquals(1, changed.size());
        assertEquals(second, changed.get(0).get("uniqueId").asText());

        // A reply to an unknown incident and a reply with this answer text both come back with
        // status ERROR.
        assertTrue(mission(jiroToken, "{\"uniqueId\":\"nothing\"}").contains("\"status\":\"ERROR\""));
        assertTrue(mission(jiroToken, "{\"uniqueId\":\"" + first + "\",\"answer\":{\"answer\":\"様子を見る\"}}").contains("\"status\":\"ERROR\""));

        report(jiroToken, "{\"groupid\":\"" + group + "\",\"extinguish\":true,\"location\":{\"inaccuracy\":true}}");
        report(jiroToken, "{\"groupid\":\"" + group + "\",\"extinguish\":true,\"location\":{\"inaccuracy\":true}}");
        // Two incidents were reported and two extinguish reports sent; the third comes back with
        // extinguishFailed true.
        String none = report(jiroToken, "{\"groupid\":\"" + group + "\",\"extinguish\":true,\"location\":{\"inaccuracy\":true}}");
        assertTrue(none, none.contains("\\\"extinguishFailed\\\":true"));
        String closed = mission(jiroToken, "{\"uniqueId\":\"" + first + "\",\"answer\":{\"answer\":\"機関員\",\"sendGps\":true}}");
        // A reply to the closed first incident lists no persons.
        assertEquals(0, JSON.readTree(envelope(closed)).get("persons").size());
    }

    // ------------------------------------------------------------------ helpers

    private String jiroToken;

    /** jiro's phone reports a fire (or a training) of the group at ADDRESS; returns the incident id. */
    private String jiroReports(boolean training) throws Exception {
        // JUnit makes a new test instance for every test, so jiro logs in once per test and later
        // reports reuse the token.
        if (jiroToken == null) {
            String r = Jobs.http("POST", "api/1/login", "{\"id\":\"jiro\",\"password\":\"pass1234\",\"platformType\":\"Android\",\"gcmRegisterId\":\"jiro-phone\"}");
            jiroToken = JSON.readTree(envelope(r)).get("token").asText();
        }
        report(jiroToken, "{\"groupid\":\"" + group + "\",\"training\":" + training + ",\"mistake\":false,\"phoneNumber\":\"09011112222\","
                + "\"locationText\":\"" + ADDRESS + "\",\"location\":{\"inaccuracy\":false,\"latitude\":35.7893,\"longitude\":139.2849}}");
        JsonNode list = JSON.readTree(envelope(Jobs.http(jiroToken, "GET", "api/1/histories", null)));
        // The id is read from the last entry of the server's history list.
        return list.get(list.size() - 1).get("uniqueId").asText();
    }

    /** The push token the server holds for the member. */
    private static String pushToken(String userId) {
        try {
            return Jobs.http("GET", "stub/pushtoken?userid=" + userId, null);
        } catch (Exception e) {
            // Wraps the checked exception so the helper can be called inside a waitUntil lambda.
            throw new RuntimeException(e);
        }
    }

    private static String report(String token, String json) throws Exception {
        return Jobs.http(token, "POST", "api/1/sendfirenotice", json);
    }

    private static String mission(String token, String json) throws Exception {
        return Jobs.http(token, "POST", "api/1/missionreply", json);
    }

    private static String envelope(String reply) throws Exception {
        // modelJson holds the model as a JSON string, which callers parse a second time.
        return JSON.readTree(reply).get("modelJson").asText();
    }

    /** Opens the fire report screen as the group detail's 出火報 / 訓練 / 誤報 buttons do. */
    private static FireMessageActivity_ openFireReport(Activity from, boolean training, boolean mistake) {
        GroupSummaryModel summary = new GroupSummaryModel();
        summary.uniqueId = group;
        summary.name = "第一分団";
        summary.permission = PermissionType.PRIVATE;
        summary.memberNum = 2;
        // The group summary is filled only with what the screen reads, and the area key string
        // goes in as given.
        Intent intent = FireMessageActivity.newIntent(from, training, mistake, summary, "13205||SHOUBOUDAN");
        return Robolectric.buildActivity(FireMessageActivity_.class, intent).setup().get();
    }

    /** Whether a dialog on screen says that. */
    private static boolean dialogSays(String text) {
        // Looks at every dialog shown, not only the latest, and counts only alert dialogs still
        // showing.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && text.contentEquals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private static void selectTab(Activity a, String text) {
        ActionBar bar = a.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Matches the tab by its text, selects it and lets pending work settle before
            // returning.
            if (text.contentEquals(bar.getTabAt(i).getText())) {
                bar.selectTab(bar.getTabAt(i));
                Jobs.settle();
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    private static ListView historyList(UserDetailActivity_ main) {
        selectTab(main, "履歴");
        AtomicReference<ListView> list = new AtomicReference<>();
        Jobs.waitUntil("the history list", () -> {
            // The list is looked up again on every try, as the tab's view may not exist yet.
            list.set(main.findViewById(android.R.id.list));
            return list.get() != null;
        });
        return list.get();
    }

    private static String cardTitle(ListView list, int position) {
        View card = list.getAdapter().getView(position, null, list);
        return ((TextView) card.findViewById(R.id.incident_title)).getText().toString();
    }

    private static IncidentDetailActivity_ openFromHistory(UserDetailActivity_ main, int position) {
        ListView list = historyList(main);
        Jobs.waitUntil("the incident listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // Clicks with no view, using the position as the id too.
        list.performItemClick(null, position, position);
        return Jobs.next(main, IncidentDetailActivity_.class);
    }

    private static GoogleMap map(Activity a) {
        MapFragment f = (MapFragment) a.getFragmentManager().findFragmentByTag("MapFragment");
        assertNotNull(f);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The map arrives through the async callback, so the helper waits until it is set.
        f.getMapAsync(map::set);
        Jobs.waitUntil("the map", () -> map.get() != null);
        return map.get();
    }

    private static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private static boolean hasMarkerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers()) {
            // Positions count as equal within 1e-6 degrees in both latitude and longitude.
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Robolectric tests that drive the main screen's map tab against the local server started in
 * setUp, and check what the map shows and what the phone keeps. Each test logs an account in,
 * opens the map with openMap, and moves the camera with look or lookAtOume. It then reads three
 * things: the titles of the visible markers (shown), the markers cached on the phone for a place's
 * cell (stored), and the cell lists the server recorded for every marker request (asked). Helpers
 * that go straight to the server (token, edit) act as a second phone, so a test can change markers
 * behind the app's back.
 */
package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.MapMarkersDatabase;
import jp.fentaria.firecorps.db.UserDatabase;
import jp.fentaria.firecorps.db.map.MarkerObject;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.push.IncidentPushModel;
import jp.fentaria.firecorps.service.MyFirebaseMessagingService;
import jp.fentaria.firecorps.ui.map.GeohashGroup;
import jp.fentaria.firecorps.ui.map.MapSettingFragment;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /** 青梅駅前: the data file's markers 消火栓 No.101, 防火水槽 No.12 and AED 市民センター are near. */
    private static final LatLng OUME = new LatLng(35.7880, 139.2758);

    @Before
    public void setUp() throws Exception {
        Jobs.server();
        // Granted here before every test; a test that needs the permission missing denies it again
        // after this runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void movingTheCameraShowsTheNearbyMarkersWithNameAndNotes() throws Exception {
        Jobs.account("hanako", "pass1234", "13205", "OTHER", "");
        UserDetailActivity_ main = Jobs.login("hanako", "pass1234");
        GoogleMap map = openMap(main);

        lookAtOume(map);
        assertTrue(shown(map).containsAll(List.of("消火栓 No.101", "防火水槽 No.12")));
        assertFalse("0.016° away", shown(map).contains("避難所 第一小学校"));
        assertTrue(infoWindow(map, "消火栓 No.101").contains("口径65mm 青梅駅前"));
        // The point is 0.0002° from the camera target, and the cache is read by the geohash cell
        // of that point. This checks that the marker was also written to the phone's database, not
        // only drawn.
        assertTrue(stored(main, new LatLng(35.7882, 139.2760)).contains("消火栓 No.101"));

        // Zooming out from 17 to 16 must clear every marker. The removal is not instant, so the
        // test waits instead of asserting at once.
        look(map, OUME, 16);
        Jobs.waitUntil("no markers at zoom 16", () -> shown(map).isEmpty());
    }

    @Test
    public void withoutTheLocationPermissionMovingTheCameraStillShowsTheMarkers() throws Exception {
        // Runs after setUp's grant, so the permission is denied for this test only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Jobs.account("hanako", "pass1234", "13205", "OTHER", "");
        // No assertion of its own is needed: lookAtOume fails unless the AED marker appears.
        lookAtOume(openMap(Jobs.login("hanako", "pass1234")));
    }

    @Test
    public void cellsTheServerHasNothingForAreNotAskedAgain() throws Exception {
        Jobs.account("hanako", "pass1234", "13205", "OTHER", "");
        GoogleMap map = openMap(Jobs.login("hanako", "pass1234"));

        look(map, OUME, 17);
        // The nine cells, then those the answer left without markers.
        Jobs.waitUntil("two requests", () -> asked().size() == 2);
        // Lets the second request finish before its cell list is read.
        Jobs.settle();
        List<String> empty = asked().get(1);
        // The cell holding 消火栓 No.101 had markers in the first answer, so it must not be asked for
        // again.
        assertFalse(empty.contains(GeohashGroup.toGeohash(35.7882, 139.2760)));

        // Shifts the camera 0.011° east at the same zoom. The test expects this to slide the
        // window of cells by exactly one column.
        look(map, new LatLng(OUME.latitude, OUME.longitude + 0.011), 17);
        Jobs.waitUntil("a third request", () -> asked().size() == 3);
        List<String> third = asked().get(2);
        // Of the nine cells around the new target, six overlap the old window and were already
        // fetched, so only three are asked for.
        assertEquals("only the new column of cells: " + third, 3, third.size());
        for (String cell : third) {
            // None of the new column may appear in the first request, which covered the original
            // nine cells.
            assertFalse(cell, asked().get(0).contains(cell));
        }
    }

    @Test
    public void aKindSwitchedOffInTheMapSettingsLeavesTheMap() throws Exception {
        Jobs.account("hanako", "pass1234", "13205", "OTHER", "");
        UserDetailActivity_ main = Jobs.login("hanako", "pass1234");
        GoogleMap map = openMap(main);
        lookAtOume(map);

        // The map settings are a tab of an incident's screen: an incident comes, as a push does.
        IncidentPushModel push = new IncidentPushModel();
        push.incident = IncidentModel.getFireIncidentNow();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The push goes through the real messaging service: the push type is under GCMKEY_PUSHTYPE
        // and the model is serialized JSON under GCMKEY_MODEL, as a server push carries them.
        service.onMessageReceived(new RemoteMessage(Map.of("GCMKEY_PUSHTYPE", "INCIDENT", "GCMKEY_MODEL", JSON.writeValueAsString(push))));
        // Tab 2 of the main screen lists the incident history where the pushed incident appears.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        Jobs.waitUntil("the incident in the history", () -> {
            ListView list = main.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        ListView list = main.findViewById(android.R.id.list);
        // Clicking row 0 opens the detail of the only incident in the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        IncidentDetailActivity_ detail = Jobs.next(main, IncidentDetailActivity_.class);
        // Finds the settings tab by its text rather than by index, then selects it.
        for (int i = 0; i < detail.getActionBar().getTabCount(); i++) {
            if ("設定".equals(String.valueOf(detail.getActionBar().getTabAt(i).getText()))) {
                detail.getActionBar().selectTab(detail.getActionBar().getTabAt(i));
            }
        }
        Jobs.waitUntil("the map settings", () -> detail.findViewById(R.id.mapsetting_aed) != null);
        // The AED kind starts switched on, so tapping it turns it off.
        assertTrue(((Switch) detail.findViewById(R.id.mapsetting_aed)).isChecked());
        Jobs.tap(detail, R.id.mapsetting_aed);
        // Closes the incident screen so the main screen's map can be used again.
        detail.finish();

        // Tab 1 is the map tab, the same one openMap selects.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        // A target 0.0001° north of the current one, so the camera really moves and the markers
        // are handed to the map again under the changed setting.
        look(map, new LatLng(OUME.latitude + 0.0001, OUME.longitude), 17);
        Jobs.waitUntil("the AED to leave the map", () -> !shown(map).contains("AED 市民センター"));
        assertTrue(shown(map).containsAll(List.of("消火栓 No.101", "防火水槽 No.12")));
    }

    @Test
    public void aMemberAllowedToEditAddsAMarkerAndDeletesIt() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "FIRESTATION_STAFF", "1119");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        GoogleMap map = openMap(main);
        // The edit button appears only once the account's rights are known, so the test waits
        // before looking at the map.
        Jobs.waitUntil("the edit button", () -> main.findViewById(R.id.mapedit_start).getVisibility() == View.VISIBLE);
        lookAtOume(map);

        Jobs.tap(main, R.id.mapedit_start);
        // Confirms entering edit mode; answer waits for this exact message so an older dialog is
        // not pressed.
        answer("水利情報の編集を行いますか?", DialogInterface.BUTTON_POSITIVE);
        Spinner kinds = main.findViewById(R.id.mapedit_icon);
        // The kind list is filled in the background. The test expects five kinds for this area.
        Jobs.waitUntil("青梅市's kinds", () -> kinds.getAdapter() != null && kinds.getAdapter().getCount() == 5);
        // Index 2 is the kind the later confirmation names (防火水槽).
        kinds.setSelection(2);
        LatLng here = new LatLng(35.7884, 139.2762);
        // A long press in edit mode picks the place for the new marker and makes the commit button
        // appear.
        map.performLongClick(here);
        Jobs.waitUntil("the commit button", () -> main.findViewById(R.id.mapedit_commit).getVisibility() == View.VISIBLE);
        Jobs.tap(main, R.id.mapedit_commit);
        answer("この場所へ「防火水槽」を登録しますか?", DialogInterface.BUTTON_POSITIVE);

        Jobs.waitUntil("the new marker", () -> shown(map).contains("防火水槽"));
        // The new marker is also cached in the phone's cell for the place where it was added.
        assertTrue(stored(main, here).contains("防火水槽"));

        // In edit mode, clicking a marker's info window asks whether to delete that marker.
        map.performInfoWindowClick(marker(map, "防火水槽"));
        answer("「防火水槽」の削除を行いますか?", DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the marker to go", () -> !shown(map).contains("防火水槽"));
        Jobs.waitUntil("the marker to leave the phone", () -> !stored(main, here).contains("防火水槽"));
        // Only the new marker went. shown compares whole titles, so "防火水槽" and "防火水槽 No.12" are
        // different entries.
        assertTrue(shown(map).contains("防火水槽 No.12"));
    }

    @Test
    public void aMemberWithoutTheRightSeesNoEditButton() throws Exception {
        Jobs.account("hanako", "pass1234", "13205", "SHOUBOUDAN", "1205");
        UserDetailActivity_ main = Jobs.login("hanako", "pass1234");
        openMap(main);
        // Waits until the account's rights are stored on the phone. Otherwise GONE could only mean
        // they had not loaded yet.
        Jobs.waitUntil("the permissions", () -> UserDatabase.loadSelf(main, main.getSetting()).getExtra().permission != null);
        Jobs.settle();
        assertEquals(View.GONE, main.findViewById(R.id.mapedit_start).getVisibility());
    }

    @Test
    public void reloadForgetsTheKeptMarkersAndLoadsThemAgain() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "FIRESTATION_STAFF", "1119");
        // A second login for the editing account, used to change markers on the server while the
        // app keeps its cached copy.
        String taro = token("taro", "pass1234");
        // Adds a 詰所 marker near the camera target and keeps the uniqueId the server gives it, so
        // the marker can be deleted later.
        String tsumesho = edit(taro, "{\"mode\":\"ADD\",\"latitude\":35.7881,\"longitude\":139.2757,\"type\":\"TUMESHO\","
                + "\"markerColorType\":\"BASE\",\"shikuchousonId\":\"13205\"}").get("uniqueId").toString();
        Jobs.account("hanako", "pass1234", "13205", "OTHER", "");
        UserDetailActivity_ main = Jobs.login("hanako", "pass1234");
        GoogleMap map = openMap(main);
        look(map, OUME, 17);
        Jobs.waitUntil("taro's marker", () -> shown(map).contains("詰所"));

        // Deletes one marker and adds another on the server only; the app still holds its cached
        // cells.
        edit(taro, "{\"mode\":\"DELETE\",\"uniqueId\":\"" + tsumesho + "\"}");
        edit(taro, "{\"mode\":\"ADD\",\"latitude\":35.7883,\"longitude\":139.2756,\"type\":\"SHIZEN_SUIRI\","
                + "\"markerColorType\":\"GREEN\",\"shikuchousonId\":\"13205\"}");
        Jobs.tap(main, R.id.mapedit_reload);

        // Reload must drop the cached 詰所 and fetch the cells again, which brings in the added
        // 自然水利.
        Jobs.waitUntil("the markers as the server has them now", () -> shown(map).contains("自然水利") && !shown(map).contains("詰所"));
        // Markers unchanged on the server come back after the reload as well.
        assertTrue(shown(map).contains("AED 市民センター"));
    }

    // ---------------------------------------------------------------- helpers

    /** Selects the main screen's map tab and gives back its map once the camera listener is set. */
    private static GoogleMap openMap(UserDetailActivity_ main) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        // One-element array so the getMapAsync callback inside the lambda can hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        Jobs.waitUntil("the map", () -> {
            MapFragment f = (MapFragment) main.getFragmentManager().findFragmentByTag(MapSettingFragment.MAP_TAG);
            // Asks for the map only while none has been delivered and the fragment exists, then
            // polls until the callback has filled the slot.
            if (f != null && map[0] == null) {
                f.getMapAsync(m -> map[0] = m);
            }
            return map[0] != null;
        });
        return map[0];
    }

    /** Waits until the latest dialog says message, then presses the button. */
    private static void answer(String message, int button) {
        Jobs.waitUntil("the dialog \"" + message + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matches both showing and the exact message, so a dialog left from an earlier step is
            // not answered.
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** The names of the markers kept on the phone in the cell of that place. */
    private static List<String> stored(Activity a, LatLng where) {
        MapMarkersDatabase db = new MapMarkersDatabase(a);
        try {
            List<String> names = new ArrayList<>();
            // Looks up the cached group by the geohash cell of the given point, so any point in
            // the same cell gives the same names.
            for (MarkerObject m : db.loadMarkerGroup(GeohashGroup.toGeohash(where.latitude, where.longitude)).getMarkers()) {
                names.add(m.getTitle());
            }
            return names;
        } finally {
            // Releases the database even when loading or reading the titles throws.
            db.dispose();
        }
    }

    /** The cells of every 1/mapcolormarkers request the server got, oldest first. */
    private static List<List<String>> asked() {
        try {
            // The stub answers a JSON array of cell lists. A checked failure is rethrown as
            // AssertionError so lambdas passed to waitUntil can call this.
            return JSON.readValue(Jobs.http("GET", "stub/mapasked", null), new TypeReference<List<List<String>>>() { });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Shared Jackson mapper for every parse in this class.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Logs in from another phone; gives back its token. */
    private static String token(String id, String password) throws Exception {
        String body = Jobs.http("POST", "api/1/login", "{\"id\":\"" + id + "\",\"password\":\"" + password
                + "\",\"platformType\":\"Android\",\"gcmRegisterId\":\"other-phone\"}");
        // The login answer carries modelJson as a string holding JSON, so the body is parsed twice
        // to reach the token.
        return JSON.readTree(JSON.readTree(body).get("modelJson").asText()).get("token").asText();
    }

    /** 1/suiriEdit from that phone; gives back the answer's model. */
    private static Map<String, Object> edit(String token, String json) throws Exception {
        String api = RuntimeEnvironment.getApplication().getString(R.string.api_baseurl);
        // Calls the API base URL from the app's resources directly, with the other phone's token
        // in the access_token header, instead of going through the app.
        HttpURLConnection c = (HttpURLConnection) new URL(api + "1/suiriEdit").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("access_token", token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // As with login, modelJson is a JSON string inside the body and is parsed a second
            // time into a map.
            return JSON.readValue(JSON.readTree(in).get("modelJson").asText(), new TypeReference<Map<String, Object>>() { });
        }
    }

    /**
     * Looks at 青梅駅前 from zoom 17 and waits until its cells are shown: the first marker, then the
     * rest, which the background is still handing to the map.
     */
    private static void lookAtOume(GoogleMap map) {
        look(map, OUME, 17);
        Jobs.waitUntil("the markers near the camera", () -> shown(map).contains("AED 市民センター"));
        Jobs.settle();
    }

    /** Moves the camera as a user's gesture would, and lets the map settle. */
    private static void look(GoogleMap map, LatLng where, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(where, zoom));
        // Compares the doubles exactly, so it waits until the map reports the very target it was
        // given.
        Jobs.waitUntil("the camera", () -> map.getCameraPosition().target.latitude == where.latitude
                && map.getCameraPosition().target.longitude == where.longitude);
    }

    /** The titles of the markers the map shows. */
    private static List<String> shown(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Hidden markers stay among getMarkers, so only visible ones count as shown.
            if (m.isVisible()) {
                titles.add(m.getTitle());
            }
        }
        return titles;
    }

    /**
     * Matches the full title and also finds hidden markers. It fails with the visible titles
     * listed when none matches.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title + " on the map: " + shown(map));
    }

    /** Taps the marker and gives back the texts of its info window. */
    private static String infoWindow(GoogleMap map, String title) {
        StringBuilder out = new StringBuilder();
        // Collects the texts of the view that performMarkerClick gives back for the marker.
        texts(map.performMarkerClick(marker(map, title)), out);
        return out.toString();
    }

    /**
     * Walks the views depth first and appends each TextView's text with a newline. That is why
     * infoWindow callers check with contains.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

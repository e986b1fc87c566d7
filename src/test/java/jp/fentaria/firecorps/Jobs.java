package jp.fentaria.firecorps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.fentaria.firecorps.api.BaseAPI;
import jp.fentaria.firecorps.service.MyFirebaseMessagingService;
import jp.fentaria.firecorps.ui.BaseActivity;
import jp.fentaria.firecorps.ui.LoginActivity_;

/**
 * Test helpers: the server stand-in, waiting for Volley and the background executor, and driving
 * screens as a user would.
 */
public final class Jobs {

    /** The app's background executor, one per test. */
    private static ScheduledThreadPoolExecutor background = newBackground();

    private Jobs() {
    }

    /**
     * Starts the server stand-in once per JVM in the system class loader (Robolectric's sandbox has
     * class loaders of its own), and makes it forget every state. The app's static Setting and
     * Volley queue are dropped too: Robolectric keeps statics from one test to the next while it
     * gives each test a new application and data, so each test starts as a fresh install does.
     */
    public static void server() throws Exception {
        Field setting = BaseActivity.class.getDeclaredField("setting");
        setting.setAccessible(true);
        setting.set(null, null);
        Field queue = BaseAPI.class.getDeclaredField("apiRequests");
        queue.setAccessible(true);
        RequestQueue old = (RequestQueue) queue.get(null);
        if (old != null) {
            old.cancelAll(request -> true);
            old.stop();
        }
        queue.set(null, null);
        // The last test's background tasks end before this one starts, and what they left for the
        // main looper is dropped with that test's screens.
        background.shutdown();
        background.awaitTermination(20, TimeUnit.SECONDS);
        background = newBackground();
        ShadowPausedLooper.resetLoopers();
        synchronized (System.class) {
            if (System.getProperty("jobs.server") == null) {
                Class<?> c = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
                int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_baseurl)).getPort();
                c.getMethod("start", int.class).invoke(c.getConstructor().newInstance(), port);
                System.setProperty("jobs.server", "started");
            }
        }
        http("POST", "stub/reset", "");
    }

    private static ScheduledThreadPoolExecutor newBackground() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2 * Runtime.getRuntime().availableProcessors());
        BackgroundExecutor.setExecutor(executor);
        return executor;
    }

    /** A request straight to the server stand-in, as another member's phone or the host would send it. */
    public static String http(String method, String path, String json) throws Exception {
        return http(null, method, path, json);
    }

    /** The same with the access token of a phone (from phone()); the raw answer, error or not. */
    public static String http(String token, String method, String path, String json) throws Exception {
        String api = RuntimeEnvironment.getApplication().getString(R.string.api_baseurl);
        HttpURLConnection c = (HttpURLConnection) new URL(api.substring(0, api.indexOf('/', 8) + 1) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("access_token", token);
        }
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Logs the member in from another phone; returns its token (the member's earlier token ends). */
    public static String phone(String id) throws Exception {
        return call(null, "POST", "login", "{\"id\":\"" + id + "\",\"password\":\"pass1234\",\"platformType\":\"Android\","
                + "\"gcmRegisterId\":\"phone-" + id + "\"}").get("token").asText();
    }

    /** A request to 1/<path> as a phone with the token sends it; returns the model of a success, fails on an error. */
    public static JsonNode call(String token, String method, String path, String json) throws Exception {
        JsonNode envelope = new ObjectMapper().readTree(http(token, method, "api/1/" + path, json));
        assertEquals(path + " " + envelope, "SUCCESS", envelope.get("status").asText());
        return new ObjectMapper().readTree(envelope.get("modelJson").asText());
    }

    /** Makes a private fire-brigade group in the municipality from the first member's phone, the others joining by its invitation; returns its id. */
    public static String group(String municipality, String... ids) throws Exception {
        String owner = Jobs.phone(ids[0]);
        Jobs.call(owner, "POST", "makegroup", "{\"shikuchousonId\":\"" + municipality + "\",\"name\":\"第一分団\",\"permission\":\"PRIVATE\",\"userPost\":\"SHOUBOUDAN\"}");
        String g = Jobs.call(owner, "GET", "areagrouplist?shikuchouson_id=" + municipality + "&user_post=SHOUBOUDAN", null)
                .get("selfGroups").get(0).get("uniqueId").asText();
        for (int i = 1; i < ids.length; i++) {
            String mail = Jobs.call(owner, "GET", "invitegroup?group_id=" + g, null).get("mail_message").asText();
            Jobs.call(Jobs.phone(ids[i]), "POST", "joingroup",
                    "{\"invitationId\":\"" + mail.replaceAll("(?s).*fcmegumi://\\S+/(\\S+).*", "$1") + "\"}");
        }
        return g;
    }

    /** Makes an account through the server's sign-up endpoint. */
    public static void account(String id, String password, String municipality, String postType, String code) throws Exception {
        http("POST", "api/1/makeuser", "{\"id\":\"" + id + "\",\"password\":\"" + password + "\",\"name\":\"" + id
                + "\",\"email\":\"" + id + "@example.jp\",\"shikuchousonId\":\"" + municipality + "\",\"postType\":\""
                + postType + "\",\"securityCode\":\"" + code + "\"}");
    }

    /**
     * Hands the pushes the server recorded for the member to the app's messaging service, as the
     * push service would; returns how many there were.
     */
    public static int deliverPushes(String userId) throws Exception {
        List<Map<String, String>> pushes = new ObjectMapper().readValue(http("GET", "stub/pushes?userid=" + userId, null),
                new TypeReference<List<Map<String, String>>>() { });
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (Map<String, String> data : pushes) {
            service.onMessageReceived(new RemoteMessage(data));
        }
        return pushes.size();
    }

    /** Runs the main looper until the condition holds, while Volley and the background executor work. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits until the background executor, the app's Volley requests (answered and handled) and the
     * main looper have nothing left to run now.
     */
    public static void settle() {
        waitUntil("background work", () -> background.getActiveCount() == 0 && background.getQueue().isEmpty()
                && requestsOut() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs the main looper one task at a time until the list shows count rows. Before each task its
     * adapter must count the rows the list was last told of: the rows change only with its notice.
     */
    public static void untilRows(ListView list, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; list.getCount() != count; ) {
            assertEquals(list.getCount(), list.getAdapter().getCount());
            assertTrue(count + " rows", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** The app's requests not yet finished: cancelAll shows each of them to the filter, which cancels none. */
    private static int requestsOut() {
        RequestQueue queue = BaseAPI.getOriginalApiRequests();
        int[] out = {0};
        if (queue != null) {
            queue.cancelAll(request -> {
                out[0]++;
                return false;
            });
        }
        return out[0];
    }

    /** The latest question on screen (a showing alert, not a progress dialog), or null. */
    public static AlertDialog latestQuestion() {
        AlertDialog latest = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                latest = (AlertDialog) d;
            }
        }
        return latest;
    }

    /** Waits for a question on screen and returns it. */
    public static AlertDialog question() {
        waitUntil("a question", () -> latestQuestion() != null);
        return latestQuestion();
    }

    /** Opens the app as its launcher does. */
    public static LoginActivity_ launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(intent);
        return Robolectric.buildActivity(LoginActivity_.class, intent).setup().get();
    }

    /** Opens the next activity the given one started, as Android would, and lets it load. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent peek = shadowOf(from).peekNextStartedActivity();
            return peek != null && peek.getComponent() != null && peek.getComponent().getClassName().equals(type.getName());
        });
        T opened = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return opened;
    }

    /** Types into the edit text with the given id. */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the view with the given id. */
    public static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
    }

    /** Every text the screen shows, one line each. */
    public static String screen(Activity a) {
        StringBuilder out = new StringBuilder();
        collect(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Presses a button of the question on screen (progress dialogs come and go beside it). */
    public static void press(int button) {
        question().getButton(button).performClick();
    }

    /** What the server holds of the member's answer to the incident, as the phone with the token sees the mission ("" for none). */
    public static String answerOf(String token, String incidentId, String userId) {
        try {
            for (JsonNode p : call(token, "POST", "missionreply", "{\"uniqueId\":\"" + incidentId + "\"}").get("persons")) {
                if (p.get("userId").asText().equals(userId)) {
                    return p.toString();
                }
            }
            return "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the answer button with that text on the reply screen. */
    public static void answer(Activity reply, String text) {
        ViewGroup answers = reply.findViewById(R.id.reply_answers_root);
        for (int i = 0; i < answers.getChildCount(); i++) {
            Button b = (Button) answers.getChildAt(i);
            if (b.getText().toString().equals(text)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no answer " + text + " in " + Jobs.screen(reply));
    }

    /** The notification with that title. */
    public static Notification notification(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /**
     * Logs in through the login screen and opens the main screen. A phone that holds another
     * login is logged out first, as the settings' ログアウト does.
     */
    public static jp.fentaria.firecorps.ui.UserDetailActivity_ login(String id, String password) {
        jp.fentaria.firecorps.db.Setting setting = new jp.fentaria.firecorps.db.Setting(RuntimeEnvironment.getApplication());
        if (setting.isLogin()) {
            settle();
            setting.onLogout();
        }
        LoginActivity_ login = launch();
        waitUntil("a push token", () -> !login.getSetting().getGcmToken().isEmpty());
        type(login, R.id.login_inputuserid, id);
        type(login, R.id.login_inputpassword, password);
        tap(login, R.id.login_start);
        return next(login, jp.fentaria.firecorps.ui.UserDetailActivity_.class);
    }
}

/*
 * Robolectric tests that drive the account flows end to end: first launch, sign-up, login,
 * password reset, the four main tabs, changing one's details, settings, logout, the ad banner, and
 * the cases the app must refuse. Before each test `Jobs.server()` runs. Accounts are then made
 * either with `Jobs.account` or with `member`, which posts straight to the server's `makeuser`
 * endpoint. Screens are stepped through with `Jobs.tap`, `Jobs.type` and `Jobs.next`, and
 * `Jobs.waitUntil` blocks until an asynchronous result shows. Dialogs are found through
 * `ShadowDialog` by the text of their message. A finished screen's result is passed to its starter
 * by hand with `giveBack`. Where the UI alone can't prove it, server state is checked over HTTP
 * with `Jobs.http`, `withToken` and `page`.
 */
package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;


import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.MapCodeModel;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins with its own call to the server setup and
        // then makes the accounts it needs.
        Jobs.server();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void startShowsTheLoginScreenTheLocationConsentAndStoresAPushToken() {
        LoginActivity_ login = Jobs.launch();
        // Expects the three login-screen labels in this order, each separated by a newline, within
        // the text `Jobs.screen` gathers.
        assertTrue(Jobs.screen(login).contains("ログイン\n新規登録\nパスワードを忘れた方"));
        // The location consent alert comes up on launch. It is found by 位置情報 in its message, and
        // its title is then checked.
        assertEquals("位置情報の利用確認", shadowOf(alert("位置情報")).getTitle().toString());
        // The push token arrives asynchronously after launch, so the test waits until the setting
        // holds a non-empty one before comparing it with Firebase's own token.
        Jobs.waitUntil("a push token", () -> !login.getSetting().getGcmToken().isEmpty());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), login.getSetting().getGcmToken());
    }

    @Test
    public void signUpWithASecurityCodeThenLogsIn() throws Exception {
        LoginActivity_ login = Jobs.launch();
        // Waits for the push token before starting, as in the first test, so sign-up begins with
        // the token already stored.
        Jobs.waitUntil("a push token", () -> !login.getSetting().getGcmToken().isEmpty());
        Jobs.tap(login, R.id.new_account);
        NewUserActivity_ signUp = Jobs.next(login, NewUserActivity_.class);
        Jobs.type(signUp, R.id.usermake_userid, "hanako");
        Jobs.type(signUp, R.id.usermake_name, "青梅花子");
        Jobs.type(signUp, R.id.usermake_password, "pw1234");
        Jobs.type(signUp, R.id.usermake_passwordcheck, "pw1234");
        Jobs.type(signUp, R.id.usermake_email, "hanako@example.jp");
        // All five fields must hold text for Next to be enabled. The mail is typed last, so this
        // checks that the final field is what enables it.
        assertTrue("Next once the mail, typed last, is in", signUp.findViewById(R.id.setting_next).isEnabled());
        Jobs.tap(signUp, R.id.setting_next);
        Jobs.waitUntil("the area page", () -> signUp.findViewById(R.id.pickarea_todoufuken) != null);
        // Passing the id check opens the area page and shows the `usermake_useridok` toast with
        // the id filled in.
        assertEquals(signUp.getString(R.string.usermake_useridok, "hanako"), ShadowToast.getTextOfLatestToast());

        Jobs.tap(signUp, R.id.pickarea_todoufuken);
        // `pick` opens the code picker, chooses the row by name and hands the choice back to
        // `signUp`.
        pick(signUp, "東京都");
        // The municipality button stays disabled until the picked prefecture's municipalities have
        // loaded.
        Jobs.waitUntil("the municipalities", () -> signUp.findViewById(R.id.pickarea_shikuchouson).isEnabled());
        Jobs.tap(signUp, R.id.pickarea_shikuchouson);
        pick(signUp, "青梅市");
        // Choosing the 消防団員 post for 青梅市 leads to a security-code page that names the
        // municipality.
        Jobs.tap(signUp, R.id.post_shouboudan_member);
        Jobs.waitUntil("the security code page", () -> signUp.findViewById(R.id.city_securitycode) != null);
        assertTrue(Jobs.screen(signUp).contains("青梅市"));
        // 1205 is the code the other tests also accept for 青梅市 (13205).
        Jobs.type(signUp, R.id.city_securitycode, "1205");
        Jobs.tap(signUp, R.id.setting_next);
        // The final Next asks for confirmation. Its positive button sends the sign-up.
        alert(signUp.getString(R.string.usermake_checkmessage)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-up finishes its activity once the account exists, then shows `usermake_complete`.
        Jobs.waitUntil("the account", signUp::isFinishing);
        assertEquals(signUp.getString(R.string.usermake_complete), ShadowToast.getTextOfLatestToast());

        // The login screen only acts on the sign-up result once it is handed back. It then opens
        // the main screen without another login.
        giveBack(login, signUp);
        UserDetailActivity_ main = Jobs.next(login, UserDetailActivity_.class);
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("青梅市"));
        assertTrue(Jobs.screen(main).contains("青梅花子"));
    }

    @Test
    public void logInOpensTheMainScreenWithTheMembersAreas() throws Exception {
        // Arguments are id, password, municipality code, post type and security code. Here the
        // code is empty for a 消防団 member of 13101, which the TOP tab shows as 千代田区.
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("千代田区"));
        // A completed login leaves the user preferences marked as initialized.
        assertTrue(main.getSetting().getUserPref().initialized().get());
    }

    @Test
    public void forgotPasswordMailsTheKnownAddress() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        LoginActivity_ login = Jobs.launch();
        Jobs.tap(login, R.id.login_forget);
        ForgetPasswordActivity_ forget = Jobs.next(login, ForgetPasswordActivity_.class);
        // `input_emaile` is the field's id as it stands. The address is the one `Jobs.account`
        // gives taro, the id followed by @example.jp.
        Jobs.type(forget, R.id.input_emaile, "taro@example.jp");
        Jobs.tap(forget, R.id.send_reset);
        Jobs.waitUntil("the reset to be sent", forget::isFinishing);
        giveBack(login, forget);
        // The toast is read only after `giveBack`, once the login screen has taken the finished
        // reset screen's result.
        assertEquals("送信しました", ShadowToast.getTextOfLatestToast());
        // The server's `stub/outbox` lists the mail it sent. It must name the known address.
        assertTrue(Jobs.http("GET", "stub/outbox", null).contains("taro@example.jp"));
    }

    @Test
    public void mainScreenOpensItsFourTabsAndItsCallsAreAnswered() throws Exception {
        Jobs.account("jiro", "pass1234", "14100", "FIRESTATION_STAFF", "");
        UserDetailActivity_ main = Jobs.login("jiro", "pass1234");
        ActionBar bar = main.getActionBar();
        // Four tabs, in the order of `tags` below: TOP, map, incidents, settings.
        assertEquals(4, bar.getTabCount());
        String[] tags = {"UserDetailFragment", "MapInterfaceFragment", "IncidentSummaryFragment", "UserDetailSettingFragment"};
        // Goes from the settings tab down to TOP. Each step waits until that tab's fragment is
        // added, attached and shown, so every fragment is created once before the race below.
        for (int i = 3; i >= 0; i--) {
            String tag = tags[i];
            bar.selectTab(bar.getTabAt(i));
            Jobs.waitUntil(tag, () -> {
                android.app.Fragment f = main.getFragmentManager().findFragmentByTag(tag);
                return f != null && f.isAdded() && !f.isDetached() && f.getView() != null && f.getView().isShown();
            });
            // Lets pending work from the tab just shown finish before moving on.
            Jobs.settle();
        }
        // TOP left again before its areas are loaded: the late list update finds no view.
        bar.selectTab(bar.getTabAt(2));
        // Lets the switch to tab 2 finish before going back to TOP.
        Jobs.settle();
        bar.selectTab(bar.getTabAt(0));
        // Running the pending transactions at once makes each switch take effect immediately. TOP
        // is therefore created and left again before its areas arrive, so their late update finds
        // no view.
        main.getFragmentManager().executePendingTransactions();
        bar.selectTab(bar.getTabAt(2));
        main.getFragmentManager().executePendingTransactions();
        Jobs.settle();
        // The banner showing means the main screen went on working after the race.
        Jobs.waitUntil("the banner", () -> main.findViewById(R.id.ad_image).isShown());
        // Any alert other than the location consent would be the error the late update must not
        // cause.
        assertNull("no error dialog", errorDialog());
    }

    @Test
    public void topTabListsTheMembersNameIdAndMunicipalities() throws Exception {
        // Made through `makeuser` with the given code for 13205, as a fire-station staff member.
        member("saburo", "山田三郎", "13205", "FIRESTATION_STAFF", "1119");
        UserDetailActivity_ main = Jobs.login("saburo", "pass1234");
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("青梅市"));
        String top = Jobs.screen(main);
        // The TOP text must carry the name, the id, the prefecture and the post label in brackets.
        // On failure the whole screen is the message.
        assertTrue(top, top.contains("山田三郎") && top.contains("saburo") && top.contains("東京都") && top.contains("[消防職員]"));
    }

    @Test
    public void changeInformationShowsTheNewNameAfter() throws Exception {
        member("saburo", "山田三郎", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("saburo", "pass1234");
        // `openChange` goes through the settings tab to 登録情報の変更. The form starts filled with the
        // stored name.
        UserInfomationChangeActivity_ change = openChange(main);
        assertEquals("山田三郎", ((TextView) change.findViewById(R.id.usermake_name)).getText().toString());
        Jobs.type(change, R.id.usermake_name, "山田三太郎");
        // The confirmation must list ユーザー名, the one item changed.
        confirmChange(change, "ユーザー名");
        Jobs.waitUntil("the change", change::isFinishing);
        assertEquals("更新しました", ShadowToast.getTextOfLatestToast());
        // Going back to TOP shows the name as the server now returns it.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        Jobs.waitUntil("the new name", () -> Jobs.screen(main).contains("山田三太郎"));
        // A fresh login from another device id must return the new name, which shows the server
        // stored it.
        assertTrue(Jobs.http("POST", "api/1/login", "{\"id\":\"saburo\",\"password\":\"pass1234\",\"platformType\":\"Android\","
                + "\"gcmRegisterId\":\"other-phone\"}").contains("山田三太郎"));

        // A member whose only post is その他 sends no code, and is answered with no area a code belongs to.
        member("hanako", "山田花子", "13205", "OTHER", "");
        // Logs in as the second member in the same test. Her post is その他 and she has no code.
        UserDetailActivity_ other = Jobs.login("hanako", "pass1234");
        UserInfomationChangeActivity_ name = openChange(other);
        // For an その他-only member the security-code field is not shown, so no code is sent with the
        // change.
        assertFalse("no code field", name.findViewById(R.id.usermake_securitycode).isShown());
        Jobs.type(name, R.id.usermake_name, "山田花");
        confirmChange(name, "ユーザー名");
        Jobs.waitUntil("the name changed", name::isFinishing);
        assertEquals("更新しました", ShadowToast.getTextOfLatestToast());
        other.getActionBar().selectTab(other.getActionBar().getTabAt(0));
        Jobs.waitUntil("the new name", () -> Jobs.screen(other).contains("山田花"));
        // The e-mail is changed in a second round, so each confirmation lists only its own item.
        UserInfomationChangeActivity_ mail = openChange(other);
        Jobs.type(mail, R.id.usermake_email, "hana@example.jp");
        confirmChange(mail, "メールアドレス");
        Jobs.waitUntil("the e-mail changed", mail::isFinishing);
        assertEquals("更新しました", ShadowToast.getTextOfLatestToast());
        String login = Jobs.http("POST", "api/1/login", "{\"id\":\"hanako\",\"password\":\"pass1234\",\"platformType\":\"Android\","
                + "\"gcmRegisterId\":\"other-phone\"}");
        // The server's login answer must hold both changes. On failure the whole answer is the
        // message.
        assertTrue(login, login.contains("山田花") && login.contains("hana@example.jp"));
    }

    @Test
    public void settingsPickARingtoneOpenTheirLinksAndShowTheLicence() throws Exception {
        member("saburo", "山田三郎", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("saburo", "pass1234");
        settingsTab(main);

        Jobs.tap(main, R.id.soundpick_select);
        // The ringtone button starts the system ringtone picker. Its intent is taken here so a
        // result can be fed back to it.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Feeds the picker a result as the system would, with the chosen sound's URI in
        // `EXTRA_RINGTONE_PICKED_URI`.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // The main screen stores the picked URI in its settings.
        assertEquals(sound, main.getSetting().getNotificationUri());

        // Parallel arrays: tapping `links[i]` must open the URL in the string resource `urls[i]`.
        int[] links = {R.id.usersetting_help, R.id.usersetting_policy, R.id.usersetting_privacy};
        int[] urls = {R.string.help_url, R.string.policy_url, R.string.privacy_url};
        for (int i = 0; i < links.length; i++) {
            Jobs.tap(main, links[i]);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(main.getString(urls[i]), view.getDataString());
            // Each link must also be served as an HTML page with a heading.
            assertTrue(page(view.getDataString()).contains("<h1>"));
        }

        Jobs.tap(main, R.id.usersetting_lisence);
        // The licence opens as a `LisenceDialog`. The test waits until it is the latest dialog and
        // is showing.
        Jobs.waitUntil("the licence", () -> ShadowDialog.getLatestDialog() instanceof LisenceDialog && ShadowDialog.getLatestDialog().isShowing());
        String licence = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lisence_text)).getText().toString();
        assertTrue(licence, licence.contains("Apache"));
    }

    @Test
    public void logOutEndsTheSessionAndTheNextStartIsTheLoginScreen() throws Exception {
        member("saburo", "山田三郎", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("saburo", "pass1234");
        // Kept from before logout so the server can be asked about it afterwards.
        String token = main.getSetting().getApiToken();
        settingsTab(main);
        Jobs.tap(main, R.id.usersetting_logout);
        // Logout asks first. The positive button confirms it.
        alert("ログアウト").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the logout", main::isFinishing);
        assertFalse(main.getSetting().isLogin());
        // After logout the server must refuse the old token.
        assertTrue(withToken("api/1/userpermission", token).contains("UNAUTHORIZED"));
        LoginActivity_ again = Jobs.launch();
        // Waits for the location consent, the sign that the new launch has reached its login
        // screen.
        alert("位置情報");
        // Drains every activity the new launch started. None may be the main screen, which would
        // mean the session had survived. A missing component becomes the text "null".
        for (Intent started = shadowOf(again).getNextStartedActivity(); started != null; started = shadowOf(again).getNextStartedActivity()) {
            assertNotEquals(UserDetailActivity_.class.getName(), String.valueOf(started.getComponent() == null ? null : started.getComponent().getClassName()));
        }
    }

    @Test
    public void bannerShowsTheMembersAdFromTheServerAndATapOpensItsLink() throws Exception {
        member("shiro", "埼玉四郎", "11100", "SHOUBOUDAN", "1100");
        UserDetailActivity_ main = Jobs.login("shiro", "pass1234");
        ImageView banner = main.findViewById(R.id.ad_image);
        // The image loads in the background, so the test waits until it is a bitmap and the banner
        // is shown.
        Jobs.waitUntil("the banner", () -> banner.getDrawable() instanceof BitmapDrawable && banner.isShown());
        Bitmap image = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        // The middle pixel must match the exact ARGB colour of the ad image the server holds for
        // this member.
        assertEquals(0xFFF9A825, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
        banner.performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The tap opens the ad's link, which must be served with the ad's title.
        assertTrue(page(link.getDataString()).contains("さいたま市 救命講習のご案内"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        LoginActivity_ login = Jobs.launch();
        Jobs.waitUntil("a push token", () -> !login.getSetting().getGcmToken().isEmpty());
        // Each tap fills one more field. Empty fields get the `login_idnotfound` message first.
        Jobs.tap(login, R.id.login_start);
        alert(login.getString(R.string.login_idnotfound));
        Jobs.type(login, R.id.login_inputuserid, "taro");
        Jobs.tap(login, R.id.login_start);
        // With the id but no password, `login_passnotfound` follows.
        alert(login.getString(R.string.login_passnotfound));
        Jobs.type(login, R.id.login_inputpassword, "wrong");
        Jobs.tap(login, R.id.login_start);
        // With both fields filled the request reaches the server, whose PASSWORD_UNMATCH message
        // is shown.
        alert(jp.fentaria.firecorps.model.error.ErrorType.PASSWORD_UNMATCH.messageText());
        // None of the three attempts may leave the app logged in.
        assertFalse(login.getSetting().isLogin());
    }

    @Test
    public void signUpRefusesAnIdAlreadyTaken() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        LoginActivity_ login = Jobs.launch();
        Jobs.tap(login, R.id.new_account);
        NewUserActivity_ signUp = Jobs.next(login, NewUserActivity_.class);
        Jobs.type(signUp, R.id.usermake_userid, "taro");
        Jobs.type(signUp, R.id.usermake_name, "別の太郎");
        Jobs.type(signUp, R.id.usermake_email, "other@example.jp");
        Jobs.type(signUp, R.id.usermake_password, "pw1234");
        Jobs.type(signUp, R.id.usermake_passwordcheck, "pw1234");
        Jobs.tap(signUp, R.id.setting_next);
        // The id check fails with `usermake_useridexist` naming the id.
        alert(signUp.getString(R.string.usermake_useridexist, "taro"));
        // The area page never opens.
        assertNull(signUp.findViewById(R.id.pickarea_todoufuken));
    }

    @Test
    public void forgotPasswordForAnUnknownAddressShowsTheServersError() throws Exception {
        LoginActivity_ login = Jobs.launch();
        Jobs.tap(login, R.id.login_forget);
        ForgetPasswordActivity_ forget = Jobs.next(login, ForgetPasswordActivity_.class);
        Jobs.type(forget, R.id.input_emaile, "nobody@example.jp");
        Jobs.tap(forget, R.id.send_reset);
        // An address with no account gets the server's UNKNOWN_EMAIL message in an alert.
        alert(jp.fentaria.firecorps.model.error.ErrorType.UNKNOWN_EMAIL.messageText());
        // The reset screen stays open so the address can be corrected.
        assertFalse(forget.isFinishing());
    }

    @Test
    public void changeInformationWithAWrongSecurityCodeStaysOpen() throws Exception {
        // 青梅市 with its code 1205, so 9999 below is wrong.
        member("saburo", "山田三郎", "13205", "SHOUBOUDAN", "1205");
        UserInfomationChangeActivity_ change = openChange(Jobs.login("saburo", "pass1234"));
        Jobs.type(change, R.id.usermake_securitycode, "9999");
        confirmChange(change, "セキュリティーコード");
        Jobs.waitUntil("the answer", () -> "セキュリティーコードが違います".equals(ShadowToast.getTextOfLatestToast()));
        // The change screen stays open after the refusal.
        assertFalse(change.isFinishing());
    }

    @Test
    public void screensOutsideTheLoginFlowCloseOnceLoggedOut() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        // Logs out underneath the open main screen. Pausing and resuming it makes its resume-time
        // check finish it.
        main.getSetting().onLogout();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(main.isFinishing());

        // The code picker is built directly while logged out. Unlike the main screen it must not
        // close itself.
        CodePickActivity_ picker = Robolectric.buildActivity(CodePickActivity_.class,
                CodePickActivity.newPickIntent(main, MapCodeModel.getTodoufukenCodes())).setup().get();
        assertFalse(picker.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Makes an account through the server's sign-up endpoint, with its own name, password pass1234. */
    private static void member(String id, String name, String municipality, String postType, String code) throws Exception {
        Jobs.http("POST", "api/1/makeuser", "{\"id\":\"" + id + "\",\"password\":\"pass1234\",\"name\":\"" + name
                + "\",\"email\":\"" + id + "@example.jp\",\"shikuchousonId\":\"" + municipality + "\",\"postType\":\""
                + postType + "\",\"securityCode\":\"" + code + "\"}");
    }

    /** Opens 登録情報の変更 from the settings tab. */
    private static UserInfomationChangeActivity_ openChange(UserDetailActivity_ main) {
        settingsTab(main);
        Jobs.tap(main, R.id.usersetting_changeinfo);
        // The next activity started by `main` must be the change screen.
        return Jobs.next(main, UserInfomationChangeActivity_.class);
    }

    /** Taps 完了 and confirms the question that lists the changed item. */
    private static void confirmChange(UserInfomationChangeActivity_ change, String item) {
        // 完了 opens a confirmation whose message names the item changed.
        Jobs.tap(change, R.id.userinfomationchange_complete);
        // Fails inside `alert`'s wait if no shown alert mentions the item.
        alert(item).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void settingsTab(UserDetailActivity_ main) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
        // The logout button exists only once the settings fragment's view is in place.
        Jobs.waitUntil("the settings tab", () -> main.findViewById(R.id.usersetting_logout) != null);
    }

    /** A GET to the server with the access_token header, as the phone would send it. */
    private static String withToken(String path, String token) throws Exception {
        // Every "api/" in the base URL is removed and `path` appended. A base ending in api/ plus
        // "api/1/userpermission" therefore keeps a single api/.
        String api = RuntimeEnvironment.getApplication().getString(R.string.api_baseurl);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(api.replace("api/", "") + path).openConnection();
        c.setRequestProperty("access_token", token);
        // Below 400 the body is read from the input stream. At 400 or above, `HttpURLConnection`
        // throws on `getInputStream`, so the error stream is read instead.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The page at the URL, as a browser on the phone would fetch it. */
    private static String page(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Any status other than 200 fails the test, with the URL as the message.
        assertEquals(url, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Picks the row with this name in the code picker the activity opened, and hands the choice back. */
    private static void pick(Activity host, String name) {
        // The picker must be the next activity `host` started.
        CodePickActivity_ picker = Jobs.next(host, CodePickActivity_.class);
        ListView list = picker.findViewById(android.R.id.list);
        int at = -1;
        // The loop does not stop at a match, so the last row with the name is the one picked. `at`
        // stays -1 when none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MapCodeModel) list.getAdapter().getItem(i)).name)) {
                at = i;
            }
        }
        assertTrue("no row " + name, at >= 0);
        // A click with no row view, the position also serving as the id, is enough to make the
        // picker return its row.
        list.performItemClick(null, at, at);
        // Choosing a row must finish the picker, which sets the result handed back below.
        assertTrue(picker.isFinishing());
        giveBack(host, picker);
    }

    /** Hands the result of a finished activity back to the one that started it. */
    private static void giveBack(Activity host, Activity finished) {
        // Uses the finished activity's own starting intent, with the result code and data it set
        // before finishing.
        shadowOf(host).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // The condition already holds, so this call only lets `Jobs.waitUntil` run once before the
        // caller goes on to the result's effects.
        Jobs.waitUntil("the result to be handled", () -> true);
    }

    /** Waits for a shown alert (not a progress dialog) whose message contains the text. */
    private static AlertDialog alert(String text) {
        // A one-element array, because the lambda cannot assign a local. It holds the match for
        // the return.
        AlertDialog[] found = new AlertDialog[1];
        Jobs.waitUntil("a dialog saying " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // `ProgressDialog` extends `AlertDialog`, so it is ruled out by name. The first
                // showing match in `getShownDialogs` order wins.
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                        && message((AlertDialog) d).contains(text)) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        // Non-null once the wait returns. `Jobs.waitUntil` only returns after the lambda has
        // stored a match.
        return found[0];
    }

    /** A shown alert other than the location consent, or null. */
    private static AlertDialog errorDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                    && !message((AlertDialog) d).contains("位置情報")) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        // A dialog without a message reads as "" so that `contains` is never called on null.
        // Because every text contains "", `alert("")` would match any alert.
        return m == null ? "" : m.toString();
    }
}

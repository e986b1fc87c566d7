/*
 * Robolectric tests for the areas a member belongs to. They cover adding a municipality from
 * settings, with or without a security code, and falling back to その他 when the code is wrong. They
 * also cover opening an area from the TOP tab, managing notification districts, switching the two
 * push options, and leaving an area. Most tests log in as taro. Many end with `loginAgain`, which
 * logs out and back in so that the TOP tab or settings show what the server returns, not what the
 * open screen kept. The `pick` helper builds the code picker itself from the intent the screen
 * started, clicks the named row, and passes the picker's result back to the screen. `tapShown`
 * clicks only a view that is actually shown. It is needed where a replaced fragment leaves a
 * hidden button with the same id.
 */
package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.eaglesakura.lib.android.db.DBType;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.user.UserPostType;

@RunWith(RobolectricTestRunner.class)
public class AreaJobsTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with its own server setup, then makes taro's account.
        Jobs.server();
    }

    @Test
    public void addAMunicipalityFromSettings() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AddAreaActivity_ add = openAddArea(main);
        // Here `pick` taps the button itself and builds the picker from the intent it started.
        pick(add, R.id.pickarea_todoufuken, "神奈川県");
        // The municipality button is enabled only once the prefecture's list has loaded.
        Jobs.waitUntil("the municipality list", () -> add.findViewById(R.id.pickarea_shikuchouson).isEnabled());
        pick(add, R.id.pickarea_shikuchouson, "横浜市");
        Jobs.waitUntil("the pick shown", () -> Jobs.screen(add).contains("横浜市"));
        // For 横浜市 the 消防団員 post asks for no code, so `pickarea_enter` is tapped on this same page,
        // unlike the 青梅市 cases below.
        Jobs.tap(add, R.id.post_shouboudan_member);
        Jobs.tap(add, R.id.pickarea_enter);
        Jobs.waitUntil("the screen to close", add::isFinishing);
        // The toast names the prefecture and municipality joined by a space.
        assertEquals("神奈川県 横浜市を追加しました", ShadowToast.getTextOfLatestToast());
        // The add screen returns `RESULT_OK` to settings.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("横浜市"));
        // After logging in again the area still comes back, so the server kept it.
        UserDetailActivity_ again = loginAgain(main);
        Jobs.waitUntil("the TOP tab after login", () -> Jobs.screen(again).contains("横浜市"));
    }

    @Test
    public void addAMunicipalityWithTheRightSecurityCode() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AddAreaActivity_ add = codeScreen(main, "東京都", "青梅市");
        assertTrue(Jobs.screen(add).contains("消防団員"));
        Jobs.type(add, R.id.city_securitycode, "1205");
        // Clicked through `tapShown`: the code screen's enter button shares its id with a hidden
        // one left by the replaced fragment.
        tapShown(add, R.id.pickarea_enter);
        // Enter asks for confirmation first. Its positive button sends the code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the screen to close", add::isFinishing);
        assertEquals("東京都 青梅市を追加しました", ShadowToast.getTextOfLatestToast());
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("青梅市"));
        // The TOP row shows the municipality with the post label in brackets on the next line.
        assertTrue(Jobs.screen(main).contains("青梅市\n[消防団員]"));
    }

    @Test
    public void aWrongSecurityCodeOffersToAddTheAreaAsOther() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AddAreaActivity_ add = codeScreen(main, "東京都", "青梅市");
        Jobs.type(add, R.id.city_securitycode, "0000");
        tapShown(add, R.id.pickarea_enter);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String offer = add.getString(R.string.areadd_checkmessage_security);
        // A wrong code brings a second alert with `areadd_checkmessage_security`. `String.valueOf`
        // turns a missing message into "null", which never matches.
        Jobs.waitUntil("the offer", () -> offer.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Accepting the offer adds 青梅市 with the その他 post.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the screen to close", add::isFinishing);
        UserDetailActivity_ again = loginAgain(main);
        Jobs.waitUntil("the TOP tab after login", () -> Jobs.screen(again).contains("青梅市"));
        // After logging in again the row carries the その他(個人) label and not the 消防団員 one.
        assertTrue(Jobs.screen(again).contains("青梅市\n[その他(個人)]"));
        assertFalse(Jobs.screen(again).contains("青梅市\n[消防団員]"));
    }

    @Test
    public void openAnAreaFromTheTopTab() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        // The whitelist keyword is added on the server under taro's token before he logs in. The
        // app therefore only learns of it from the area screen's refresh.
        Jobs.call(Jobs.phone("taro"), "POST", "shikuchousonWhitelistEdit",
                "{\"shikuchousonId\":\"13205\",\"mode\":\"ADD\",\"keyword\":\"新町\"}");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AreaDetailActivity_ area = openArea(main, "青梅市");
        // At login the app keeps no support pages; the refresh brings them as links.
        Jobs.waitUntil("the refreshed support texts", () -> Jobs.screen(area).split("対応状況の確認", -1).length == 3);
        String screen = Jobs.screen(area);
        assertTrue(screen, screen.contains("東京都\n青梅市") && screen.contains("新町"));
    }

    @Test
    public void notificationDistrictsAreAddedListedAndDeleted() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AreaDetailActivity_ area = openArea(main, "青梅市");
        // Tab 2 is the area's settings. The leave button marks its view as in place.
        tab(area, 2, R.id.areasetting_remove);
        Jobs.type(area, R.id.areasetting_tikuname, "新町");
        Jobs.tap(area, R.id.areasetting_addtiku);
        // Adding a district confirms with a toast naming it.
        Jobs.waitUntil("the district added", () -> "新町 地区を追加しました".equals(ShadowToast.getTextOfLatestToast()));
        // Tab 0 lists the districts. The test waits for the new one there.
        tab(area, 0, R.id.areadetail_tikuempty);
        Jobs.waitUntil("the district listed", () -> Jobs.screen(area).contains("新町"));

        tab(area, 2, R.id.areasetting_remove);
        // The delete button opens the code picker over the districts, and choosing 新町 deletes it.
        pick(area, R.id.areasetting_deletetiku, "新町");
        Jobs.waitUntil("the district deleted", () -> "新町 地区を削除しました".equals(ShadowToast.getTextOfLatestToast()));
        // With no districts left, the same button shows a toast instead of opening the picker.
        Jobs.tap(area, R.id.areasetting_deletetiku);
        Jobs.waitUntil("the empty list said", () -> "通知地区が設定されていません".equals(ShadowToast.getTextOfLatestToast()));
        tab(area, 0, R.id.areadetail_tikuempty);
        assertFalse(Jobs.screen(area).contains("新町"));
    }

    @Test
    public void pushAndPushScreenAreSwitchedKeptAndReturnedByTheNextLogin() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AreaDetailActivity_ area = openArea(main, "青梅市");
        tab(area, 2, R.id.areasetting_remove);
        // A newly joined area starts with push on and push screen off.
        assertTrue(((CheckBox) area.findViewById(R.id.areasetting_pushbousai)).isChecked());
        assertFalse(((CheckBox) area.findViewById(R.id.areasetting_pushscreen)).isChecked());
        // Reads the local area database directly, keyed by municipality id, to see each switch
        // stored.
        AreaDatabase db = new AreaDatabase(area, DBType.Read);
        Jobs.tap(area, R.id.areasetting_pushbousai);
        Jobs.waitUntil("push off kept", () -> !db.loadPushBooted("13205"));
        Jobs.tap(area, R.id.areasetting_pushscreen);
        Jobs.waitUntil("push screen on kept", () -> db.loadPushScreen("13205"));
        // The database is closed before the screen goes, and `loginAgain` below starts from the
        // main screen.
        db.dispose();
        area.finish();

        UserDetailActivity_ again = loginAgain(main);
        AreaDetailActivity_ next = openArea(again, "青梅市");
        tab(next, 2, R.id.areasetting_remove);
        // After logging in again both switches still show their new values.
        assertFalse(((CheckBox) next.findViewById(R.id.areasetting_pushbousai)).isChecked());
        assertTrue(((CheckBox) next.findViewById(R.id.areasetting_pushscreen)).isChecked());
    }

    @Test
    public void leaveAnArea() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AreaDetailActivity_ area = openArea(main, "青梅市");
        tab(area, 2, R.id.areasetting_remove);
        Jobs.tap(area, R.id.areasetting_remove);
        // Leaving asks first. The positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the screen to close", area::isFinishing);
        // The toast names the prefecture, the municipality and the post.
        assertEquals("東京都 青梅市[消防団員]から離脱しました。", ShadowToast.getTextOfLatestToast());
        // Hands the area screen's result code, with no data, back to the main screen.
        shadowOf(main).receiveResult(area.getIntent(), shadowOf(area).getResultCode(), null);
        // The areas are read in the background; the list's rows change only with its notice.
        Jobs.untilRows(main.findViewById(android.R.id.list), 0);
        Jobs.waitUntil("the TOP tab", () -> !Jobs.screen(main).contains("青梅市"));
        // With no areas left, TOP shows its empty text.
        assertTrue(Jobs.screen(main).contains("所属している市区町村がありません"));

        UserDetailActivity_ again = loginAgain(main);
        // The empty state holds after logging in again, so the server dropped the area.
        Jobs.waitUntil("the TOP tab after login", () -> Jobs.screen(again).contains("所属している市区町村がありません"));
        assertFalse(Jobs.screen(again).contains("青梅市"));
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void aPostChangedElsewhereReplacesTheAreasRowOnOpening() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        String token = main.getSetting().getApiToken();
        // With the live session's token, the server's post for 13205 is changed from SHOUBOUDAN to
        // OTHER. The app still holds the old row.
        Jobs.call(token, "POST", "addarea", "{\"shikuchousonId\":\"13205\",\"postType\":\"OTHER\",\"securityCode\":\"\"}");
        Jobs.call(token, "POST", "removearea", "{\"shikuchousonId\":\"13205\",\"postType\":\"SHOUBOUDAN\"}");
        AreaDetailActivity_ area = openArea(main, "青梅市");
        // Opening the area fetches it again and swaps the row's post to OTHER.
        Jobs.waitUntil("the row swapped", () -> area.getArea().getUserPost() == UserPostType.OTHER);
        // Rows are keyed by municipality id and post joined with "||", so the new key exists and
        // the old one is gone.
        assertTrue(AreaDatabase.load(area, "13205||OTHER") != null);
        assertNull(AreaDatabase.load(area, "13205||SHOUBOUDAN"));
    }

    @Test
    public void areaSettingsOfferTheGroupKindOfThePost() throws Exception {
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        // Adds 千代田区 (13101) as その他 before login, so taro has one 消防団 area and one その他 area.
        Jobs.call(Jobs.phone("taro"), "POST", "addarea",
                "{\"shikuchousonId\":\"13101\",\"postType\":\"OTHER\",\"securityCode\":\"\"}");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AreaDetailActivity_ oume = openArea(main, "青梅市");
        tab(oume, 2, R.id.areasetting_remove);
        // A 消防団 post offers a 消防団 group.
        assertTrue(Jobs.screen(oume).contains("消防団グループを作成"));
        oume.finish();
        AreaDetailActivity_ chiyoda = openArea(main, "千代田区");
        tab(chiyoda, 2, R.id.areasetting_remove);
        // An その他 post offers a general group.
        assertTrue(Jobs.screen(chiyoda).contains("一般グループを作成"));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs out on the settings tab and logs in again through the login screen. */
    private static UserDetailActivity_ loginAgain(UserDetailActivity_ main) {
        tab(main, 3, R.id.usersetting_logout);
        Jobs.tap(main, R.id.usersetting_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the logout", main::isFinishing);
        // Always logs in as taro with pass1234, whoever `main` belonged to.
        return Jobs.login("taro", "pass1234");
    }

    /** Selects the tab and waits for its fragment's view with the id. */
    private static void tab(Activity a, int index, int id) {
        a.getActionBar().selectTab(a.getActionBar().getTabAt(index));
        // The view with `id` exists only once the selected tab's fragment has its view.
        Jobs.waitUntil("tab " + index, () -> a.findViewById(id) != null);
    }

    /** Opens the area's row on the TOP tab. */
    private static AreaDetailActivity_ openArea(UserDetailActivity_ main, String municipality) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        // Waits until the TOP text names the municipality, so its row is in the adapter.
        Jobs.waitUntil("the area on the TOP tab", () -> Jobs.screen(main).contains(municipality));
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are `Area` items. The first with this municipality name is clicked.
            if (municipality.equals(((Area) list.getAdapter().getItem(i)).getShikuchousonName())) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        return Jobs.next(main, AreaDetailActivity_.class);
    }

    /** Opens add-area, picks the municipality and 消防団員, and waits for the security-code screen. */
    private static AddAreaActivity_ codeScreen(UserDetailActivity_ main, String prefecture, String municipality) {
        AddAreaActivity_ add = openAddArea(main);
        pick(add, R.id.pickarea_todoufuken, prefecture);
        Jobs.waitUntil("the municipality list", () -> add.findViewById(R.id.pickarea_shikuchouson).isEnabled());
        pick(add, R.id.pickarea_shikuchouson, municipality);
        Jobs.tap(add, R.id.post_shouboudan_member);
        // The code field appears only when the 消防団員 post needs a code for this municipality.
        Jobs.waitUntil("the security-code screen", () -> add.findViewById(R.id.city_securitycode) != null);
        return add;
    }

    private static AddAreaActivity_ openAddArea(UserDetailActivity_ main) {
        // The add-area button sits on the settings tab, the fourth.
        tab(main, 3, R.id.usersetting_addarea);
        Jobs.tap(main, R.id.usersetting_addarea);
        return Jobs.next(main, AddAreaActivity_.class);
    }

    /**
     * Taps the shown view with the id: the code screen replaces the add-area fragment that the
     * layout declares, and Android leaves such a fragment's views in place (its button hidden).
     */
    private static void tapShown(Activity a, int id) {
        View shown = shown(a.getWindow().getDecorView(), id);
        assertTrue("no shown view " + a.getResources().getResourceEntryName(id), shown != null);
        shown.performClick();
    }

    private static View shown(View v, int id) {
        // A view that is not VISIBLE is skipped with its whole subtree, so a hidden button and
        // anything inside a hidden container are never returned.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are tried from last to first. A later view with the same id, such as one
            // added after the layout's own, is found before an earlier one.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the button that opens the code picker, picks the row titled so, and hands the result back. */
    private static void pick(Activity from, int button, String title) {
        Jobs.tap(from, button);
        Jobs.waitUntil("the picker", () -> {
            // Peeks rather than takes, so the intent stays queued until the picker is known to be
            // the next activity started.
            Intent p = shadowOf(from).peekNextStartedActivity();
            return p != null && p.getComponent() != null && p.getComponent().getClassName().equals(CodePickActivity_.class.getName());
        });
        Intent started = shadowOf(from).getNextStartedActivity();
        // The picker is built from the very intent the screen started, so it gets the extras the
        // screen sent.
        CodePickActivity_ picker = Robolectric.buildActivity(CodePickActivity_.class, started).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // As in the other `pick`, the last row with the title wins, and -1 means no row
            // matched.
            if (title.equals(((MapCodeModel) list.getAdapter().getItem(i)).name)) {
                at = i;
            }
        }
        assertTrue("no row " + title, at >= 0);
        list.performItemClick(null, at, at);
        assertTrue(picker.isFinishing());
        // The result is delivered against the started intent, so the screen sees it as the answer
        // to its own request.
        shadowOf(from).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}

package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.MapCodeModel;

@RunWith(RobolectricTestRunner.class)
public class AreaJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.server();
        forgetSetting();
    }

    @Test
    public void addAMunicipalityFromSettings() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AddAreaActivity_ add = openAddArea(main);
        pick(add, R.id.pickarea_todoufuken, "神奈川県");
        Jobs.waitUntil("the municipality list", () -> add.findViewById(R.id.pickarea_shikuchouson).isEnabled());
        pick(add, R.id.pickarea_shikuchouson, "横浜市");
        Jobs.tap(add, R.id.post_shouboudan_member);
        Jobs.tap(add, R.id.pickarea_enter);
        Jobs.waitUntil("the screen to close", add::isFinishing);
        assertEquals("神奈川県 横浜市を追加しました", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("横浜市"));
        UserDetailActivity_ again = Jobs.login("taro", "pass1234");
        Jobs.waitUntil("the TOP tab after login", () -> Jobs.screen(again).contains("横浜市"));
    }

    @Test
    public void addAMunicipalityWithTheRightSecurityCode() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AddAreaActivity_ add = codeScreen(main, "東京都", "青梅市");
        assertTrue(Jobs.screen(add).contains("消防団員"));
        Jobs.type(add, R.id.city_securitycode, "1205");
        tapShown(add, R.id.pickarea_enter);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the screen to close", add::isFinishing);
        assertEquals("東京都 青梅市を追加しました", ShadowToast.getTextOfLatestToast());
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        Jobs.waitUntil("the TOP tab", () -> Jobs.screen(main).contains("青梅市"));
        assertTrue(Jobs.screen(main).contains("青梅市\n[消防団員]"));
    }

    @Test
    public void aWrongSecurityCodeOffersToAddTheAreaAsOther() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        AddAreaActivity_ add = codeScreen(main, "東京都", "青梅市");
        Jobs.type(add, R.id.city_securitycode, "0000");
        tapShown(add, R.id.pickarea_enter);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the screen to close", add::isFinishing);
        UserDetailActivity_ again = Jobs.login("taro", "pass1234");
        Jobs.waitUntil("the TOP tab after login", () -> Jobs.screen(again).contains("青梅市"));
        assertTrue(Jobs.screen(again).contains("青梅市\n[その他(個人)]"));
        assertFalse(Jobs.screen(again).contains("青梅市\n[消防団員]"));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The app keeps its Setting in a static field for the life of the process, built on the first
     * activity's application; Robolectric makes a new application per test in the same class
     * loader, so each test starts without the last test's Setting, as a fresh process would.
     */
    private static void forgetSetting() throws Exception {
        Field f = BaseActivity.class.getDeclaredField("setting");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Opens add-area, picks the municipality and 消防団員, and waits for the security-code screen. */
    private static AddAreaActivity_ codeScreen(UserDetailActivity_ main, String prefecture, String municipality) {
        AddAreaActivity_ add = openAddArea(main);
        pick(add, R.id.pickarea_todoufuken, prefecture);
        Jobs.waitUntil("the municipality list", () -> add.findViewById(R.id.pickarea_shikuchouson).isEnabled());
        pick(add, R.id.pickarea_shikuchouson, municipality);
        Jobs.tap(add, R.id.post_shouboudan_member);
        Jobs.waitUntil("the security-code screen", () -> add.findViewById(R.id.city_securitycode) != null);
        return add;
    }

    private static AddAreaActivity_ openAddArea(UserDetailActivity_ main) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
        Jobs.waitUntil("the settings tab", () -> main.findViewById(R.id.usersetting_addarea) != null);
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
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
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
            Intent p = shadowOf(from).peekNextStartedActivity();
            return p != null && p.getComponent() != null && p.getComponent().getClassName().equals(CodePickActivity_.class.getName());
        });
        Intent started = shadowOf(from).getNextStartedActivity();
        CodePickActivity_ picker = Robolectric.buildActivity(CodePickActivity_.class, started).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MapCodeModel) list.getAdapter().getItem(i)).name)) {
                at = i;
            }
        }
        assertTrue("no row " + title, at >= 0);
        list.performItemClick(null, at, at);
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Jobs.waitUntil("the pick to show", () -> Jobs.screen(from).contains(title));
    }
}

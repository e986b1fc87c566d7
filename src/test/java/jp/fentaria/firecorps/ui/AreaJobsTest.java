package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.MapCodeModel;

@RunWith(RobolectricTestRunner.class)
public class AreaJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.server();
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

    // ---------------------------------------------------------------- helpers

    private static AddAreaActivity_ openAddArea(UserDetailActivity_ main) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
        Jobs.waitUntil("the settings tab", () -> main.findViewById(R.id.usersetting_addarea) != null);
        Jobs.tap(main, R.id.usersetting_addarea);
        return Jobs.next(main, AddAreaActivity_.class);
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

package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Before
    public void setUp() throws Exception {
        Jobs.server();
    }

    @Test
    public void createAPublicGroupShowsItUnderMyGroups() throws Exception {
        Jobs.account("taro", "pass1234", "13121", "SHOUBOUDAN", "");
        AreaDetailActivity_ area = openArea(Jobs.login("taro", "pass1234"), "足立区");
        createGroup(area, "第一分団", true);
        Jobs.waitUntil("the group under 所属中", () -> Jobs.screen(area).contains("第一分団"));
        assertEquals(1, area.getActionBar().getSelectedNavigationIndex());
        assertEquals("所属中グループ", ((android.widget.Spinner) area.findViewById(R.id.areagroups_selecter)).getSelectedItem());
    }

    // ---------------------------------------------------------------- helpers

    /** From the main screen, opens the area row that shows the name. */
    private static AreaDetailActivity_ openArea(UserDetailActivity_ main, String name) {
        Jobs.waitUntil("the area " + name, () -> Jobs.screen(main).contains(name));
        ListView list = main.findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        return Jobs.next(main, AreaDetailActivity_.class);
    }

    /** Through the area's settings tab: makes a group and hands the result back to the area screen. */
    private static void createGroup(AreaDetailActivity_ area, String name, boolean pub) {
        area.getActionBar().selectTab(area.getActionBar().getTabAt(2));
        Jobs.waitUntil("the settings tab", () -> area.findViewById(R.id.areasetting_addgroup) != null);
        Jobs.tap(area, R.id.areasetting_addgroup);
        AddGroupActivity_ add = Jobs.next(area, AddGroupActivity_.class);
        Jobs.type(add, R.id.addgroup_name, name);
        Jobs.tap(add, pub ? R.id.addgroup_public : R.id.addgroup_private);
        assertTrue(add.findViewById(R.id.addgroup_create).isEnabled());
        Jobs.tap(add, R.id.addgroup_create);
        confirm(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the group to be made", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(area).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /** Presses a button of the latest dialog. */
    private static void confirm(int which) {
        Jobs.waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
    }
}

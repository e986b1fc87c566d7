/*
 * Robolectric tests that drive the app's group screens while other members' phones are played
 * directly against the server with Jobs.call and tokens from Jobs.phone. The app side logs in with
 * Jobs.login and walks from the main screen to an area, its グループ tab and a group's detail through
 * openArea, openGroups and openGroup. Rows are found by their visible text (rows, tapRow, texts),
 * and dialogs are answered with Jobs.press. Background work is awaited with Jobs.waitUntil. A
 * child screen's result is handed back to its parent by hand with receiveResult. The last three
 * tests check the create-button name rule, the choices of a member without a role, and model
 * validity without any screen.
 */
package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupStatus;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, and each test then makes all the accounts and groups it uses
        // itself, so no test depends on data left by another.
        Jobs.server();
    }

    @Test
    public void createAPublicGroupShowsItUnderMyGroups() throws Exception {
        Jobs.account("taro", "pass1234", "13121", "SHOUBOUDAN", "");
        // openArea returns only once the area's district list has an adapter, so the settings tab
        // used by createPublicGroup is reached on a loaded screen.
        AreaDetailActivity_ area = openArea(Jobs.login("taro", "pass1234"), "足立区");
        createPublicGroup(area, "第一分団");
        // After creation the area screen shows the joined-groups list, which is navigation index 1
        // with the spinner on 所属中グループ; the new group must appear there.
        Jobs.waitUntil("the group under 所属中", () -> rows(area).contains("第一分団"));
        assertEquals(1, area.getActionBar().getSelectedNavigationIndex());
        assertEquals("所属中グループ", selector(area).getSelectedItem());
    }

    @Test
    public void aSecondMemberAppliesToAPublicGroupAndWithdraws() throws Exception {
        // taro and the public group are made from another phone, so jiro sees the group in the
        // area's public list.
        String gid = groupOf("taro", "第一分団", "PUBLIC");
        Jobs.account("jiro", "pass1234", "13121", "SHOUBOUDAN", "");
        AreaDetailActivity_ area = openGroups(Jobs.login("jiro", "pass1234"), "足立区");
        Jobs.waitUntil("the public group", () -> rows(area).contains("第一分団"));
        // Tapping a group jiro has not joined asks a question, and the positive button sends the
        // application, which takes the row off the current list.
        tapRow(area, "第一分団");
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the application", () -> !rows(area).contains("第一分団"));
        // Spinner position 1 switches the list to the 申請中 groups, where the pending application
        // now shows.
        selector(area).setSelection(1);
        Jobs.waitUntil("the group under 申請中", () -> rows(area).contains("第一分団"));
        tapRow(area, "第一分団");
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the withdrawal", () -> "第一分団への所属申請を取り消しました。".equals(ShadowToast.getTextOfLatestToast()));
        Jobs.waitUntil("an empty 申請中", () -> !rows(area).contains("第一分団"));
        // The owner's pendingNum being 0 shows the withdrawal reached the server and not only the
        // list on screen.
        assertEquals(0, Jobs.call(Jobs.phone("taro"), "GET", "detailgroup?group_id=" + gid, null).get("pendingNum").asInt());
    }

    @Test
    public void groupDetailApprovesRejectsAndRemoves() throws Exception {
        // Both applicants get their own accounts and apply from other phones before taro opens the
        // group, so the detail list starts with one member and two applicants.
        String gid = groupOf("taro", "第一分団", "PUBLIC");
        apply("jiro", gid);
        apply("saburo", gid);
        GroupDetailActivity_ detail = openGroup(Jobs.login("taro", "pass1234"), "第一分団");
        // Members and applicants share one list, each row reading "name (id)".
        Jobs.waitUntil("members and applicants", () -> rows(detail).contains("jiro (jiro)") && rows(detail).contains("saburo (saburo)"));
        tapRow(detail, "jiro (jiro)");
        // Tapping an applicant asks about approval, and the positive button approves, so memberNum
        // goes from 1 (taro) to 2.
        assertTrue(dialogMessage().contains("承認しますか"));
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("jiro as a member", () -> detail.getDetail().memberNum == 2);
        tapRow(detail, "saburo (saburo)");
        // The neutral button of the same applicant dialog rejects instead of approving.
        Jobs.press(DialogInterface.BUTTON_NEUTRAL);
        Jobs.waitUntil("the rejection", () -> "saburoさんの申請を却下しました。".equals(ShadowToast.getTextOfLatestToast()));
        // Checks "saburo" without the parentheses, so any row that still mentions saburo keeps the
        // wait going.
        Jobs.waitUntil("saburo gone", () -> !rows(detail).contains("saburo"));
        tapRow(detail, "jiro (jiro)");
        // Tapping jiro again, now a member, asks about removal rather than approval.
        assertTrue(dialogMessage().contains("排除しますか"));
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the removal", () -> "jiroさんをグループから外しました。".equals(ShadowToast.getTextOfLatestToast()));
        Jobs.waitUntil("jiro gone", () -> !rows(detail).contains("jiro"));
        // rows ends every row with a newline; trim leaves only taro's row.
        assertEquals("taro (taro)", rows(detail).trim());
    }

    @Test
    public void anInvitationMailLinkJoinsAnotherMemberAndOpensTheGroup() throws Exception {
        groupOf("taro", "第二分団", "PRIVATE");
        Jobs.account("jiro", "pass1234", "13121", "SHOUBOUDAN", "");
        GroupDetailActivity_ detail = openGroup(Jobs.login("taro", "pass1234"), "第二分団");
        openSettings(detail);
        Jobs.tap(detail, R.id.groupsetting_invite);
        // A one-slot array lets the lambda keep the intent it pops, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each retry looks at the next
        // started screen until an ACTION_SENDTO mail intent turns up.
        Jobs.waitUntil("the mailer", () -> (started[0] = shadowOf(detail).getNextStartedActivity()) != null
                && Intent.ACTION_SENDTO.equals(started[0].getAction()));
        Intent mail = started[0];
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("第二分団"));
        Matcher link = Pattern.compile("fcmegumi://\\S+").matcher(mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());
        // taro logs out so the link is handled under jiro's login below.
        detail.getSetting().onLogout();

        Jobs.login("jiro", "pass1234");
        InvitationReceiveActivity_ receive = openLink(link.group());
        Jobs.waitUntil("the join", () -> "第二分団へ参加しました".equals(ShadowToast.getTextOfLatestToast()));
        // After the join toast the receive screen starts the group's detail, which must list both
        // members.
        GroupDetailActivity_ joined = Jobs.next(receive, GroupDetailActivity_.class);
        Jobs.waitUntil("both members", () -> rows(joined).contains("jiro (jiro)") && rows(joined).contains("taro (taro)"));
    }

    @Test
    public void anInvitationLinkIsRefusedWhenInvalidOrLoggedOut() throws Exception {
        Jobs.account("jiro", "pass1234", "13121", "SHOUBOUDAN", "");
        // jiro's account exists but nobody is logged in, so the link is refused with a toast and
        // the login screen is started.
        InvitationReceiveActivity_ out = openLink("fcmegumi://invite/g/abc");
        assertEquals("アプリにログインされていません", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity_.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        Jobs.login("jiro", "pass1234");
        // Logged in, the made-up invitation "abc" is refused by the server, whose error text must
        // match ErrorType.INVITE_NOT_TOKEN; confirming the dialog finishes the screen.
        InvitationReceiveActivity_ bad = openLink("fcmegumi://invite/g/abc");
        Jobs.waitUntil("the server's refusal", () -> dialogMessage().equals(ErrorType.INVITE_NOT_TOKEN.messageText()));
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the screen to close", bad::isFinishing);
    }

    @Test
    public void leavingAGroupFromItsSettingsTakesItOffMyGroups() throws Exception {
        groupOf("taro", "第一分団", "PUBLIC");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        // As taro owns the group, it shows in the joined list of the area's グループ tab.
        AreaDetailActivity_ area = openGroups(main, "足立区");
        Jobs.waitUntil("my group", () -> rows(area).contains("第一分団"));
        tapRow(area, "第一分団");
        GroupDetailActivity_ detail = Jobs.next(area, GroupDetailActivity_.class);
        openSettings(detail);
        // The leave button asks a question; confirming makes the detail screen finish with the
        // leaving toast.
        Jobs.tap(detail, R.id.groupsetting_remove);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("leaving", detail::isFinishing);
        assertEquals("第一分団から脱退しました。", ShadowToast.getTextOfLatestToast());
        // The detail's own intent stands for the request that started it; handing its result code
        // to the area screen makes the area list reload without the group.
        shadowOf(area).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        Jobs.waitUntil("the list without it", () -> !rows(area).contains("第一分団"));
    }

    @Test
    public void groupNotificationDistrictsAreAddedListedAndDeleted() throws Exception {
        groupOf("taro", "第一分団", "PUBLIC");
        GroupDetailActivity_ detail = openGroup(Jobs.login("taro", "pass1234"), "第一分団");
        openSettings(detail);
        // The group's settings tab carries the same district fields as an area's, so the district
        // name is typed and added there.
        Jobs.type(detail, R.id.areasetting_tikuname, "本町");
        Jobs.tap(detail, R.id.areasetting_addtiku);
        Jobs.waitUntil("the district added", () -> "本町 地区を追加しました".equals(ShadowToast.getTextOfLatestToast()));
        // With districts present the delete button opens a picker listing them, here exactly the
        // one just added.
        Jobs.tap(detail, R.id.areasetting_deletetiku);
        CodePickActivity_ pick = Jobs.next(detail, CodePickActivity_.class);
        assertEquals(1, ((ListView) pick.findViewById(android.R.id.list)).getCount());
        assertTrue(rows(pick).contains("本町"));
        tapRow(pick, "本町");
        // The picker's result and data are handed back by hand, and only that delivery makes the
        // detail screen delete the picked district.
        shadowOf(detail).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Jobs.waitUntil("the district deleted", () -> "本町 地区を削除しました".equals(ShadowToast.getTextOfLatestToast()));
        // With no districts left the delete button opens no picker and only shows the no-district
        // toast.
        Jobs.tap(detail, R.id.areasetting_deletetiku);
        Jobs.waitUntil("no districts", () -> "通知地区が設定されていません".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSafetyCheckInAGeneralGroupReachesTheOtherMembersWhoAnswerIt() throws Exception {
        // The group and both members use the OTHER post, which gives the safety-check button on
        // the detail screen.
        String gid = groupOf("taro", "家族", "PRIVATE", "OTHER");
        invite("taro", gid, "jiro", "OTHER");
        GroupDetailActivity_ detail = openGroup(Jobs.login("taro", "pass1234"), "家族");
        Jobs.tap(detail, R.id.groupdetail_anpikakunin);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        // Sending shows a ProgressDialog, so the latest dialog being a ProgressDialog that is no
        // longer showing marks the send as done.
        Jobs.waitUntil("the safety check sent", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        // The sender gets no push of his own safety check: 0 are delivered to taro.
        assertEquals(0, Jobs.deliverPushes("taro"));

        Jobs.login("jiro", "pass1234");
        assertEquals(1, Jobs.deliverPushes("jiro"));
        Notification n = Jobs.notification("【安否確認】家族");
        // The reply screen is built from the notification's saved content intent, as tapping the
        // notification would open it.
        IncidentReplyActivity_ reply = Robolectric.buildActivity(IncidentReplyActivity_.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Jobs.waitUntil("the answers", () -> Jobs.screen(reply).contains("大丈夫ですか!?"));
        // jiro shares no place, so the detail opened after the answer waits for no GPS fix.
        new Setting(reply).getUserPref().sharedMyLocation().put(false);
        Jobs.answer(reply, "無事です");
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.next(reply, IncidentDetailActivity_.class);
        String taro = Jobs.phone("taro");
        // The incident id is taken from the first entry of taro's history on the server and used
        // to read jiro's answer.
        String id = Jobs.call(taro, "GET", "histories", null).get(0).get("uniqueId").asText();
        Jobs.waitUntil("the answer at the server", () -> Jobs.answerOf(taro, id, "jiro").contains("\"message\":\"無事です\""));
    }

    @Test
    public void extinguishWithNoOpenFireSaysSo() throws Exception {
        groupOf("taro", "第一分団", "PUBLIC");
        GroupDetailActivity_ detail = openGroup(Jobs.login("taro", "pass1234"), "第一分団");
        // Extinguish with no open fire in the group ends in the server's nothing-to-extinguish
        // toast.
        Jobs.tap(detail, R.id.groupdetail_firemessagetinka);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the answer", () -> "鎮火するものがありませんでした".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void theCreateButtonFollowsTheGroupNameRule() throws Exception {
        Jobs.account("taro", "pass1234", "13121", "SHOUBOUDAN", "");
        AreaDetailActivity_ area = openArea(Jobs.login("taro", "pass1234"), "足立区");
        AddGroupActivity_ add = openAddGroup(area);
        Jobs.tap(add, R.id.addgroup_private);
        // Thirty characters: the ten numerals 一 to 十, three times.
        String thirty = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // The cases cover 1, 2, 30 and 31 characters and a name with '-' and '_': only 2 and 30
        // enable the button.
        String[] names = {"第", "第一", thirty, thirty + "一", "第-_-一"};
        boolean[] allowed = {false, true, true, false, false};
        for (int i = 0; i < names.length; i++) {
            Jobs.type(add, R.id.addgroup_name, names[i]);
            // The name is the assertion message, so a failure shows which case broke.
            assertEquals(names[i], allowed[i], add.findViewById(R.id.addgroup_create).isEnabled());
        }
    }

    @Test
    public void membersWithoutARoleMakeOnlyPrivateGroups() throws Exception {
        // A member with the OTHER post sees no public option, has private preselected and gets the
        // general-group label on the button.
        Jobs.account("hanako", "pass1234", "13121", "OTHER", "");
        AddGroupActivity_ add = openAddGroup(openArea(Jobs.login("hanako", "pass1234"), "足立区"));
        assertEquals(View.GONE, add.findViewById(R.id.addgroup_public).getVisibility());
        assertTrue(((RadioButton) add.findViewById(R.id.addgroup_private)).isChecked());
        assertEquals("一般グループを作成", ((Button) add.findViewById(R.id.addgroup_create)).getText().toString());
    }

    @Test
    public void groupModelsNeedTheirKeysAndCountsMatchingTheirLists() {
        GroupSummaryModel s = new GroupSummaryModel();
        s.uniqueId = "g1";
        s.name = "第一分団";
        s.permission = PermissionType.PUBLIC;
        // valid() passes without setting groupStatus and fails once it is null, so a fresh summary
        // carries a non-null status.
        assertTrue(s.valid());
        s.groupStatus = null;
        assertFalse(s.valid());
        s.groupStatus = GroupStatus.MEMBER;
        s.permission = null;
        assertFalse(s.valid());

        GroupDetailModel d = new GroupDetailModel();
        d.uniqueId = "g1";
        d.name = "第一分団";
        d.permission = PermissionType.PRIVATE;
        d.members = new UserDetailModel[1];
        d.memberNum = 1;
        // Valid when memberNum equals the member array length (1 here) and pendingNum is 0.
        assertTrue(d.valid());
        d.pendingNum = 1;
        // A pendingNum of 1 with no applicants fails, as does memberNum 2 against one member and
        // an empty name.
        assertFalse(d.valid());
        d.pendingNum = 0;
        d.memberNum = 2;
        assertFalse(d.valid());
        d.memberNum = 1;
        d.name = "";
        assertFalse(d.valid());
    }

    // ---------------------------------------------------------------- helpers

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Makes an account in 足立区 (SHOUBOUDAN) that makes a group from another phone; returns the group id. */
    private static String groupOf(String owner, String name, String permission) throws Exception {
        // Without a post the owner gets SHOUBOUDAN.
        return groupOf(owner, name, permission, "SHOUBOUDAN");
    }

    /** The same with the owner's post. */
    private static String groupOf(String owner, String name, String permission, String post) throws Exception {
        Jobs.account(owner, "pass1234", "13121", post, "");
        String token = Jobs.phone(owner);
        // The body is built by string concatenation, so name, permission and post go in exactly as
        // given.
        Jobs.call(token, "POST", "makegroup", "{\"shikuchousonId\":\"13121\",\"name\":\"" + name + "\",\"permission\":\""
                + permission + "\",\"userPost\":\"" + post + "\"}");
        // The owner's first self group is taken as the new one; each owner here makes one group,
        // so index 0 is it.
        return Jobs.call(token, "GET", "areagrouplist?shikuchouson_id=13121&user_post=" + post, null)
                .get("selfGroups").get(0).get("uniqueId").asText();
    }

    /** A new member in 足立区 applies to the group from another phone. */
    private static void apply(String id, String gid) throws Exception {
        Jobs.account(id, "pass1234", "13121", "SHOUBOUDAN", "");
        // The applicant joins by group id with the SHOUBOUDAN post, which leaves a pending
        // application for the owner.
        Jobs.call(Jobs.phone(id), "POST", "joingroup", "{\"groupId\":\"" + gid + "\",\"postType\":\"SHOUBOUDAN\"}");
    }

    /** The owner invites a new member in 足立区 with the post, who joins, both from other phones. */
    private static void invite(String owner, String gid, String id, String post) throws Exception {
        String text = Jobs.call(Jobs.phone(owner), "GET", "invitegroup?group_id=" + gid, null).get("mail_message").asText();
        Matcher link = Pattern.compile("fcmegumi://\\S+/(\\S+)").matcher(text);
        assertTrue(link.find());
        Jobs.account(id, "pass1234", "13121", post, "");
        Jobs.call(Jobs.phone(id), "POST", "joingroup", "{\"invitationId\":\"" + link.group(1) + "\"}");
    }

    /** From the main screen, opens the area row that shows the name. */
    private static AreaDetailActivity_ openArea(UserDetailActivity_ main, String name) {
        // The area row is tapped only once its name is on screen, since tapRow fails at once when
        // no row matches.
        Jobs.waitUntil("the area " + name, () -> Jobs.screen(main).contains(name));
        tapRow(main, name);
        AreaDetailActivity_ area = Jobs.next(main, AreaDetailActivity_.class);
        // A non-null adapter on the list means the area's districts have loaded.
        Jobs.waitUntil("the area's districts", () -> ((ListView) area.findViewById(android.R.id.list)).getAdapter() != null);
        return area;
    }

    /** Opens the area's グループ tab. */
    private static AreaDetailActivity_ openGroups(UserDetailActivity_ main, String area) {
        AreaDetailActivity_ a = openArea(main, area);
        // Tab index 1 is the グループ tab.
        a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
        return a;
    }

    /** Opens a group of 足立区 from the main screen through the area's グループ tab. */
    private static GroupDetailActivity_ openGroup(UserDetailActivity_ main, String group) {
        AreaDetailActivity_ a = openGroups(main, "足立区");
        Jobs.waitUntil("the group " + group, () -> rows(a).contains(group));
        tapRow(a, group);
        GroupDetailActivity_ d = Jobs.next(a, GroupDetailActivity_.class);
        // getDetail becomes non-null once the group's detail has loaded, which the tests read
        // memberNum from.
        Jobs.waitUntil("the group's detail", () -> d.getDetail() != null);
        return d;
    }

    /** Opens the link as a browser or mailer would hand it to the app. */
    private static InvitationReceiveActivity_ openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the VIEW intent with the browsable category through the app's manifest and
        // asserts that InvitationReceiveActivity_ is the screen that takes it.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(InvitationReceiveActivity_.class.getName(), r.activityInfo.name);
        // The explicit class name makes the built screen receive the same intent a browser would
        // hand over.
        view.setClassName(RuntimeEnvironment.getApplication(), r.activityInfo.name);
        return Robolectric.buildActivity(InvitationReceiveActivity_.class, view).setup().get();
    }

    /** Opens the group's 設定 tab. */
    private static void openSettings(GroupDetailActivity_ detail) {
        detail.getActionBar().selectTab(detail.getSettingTab());
        // The invite button exists only once the settings tab's view is in place.
        Jobs.waitUntil("the group's settings", () -> detail.findViewById(R.id.groupsetting_invite) != null);
    }

    private static AddGroupActivity_ openAddGroup(AreaDetailActivity_ area) {
        // Tab index 2 is the area's settings tab, which holds the add-group button.
        area.getActionBar().selectTab(area.getActionBar().getTabAt(2));
        Jobs.waitUntil("the settings tab", () -> area.findViewById(R.id.areasetting_addgroup) != null);
        Jobs.tap(area, R.id.areasetting_addgroup);
        return Jobs.next(area, AddGroupActivity_.class);
    }

    /** Through the area's settings tab: makes a public group and hands the result back to the area screen. */
    private static void createPublicGroup(AreaDetailActivity_ area, String name) {
        AddGroupActivity_ add = openAddGroup(area);
        Jobs.type(add, R.id.addgroup_name, name);
        Jobs.tap(add, R.id.addgroup_public);
        Jobs.tap(add, R.id.addgroup_create);
        // Confirms the creation question, waits for the add screen to finish with RESULT_OK, then
        // passes its result to the area screen so the area shows the new group.
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitUntil("the group to be made", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(area).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static Spinner selector(Activity a) {
        return a.findViewById(R.id.areagroups_selecter);
    }

    /** The texts of the rows of the screen's list, one row a line. */
    private static String rows(Activity a) {
        // An absent list or adapter gives "", so waits on rows keep retrying instead of failing.
        ListView list = a.findViewById(android.R.id.list);
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with a null convert view builds a fresh row each time, so nothing is reused
            // from the real list.
            out.append(texts(adapter.getView(i, null, list))).append('\n');
        }
        return out.toString();
    }

    /** Taps the first row of the screen's list that shows the text. */
    private static void tapRow(Activity a, String text) {
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the first row whose text contains the text is clicked, with its adapter
            // position and id.
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails with the rows on screen in the message, which shows what was there instead.
        throw new AssertionError("no row " + text + " in\n" + rows(a));
    }

    private static String texts(View v) {
        // Invisible or gone views add nothing, so hidden labels never match a row.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        // Joins the texts of a group's children with spaces and trims the end; children "a" and
        // "b" give "a b". A view that is neither a TextView nor a group gives "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
        }
        return out.toString().trim();
    }
    /** The message of the question on screen ("" while there is none). */
    private static String dialogMessage() {
        AlertDialog d = Jobs.latestQuestion();
        // Before any question has been shown the message is "", so waits comparing it keep
        // retrying.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }
}

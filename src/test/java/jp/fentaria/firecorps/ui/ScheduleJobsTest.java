/*
 * Robolectric tests for group schedules: listing, making, answering, copying to the calendar,
 * deleting, and handling schedule and message pushes. Each test makes accounts and a group through
 * Jobs, logs one member into the app, and opens the group's schedule tab with openScheduleTab.
 * Other members act directly on the server with their tokens through make, scheduleId and
 * Jobs.call. The app's screens are then checked through list rows, screen text, toasts, dialogs
 * and notifications. Screens the app starts are opened by hand with open or Jobs.next.
 * backWithResult passes each closed screen's result to its parent, because Robolectric does not do
 * that on its own.
 */
package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.group.GroupStatus;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.model.push.PushType;
import jp.fentaria.firecorps.service.MyFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * Shared Jackson mapper for this class.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Before
    public void setUp() throws Exception {
        Jobs.server();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void scheduleTabListsTheGroupsSchedulesAndLaterOnlyTheChanges() throws Exception {
        // Two members of the same area and kind, both placed in one group. That is why the answer
        // count below reads 0/2.
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        Jobs.account("hanako", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro", "hanako");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, g);
        Jobs.waitUntil("the empty list", () -> Jobs.screen(group.get()).contains("予定はありません"));

        // Token of the second member, who acts on the server as another phone would.
        String hanako = Jobs.phone("hanako");
        make(hanako, g, "ポンプ点検", null);
        make(hanako, g, "夜警", null);
        // Pausing and resuming the group screen is what makes it fetch the list again. Schedules
        // made on the server do not appear until then.
        group.pause().resume();
        // The answered list is read in the background; the rows change only with the list's notice.
        Jobs.untilRows(list(group.get()), 2);
        Jobs.waitUntil("two schedules", () -> rows(group.get()) == 2);
        String screen = Jobs.screen(group.get());
        // 回答者数：0/2人 reads zero answers from the group's two members.
        assertTrue(screen, screen.contains("ポンプ点検") && screen.contains("夜警") && screen.contains("回答者数：0/2人"));
        assertFalse(screen, screen.contains("予定はありません"));

        String id = scheduleId(hanako, g, "夜警");
        // Deleted on the server by the other member; the app learns of it only on the next resume.
        Jobs.call(hanako, "POST", "deleteschedule", "{\"uniqueId\":\"" + id + "\"}");
        group.pause().resume();
        Jobs.waitUntil("the deletion", () -> rows(group.get()) == 1);
        assertTrue(Jobs.screen(group.get()).contains("ポンプ点検"));
    }

    @Test
    public void makeAScheduleThroughTheScreens() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, g);
        Jobs.waitUntil("the empty list", () -> rows(group.get()) == 0);

        Jobs.tap(group.get(), R.id.schedule_add);
        ScheduleDetailActivity_ make = Jobs.next(group.get(), ScheduleDetailActivity_.class);
        // Commit stays disabled until a title is typed.
        assertFalse(make.findViewById(R.id.schedule_commit).isEnabled());
        Jobs.type(make, R.id.schedule_title, "ポンプ点検");
        assertTrue(make.findViewById(R.id.schedule_commit).isEnabled());
        Jobs.type(make, R.id.schedule_geo, "第一分団詰所");
        Jobs.type(make, R.id.schedule_bikou, "作業服で");
        // Months here are 1 to 12; pickDate converts them for the picker.
        pickDate(make, R.id.schedule_start_date, 2031, 4, 12);
        pickTime(make, R.id.schedule_start_time, 9, 30);
        pickDate(make, R.id.schedule_end_date, 2031, 4, 12);
        pickTime(make, R.id.schedule_end_time, 11, 0);
        Jobs.tap(make, R.id.schedule_commit);
        // Confirms the save dialog; the screen then finishes with a result.
        Jobs.press(AlertDialog.BUTTON_POSITIVE);
        // The group screen gets the made schedule through its activity result, so the list changes
        // only after this hands the result over.
        backWithResult(make, group.get());

        Jobs.waitUntil("the new schedule", () -> rows(group.get()) == 1);
        String screen = Jobs.screen(group.get());
        // Expects the dates as yyyy/M/d with zero-padded HH:mm, for example 2031/4/12 09:30 for
        // April 12 at 9:30.
        assertTrue(screen, screen.contains("ポンプ点検") && screen.contains("2031/4/12 09:30") && screen.contains("2031/4/12 11:00"));
        assertEquals("「ポンプ点検」をグループの予定に追加しました。", ShadowToast.getTextOfLatestToast());
        // Reads the stored model behind row 0, not only the screen text, to check the fields that
        // were typed.
        ScheduleModel stored = ((ScheduleItem) list(group.get()).getAdapter().getItem(0)).getModel();
        assertEquals("taro", stored.author.userId);
        assertEquals("第一分団詰所", stored.place);
        assertEquals("作業服で", stored.extra);
    }

    @Test
    public void makeAScheduleThatAsksForAnswers() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, g);
        Jobs.waitUntil("the empty list", () -> rows(group.get()) == 0);

        Jobs.tap(group.get(), R.id.schedule_add);
        ScheduleDetailActivity_ make = Jobs.next(group.get(), ScheduleDetailActivity_.class);
        Jobs.type(make, R.id.schedule_title, "出初式");
        Jobs.tap(make, R.id.schedule_response);
        // The answer choices are set on their own screen, which the make screen starts.
        ScheduleReplySetActivity_ answers = Jobs.next(make, ScheduleReplySetActivity_.class);
        ((Spinner) answers.findViewById(R.id.schedule_reply_selecter)).setSelection(2);
        Jobs.waitUntil("the template", () -> "出席".equals(text(answers, R.id.schedule_answer1)));
        assertEquals("欠席", text(answers, R.id.schedule_answer2));
        Jobs.type(answers, R.id.schedule_answer3, "未定");
        Jobs.tap(answers, R.id.schedule_reply_commit);
        Jobs.press(AlertDialog.BUTTON_POSITIVE);
        // Results go back in order: first from the answer screen to the make screen, then from the
        // make screen to the group screen.
        backWithResult(answers, make);
        backWithResult(make, group.get());

        Jobs.waitUntil("the new schedule", () -> rows(group.get()) == 1);
        ScheduleModel stored = ((ScheduleItem) list(group.get()).getAdapter().getItem(0)).getModel();
        assertEquals("出初式", stored.title);
        assertEquals(Arrays.asList("出席", "欠席", "未定"), stored.answers);
        // One member in the group, so 0/1.
        assertTrue(Jobs.screen(group.get()).contains("回答者数：0/1人"));
    }

    @Test
    public void openAScheduleCopyItToTheCalendarAndDeleteIt() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        Jobs.account("hanako", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro", "hanako");
        String hanako = Jobs.phone("hanako");
        make(hanako, g, "ポンプ点検", null);
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, g);
        Jobs.waitUntil("the schedule", () -> rows(group.get()) == 1);

        ActivityController<ScheduleDetailTabActivity_> tab = openDetail(group, "ポンプ点検");
        // make always starts at 19:00, which the detail shows as "19 : 00".
        assertTrue(Jobs.screen(tab.get()).contains("19 : 00"));
        Jobs.tap(tab.get(), R.id.schedule_copy);
        // The copy button starts a calendar insert intent carrying the schedule's title.
        Intent calendar = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("ポンプ点検", calendar.getStringExtra(CalendarContract.Events.TITLE));
        backWithResult(tab.get(), group.get());
        // The server records that this member copied the schedule, and opening the detail also
        // marks it opened.
        Jobs.waitUntil("the copy to reach the server", () -> own(main, g).get(0).get("copied").asBoolean());
        assertTrue(own(main, g).get(0).get("opened").asBoolean());

        ActivityController<ScheduleDetailTabActivity_> again = openDetail(group, "ポンプ点検");
        Jobs.tap(again.get(), R.id.schedule_delete);
        Jobs.press(AlertDialog.BUTTON_POSITIVE);
        backWithResult(again.get(), group.get());
        assertEquals("予定「ポンプ点検」を削除しました。", ShadowToast.getTextOfLatestToast());
        Jobs.waitUntil("the empty list", () -> rows(group.get()) == 0 && Jobs.screen(group.get()).contains("予定はありません"));
        // Checked from the other member's login, so the deletion reached the server and not only
        // the app's list.
        assertEquals(0, Jobs.call(hanako, "POST", "schedulelist?group_id=" + g, null).size());
    }

    @Test
    public void answerAScheduleAndSeeTheMembersAnswers() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        Jobs.account("hanako", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro", "hanako");
        String hanako = Jobs.phone("hanako");
        // A schedule asking for two answers. The author answers 不参加 before the app member logs in.
        make(hanako, g, "出初式", "\"参加\",\"不参加\"");
        Jobs.call(hanako, "POST", "schedulereply", "{\"uniqueId\":\"" + scheduleId(hanako, g, "出初式") + "\",\"answer\":\"不参加\"}");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, g);
        Jobs.waitUntil("the schedule", () -> rows(group.get()) == 1);

        tapRow(group.get(), "出初式");
        ActivityController<ScheduleDetailTabActivity_> tab = open(group.get(), ScheduleDetailTabActivity_.class);
        // Lets the detail screen finish loading before switching to tab 1, the members' answers.
        Jobs.settle();
        tab.get().getActionBar().selectTab(tab.get().getActionBar().getTabAt(1));
        // Only the author has answered so far, so the answer list holds one row.
        Jobs.waitUntil("the answers", () -> rows(tab.get()) == 1);
        assertTrue(Jobs.screen(tab.get()).contains("まだ返答していません"));
        assertTrue(Jobs.screen(tab.get()).contains("不参加"));

        Jobs.tap(tab.get(), R.id.incident_resp_myresponse);
        // Paused while the reply screen is up; resuming it below makes it read the answers again.
        tab.pause();
        ScheduleReplyActivity_ reply = Jobs.next(tab.get(), ScheduleReplyActivity_.class);
        tapButton(reply, "参加");
        // The reply screen closes once the answer has been sent.
        Jobs.waitUntil("the answer sent", reply::isFinishing);
        tab.resume();
        // Both members have now answered, so two rows.
        Jobs.waitUntil("both answers", () -> rows(tab.get()) == 2);
        assertTrue(Jobs.screen(tab.get()).contains("あなたの返答"));
        assertEquals("参加", text(tab.get(), R.id.incident_resp_myresponse));
        assertEquals("hanako 不参加, taro 参加", answerRows(tab.get()));
    }

    @Test
    public void aSchedulePushIsStoredNotifiedAndOpensTheAnswerScreen() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        Jobs.account("hanako", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro", "hanako");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        openScheduleTab(main, g);
        String hanako = Jobs.phone("hanako");
        make(hanako, g, "夜警", "\"参加\",\"不参加\"");
        make(hanako, g, "点検", "\"参加\",\"不参加\"");

        // The app member was sent one push for each of the two schedules; the author was sent
        // none.
        assertEquals(2, Jobs.deliverPushes("taro"));
        assertEquals(0, Jobs.deliverPushes("hanako"));
        Notification n = Jobs.notification("夜警");
        assertEquals("夜警", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("19:00"));
        String id = scheduleId(hanako, g, "夜警");
        // Handling the push stored the schedule on the phone, marked as opened.
        assertTrue(ScheduleDatabase.load(main, id).getExtra().opened);

        // Builds the reply screen from the intent the notification would send when tapped.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        ScheduleReplyActivity_ reply = Robolectric.buildActivity(ScheduleReplyActivity_.class, tapped).setup().get();
        assertTrue(Jobs.screen(reply).contains("夜警"));
        tapButton(reply, "不参加");
        ScheduleDetailTabActivity_ tab = Jobs.next(reply, ScheduleDetailTabActivity_.class);
        // After answering, the detail screen opens for the same schedule id.
        assertEquals(id, tab.getIntent().getStringExtra(ScheduleDetailTabActivity.EXTRA_SCHEDULE_ID));
        // Polls the server until the app member's answer shows in the list the author sees.
        Jobs.waitUntil("the answer on the server", () -> "不参加".equals(answers(hanako, id)));
    }

    @Test
    public void aMessagePushShowsItsNotification() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put(PushType.GCMKEY_PUSHTYPE, PushType.MESSAGE.name());
        data.put(PushType.GCMKEY_MODEL, "{\"message\":\"本日20時より機器点検を行います。\"}");
        // A message push that needs no login; its model holds only the text.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        Notification n = latestNotification();
        assertEquals("本日20時より機器点検を行います。", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("FCめ組", n.extras.getString(Notification.EXTRA_TITLE));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void allDayAndNoTimeSchedulesAreMadeAndListedSo() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro");
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, g);
        Jobs.waitUntil("the empty list", () -> rows(group.get()) == 0);

        Jobs.tap(group.get(), R.id.schedule_add);
        ScheduleDetailActivity_ allDay = Jobs.next(group.get(), ScheduleDetailActivity_.class);
        Jobs.type(allDay, R.id.schedule_title, "非常招集訓練");
        // A start time is picked before all-day is ticked, to check that all-day overrides it.
        pickTime(allDay, R.id.schedule_start_time, 9, 30);
        Jobs.tap(allDay, R.id.schedule_allday);
        // Ticking all-day hides the start time.
        assertEquals(View.GONE, allDay.findViewById(R.id.schedule_start_time).getVisibility());
        Jobs.tap(allDay, R.id.schedule_commit);
        Jobs.press(AlertDialog.BUTTON_POSITIVE);
        backWithResult(allDay, group.get());
        Jobs.waitUntil("the all-day schedule", () -> rows(group.get()) == 1);
        assertTrue(Jobs.screen(group.get()).contains("[終日]"));
        ScheduleModel first = ((ScheduleItem) list(group.get()).getAdapter().getItem(0)).getModel();
        // Although 9:30 was picked, an all-day schedule is stored as 00:00 to 23:59.
        assertEquals("00:00-23:59", String.format("%02d:%02d-%02d:%02d", first.startDate.hour, first.startDate.minute,
                first.endDate.hour, first.endDate.minute));

        Jobs.tap(group.get(), R.id.schedule_add);
        ScheduleDetailActivity_ noTime = Jobs.next(group.get(), ScheduleDetailActivity_.class);
        Jobs.type(noTime, R.id.schedule_title, "器具点検");
        Jobs.tap(noTime, R.id.schedule_allday);
        // Ticking no-day after all-day unticks all-day and disables the start date, so the two
        // flags never stay set together.
        Jobs.tap(noTime, R.id.schedule_notday);
        assertFalse(((CheckBox) noTime.findViewById(R.id.schedule_allday)).isChecked());
        assertFalse(noTime.findViewById(R.id.schedule_start_date).isEnabled());
        Jobs.tap(noTime, R.id.schedule_commit);
        Jobs.press(AlertDialog.BUTTON_POSITIVE);
        backWithResult(noTime, group.get());
        Jobs.waitUntil("the schedule without a day", () -> rows(group.get()) == 2);
        // The no-day schedule is listed first, at index 0, ahead of the all-day one.
        ScheduleItem second = (ScheduleItem) list(group.get()).getAdapter().getItem(0);
        assertEquals("器具点検", second.getModel().title);
        assertTrue(second.getModel().notDay && !second.getModel().allDay);
        TextView start = list(group.get()).getChildAt(0).findViewById(R.id.schedule_starttime);
        // A schedule without a day shows an empty start time in its row.
        assertEquals("", start.getText().toString());
    }

    @Test
    public void deletingAScheduleAnotherMemberDeletedShowsWhyAndCloses() throws Exception {
        Jobs.account("taro", "pass1234", "13101", "SHOUBOUDAN", "");
        Jobs.account("hanako", "pass1234", "13101", "SHOUBOUDAN", "");
        String g = Jobs.group("13101", "taro", "hanako");
        String hanako = Jobs.phone("hanako");
        make(hanako, g, "ポンプ点検", null);
        UserDetailActivity_ main = Jobs.login("taro", "pass1234");
        ActivityController<GroupDetailActivity_> group = openScheduleTab(main, g);
        Jobs.waitUntil("the schedule", () -> rows(group.get()) == 1);
        ActivityController<ScheduleDetailTabActivity_> tab = openDetail(group, "ポンプ点検");

        // The schedule is deleted on the server while the app still has its detail open.
        Jobs.call(hanako, "POST", "deleteschedule", "{\"uniqueId\":\"" + scheduleId(hanako, g, "ポンプ点検") + "\"}");
        Jobs.tap(tab.get(), R.id.schedule_delete);
        Jobs.press(AlertDialog.BUTTON_POSITIVE);
        // The server refuses the second deletion, and the app shows the server's message in a
        // dialog.
        Jobs.waitUntil("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "この予定は削除されています。".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The screen stays open until the dialog is answered.
        assertFalse(tab.get().isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil("the screen to close", tab.get()::isFinishing);
    }

    @Test
    public void aSchedulePushThatFailsItsChecksIsDropped() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put(PushType.GCMKEY_PUSHTYPE, PushType.SCHEDULE.name());
        // A schedule push for group g1 with schedule sch9. This test makes no account and logs
        // nobody in.
        data.put(PushType.GCMKEY_MODEL, "{\"groupId\":\"g1\",\"schedule\":{\"uniqueId\":\"sch9\",\"title\":\"夜警\","
                + "\"startDate\":{\"year\":2031,\"month\":4,\"day\":12,\"hour\":19,\"minute\":0},"
                + "\"endDate\":{\"year\":2031,\"month\":4,\"day\":12,\"hour\":21,\"minute\":0}}}");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is dropped: nothing is notified and nothing is stored under sch9.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertNull(ScheduleDatabase.load(RuntimeEnvironment.getApplication(), "sch9"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the group screen as the area's group list does, and its 予定 tab once the group has loaded. */
    private static ActivityController<GroupDetailActivity_> openScheduleTab(Activity from, String groupId) {
        // A summary made by hand stands in for the group list's row: a private group this account
        // is a member of.
        GroupSummaryModel summary = new GroupSummaryModel();
        summary.uniqueId = groupId;
        summary.name = "第一分団";
        summary.permission = PermissionType.PRIVATE;
        summary.groupStatus = GroupStatus.MEMBER;
        // The area key joins the area code and kind used by every account in these tests.
        Intent intent = GroupDetailActivity.newIntent(from, summary, AreaDatabase.load(from, "13101||SHOUBOUDAN"));
        ActivityController<GroupDetailActivity_> c = Robolectric.buildActivity(GroupDetailActivity_.class, intent).setup();
        // Tab 1 is the schedule tab; it is selected only after the group detail has loaded.
        Jobs.waitUntil("the group", () -> c.get().getDetail() != null);
        c.get().getActionBar().selectTab(c.get().getActionBar().getTabAt(1));
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the next activity the given one started, keeping its controller (to pause and resume it). */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // Only peeks, so the intent stays queued until it names the expected activity; then it is
        // taken and the activity built from it.
        Jobs.waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent peek = shadowOf(from).peekNextStartedActivity();
            return peek != null && peek.getComponent() != null && peek.getComponent().getClassName().equals(type.getName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** Taps the schedule's row and opens its detail once hanako, its author, shows. */
    private static ActivityController<ScheduleDetailTabActivity_> openDetail(ActivityController<GroupDetailActivity_> group, String title) {
        tapRow(group.get(), title);
        ActivityController<ScheduleDetailTabActivity_> tab = open(group.get(), ScheduleDetailTabActivity_.class);
        // Waits until the detail shows the schedule's author, which every schedule here gets from
        // make.
        Jobs.waitUntil("the detail", () -> Jobs.screen(tab.get()).contains("hanako(hanako)"));
        return tab;
    }

    /** Taps the row of the list that shows the title. */
    private static void tapRow(Activity a, String title) {
        ListView l = list(a);
        // Searches only the rows the list has laid out as child views.
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                l.getChildAt(i).performClick();
                return;
            }
        }
        // Fails with the whole screen's text, so a missing row can be seen in the report.
        throw new AssertionError("no row " + title + " in\n" + Jobs.screen(a));
    }

    /** Taps the button with that text. */
    private static void tapButton(Activity a, String label) {
        // Waits until the button exists, because reply screens may build their answer buttons
        // after setup.
        Jobs.waitUntil("a button " + label, () -> find(a.getWindow().getDecorView(), label) != null);
        find(a.getWindow().getDecorView(), label).performClick();
    }

    private static View find(View v, String label) {
        // Compares by content, since getText gives back a CharSequence and not always a String.
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Notification latestNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Fails unless exactly one notification was posted, so a stray second notification is
        // caught too.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The group's schedules as the server gives them to the app's member (with the app's own login). */
    private static JsonNode own(Activity a, String groupId) {
        try {
            // Uses the token the app itself stored at login, to see what the server holds for the
            // app's member.
            return Jobs.call(((BaseActivity) a).getSetting().getApiToken(), "POST", "schedulelist?group_id=" + groupId, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** taro's answer to the schedule, as the answer list shows it to another member. */
    private static String answers(String token, String id) {
        try {
            // Looks through the persons of the reply list for the app member's userId and returns
            // that member's answer text, or null if that member has not answered.
            for (JsonNode p : Jobs.call(token, "POST", "listReplySchedule?uniqueId=" + id, null).get("persons")) {
                if (p.get("userId").asText().equals("taro")) {
                    return p.get("message").asText();
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The answer list's rows: "name answer", joined. */
    private static String answerRows(Activity a) {
        StringBuilder out = new StringBuilder();
        // rows gives -1 when there is no list or adapter, so the loop then adds nothing and the
        // result is empty.
        for (int i = 0; i < rows(a); i++) {
            MissionUserInfomationModel p = (MissionUserInfomationModel) list(a).getAdapter().getItem(i);
            out.append(i > 0 ? ", " : "").append(p.name).append(' ').append(p.message);
        }
        return out.toString();
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    /** Taps the date button and picks the date in the dialog (month 1-12). */
    private static void pickDate(Activity a, int button, int year, int month, int day) {
        Jobs.tap(a, button);
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.date)).updateDate(year, month - 1, day);
        d.findViewById(R.id.commit).performClick();
    }

    private static void pickTime(Activity a, int button, int hour, int minute) {
        Jobs.tap(a, button);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TimePicker) d.findViewById(R.id.time)).setHour(hour);
        ((TimePicker) d.findViewById(R.id.time)).setMinute(minute);
        d.findViewById(R.id.commit).performClick();
    }

    /** Answers the latest dialog with its positive button. */
    /** Waits until the screen closes and hands its result to the one that opened it, as Android does. */
    private static void backWithResult(Activity child, Activity parent) {
        Jobs.waitUntil(child.getClass().getSimpleName() + " to close", child::isFinishing);
        // Feeds the child's result code and data to the parent as Android would when the child
        // finishes.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static int rows(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        // -1 rather than 0 when the list or adapter is missing, so a wait for 0 rows only passes
        // once an empty list has really loaded.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Another member makes a schedule for today, 19:00-21:00, asking the given answers (or none). */
    private static void make(String token, String groupId, String title, String answers) throws Exception {
        // Uses today's date from the test machine, so the schedule falls on the day the test runs,
        // 19:00 to 21:00.
        java.time.LocalDate d = java.time.LocalDate.now();
        String date = "\"year\":" + d.getYear() + ",\"month\":" + d.getMonthValue() + ",\"day\":" + d.getDayOfMonth();
        // The endpoint depends on whether answers are asked for; null gives an empty answers
        // array.
        Jobs.call(token, "POST", "" + (answers == null ? "makeschedule" : "makeresponseschedule"),
                "{\"groupdId\":\"" + groupId + "\",\"schedule\":{\"title\":\"" + title + "\",\"startDate\":{" + date
                        + ",\"hour\":19,\"minute\":0},\"endDate\":{" + date + ",\"hour\":21,\"minute\":0},\"answers\":["
                        + (answers == null ? "" : answers) + "]}}");
    }

    /** The id of the group's schedule with that title, as the member's list gives it. */
    private static String scheduleId(String token, String groupId, String title) throws Exception {
        // Matches by exact title and takes the first match; a missing title fails the test.
        for (JsonNode s : Jobs.call(token, "POST", "schedulelist?group_id=" + groupId, null)) {
            if (s.get("title").asText().equals(title)) {
                return s.get("uniqueId").asText();
            }
        }
        throw new AssertionError("no schedule " + title);
    }
}

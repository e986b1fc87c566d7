/*
 * Robolectric tests check that every layout resource inflates and that every activity in the
 * manifest opens. The second test first sets up state through Jobs: an account, a login, and an
 * incident and a schedule pushed through the messaging service. It then opens each activity with
 * intents built by its callers' own builders, and drives its tabs and pages. After each step the
 * lookups helpers call Jobs.settle, scan the source of the screen's `_` class for view lookups,
 * and OR into one shared map whether each looked-up id was present. Any id never found in any step
 * fails the test.
 */
package jp.fentaria.firecorps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eaglesakura.lib.android.db.DBType;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fentaria.firecorps.Jobs;
import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.db.ScheduleItem;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupStatus;
import jp.fentaria.firecorps.model.push.IncidentPushModel;
import jp.fentaria.firecorps.model.push.SchedulePushModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.service.MyFirebaseMessagingService;
import jp.fentaria.firecorps.ui.area.AddAreaSecurityFragment;
import jp.fentaria.firecorps.ui.usr.PickAreaFragment;
import jp.fentaria.firecorps.ui.usr.SecurityCodeFragment;
import jp.fentaria.firecorps.util.JSON;

/** Every layout inflates, and every registered screen opens with its tabs and pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        Jobs.server();
    }

    @Test
    public void everyLayoutInflates() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A <fragment> is checked to name a framework fragment class; the screens test creates it.
        LayoutInflater inflater = LayoutInflater.from(host).cloneInContext(host);
        // Returning null for any tag other than fragment lets the inflater build that view itself.
        // A fragment tag gets an empty FrameLayout in its place, so no fragment is instantiated
        // here.
        inflater.setFactory((name, context, attrs) -> {
            if (!name.equals("fragment")) {
                return null;
            }
            // The android:name attribute is read by namespace URI, and its value is taken as a
            // fully qualified class name.
            String type = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            try {
                assertTrue(type, android.app.Fragment.class.isAssignableFrom(Class.forName(type)));
            } catch (ClassNotFoundException e) {
                // An unknown class becomes a test failure whose message is the attribute value.
                throw new AssertionError(type, e);
            }
            return new FrameLayout(context);
        });
        // The relative path resolves against the working directory, so the test reads the module's
        // layout sources directly.
        File[] files = new File("src/main/res/layout").listFiles();
        // This guards against an empty listing, which would let the loop pass without checking
        // anything.
        assertTrue(files.length > 0);
        for (File file : files) {
            // The file name maps to its resource name, for example activity_main.xml becomes
            // activity_main.
            String name = file.getName().replace(".xml", "");
            // getIdentifier returns 0 when no layout of that name is compiled into the app, and
            // the next assertion catches that case.
            int id = host.getResources().getIdentifier(name, "layout", host.getPackageName());
            assertNotEquals(name, 0, id);
            ViewGroup parent = new FrameLayout(host);
            // attachToRoot is true, so the inflated views are added to parent. A merge-rooted
            // layout also needs that parent.
            inflater.inflate(id, parent, true);
            assertTrue(name, parent.getChildCount() > 0);
        }
    }

    /**
     * Opens every activity of the manifest as its callers do (their own intent builders, a
     * member logged in, an incident and a schedule pushed), selects each tab and pushes each
     * page; every view a screen's or fragment's _ class looks up must be on screen at least once.
     */
    @Test
    public void everyScreenOpensWithItsTabsAndPages() throws Exception {
        // The account and the login come before the pushes below, so they are received after the
        // member is logged in.
        Jobs.account("taro", "pass1234", "13205", "SHOUBOUDAN", "1205");
        Jobs.login("taro", "pass1234");
        Application app = RuntimeEnvironment.getApplication();
        IncidentPushModel incident = IncidentPushModel.getDummy();
        // This delivers the dummy incident as JSON with push type INCIDENT, the same path a real
        // message takes.
        push("INCIDENT", JSON.encodeOrNull(incident));
        SchedulePushModel schedule = schedule();
        push("SCHEDULE", JSON.encodeOrNull(schedule));
        // The member's area shows the incident screen on push, so the push opens the map layout.
        AreaDatabase areas = new AreaDatabase(app, DBType.ReadWrite);
        areas.updateAreaPushScreen("13205", true);
        areas.dispose();
        // The key joins the area code and type passed to Jobs.account with two bars, so it names
        // the member's own area.
        Area area = AreaDatabase.load(app, "13205||SHOUBOUDAN");
        // These records are the ones the pushes stored, loaded by the pushed unique ids, so the
        // intents below carry what a caller would hold.
        Incident stored = IncidentDatabase.loadIncident(app, incident.incident.uniqueId);
        ScheduleItem item = ScheduleDatabase.load(app, schedule.schedule.uniqueId);
        // The group reuses the schedule's group id "g1", so group and schedule screens refer to
        // the same group.
        GroupDetailModel group = new GroupDetailModel();
        group.uniqueId = schedule.groupId;
        group.name = "第一分団";
        group.permission = PermissionType.PRIVATE;
        group.status = GroupStatus.MEMBER;
        group.isReplyFlg = true;
        // These extras open the user-change screen with an empty security code and role "0".
        Bundle change = new Bundle();
        change.putString("securitycode", "");
        change.putString("role", "0");
        change.putString("stokerName", "");

        // Keys are the simple names of the `_` activities. Each listed intent opens the activity
        // once, so IncidentReplyActivity_ opens three times: from the push model, from the stored
        // incident, and with the template flag off.
        Map<String, List<Intent>> intents = new HashMap<>();
        intents.put("AddGroupActivity_", List.of(AddGroupActivity.newIntent(app, area)));
        intents.put("AreaDetailActivity_", List.of(AreaDetailActivity.newIntent(area, app)));
        intents.put("CodePickActivity_", List.of(CodePickActivity.newPickIntent(app, MapCodeModel.getTodoufukenCodes())));
        intents.put("FireMessageActivity_", List.of(FireMessageActivity.newIntent(app, false, false, group, area.getUniqueId())));
        intents.put("GroupDetailActivity_", List.of(GroupDetailActivity.newIntent(app, group, area)));
        intents.put("IncidentDetailActivity_", List.of(IncidentDetailActivity.newIncidentPreviewIntent(app, stored, true)));
        intents.put("IncidentReplyActivity_", List.of(IncidentReplyActivity.newIntent(app, incident),
                IncidentReplyActivity.newIntent(app, stored),
                IncidentReplyActivity.newIntent(app, stored).putExtra("EXTRA_HAS_RESPTEMPLATE", false)));
        // This activity is reached through a deep link, so it gets a VIEW intent with that URI.
        intents.put("InvitationReceiveActivity_", List.of(new Intent(Intent.ACTION_VIEW, Uri.parse("fcmegumi://invite/g/abc"))));
        intents.put("ScheduleDetailActivity_", List.of(ScheduleDetailActivity.newIntent(app, schedule.groupId, true),
                ScheduleDetailActivity.newIntent(app, schedule.groupId, item)));
        intents.put("ScheduleDetailTabActivity_", List.of(ScheduleDetailTabActivity.newIntent(app, schedule.groupId, item)));
        intents.put("ScheduleReplyActivity_", List.of(ScheduleReplyActivity.newIntent(app, schedule)));
        intents.put("ScheduleReplySetActivity_", List.of(ScheduleReplySetActivity.newIntent(app, schedule.schedule, schedule.groupId)));
        intents.put("UserInfomationChangeActivity_", List.of(new Intent().putExtras(change)));

        // The TreeMap keeps keys sorted, so a failure lists them in order. Keys look like
        // usr.MakeUserIdFragment_.setting_next.
        Map<String, Boolean> views = new TreeMap<>();
        ActivityInfo[] registered = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The expected count is fixed, so adding or removing an activity in the manifest fails
        // here until the intents map is reviewed.
        assertEquals(19, registered.length);
        for (ActivityInfo info : registered) {
            // For example, jp.fentaria.firecorps.ui.AreaDetailActivity_ maps to
            // AreaDetailActivity_. An activity that is not in the map opens once, with an empty
            // Intent.
            for (Intent intent : intents.getOrDefault(info.name.substring(info.name.lastIndexOf('.') + 1), List.of(new Intent()))) {
                // setClassName aims the intent at exactly the registered class. setup() then
                // drives the activity through create, start and resume before get() returns it.
                Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                        intent.setClassName(app, info.name)).setup().get();
                // Only the launcher closes: it hands a logged-in member on to the main screen.
                assertEquals(info.name, a instanceof LoginActivity, a.isFinishing());
                lookups(a, views);
                if (a instanceof GroupDetailActivity) {
                    // The group's detail as the server's detailgroup answers it; its tabs read it.
                    ((GroupDetailActivity) a).onReceiveDetail(group);
                }
                ActionBar bar = a.getActionBar();
                // The loop only runs in tab navigation mode. It selects each tab in turn and
                // records lookups while that tab shows.
                for (int i = 0; bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && i < bar.getTabCount(); i++) {
                    bar.selectTab(bar.getTabAt(i));
                    lookups(a, views);
                }
                // The pages are pushed one after another, with lookups after each push, so every
                // page's views are checked while that page is displayed.
                if (a instanceof NewUserActivity) {
                    ((NewUserActivity) a).pushNewFragment(PickAreaFragment.class);
                    lookups(a, views);
                    ((NewUserActivity) a).pushNewFragment(SecurityCodeFragment.class, null, null);
                    lookups(a, views);
                }
                if (a instanceof AddAreaActivity) {
                    ((AddAreaActivity) a).pushAddFragment(AddAreaSecurityFragment.class, null, null);
                    lookups(a, views);
                }
            }
        }
        // Bound to a field nothing reads: the sign-up pages use the activity's Next button.
        views.remove("usr.MakeUserIdFragment_.setting_next");
        // merge uses logicalOr, so a key stays true once found in any step. After true entries are
        // dropped, only ids missing in every step remain.
        views.values().removeIf(found -> found);
        Jobs.settle();
        assertEquals("views looked up but never on screen", Map.of(), views);
    }

    /**
     * Group 1 is present only for framework ids and group 2 is the id name. For example,
     * internalFindViewById(R.id.map) gives group 1 as null and group 2 as map.
     */
    private static final Pattern LOOKUP = Pattern.compile("internalFindViewById\\((android\\.)?R\\.id\\.(\\w+)\\)");

    /**
     * Lets the screen settle; then, for the activity (if it shows a layout) and each fragment with a
     * view, notes per id its _ class looks up whether the view is there.
     */
    private static void lookups(Activity a, Map<String, Boolean> views) throws Exception {
        Jobs.settle();
        // Activities with an empty content view are skipped, so a screen that shows no layout of
        // its own records no missing ids. The decor view also covers the action bar.
        if (((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0) {
            lookups(a.getClass(), a.getWindow().getDecorView(), views);
        }
        // Only framework fragments with a created view are checked, each against its own view
        // tree.
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if (f.getView() != null) {
                lookups(f.getClass(), f.getView(), views);
            }
        }
    }

    private static void lookups(Class<?> type, View root, Map<String, Boolean> views) throws Exception {
        // The source path follows the class name, for example
        // jp.fentaria.firecorps.ui.LoginActivity_ maps to
        // src/main/java/jp/fentaria/firecorps/ui/LoginActivity_.java.
        File source = new File("src/main/java/" + type.getName().replace('.', '/') + ".java");
        // Classes without a trailing underscore, or without that source file, add nothing to the
        // map.
        if (!type.getSimpleName().endsWith("_") || !source.exists()) {
            return;
        }
        Matcher m = LOOKUP.matcher(Files.readString(source.toPath()));
        while (m.find()) {
            // The id fields are static ints, so getInt(null) reads them from android.R.id or the
            // app's R.id, depending on the prefix.
            int id = (m.group(1) != null ? android.R.id.class : R.id.class).getField(m.group(2)).getInt(null);
            // For jp.fentaria.firecorps.ui.usr.MakeUserIdFragment_, the last dot of the package
            // comes just before usr, so the prefix is usr.MakeUserIdFragment_. The id name is then
            // appended to it.
            views.merge(type.getName().substring(type.getPackage().getName().lastIndexOf('.') + 1) + "." + m.group(2), root.findViewById(id) != null, Boolean::logicalOr);
        }
    }

    private static void push(String type, String model) {
        Map<String, String> data = new HashMap<>();
        data.put("GCMKEY_PUSHTYPE", type);
        data.put("GCMKEY_MODEL", model);
        // setupService creates the service, and onMessageReceived is called directly with a
        // message built from the two data keys.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The fixture's schedule id s1 is the one loaded back from ScheduleDatabase. Its start and end
     * both fall on today, and it offers two answers.
     */
    private static SchedulePushModel schedule() {
        SchedulePushModel push = new SchedulePushModel();
        push.groupId = "g1";
        push.schedule = new ScheduleModel();
        push.schedule.uniqueId = "s1";
        push.schedule.groupId = "g1";
        push.schedule.title = "定例訓練";
        push.schedule.author = new UserDetailModel();
        push.schedule.author.userId = "jiro";
        push.schedule.author.name = "次郎";
        push.schedule.startDate = DateModel.createTodayStart();
        push.schedule.endDate = DateModel.createTodayLast();
        push.schedule.answers = new ArrayList<>(Arrays.asList("参加", "不参加"));
        push.schedule.createDate = new Date();
        return push;
    }
}

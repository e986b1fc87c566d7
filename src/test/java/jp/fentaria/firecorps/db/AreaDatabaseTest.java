/*
 * Writes area summaries and per-municipality flags through AreaDatabase into the fresh application
 * data Robolectric gives each test, then reads them back. Rows are keyed by municipality id plus
 * post type, so one municipality can hold a row for each post, while the flags are read and set
 * per municipality. Each test opens its own handle and disposes it in finally.
 */
package jp.fentaria.firecorps.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.area.AreaInfoModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.user.UserPostType;

@RunWith(RobolectricTestRunner.class)
public class AreaDatabaseTest {

    private static AreaSummaryModel area(String id, String name, UserPostType post) {
        AreaSummaryModel model = new AreaSummaryModel();
        model.shikuchousonId = id;
        model.shikuchousonName = name;
        model.postType = post;
        return model;
    }

    @Test
    public void areasWrittenAtLoginReadBack() {
        Context context = RuntimeEnvironment.getApplication();

        // What login writes (Setting.onLogin): the area list, then each municipality's modes.
        AreaDatabase write = new AreaDatabase(context, DBType.Write);
        write.updateAreaList(new AreaSummaryModel[]{
                area("13205", "青梅市", UserPostType.SHOUBOUDAN),
                area("13205", "青梅市", UserPostType.OTHER),
                area("13121", "足立区", UserPostType.SHOUBOUDAN),
        });
        write.updateAreaMode("13205", false, true, false);
        // What was written outlasts the handle: the separate read handle opened below sees all of
        // it.
        write.dispose();

        AreaDatabase read = new AreaDatabase(context, DBType.Read);
        try {
            // 13205 is listed once although it has two rows, one per post.
            assertEquals(Arrays.asList("13205", "13121"), read.listShikuchousonIds());

            // Both rows of 13205 carry the flags set above: across these tests, updateAreaMode's
            // first argument reads back as isBootPush and its second as isPushScreen.
            List<Area> oume = read.listAreas("13205");
            assertEquals(2, oume.size());
            for (Area it : oume) {
                assertEquals("青梅市", it.getShikuchousonName());
                assertFalse(it.isBootPush());
                assertTrue(it.isPushScreen());
            }
            assertFalse(read.isIppanMode("13205"));

            // Adachi never went through updateAreaMode, yet reads boot push true: a newly written
            // row starts with boot push on.
            Area adachi = read.loadDetail(AreaDatabase.toUniqueId("13121", UserPostType.SHOUBOUDAN));
            assertEquals("足立区", adachi.getShikuchousonName());
            assertTrue(adachi.isBootPush());
        } finally {
            read.dispose();
        }
    }

    @Test
    public void uniqueIdsKeepEachPostOfAMunicipalityApart() {
        Context context = RuntimeEnvironment.getApplication();
        // The key is the municipality id, two bars, then the post's name.
        assertEquals("13101||SHOUBOUDAN", AreaDatabase.toUniqueId("13101", UserPostType.SHOUBOUDAN));

        AreaDatabase db = new AreaDatabase(context, DBType.ReadWrite);
        try {
            db.updateAreaList(new AreaSummaryModel[]{
                    area("13101", "千代田区", UserPostType.SHOUBOUDAN),
                    area("13101", "千代田区", UserPostType.OTHER),
                    area("13121", "足立区", UserPostType.OTHER),
            });
            assertEquals(2, db.listAreas("13101").size());
            // A prefix of 13101 matches nothing: areas are looked up by the exact id.
            assertTrue(db.listAreas("1310").isEmpty());
            assertFalse(db.isIppanMode("13101"));
            // 13121's only post is OTHER, so it reads as ippan mode; 13101 also has SHOUBOUDAN, so
            // it does not.
            assertTrue(db.isIppanMode("13121"));
            // A municipality stored without that post has no row for it, and loadDetail gives
            // null.
            assertNull(db.loadDetail(AreaDatabase.toUniqueId("13121", UserPostType.SHOUBOUDAN)));

            // remove takes the row as loaded. Afterwards every stored row is an OTHER row, so
            // isIppanAreaOnly holds.
            db.remove(db.loadDetail(AreaDatabase.toUniqueId("13101", UserPostType.SHOUBOUDAN)));
            List<Area> left = db.listAreas("13101");
            assertEquals(1, left.size());
            assertEquals(UserPostType.OTHER, left.get(0).getUserPost());
            assertTrue(db.isIppanAreaOnly());
        } finally {
            db.dispose();
        }
    }

    @Test
    public void pushAndExtraFlagsChangeOneAtATime() {
        Context context = RuntimeEnvironment.getApplication();
        AreaDatabase db = new AreaDatabase(context, DBType.ReadWrite);
        try {
            // Nothing stored: every flag reads false.
            assertFalse(db.loadPushBooted("13205"));
            assertFalse(db.loadPushScreen("13205"));
            assertFalse(db.isauthSupported("13205"));

            AreaSummaryModel oume = area("13205", "青梅市", UserPostType.SHOUBOUDAN);
            oume.info.authorizedSupported = true;
            oume.info.isSecurityActive = true;
            oume.info.securityCodeVerified = true;
            db.updateAreaList(new AreaSummaryModel[]{oume});
            // Straight after the summary is written, boot push reads true, as it does for any new
            // row.
            assertTrue(db.loadPushBooted("13205"));

            // Each setter changes only its own flag: the detail below shows boot push off and push
            // screen on, with the other stored values unchanged.
            db.updateAreaBootPush("13205", false);
            db.updateAreaPushScreen("13205", true);
            AreaInfoModel info = new AreaInfoModel();
            info.authorizedSupported = true;
            info.isSecurityActive = true;
            info.securityCodeVerified = true;
            info.pushSupported = true;
            info.pushSupportUrl = "http://127.0.0.1/support/13205/push";
            // The info written here is what the detail and the security queries read: push
            // support, its URL and all three security flags.
            db.updateAreaInfo("13205", info);

            Area area = db.loadDetail(AreaDatabase.toUniqueId("13205", UserPostType.SHOUBOUDAN));
            assertFalse(area.isBootPush());
            assertTrue(area.isPushScreen());
            assertTrue(area.isSupportPush());
            assertEquals("http://127.0.0.1/support/13205/push", area.getPushSupportUrl());
            assertTrue(db.isauthSupported("13205") && db.isSecurityActive("13205") && db.isSecurityCodeVerified("13205"));

            // The ad flag counts only for a municipality the member belongs to.
            db.updateAreaMode("13205", false, true, true);
            db.updateAreaMode("14100", true, false, true);
            assertTrue(db.loadAdView("13205"));
            // 14100 has no row at all, so its ad flag reads false even though it was set to true.
            assertFalse(db.loadAdView("14100"));
        } finally {
            db.dispose();
        }
    }

    @Test
    public void aChangedPostReplacesTheRowAndKeepsThePushFlags() {
        Context context = RuntimeEnvironment.getApplication();
        AreaDatabase db = new AreaDatabase(context, DBType.ReadWrite);
        try {
            db.updateAreaList(new AreaSummaryModel[]{area("13205", "青梅市", UserPostType.SHOUBOUDAN)});
            db.updateAreaMode("13205", false, true, false);
            Area before = db.loadDetail(AreaDatabase.toUniqueId("13205", UserPostType.SHOUBOUDAN));

            // Writing the same post again leaves a single row for the municipality.
            db.updatedeleteArea(area("13205", "青梅市", UserPostType.SHOUBOUDAN), UserPostType.SHOUBOUDAN, before);
            assertEquals(1, db.listAreas("13205").size());

            // A new post replaces the old post's row rather than adding a second one, and the
            // replacement keeps the old row's boot push off and push screen on.
            db.updatedeleteArea(area("13205", "青梅市", UserPostType.OTHER), UserPostType.SHOUBOUDAN, before);
            List<Area> now = db.listAreas("13205");
            assertEquals(1, now.size());
            assertEquals(UserPostType.OTHER, now.get(0).getUserPost());
            assertFalse(now.get(0).isBootPush());
            assertTrue(now.get(0).isPushScreen());
        } finally {
            db.dispose();
        }
    }
}

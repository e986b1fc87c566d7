/*
 * Checks that Setting.onLogin stores the token, user id, e-mail and the user's own record, and
 * that it replaces the area list with the answer's areas, their push flags and their district
 * whitelists. It also checks that onLogout clears these again. An area written before login must
 * be gone afterwards, which shows login replaces the list instead of merging into it.
 */
package jp.fentaria.firecorps.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eaglesakura.lib.android.db.DBType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.area.WhiteListModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.model.user.UserPostType;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Builds an area summary; the post type and adView given here are stored per area, and adView
     * is read back by loadAdView.
     */
    private static AreaSummaryModel area(String id, String name, UserPostType post, boolean adView) {
        AreaSummaryModel a = new AreaSummaryModel();
        a.shikuchousonId = id;
        a.shikuchousonName = name;
        a.postType = post;
        a.adView = adView;
        return a;
    }

    /**
     * Wraps the given district names; with no arguments it yields an empty whitelist.
     */
    private static WhiteListModel whiteList(String... districts) {
        WhiteListModel w = new WhiteListModel();
        w.whitelist = Arrays.asList(districts);
        return w;
    }

    /** A login answer with two areas and their parallel arrays, as the server sends it. */
    private static UserLoginResultModel loginResult() {
        UserLoginResultModel r = new UserLoginResultModel();
        r.token = "token-1";
        r.user = new UserDetailModel();
        r.user.userId = "taro";
        r.user.name = "山田太郎";
        r.email = "taro@example.jp";
        r.areas = new AreaSummaryModel[]{area("13205", "青梅市", UserPostType.SHOUBOUDAN, false),
                area("14100", "横浜市", UserPostType.OTHER, true)};
        // Index 0 of each array goes with 13205 and index 1 with 14100. So 13205 expects push
        // enabled, screen off, no ad and one district, and 14100 the opposite flags and no
        // districts.
        r.whiteLists = new WhiteListModel[]{whiteList("第1分団"), whiteList()};
        r.areaPushEnables = new boolean[]{true, false};
        r.areaPushScreens = new boolean[]{false, true};
        return r;
    }

    @Test
    public void loginStoresTheMemberTheAreasAndTheTokenAndLogoutForgetsThem() {
        Context context = RuntimeEnvironment.getApplication();
        Setting setting = new Setting(context);
        AreaDatabase before = new AreaDatabase(context, DBType.Write);
        // Area 11100 exists only before login; the set check below excludes it.
        before.updateAreaList(new AreaSummaryModel[]{area("11100", "さいたま市", UserPostType.SHOUBOUDAN, false)});
        before.dispose();

        setting.onLogin(loginResult());

        assertTrue(setting.isLogin());
        assertEquals("token-1", setting.getApiToken());
        assertEquals("taro", setting.getSelfUserId());
        assertEquals("taro@example.jp", setting.getUserEmail());
        assertEquals("山田太郎", UserDatabase.loadSelf(context, setting).getName());
        AreaDatabase areas = new AreaDatabase(context, DBType.Read);
        // Compared as sets, so the order the area ids are listed in is not checked.
        assertEquals(new HashSet<>(Arrays.asList("13205", "14100")), new HashSet<>(areas.listShikuchousonIds()));
        assertTrue(areas.loadPushBooted("13205") && !areas.loadPushScreen("13205") && !areas.loadAdView("13205"));
        assertTrue(!areas.loadPushBooted("14100") && areas.loadPushScreen("14100") && areas.loadAdView("14100"));
        areas.dispose();
        // The district list is opened per area id, here the one whose whitelist had one entry.
        TikuDatabase districts = new TikuDatabase(context, DBType.Read, "13205");
        assertEquals(Collections.singletonList("第1分団"), districts.listTiku());
        districts.dispose();

        setting.onLogout();

        assertFalse(setting.isLogin());
        // After logout the self user id reads as an empty string.
        assertEquals("", setting.getSelfUserId());
        // Logout is expected to delete the user database file, not just empty it.
        assertFalse(UserDatabase.getDatabaseFile(context).exists());
        AreaDatabase after = new AreaDatabase(context, DBType.Read);
        assertTrue(after.listShikuchousonIds().isEmpty());
        after.dispose();
    }
}

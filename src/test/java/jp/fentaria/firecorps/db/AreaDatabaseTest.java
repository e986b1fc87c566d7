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
import java.util.List;

import jp.fentaria.firecorps.db.area.Area;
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
        write.dispose();

        AreaDatabase read = new AreaDatabase(context, DBType.Read);
        try {
            assertEquals(Arrays.asList("13205", "13121"), read.listShikuchousonIds());

            List<Area> oume = read.listAreas("13205");
            assertEquals(2, oume.size());
            for (Area it : oume) {
                assertEquals("青梅市", it.getShikuchousonName());
                assertFalse(it.isBootPush());
                assertTrue(it.isPushScreen());
            }
            assertFalse(read.isIppanMode("13205"));

            Area adachi = read.loadDetail(AreaDatabase.toUniqueId("13121", UserPostType.SHOUBOUDAN));
            assertEquals("足立区", adachi.getShikuchousonName());
            assertTrue(adachi.isBootPush());
        } finally {
            read.dispose();
        }
    }
}

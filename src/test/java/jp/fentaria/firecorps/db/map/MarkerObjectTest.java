/*
 * Checks how MarkerObject chooses icons. Each map marker kind in each colour gets its own
 * drawable. A kind or colour without one is refused with an Error. While editing, only OWNER
 * markers keep their colour. icon turns a resource id back into its entry name, so the tests can
 * check specific drawables.
 */
package jp.fentaria.firecorps.db.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerType;

@RunWith(RobolectricTestRunner.class)
public class MarkerObjectTest {

    /** The kinds the server's map markers come in. */
    private static final MarkerType[] MAP_KINDS = {MarkerType.SHOUKASEN, MarkerType.BOUKA_SUISOU, MarkerType.SHIZEN_SUIRI,
            MarkerType.AED, MarkerType.HINAN_JO, MarkerType.BOUSAI_SOUKO, MarkerType.TUMESHO, MarkerType.OTHER};

    private static String icon(int id) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    @Test
    public void everyMapKindHasItsOwnIconInEachColourAndOtherKindsAreRefused() {
        Context c = RuntimeEnvironment.getApplication();
        Set<Integer> icons = new HashSet<>();
        for (MarkerType kind : MAP_KINDS) {
            for (MarkerColorType colour : MarkerColorType.values()) {
                // createInstance is expected to keep the given kind and title for every pair.
                MarkerObject m = MarkerObject.createInstance(c, "u1", kind, colour, MarkerCreateType.OWNER, "名前", 35.78, 139.27);
                assertEquals(kind, m.getType());
                assertEquals("名前", m.getTitle());
                icons.add(MarkerObject.getMarkerColorIcon(kind, colour));
            }
        }
        // The number of distinct ids equals 8 kinds times the number of colours, so no two pairs
        // share an icon.
        assertEquals(MAP_KINDS.length * MarkerColorType.values().length, icons.size());
        assertEquals("map_shoukasen_red", icon(MarkerObject.getMarkerColorIcon(MarkerType.SHOUKASEN, MarkerColorType.RED)));
        // Entry names need not follow kind and colour: purple BOUKA_SUISOU is expected to give a
        // _v2 drawable, and OTHER with BASE gives map_enclamation.
        assertEquals("map_boukasuisou_v2", icon(MarkerObject.getMarkerColorIcon(MarkerType.BOUKA_SUISOU, MarkerColorType.PURPLE)));
        assertEquals("map_enclamation", icon(MarkerObject.getMarkerColorIcon(MarkerType.OTHER, MarkerColorType.BASE)));

        // The refused pairs are GROUP_MEMBER with a colour and AED with a null colour. Each is
        // expected to throw an Error, which is caught as an Error and not as an Exception.
        for (Object[] refused : new Object[][]{{MarkerType.GROUP_MEMBER, MarkerColorType.BASE}, {MarkerType.AED, null}}) {
            try {
                MarkerObject.createInstance(c, "u2", (MarkerType) refused[0], (MarkerColorType) refused[1], null, "名前", 35.78, 139.27);
                fail("made a marker of " + refused[0] + "/" + refused[1]);
            } catch (Error expected) {
                // no icon for it
            }
        }
    }

    @Test
    public void whileEditingOnlyOnesOwnMarkersKeepTheirColour() {
        // For OWNER the create icon equals the colour icon; OTHER and ADMIN_USER get the shared
        // map_aed_other icon whatever the colour.
        assertEquals(MarkerObject.getMarkerColorIcon(MarkerType.AED, MarkerColorType.GREEN),
                MarkerObject.getMarkerCreateIcon(MarkerType.AED, MarkerColorType.GREEN, MarkerCreateType.OWNER));
        assertEquals("map_aed_other", icon(MarkerObject.getMarkerCreateIcon(MarkerType.AED, MarkerColorType.GREEN, MarkerCreateType.OTHER)));
        assertEquals("map_aed_other", icon(MarkerObject.getMarkerCreateIcon(MarkerType.AED, MarkerColorType.RED, MarkerCreateType.ADMIN_USER)));
    }
}

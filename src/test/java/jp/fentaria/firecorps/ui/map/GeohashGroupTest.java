package jp.fentaria.firecorps.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * GeohashGroup is plain Java, so plain JUnit runs it. Expected geohashes were worked out apart
 * from the code under test (bisection by hand/script, and the base-32 quadrant letters around
 * 0,0 and 180 degrees).
 */
public class GeohashGroupTest {

    @Test
    public void knownCoordinatesGiveKnownGeohashes() {
        assertEquals("u4pruy", GeohashGroup.toGeohash(57.64911, 10.40744));
        assertEquals("ezs42e", GeohashGroup.toGeohash(42.6, -5.6));
        assertEquals("xn76ur", GeohashGroup.toGeohash(35.681236, 139.767125));
        // 南西端と北東端。範囲の端はそれぞれ最初と最後のマスに入る
        assertEquals("000000", GeohashGroup.toGeohash(-90, -180));
        assertEquals("zzzzzz", GeohashGroup.toGeohash(90, 180));
    }

    @Test
    public void nineCellsAreTheCentreAndItsNeighbours() {
        assertCells(35.681236, 139.767125, "xn76ur",
                "xn76ur", "xn76up", "xn76ux", "xn76uq", "xn76un", "xn76uw", "xn77h2", "xn77h0", "xn77h8");
        // Across the equator and the prime meridian every neighbour has another first letter.
        assertCells(0.001, 0.001, "s00000",
                "s00000", "ebpbpb", "s00002", "kpbpbp", "7zzzzz", "kpbpbr", "s00001", "ebpbpc", "s00003");
        // East of the last column is the first one again.
        assertCells(0.001, 179.999, "xbpbpb",
                "xbpbpb", "xbpbp8", "800000", "rzzzzz", "rzzzzx", "2pbpbp", "xbpbpc", "xbpbp9", "800001");
    }

    @Test
    public void listenerIsCalledOnlyWhenTheCentreChangesOrForced() {
        GeohashGroup group = new GeohashGroup();
        final List<String> calls = new ArrayList<>();
        GeohashGroup.GeohashGroupListener listener = new GeohashGroup.GeohashGroupListener() {
            @Override
            public void onGeohashChanged(GeohashGroup g) {
                calls.add(g.getCenterGeohash());
            }
        };
        assertNull(group.getCenterGeohash());
        assertTrue(group.allGeohash().isEmpty());

        group.onUpdateLocation(57.64911, 10.40744, false, listener);
        group.onUpdateLocation(57.64920, 10.40750, false, listener);   // same cell
        assertEquals(Arrays.asList("u4pruy"), calls);

        group.onUpdateLocation(57.64920, 10.40750, true, listener);    // forced
        group.onUpdateLocation(57.65500, 10.40744, false, listener);   // one cell north
        assertEquals(Arrays.asList("u4pruy", "u4pruy", "u4pruz"), calls);
        assertTrue(group.hasGeohash("u4pruy"));    // the old centre is now the south neighbour
        assertFalse(group.hasGeohash("u4pruv"));   // and the cell south of it is out

        // The list is a copy: changing it leaves the group as it was.
        group.allGeohash().clear();
        assertEquals(9, group.allGeohash().size());
    }

    private static void assertCells(double lat, double lng, String center, String... expected) {
        GeohashGroup group = new GeohashGroup();
        group.onUpdateLocation(lat, lng, false, null);
        assertEquals(center, group.getCenterGeohash());
        List<String> all = group.allGeohash();
        assertEquals(center, all.get(0));
        assertEquals(9, all.size());
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(all));
        for (String geohash : expected) {
            assertTrue(group.hasGeohash(geohash));
        }
    }
}

/*
 * Checks that MapMarkersDatabase files markers under the geohash cell of their coordinates, and
 * that it drops a whole cell when any of its rows is older than a day. Markers are written with
 * update and read back per cell through loadMarkerGroup, keyed by GeohashGroup.toGeohash of a
 * point. age rewrites the _updated column straight in the SQLite file to fake elapsed time. Each
 * test opens its own database and disposes it at the end.
 */
package jp.fentaria.firecorps.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.db.map.MarkerObject;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.ui.map.GeohashGroup;

@RunWith(RobolectricTestRunner.class)
public class MapMarkersDatabaseTest {

    /**
     * One hour in milliseconds; 25 and 23 of them fall either side of the one-day limit checked
     * below.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * The title is the type's japanese() label, a space and the id, which is why b's title is
     * expected as "AED b".
     */
    private static MarkerObjectModel marker(String id, double lat, double lng, MarkerType type) {
        MarkerObjectModel m = new MarkerObjectModel();
        m.uniqueId = id;
        m.latitude = lat;
        m.longitude = lng;
        m.type = type;
        m.markerColorType = MarkerColorType.BLUE;
        m.markerCreateType = MarkerCreateType.OTHER;
        m.markerName = type.japanese() + " " + id;
        return m;
    }

    /**
     * Keeps the order loadMarkerGroup returns for the cell holding the point, so list equality
     * also checks that order.
     */
    private static List<String> ids(MapMarkersDatabase db, double lat, double lng) {
        List<String> ids = new ArrayList<>();
        for (MarkerObject m : db.loadMarkerGroup(GeohashGroup.toGeohash(lat, lng)).getMarkers()) {
            ids.add(m.getUniqueId());
        }
        return ids;
    }

    /** Makes the row look as if it had been stored that long ago. */
    private static void age(Context c, String id, long ago) {
        // Opens the same file the database class uses, read-write, so only _updated changes and
        // the class's own API is bypassed.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(MapMarkersDatabase.getDatabaseFile(c).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Sets _updated to now minus ago; with ago = 25 hours the row is more than a day old.
        sql.execSQL("UPDATE _markers SET _updated = ? WHERE _uid = ?", new Object[]{System.currentTimeMillis() - ago, id});
        sql.close();
    }

    @Test
    public void markersAreFoundByTheGeohashCellOfTheirPlace() {
        Context c = RuntimeEnvironment.getApplication();
        MapMarkersDatabase db = new MapMarkersDatabase(c);
        db.update(new MarkerObjectModel[]{
                marker("a", 35.7882, 139.2760, MarkerType.SHOUKASEN),
                marker("b", 35.7883, 139.2761, MarkerType.AED),
                marker("c", 35.7950, 139.2900, MarkerType.HINAN_JO)});

        // a and b lie about 0.0001 degrees apart and are expected in one cell; c, about 0.007
        // north and 0.014 east, sits in another, and a point farther off finds nothing.
        assertEquals(List.of("a", "b"), ids(db, 35.7882, 139.2760));
        assertEquals(List.of("c"), ids(db, 35.7950, 139.2900));
        assertTrue(ids(db, 35.7000, 139.2000).isEmpty());
        // Index 1 relies on the cell returning a then b, as asserted above.
        MarkerObject b = db.loadMarkerGroup(GeohashGroup.toGeohash(35.7883, 139.2761)).getMarkers().get(1);
        assertEquals(MarkerType.AED, b.getType());
        assertEquals(MarkerColorType.BLUE, b.getColorType());
        assertEquals(MarkerCreateType.OTHER, b.getCreateType());
        assertEquals("AED b", b.getTitle());
        // A delta of 0 demands that the latitude round-trips exactly.
        assertEquals(35.7883, b.getLatitude(), 0);
        db.dispose();
    }

    @Test
    public void aCellWithARowOlderThanADayIsDroppedWhole() {
        Context c = RuntimeEnvironment.getApplication();
        MapMarkersDatabase db = new MapMarkersDatabase(c);
        db.update(new MarkerObjectModel[]{
                marker("a", 35.7882, 139.2760, MarkerType.SHOUKASEN),
                marker("b", 35.7883, 139.2761, MarkerType.AED),
                marker("c", 35.7950, 139.2900, MarkerType.HINAN_JO)});
        // a is 25 hours old and c 23: only a's cell crosses the limit, so fresh b goes with it
        // while c stays.
        age(c, "a", 25 * HOUR);
        age(c, "c", 23 * HOUR);

        assertTrue(ids(db, 35.7882, 139.2760).isEmpty());
        assertEquals(List.of("c"), ids(db, 35.7950, 139.2900));

        // The fresh row went with the old one: the cell is asked of the server again.
        db.update(new MarkerObjectModel[]{marker("a", 35.7882, 139.2760, MarkerType.SHOUKASEN)});
        assertEquals(List.of("a"), ids(db, 35.7882, 139.2760));
        db.dispose();
    }
}

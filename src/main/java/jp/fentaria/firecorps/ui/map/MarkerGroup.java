package jp.fentaria.firecorps.ui.map;

import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.fentaria.firecorps.db.map.MarkerObject;

/**
 * Markers that share one geohash key and are shown, hidden or removed together.
 */
public class MarkerGroup {
    final String geohash;
    final List<MarkerObject> markers = new ArrayList<>();

    public MarkerGroup(String geohash) {
        this.geohash = geohash;
    }

    public String getGeohash() {
        return geohash;
    }

    public void addMarker(MarkerObject obj) {
        markers.add(obj);
    }

    public List<MarkerObject> getMarkers() {
        return markers;
    }

    public boolean isEmpty() {
        return markers.isEmpty();
    }

    /**
     * setupMarker runs before show for every marker, each time the group is shown.
     */
    public void show(GoogleMap map, Resources res) {
        for (MarkerObject obj : markers) {
            obj.setupMarker(map, res);
            obj.show();
        }
    }

    public void hide(GoogleMap map) {
        for (MarkerObject obj : markers) {
            obj.hide();
        }
    }

    /**
     * This removes the markers but leaves the list as it is. Only the remove by id below also
     * drops entries from the list.
     */
    public void remove(GoogleMap map) {
        for (MarkerObject obj : markers) {
            obj.remove();
        }
    }

    /**
     * Removes every marker whose id matches, not just the first. The iterator lets the list shrink
     * during the loop. getUniqueId must not return null.
     */
    public void remove(String uniqueId, GoogleMap map) {
        Iterator<MarkerObject> itr = markers.iterator();
        while (itr.hasNext()) {
            MarkerObject obj = itr.next();
            if (obj.getUniqueId().equals(uniqueId)) {
                obj.remove();
                itr.remove();
            }
        }
    }
}

/*
 * One geocoding result: its geometry and type tags, valid only when the geometry and its location
 * are present.
 */
package jp.fentaria.firecorps.model.map.google;

import jp.fentaria.firecorps.model.Model;

public class GoogleGeoPointModel extends Model {

    public GoogleGeometry geometry;
    public String[] types;

    @Override
    public boolean valid() {
        return !(geometry == null || !geometry.valid());
    }
}

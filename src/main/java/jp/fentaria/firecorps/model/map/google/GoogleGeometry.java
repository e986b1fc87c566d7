/*
 * Geometry of a geocoding result, valid only once a location has been set.
 */
package jp.fentaria.firecorps.model.map.google;

import jp.fentaria.firecorps.model.Model;

public class GoogleGeometry extends Model {

    public GoogleLocation location;

    @Override
    public boolean valid() {
        return !(location == null);
    }
}

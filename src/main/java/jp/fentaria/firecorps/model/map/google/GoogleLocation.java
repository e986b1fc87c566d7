/*
 * Latitude and longitude pair from a geocoding result; every value, including 0.0, counts as
 * valid.
 */
package jp.fentaria.firecorps.model.map.google;

import jp.fentaria.firecorps.model.Model;

public class GoogleLocation extends Model {

    public double lat;
    public double lng;

    @Override
    public boolean valid() {
        return true;
    }
}

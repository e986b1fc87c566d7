/*
 * Holds a geocoding response's result list and reads the first result's coordinates and place-type
 * tags into app-level values.
 */
package jp.fentaria.firecorps.model.map.google;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.Model;

public class GoogleGeocodingResultModel extends Model {

    public GoogleGeoPointModel[] results;

    @Override
    public boolean valid() {
        return !(results == null);
    }

    /**
     * A null model or no results gives a LocationModel flagged inaccuracy with coordinates not set
     * here; otherwise results[0] must have a non-null geometry and location, which valid() does
     * not check.
     */
    public static LocationModel pickLocation(GoogleGeocodingResultModel model) {
        LocationModel location = new LocationModel();

        if (model == null || model.results.length == 0) {
            location.inaccuracy = true;
            return location;
        }

        location.latitude = model.results[0].geometry.location.lat;
        location.longitude = model.results[0].geometry.location.lng;

        return location;
    }

    /**
     * True when the first result is tagged sublocality, premise, street_address or establishment,
     * so {"premise"} gives true and {"locality","political"} gives false.
     */
    public static boolean pickLocationType(GoogleGeocodingResultModel model) {
        if (model == null || model.results.length == 0) {
            return false;
        }

        String[] types = model.results[0].types;
        for (String type : types) {
            if (type.equals("sublocality")
                    || type.equals("premise")
                    || type.equals("street_address")
                    || type.equals("establishment")) {

                return true;
            }
        }
        return false;
    }

}

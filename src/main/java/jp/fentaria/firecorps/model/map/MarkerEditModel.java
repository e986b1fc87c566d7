/*
 * Request data for adding or changing a map marker, whose required fields depend on the edit mode.
 */
package jp.fentaria.firecorps.model.map;

import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.Model;

public class MarkerEditModel extends Model {

    public EditMode mode;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public MarkerType type;
    public MarkerColorType markerColorType;
    public String uniqueId;
    public String shikuchousonId;

    @Override
    public boolean valid() {
        if (mode == null) {
            return false;

        } else if (mode == EditMode.ADD){
            return latitude > 0 && longitude > 0
                    && type != null
                    && !isEmpty(shikuchousonId);

        } else {
            return !isEmpty(uniqueId);
        }
    }
}

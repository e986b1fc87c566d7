/*
 * Describes a marker kind by type, colour and name; valid() accepts any field values, nulls
 * included.
 */
package jp.fentaria.firecorps.model.map;

import jp.fentaria.firecorps.model.Model;

public class MarkerKindModel extends Model {

    public MarkerType markerType;
    public MarkerColorType markerColorType;
    public String markerName;

    @Override
    public boolean valid() {
        return true;
    }
}

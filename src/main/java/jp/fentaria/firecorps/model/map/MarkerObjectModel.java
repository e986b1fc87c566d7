/*
 * A placed map marker with its position, kind, colour, creator, name and supplement text, valid
 * once both coordinates are non-zero, a type is set and uniqueId is non-empty.
 */
package jp.fentaria.firecorps.model.map;

import java.util.UUID;

import jp.fentaria.firecorps.model.Model;

public class MarkerObjectModel extends Model {

    public double latitude = 0.0;
    public double longitude = 0.0;
    public MarkerType type;
    public MarkerColorType markerColorType;
    public MarkerCreateType markerCreateType;
    public String supplement;

    /** マーカーの名前 */
    public String markerName;

    public String uniqueId;

    @Override
    public boolean valid() {
        // Only exact zero is rejected, so a negative coordinate such as -33.9 passes here.
        if (latitude == 0.0 || longitude == 0.0) {
            return false;

        } else if (type == null) {
            return false;

        } else {
            return !(isEmpty(uniqueId));
        }
    }

    /**
     * Builds a name-based UUID from text like "35.0-139.0-SHOUKASEN", so equal position and type
     * always give the same id; type must be non-null.
     */
    @Deprecated
    public String genUUID() {
        String hashcode = String.format("%s-%s-%s",
                String.valueOf(latitude),
                String.valueOf(longitude),
                type.name());

        UUID uuid = UUID.nameUUIDFromBytes(hashcode.getBytes());
        return uuid.toString();
    }
}

/*
 * Holds a latitude and longitude pair plus an inaccuracy flag, and provides a validity check and a
 * compact text form.
 */
package jp.fentaria.firecorps.model;

public class LocationModel extends Model {

    public boolean inaccuracy;
    public double latitude;
    public double longitude;

    @Override
    public boolean valid() {
        // An inaccurate fix counts as valid whatever its coordinates. Otherwise both values must
        // be strictly positive, so (0, 0) and any negative coordinate fail.
        return inaccuracy ||
                (latitude > 0 &&
                longitude > 0);
    }

    @Override
    public String toString() {
        // Both coordinates are cast to float and printed with six decimal places, followed by the
        // flag as "true" or "false".
        return String.format("lat/lng (%f, %f) | ina(%s)",
                (float)latitude,
                (float)longitude,
                String.valueOf(inaccuracy));
    }
}

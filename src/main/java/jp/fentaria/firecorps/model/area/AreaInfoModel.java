/*
 * Holds per-area support flags and URLs, security-code state and a location. All of them start as
 * false, null or a fresh default location.
 */
package jp.fentaria.firecorps.model.area;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.Model;

public class AreaInfoModel extends Model {

    public boolean authorizedSupported = false;

    public String pushSupportUrl;
    public boolean pushSupported = false;

    public String suiriSupportUrl;
    public boolean suiriSupported = false;

    public boolean securityCodeVerified = false;

    public boolean isSecurityActive = false;

    public LocationModel loc = new LocationModel();

    @Override
    public boolean valid() {
        // Requires an accurate location. loc.valid() accepts any inaccurate fix, so the added
        // inaccuracy check means only strictly positive coordinates pass. A fresh instance fails
        // because its location is (0, 0).
        return loc!= null &&
                loc.valid() && !loc.inaccuracy;
    }
}

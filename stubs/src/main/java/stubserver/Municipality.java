/*
 * Stand-in for the app's back-end server: one municipality (市区町村) as read from the data file
 * stubserver/municipalities.json, and the app models built from it. Shared by every State (read-only).
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.area.AreaInfoModel;
import jp.fentaria.firecorps.model.user.UserPostType;

public class Municipality {
    /** The municipality code, 5 digits; the first two are the prefecture ("13205" → "13"). */
    public String id;
    public String name;
    public double latitude;
    public double longitude;
    /** The municipality takes part in member authentication (the app then asks securitycodeget). */
    public boolean authorizedSupported;
    /** Its security codes are in force (with authorizedSupported: members other than OTHER need one). */
    public boolean isSecurityActive;
    /** The security code per post type (OTHER never needs one). */
    public Map<UserPostType, String> securityCodes = new LinkedHashMap<>();
    public boolean pushSupported;
    public boolean suiriSupported;
    /** A page about push / water-source support: absolute, or a path on this server ("support/13205/push"); may be absent. */
    public String pushSupportUrl;
    public String suiriSupportUrl;
    /** Members of this municipality see no banner on its screens (AreaSummaryModel.adView). */
    public boolean adView;

    public String prefecture() {
        return MapCodeModel.toTodoufukenCode(id);
    }

    /** Whether a member of this post type must give a security code here. */
    public boolean asksSecurityCode(UserPostType postType) {
        return authorizedSupported && isSecurityActive && postType != null && postType != UserPostType.OTHER;
    }

    /** Whether code is good for this post type here: true where no code is asked. */
    public boolean verify(UserPostType postType, String code) {
        if (!asksSecurityCode(postType)) {
            return true;
        }
        String expected = securityCodes.get(postType);
        return expected != null && expected.equals(code);
    }

    public MapCodeModel toMapCode(String baseUrl) {
        MapCodeModel m = new MapCodeModel();
        m.id = id;
        m.name = name;
        m.authorizedSupported = authorizedSupported;
        m.pushSupported = pushSupported;
        m.pushSupportUrl = resolve(baseUrl, pushSupportUrl);
        m.suiriSupported = suiriSupported;
        m.suiriSupportUrl = resolve(baseUrl, suiriSupportUrl);
        return m;
    }

    /**
     * The area information; with a post type, isSecurityActive tells whether that post needs a code
     * here, without one whether the municipality asks codes at all.
     */
    public AreaInfoModel toInfo(String baseUrl, UserPostType postType, boolean securityCodeVerified) {
        AreaInfoModel info = new AreaInfoModel();
        info.authorizedSupported = authorizedSupported;
        info.pushSupported = pushSupported;
        info.pushSupportUrl = resolve(baseUrl, pushSupportUrl);
        info.suiriSupported = suiriSupported;
        info.suiriSupportUrl = resolve(baseUrl, suiriSupportUrl);
        info.isSecurityActive = postType != null ? asksSecurityCode(postType) : authorizedSupported && isSecurityActive;
        info.securityCodeVerified = securityCodeVerified;
        LocationModel loc = new LocationModel();
        loc.inaccuracy = false;
        loc.latitude = latitude;
        loc.longitude = longitude;
        info.loc = loc;
        return info;
    }

    static String resolve(String baseUrl, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        return url.startsWith("http") ? url : baseUrl + url;
    }
}

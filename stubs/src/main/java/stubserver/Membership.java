/*
 * Stand-in for the app's back-end server: a member's place in one municipality: the post type, whether
 * the security code was verified, the push flags and the notification districts (whitelist).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.model.user.UserPostType;

public class Membership {
    public final Municipality municipality;
    public UserPostType postType;
    public boolean securityCodeVerified;
    /** Push notifications on for this area (login's areaPushEnables). */
    public boolean pushEnable = true;
    /** Show the incident screen on push (login's areaPushScreens). */
    public boolean pushScreen = false;
    /** Notification districts (地区) of this area (login's whiteLists). */
    public final List<String> whitelist = new ArrayList<>();

    public Membership(Municipality municipality, UserPostType postType, boolean securityCodeVerified) {
        this.municipality = municipality;
        this.postType = postType;
        this.securityCodeVerified = securityCodeVerified;
    }

    public String municipalityId() {
        return municipality.id;
    }
}

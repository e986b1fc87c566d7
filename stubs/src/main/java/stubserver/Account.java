/*
 * Stand-in for the app's back-end server: one member account: id, password, name, e-mail, vehicle
 * (stokerName), security code, push token, the areas (Membership) and the water-source edit grants.
 * The phone number stays on the device; the app never sends it.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.fentaria.firecorps.model.PlatformType;
import jp.fentaria.firecorps.model.user.UserPostType;

public class Account {
    public final String id;
    public String password;
    public String name;
    public String email;
    /** Vehicle name; "" when none (the app compares it, so never null). */
    public String stokerName = "";
    /** The security code the member last gave and had verified; "" when none (never null). */
    public String securityCode = "";
    /** The push registration id from login / refreshgcmtoken. */
    public String gcmToken;
    public PlatformType platform;
    /** true hides the banner for this member everywhere (useradview). */
    public boolean adView;
    /** The member's areas, in the order they were joined. */
    public final List<Membership> areas = new ArrayList<>();
    /** Municipality ids where the member may edit water sources, besides what the post gives (State.permissions). */
    public final Set<String> suiriEditAreas = new LinkedHashSet<>();

    public Account(String id, String password, String name, String email) {
        this.id = id;
        this.password = password;
        this.name = name;
        this.email = email;
    }

    /** The membership in this municipality with this post, or null. */
    public Membership area(String municipalityId, UserPostType postType) {
        for (Membership m : areas) {
            if (m.municipalityId().equals(municipalityId) && m.postType == postType) {
                return m;
            }
        }
        return null;
    }

    /** The memberships in this municipality (any post). */
    public List<Membership> areas(String municipalityId) {
        List<Membership> found = new ArrayList<>();
        for (Membership m : areas) {
            if (m.municipalityId().equals(municipalityId)) {
                found.add(m);
            }
        }
        return found;
    }

    /**
     * The area the member's security code belongs to, as the app picks the role it shows: the first
     * area whose post is not OTHER; null when there is none (no post takes a code).
     */
    public Membership primaryArea() {
        for (Membership m : areas) {
            if (m.postType != UserPostType.OTHER) {
                return m;
            }
        }
        return null;
    }
}

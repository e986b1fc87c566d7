/*
 * Stand-in for the app's back-end server: the member's areas (AreaAPI): 1/addarea, 1/removearea,
 * 1/shikuchousoninfo, 1/updatecity, the push flags 1/shikuchousonPushInfo and 1/shikuchousonPushScreen,
 * and the notification districts 1/shikuchousonWhitelist and 1/shikuchousonWhitelistEdit. Everything
 * is kept on the member's Membership rows, so login (State.loginResult) answers it back.
 *
 * The push flags and the district list are sent with the municipality only (no post type), as the
 * app keeps them per municipality: they apply to every post the member holds there.
 */
package stubserver;

import java.util.List;

import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.area.AddAreaRequestModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.area.PushInfoModel;
import jp.fentaria.firecorps.model.area.PushScreenModel;
import jp.fentaria.firecorps.model.area.WhiteListEditModel;
import jp.fentaria.firecorps.model.area.WhiteListModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.model.user.UserPostType;

public class AreaEndpoints implements Endpoints {

    @Override
    public void register(StubServer server) {
        server.api("addarea", AreaEndpoints::addArea);
        server.api("removearea", AreaEndpoints::removeArea);
        server.api("shikuchousoninfo", AreaEndpoints::info);
        server.api("updatecity", AreaEndpoints::updateCity);
        server.api("shikuchousonPushInfo", AreaEndpoints::pushInfo);
        server.api("shikuchousonPushScreen", AreaEndpoints::pushScreen);
        server.api("shikuchousonWhitelist", AreaEndpoints::whitelist);
        server.api("shikuchousonWhitelistEdit", AreaEndpoints::whitelistEdit);
    }

    /**
     * POST AddAreaRequestModel → the member's login result with the same token. The area is joined
     * when the code is good for that post there (or none is asked); otherwise nothing changes and
     * the answer's entry for that municipality and post, if the member has one, says not verified
     * (the app then offers OTHER, which needs no code).
     */
    static Object addArea(Exchange ex) {
        Account a = ex.login();
        AddAreaRequestModel r = ex.body(AddAreaRequestModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("addarea: shikuchousonId and postType needed");
        }
        Municipality m = ex.state.requireMunicipality(r.shikuchousonId);
        String code = r.securityCode == null ? "" : r.securityCode;
        boolean verified = m.verify(r.postType, code);
        if (verified) {
            ex.state.join(a, m.id, r.postType, true);
            if (m.asksSecurityCode(r.postType)) {
                a.securityCode = code;
            }
        }
        UserLoginResultModel result = ex.state.loginResult(a, ex.header("access_token"));
        if (!verified) {
            for (AreaSummaryModel s : result.areas) {
                if (s.shikuchousonId.equals(m.id) && s.postType == r.postType) {
                    s.info.securityCodeVerified = false;
                }
            }
        }
        return result;
    }

    /** POST AddAreaRequestModel (id and post) → {}; the member leaves that post there (again: no-op). */
    static Object removeArea(Exchange ex) {
        Account a = ex.login();
        AddAreaRequestModel r = ex.body(AddAreaRequestModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("removearea: shikuchousonId and postType needed");
        }
        Membership m = a.area(r.shikuchousonId, r.postType);
        if (m != null) {
            a.areas.remove(m);
        }
        return new VoidModel();
    }

    /** GET ?shikuchouson_id= → the municipality's information, as it stands for this member. */
    static Object info(Exchange ex) {
        Account a = ex.login();
        Municipality m = ex.state.requireMunicipality(ex.requireParam("shikuchouson_id"));
        Membership own = main(a.areas(m.id));
        return own == null ? m.toInfo(ex.baseUrl(), null, false)
                : m.toInfo(ex.baseUrl(), own.postType, own.securityCodeVerified);
    }

    /**
     * GET ?shikuchousonId=&postType= → the member's area there: that post if the member holds it,
     * else the post the member holds now in that municipality (the app then swaps its row).
     */
    static Object updateCity(Exchange ex) {
        Account a = ex.login();
        Municipality m = ex.state.requireMunicipality(ex.requireParam("shikuchousonId"));
        UserPostType post = ex.requireEnumParam("postType", UserPostType.class);
        Membership own = a.area(m.id, post);
        if (own == null) {
            own = main(a.areas(m.id));
        }
        if (own == null) {
            throw ApiError.invalid("updatecity: " + a.id + " is no member of " + m.id);
        }
        return ex.state.areaSummary(a, own);
    }

    /** POST PushInfoModel → {}; push on or off for the member's posts in that municipality. */
    static Object pushInfo(Exchange ex) {
        Account a = ex.login();
        PushInfoModel r = ex.body(PushInfoModel.class);
        for (Membership m : memberships(a, r.valid() ? r.shikuchousonId : null)) {
            m.pushEnable = r.pushEnable;
        }
        return new VoidModel();
    }

    /** POST PushScreenModel → {}; the incident screen on push, on or off, likewise. */
    static Object pushScreen(Exchange ex) {
        Account a = ex.login();
        PushScreenModel r = ex.body(PushScreenModel.class);
        for (Membership m : memberships(a, r.valid() ? r.shikuchousonId : null)) {
            m.pushScreen = r.pushScreen;
        }
        return new VoidModel();
    }

    /** GET ?shikuchouson_id= → the member's notification districts there. */
    static Object whitelist(Exchange ex) {
        Account a = ex.login();
        WhiteListModel w = new WhiteListModel();
        w.whitelist.addAll(memberships(a, ex.requireParam("shikuchouson_id")).get(0).whitelist);
        return w;
    }

    /** POST WhiteListEditModel → {}; ADD a district (once) or DELETE it, for every post there. */
    static Object whitelistEdit(Exchange ex) {
        Account a = ex.login();
        WhiteListEditModel r = ex.body(WhiteListEditModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("shikuchousonWhitelistEdit: shikuchousonId, mode and keyword needed");
        }
        Exchange.rejectEmoji(r.keyword);
        for (Membership m : memberships(a, r.shikuchousonId)) {
            if (r.mode == EditMode.DELETE) {
                m.whitelist.remove(r.keyword);
            } else if (!m.whitelist.contains(r.keyword)) {
                m.whitelist.add(r.keyword);
            }
        }
        return new VoidModel();
    }

    /** The member's posts in the municipality; PARAMETER_INVALID when none (the app offers none). */
    static List<Membership> memberships(Account a, String municipalityId) {
        List<Membership> found = municipalityId == null ? List.of() : a.areas(municipalityId);
        if (found.isEmpty()) {
            throw ApiError.invalid(a.id + " is no member of municipality " + municipalityId);
        }
        return found;
    }

    /** Of one municipality's posts, the first that is not OTHER, else the first; null if none. */
    static Membership main(List<Membership> posts) {
        for (Membership m : posts) {
            if (m.postType != UserPostType.OTHER) {
                return m;
            }
        }
        return posts.isEmpty() ? null : posts.get(0);
    }
}

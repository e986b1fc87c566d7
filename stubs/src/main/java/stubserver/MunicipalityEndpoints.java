/*
 * Stand-in for the app's back-end server: the municipality look-ups of sign-up and add-area:
 * 1/shikuchousonlist (MapAPI), 1/securitycodeget (UserAPI), and the support pages the municipalities'
 * pushSupportUrl / suiriSupportUrl point at (/support/<id>/push|suiri). All from municipalities.json.
 */
package stubserver;

import java.util.List;

import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.SecurityCodeModel;
import jp.fentaria.firecorps.model.user.UserPostType;

public class MunicipalityEndpoints implements Endpoints {
    @Override
    public void register(StubServer server) {
        server.api("shikuchousonlist", MunicipalityEndpoints::list);
        server.api("securitycodeget", MunicipalityEndpoints::securityCode);
        server.path("/support/", MunicipalityEndpoints::supportPage);
    }

    /** GET ?todoufuken_code=NN → MapCodeModel[] of that prefecture's municipalities (maybe none). */
    static Object list(Exchange ex) {
        String prefecture = ex.requireParam("todoufuken_code");
        List<Municipality> found = ex.state.municipalitiesIn(prefecture);
        MapCodeModel[] codes = new MapCodeModel[found.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = found.get(i).toMapCode(ex.baseUrl());
        }
        return codes;
    }

    /** GET ?shikuchousonId=&postType= → whether that post must give a security code there. */
    static Object securityCode(Exchange ex) {
        Municipality m = ex.state.requireMunicipality(ex.requireParam("shikuchousonId"));
        UserPostType postType = ex.requireEnumParam("postType", UserPostType.class);
        SecurityCodeModel s = new SecurityCodeModel();
        s.shikuchousonId = m.id;
        s.postType = postType.name();
        s.isSecurityActive = m.asksSecurityCode(postType);
        return s;
    }

    /** GET /support/<id>/push or /support/<id>/suiri → a small page with the municipality's status. */
    static Reply supportPage(Exchange ex) {
        String[] parts = ex.path.split("/");
        Municipality m = parts.length == 4 ? ex.state.municipality(parts[2]) : null;
        if (m == null || !(parts[3].equals("push") || parts[3].equals("suiri"))) {
            return Reply.text(404, "nothing at " + ex.path);
        }
        boolean push = parts[3].equals("push");
        boolean supported = push ? m.pushSupported : m.suiriSupported;
        String what = push ? "災害情報のプッシュ通知" : "水利情報";
        return Reply.html(m.name + " " + what,
                "<p>" + Reply.escape(m.name) + "は" + what + "に" + (supported ? "対応しています。" : "対応していません。") + "</p>");
    }
}

/*
 * Stand-in for the app's back-end server: the water-source / disaster map markers (MapAPI):
 * 1/mapcolormarkers (the markers in the asked geohash cells), 1/suiriList (the marker kinds a
 * municipality takes), 1/suiriEdit (ADD / DELETE a marker). Markers live per municipality with kind,
 * colour, name, notes (supplement) and owner; each is found by the standard base-32 geohash of its
 * position (9 characters kept, a cell matches by prefix). The municipalities' own markers and kinds
 * come from stubserver/mapmarkers.json; markers added by members are kept in memory until a reset.
 * GET /stub/mapasked shows the cells each 1/mapcolormarkers request asked for, oldest first.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.core.type.TypeReference;

import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerEditModel;
import jp.fentaria.firecorps.model.map.MarkerKindModel;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.model.map.MarkerType;

public class MapEndpoints implements Endpoints {

    /** Length of the geohash kept per marker; a requested cell (the app asks 6) matches by prefix. */
    static final int GEOHASH_LENGTH = 9;
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /** One marker as the server keeps it. */
    public static class MapMarker {
        public String uniqueId;
        public String municipality;
        public MarkerType type;
        public MarkerColorType markerColorType;
        public String markerName;
        public String supplement = "";
        public double latitude;
        public double longitude;
        /** The member who added it; null for the municipality's own data. */
        public String owner;

        String cell() {
            return geohash(latitude, longitude, GEOHASH_LENGTH);
        }

        /** The marker as the given member sees it (OWNER when the member added it). */
        MarkerObjectModel toModel(Account viewer) {
            MarkerObjectModel m = new MarkerObjectModel();
            m.uniqueId = uniqueId;
            m.type = type;
            m.markerColorType = markerColorType;
            m.markerName = markerName;
            m.supplement = supplement;
            m.latitude = latitude;
            m.longitude = longitude;
            m.markerCreateType = owner == null ? MarkerCreateType.ADMIN_USER
                    : owner.equals(viewer.id) ? MarkerCreateType.OWNER : MarkerCreateType.OTHER;
            return m;
        }
    }

    /** The data file: kinds per municipality ("default" for the rest) and the municipalities' markers. */
    public static class MapData {
        public Map<String, List<MarkerKindModel>> kinds = new LinkedHashMap<>();
        public List<MapMarker> markers = new ArrayList<>();
    }

    /** Per-State markers: the data file's, then those members added; ids deleted so far. */
    public static class MapMarkers {
        final MapData data;
        final Map<String, MapMarker> markers = new LinkedHashMap<>();
        final Set<String> deleted = new HashSet<>();
        /** The cells of every mapcolormarkers request, in order. */
        final List<List<String>> asked = new ArrayList<>();

        public MapMarkers() {
            data = State.readData("mapmarkers.json", new TypeReference<MapData>() { });
            for (MapMarker m : data.markers) {
                markers.put(m.uniqueId, m);
            }
        }

        List<MarkerKindModel> kinds(String municipality) {
            List<MarkerKindModel> k = data.kinds.get(municipality);
            return k != null ? k : data.kinds.get("default");
        }
    }

    @Override
    public void register(StubServer server) {
        server.api("mapcolormarkers", MapEndpoints::markers);
        server.api("suiriList", MapEndpoints::suiriList);
        server.api("suiriEdit", MapEndpoints::suiriEdit);
        server.path("/stub/mapasked", ex -> Reply.json(ex.state.part(MapMarkers.class).asked));
    }

    /** GET ?geohashs=g1,g2,… → every marker whose geohash starts with one of the cells. */
    static Object markers(Exchange ex) {
        Account a = ex.login();
        List<String> cells = new ArrayList<>();
        for (String g : ex.requireParam("geohashs").split(",")) {
            if (!g.matches("[" + BASE32 + "]{1," + GEOHASH_LENGTH + "}")) {
                throw ApiError.invalid("geohashs: bad cell \"" + g + "\"");
            }
            cells.add(g);
        }
        ex.state.part(MapMarkers.class).asked.add(cells);
        List<MarkerObjectModel> found = new ArrayList<>();
        for (MapMarker m : ex.state.part(MapMarkers.class).markers.values()) {
            String gh = m.cell();
            for (String cell : cells) {
                if (gh.startsWith(cell)) {
                    found.add(m.toModel(a));
                    break;
                }
            }
        }
        return found.toArray(new MarkerObjectModel[0]);
    }

    /** GET ?shikuchousonId= → the kinds a member may add there (only where the member may edit). */
    static Object suiriList(Exchange ex) {
        Account a = ex.login();
        String municipality = requireEditable(ex, a, ex.requireParam("shikuchousonId"));
        return ex.state.part(MapMarkers.class).kinds(municipality).toArray(new MarkerKindModel[0]);
    }

    /** POST MarkerEditModel: ADD → the new marker (OWNER); DELETE (own markers only) → VoidModel. */
    static Object suiriEdit(Exchange ex) {
        Account a = ex.login();
        MarkerEditModel edit = ex.body(MarkerEditModel.class);
        if (!edit.valid()) {
            throw ApiError.invalid("suiriEdit: ADD needs latitude, longitude, type, shikuchousonId; DELETE a uniqueId");
        }
        MapMarkers state = ex.state.part(MapMarkers.class);
        if (edit.mode == EditMode.ADD) {
            String municipality = requireEditable(ex, a, edit.shikuchousonId);
            MarkerKindModel kind = null;
            for (MarkerKindModel k : state.kinds(municipality)) {
                if (k.markerType == edit.type && k.markerColorType == edit.markerColorType) {
                    kind = k;
                }
            }
            if (kind == null) {
                throw ApiError.invalid("suiriEdit: " + edit.type + "/" + edit.markerColorType + " is no kind of " + municipality);
            }
            for (MapMarker m : state.markers.values()) {
                // A resent request (Volley retries POSTs) gives back the marker it made.
                if (a.id.equals(m.owner) && m.type == edit.type && m.markerColorType == edit.markerColorType
                        && m.latitude == edit.latitude && m.longitude == edit.longitude) {
                    return m.toModel(a);
                }
            }
            MapMarker m = new MapMarker();
            m.uniqueId = UUID.randomUUID().toString();
            m.municipality = municipality;
            m.type = kind.markerType;
            m.markerColorType = kind.markerColorType;
            m.markerName = kind.markerName;
            m.latitude = edit.latitude;
            m.longitude = edit.longitude;
            m.owner = a.id;
            state.markers.put(m.uniqueId, m);
            return m.toModel(a);
        }
        if (edit.mode == EditMode.DELETE) {
            MapMarker m = state.markers.get(edit.uniqueId);
            if (m == null) {
                if (state.deleted.contains(edit.uniqueId)) {
                    return new VoidModel();
                }
                throw ApiError.invalid("suiriEdit: no marker " + edit.uniqueId);
            }
            if (!a.id.equals(m.owner)) {
                throw ApiError.of(ErrorType.SUIRI_NO_PERMISSION).norestore(true)
                        .detail("marker " + m.uniqueId + " is not " + a.id + "'s");
            }
            state.markers.remove(m.uniqueId);
            state.deleted.add(m.uniqueId);
            return new VoidModel();
        }
        throw ApiError.invalid("suiriEdit: mode " + edit.mode);
    }

    /** The municipality id, if the member may edit water sources there (1/userpermission), else SUIRI_NO_PERMISSION. */
    static String requireEditable(Exchange ex, Account a, String municipality) {
        for (MapCodeModel code : ex.state.permissions(a).editSuiriAreas) {
            if (code.id.equals(municipality)) {
                return municipality;
            }
        }
        throw ApiError.of(ErrorType.SUIRI_NO_PERMISSION).norestore(true)
                .detail(a.id + " may not edit water sources of " + municipality);
    }

    /** The standard base-32 geohash: bits alternate longitude, latitude, halving each range. */
    static String geohash(double latitude, double longitude, int length) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder out = new StringBuilder(length);
        int bits = 0;
        int value = 0;
        boolean even = true;
        while (out.length() < length) {
            double[] range = even ? lng : lat;
            double v = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            if (v >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                out.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return out.toString();
    }
}

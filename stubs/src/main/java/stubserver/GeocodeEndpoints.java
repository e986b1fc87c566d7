/*
 * Stand-in for the app's back-end server: geocoding at /maps/api/geocode/json?address=…&language=&key=
 * (the app's geocode_url), answered in the shape GoogleGeocodingResultModel reads:
 * {"results":[{"geometry":{"location":{"lat":…,"lng":…}},"types":[…]}],"status":"OK"}, no envelope.
 * It knows the municipalities of municipalities.json (a locality: their centre, which the app takes as
 * not precise) and the places of places.json (a district, station, … inside one municipality: precise).
 * A place counts when its name is in the address and, if the address names municipalities, it lies in
 * one of them; the longest such name wins. Nothing known → no results ("ZERO_RESULTS").
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

public class GeocodeEndpoints implements Endpoints {

    /** A known place: a name inside one municipality, its point and its geocoding type. */
    public static class Place {
        public String municipality;
        public String name;
        public double latitude;
        public double longitude;
        /** sublocality, premise, street_address or establishment (what the app takes as precise). */
        public String type;
    }

    private static List<Place> places;

    @Override
    public void register(StubServer server) {
        server.path("/maps/api/geocode/json", GeocodeEndpoints::geocode);
    }

    static synchronized List<Place> places() {
        if (places == null) {
            places = Collections.unmodifiableList(State.readData("places.json", new TypeReference<List<Place>>() { }));
        }
        return places;
    }

    static Reply geocode(Exchange ex) {
        String address = formValue(ex.rawQuery, "address");
        if (address == null || address.trim().isEmpty()) {
            return Reply.json(answer(null, 0, 0, "INVALID_REQUEST"));
        }
        String q = address.replaceAll("\\s+", "");
        List<String> named = new ArrayList<>();
        Municipality town = null;
        for (Municipality m : ex.state.municipalities()) {
            if (q.contains(m.name)) {
                named.add(m.id);
                if (town == null || m.name.length() > town.name.length()) {
                    town = m;
                }
            }
        }
        Place best = null;
        for (Place p : places()) {
            if (q.contains(p.name) && (named.isEmpty() || named.contains(p.municipality))
                    && (best == null || p.name.length() > best.name.length())) {
                best = p;
            }
        }
        if (best != null) {
            return Reply.json(answer(Arrays.asList(best.type, "political"), best.latitude, best.longitude, "OK"));
        }
        if (town != null) {
            return Reply.json(answer(Arrays.asList("locality", "political"), town.latitude, town.longitude, "OK"));
        }
        return Reply.json(answer(null, 0, 0, "ZERO_RESULTS"));
    }

    private static Map<String, Object> answer(List<String> types, double lat, double lng, String status) {
        List<Object> results = new ArrayList<>();
        if (types != null) {
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("lat", lat);
            location.put("lng", lng);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("geometry", Collections.singletonMap("location", location));
            result.put("types", types);
            results.add(result);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("results", results);
        body.put("status", status);
        return body;
    }

    /** A query value as a form encoder wrote it ('+' is a space, %XX UTF-8 bytes), or null. */
    static String formValue(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return Exchange.percentDecode(pair.substring(eq + 1).replace('+', ' '));
            }
        }
        return null;
    }
}

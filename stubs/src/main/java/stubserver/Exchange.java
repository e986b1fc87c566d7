/*
 * Stand-in for the app's back-end server: one request as a handler sees it: method, path, endpoint
 * name, query parameters (and form fields), the JSON body, the headers the app sends (access_token,
 * userid, platform, appversion_*), the State, and the login check.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.Headers;

import jp.fentaria.firecorps.model.error.ErrorType;

public final class Exchange {
    /** "GET", "POST", … */
    public final String method;
    /** The path without the query, e.g. "/api/1/login". */
    public final String path;
    /** For /api/1/<name>: the name ("login"); otherwise null. */
    public final String name;
    /** Query parameters, then form fields of a form-encoded body, percent-decoded ('+' stays '+'). */
    public final Map<String, String> params;
    /** The raw query string as sent, or null. */
    public final String rawQuery;
    public final byte[] body;
    public final State state;
    private final Headers headers;

    Exchange(String method, String path, String name, String rawQuery, Headers headers, byte[] body, State state) {
        this.method = method;
        this.path = path;
        this.name = name;
        this.rawQuery = rawQuery;
        this.headers = headers;
        this.body = body;
        this.state = state;
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(rawQuery, p);
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded") && body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        this.params = Collections.unmodifiableMap(p);
    }

    /** A request header (names are case-insensitive), or null. */
    public String header(String name) {
        return headers.getFirst(name);
    }

    /** A parameter, or null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    /** A parameter that must be there and non-empty (PARAMETER_INVALID otherwise). */
    public String requireParam(String name) {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            throw ApiError.invalid("missing parameter " + name);
        }
        return v;
    }

    /** An enum parameter that must be there, by constant name. */
    public <E extends Enum<E>> E requireEnumParam(String name, Class<E> type) {
        String v = requireParam(name);
        try {
            return Enum.valueOf(type, v);
        } catch (IllegalArgumentException e) {
            throw ApiError.invalid("parameter " + name + "=" + v + " is no " + type.getSimpleName());
        }
    }

    /** The JSON body decoded into type (unknown properties skipped, as the app decodes). */
    public <T> T body(Class<T> type) {
        if (body.length == 0) {
            throw ApiError.invalid("missing JSON body (" + type.getSimpleName() + ")");
        }
        try {
            T value = StubServer.MAPPER.readValue(body, type);
            if (value == null) {
                throw ApiError.invalid("JSON body is null (" + type.getSimpleName() + ")");
            }
            return value;
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw ApiError.invalid("JSON body is no " + type.getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * The logged-in member: the access_token header must be a live token, and the userid header, when
     * sent non-empty, its owner. Otherwise UNAUTHORIZED (norestore), which the app answers with a
     * logout button.
     */
    public Account login() {
        String token = header("access_token");
        if (token == null || token.isEmpty()) {
            throw ApiError.of(ErrorType.UNAUTHORIZED).detail("no access_token header");
        }
        Account owner = state.tokenOwner(token);
        if (owner == null) {
            throw ApiError.of(ErrorType.UNAUTHORIZED).detail("access_token is not a live token");
        }
        String userId = header("userid");
        if (userId != null && !userId.isEmpty() && !userId.equals(owner.id)) {
            throw ApiError.of(ErrorType.UNAUTHORIZED).detail("userid " + userId + " does not own this token");
        }
        return owner;
    }

    /**
     * EMOJI_RECEIVED if any value holds an emoji or other character outside the Basic Multilingual
     * Plane, or a dingbat / variation selector, which the server cannot store.
     */
    public static void rejectEmoji(String... values) {
        for (String v : values) {
            if (v == null) {
                continue;
            }
            for (int i = 0; i < v.length(); ) {
                int cp = v.codePointAt(i);
                if (cp > 0xFFFF || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0xFE0F) {
                    throw ApiError.of(ErrorType.EMOJI_RECEIVED).detail("emoji in \"" + v + "\"");
                }
                i += Character.charCount(cp);
            }
        }
    }

    /** The server's own address with a trailing '/', e.g. "http://127.0.0.1:18089/". */
    public String baseUrl() {
        return state.baseUrl();
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(percentDecode(k), percentDecode(v));
        }
    }

    /**
     * Decodes %XX as UTF-8 bytes and leaves everything else, '+' included, as it is: the app appends
     * most values unencoded, so a '+' in an e-mail address is a plus.
     */
    public static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}

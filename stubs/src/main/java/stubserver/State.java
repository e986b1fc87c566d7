/*
 * Stand-in for the app's back-end server: everything it keeps, in memory: municipalities (from the data
 * file, shared and read-only), accounts, login tokens, mails "sent", and one state object per endpoint
 * file (part). A reset makes a new State. It also builds the app models that several endpoints answer
 * (user, area summary, login result, permissions), so every file answers them alike.
 *
 * Handlers run one at a time under the server's lock, so nothing here needs to be thread-safe; code
 * outside a handler (a test seeding data) goes through StubServer.withState.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.core.type.TypeReference;

import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.area.WhiteListModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.model.user.UserPermissionModel;
import jp.fentaria.firecorps.model.user.UserPostType;

public class State {
    /** A mail the server would have sent (resetPassword, …), kept for tests and /stub/outbox. */
    public static class Mail {
        public String to;
        public String subject;
        public String text;

        public Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    private static Map<String, Municipality> municipalityData;

    private final String baseUrl;
    private final Map<String, Municipality> municipalities;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** token → account id; one live token per account (a new login ends the old one). */
    private final Map<String, String> tokens = new HashMap<>();
    public final List<Mail> outbox = new ArrayList<>();
    private final Map<Class<?>, Object> parts = new HashMap<>();

    public State(String baseUrl) {
        this.baseUrl = baseUrl;
        this.municipalities = loadMunicipalities();
    }

    /** The server's own address with a trailing '/', e.g. "http://127.0.0.1:18089/". */
    public String baseUrl() {
        return baseUrl;
    }

    // ---------------------------------------------------------------- parts

    /**
     * The state object of one endpoint file, made on first use (by a public constructor taking a
     * State, or a no-argument one) and dropped at reset. E.g. in IncidentEndpoints:
     * {@code Incidents inc = ex.state.part(Incidents.class);}
     */
    @SuppressWarnings("unchecked")
    public <T> T part(Class<T> type) {
        Object p = parts.get(type);
        if (p == null) {
            try {
                try {
                    p = type.getConstructor(State.class).newInstance(this);
                } catch (NoSuchMethodException e) {
                    p = type.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make state part " + type.getName(), e);
            }
            parts.put(type, p);
        }
        return (T) p;
    }

    // ---------------------------------------------------------------- municipalities

    public Collection<Municipality> municipalities() {
        return municipalities.values();
    }

    /** The municipality, or null. */
    public Municipality municipality(String id) {
        return id == null ? null : municipalities.get(id);
    }

    /** The municipality, or PARAMETER_INVALID. */
    public Municipality requireMunicipality(String id) {
        Municipality m = municipality(id);
        if (m == null) {
            throw ApiError.invalid("unknown municipality " + id);
        }
        return m;
    }

    public List<Municipality> municipalitiesIn(String prefectureCode) {
        List<Municipality> found = new ArrayList<>();
        for (Municipality m : municipalities.values()) {
            if (m.prefecture().equals(prefectureCode)) {
                found.add(m);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- accounts and tokens

    public Account account(String id) {
        return id == null ? null : accounts.get(id);
    }

    public Collection<Account> accounts() {
        return Collections.unmodifiableCollection(accounts.values());
    }

    /** A new account with no areas; IllegalStateException if the id is taken (endpoints check first). */
    public Account addAccount(String id, String password, String name, String email) {
        if (accounts.containsKey(id)) {
            throw new IllegalStateException("account exists: " + id);
        }
        Account a = new Account(id, password, name, email);
        accounts.put(id, a);
        return a;
    }

    public void removeAccount(Account a) {
        accounts.remove(a.id);
        tokens.values().removeIf(owner -> owner.equals(a.id));
    }

    /** The account's new membership (or the existing one for that municipality and post). */
    public Membership join(Account a, String municipalityId, UserPostType postType, boolean securityCodeVerified) {
        Membership m = a.area(municipalityId, postType);
        if (m == null) {
            m = new Membership(requireMunicipality(municipalityId), postType, securityCodeVerified);
            a.areas.add(m);
        } else {
            m.securityCodeVerified = securityCodeVerified;
        }
        return m;
    }

    /** A fresh login token for the account; its earlier tokens stop working. */
    public String issueToken(Account a) {
        tokens.values().removeIf(owner -> owner.equals(a.id));
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.id);
        return token;
    }

    public void revokeToken(String token) {
        tokens.remove(token);
    }

    /** The account that owns this live token, or null. */
    public Account tokenOwner(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    /** The account's live token, or null. */
    public String tokenOf(Account a) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(a.id)) {
                return e.getKey();
            }
        }
        return null;
    }

    public List<Account> accountsByEmail(String email) {
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                found.add(a);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- replies built from the state

    public UserDetailModel userDetail(Account a) {
        UserDetailModel u = new UserDetailModel();
        u.userId = a.id;
        u.name = a.name;
        u.securityCode = a.securityCode;
        u.stokerName = a.stokerName;
        return u;
    }

    public AreaSummaryModel areaSummary(Account a, Membership m) {
        AreaSummaryModel s = new AreaSummaryModel();
        s.shikuchousonId = m.municipality.id;
        s.shikuchousonName = m.municipality.name;
        s.postType = m.postType;
        s.adView = a.adView || m.municipality.adView;
        s.info = m.municipality.toInfo(baseUrl, m.postType, m.securityCodeVerified);
        return s;
    }

    /**
     * What login (and addarea) answer: the token, the user, the e-mail, and the areas with their
     * whitelists and push flags as parallel arrays.
     */
    public UserLoginResultModel loginResult(Account a, String token) {
        UserLoginResultModel r = new UserLoginResultModel();
        r.token = token;
        r.user = userDetail(a);
        r.email = a.email;
        int n = a.areas.size();
        r.areas = new AreaSummaryModel[n];
        r.whiteLists = new WhiteListModel[n];
        r.areaPushEnables = new boolean[n];
        r.areaPushScreens = new boolean[n];
        for (int i = 0; i < n; i++) {
            Membership m = a.areas.get(i);
            r.areas[i] = areaSummary(a, m);
            WhiteListModel w = new WhiteListModel();
            w.whitelist = new ArrayList<>(m.whitelist);
            r.whiteLists[i] = w;
            r.areaPushEnables[i] = m.pushEnable;
            r.areaPushScreens[i] = m.pushScreen;
        }
        return r;
    }

    /**
     * Where the member may edit water sources: the explicit grants, and every municipality with water
     * sources where the member is a verified fire-station or municipal staff member.
     */
    public UserPermissionModel permissions(Account a) {
        Map<String, Municipality> areas = new LinkedHashMap<>();
        for (String id : a.suiriEditAreas) {
            Municipality m = municipality(id);
            if (m != null) {
                areas.put(id, m);
            }
        }
        for (Membership m : a.areas) {
            boolean staff = m.postType == UserPostType.FIRESTATION_STAFF || m.postType == UserPostType.COMMUNITY_STAFF;
            if (staff && m.securityCodeVerified && m.municipality.suiriSupported) {
                areas.put(m.municipality.id, m.municipality);
            }
        }
        UserPermissionModel p = new UserPermissionModel();
        p.userId = a.id;
        for (Municipality m : areas.values()) {
            MapCodeModel code = m.toMapCode(baseUrl);
            p.editSuiriAreas.add(code);
        }
        return p;
    }

    // ---------------------------------------------------------------- data files

    private static synchronized Map<String, Municipality> loadMunicipalities() {
        if (municipalityData == null) {
            List<Municipality> list = readData("municipalities.json", new TypeReference<List<Municipality>>() { });
            Map<String, Municipality> map = new LinkedHashMap<>();
            for (Municipality m : list) {
                if (m.id == null || !m.id.matches("\\d{5}") || m.name == null || m.latitude <= 0 || m.longitude <= 0) {
                    throw new IllegalStateException("municipalities.json: bad entry " + m.id + " " + m.name);
                }
                map.put(m.id, m);
            }
            municipalityData = Collections.unmodifiableMap(map);
        }
        return municipalityData;
    }

    /**
     * Reads a data file of the stand-in: the class-path resource stubserver/<name> if the build copies
     * it, else the file under -Dstubserver.data=<dir>, else stubs/src/main/resources/stubserver/<name>
     * from the working directory or one of its parents.
     */
    public static <T> T readData(String name, TypeReference<T> type) {
        try {
            InputStream in = State.class.getResourceAsStream("/stubserver/" + name);
            if (in != null) {
                try (InputStream s = in) {
                    return StubServer.MAPPER.readValue(s, type);
                }
            }
            return StubServer.MAPPER.readValue(dataFile(name), type);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stub server data " + name + ": " + e.getMessage(), e);
        }
    }

    static File dataFile(String name) {
        String dir = System.getProperty("stubserver.data");
        if (dir != null) {
            return new File(dir, name);
        }
        String rel = "stubs/src/main/resources/stubserver/" + name;
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, rel);
            if (f.isFile()) {
                return f;
            }
        }
        return new File(rel);
    }
}

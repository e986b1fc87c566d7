/*
 * Stand-in for the app's back-end server: the HTTP core. The JDK's com.sun.net.httpserver on
 * 127.0.0.1 (port 18089, as the app's settings api_baseurl / ad_url / geocode_url say), state in
 * memory (State). It routes /api/1/<name> to the handler registered under <name> and wraps what the
 * handler returns in the app's envelope {"status":"SUCCESS","modelJson":"<model as JSON text>"};
 * an ApiError (or any failure) becomes HTTP 400 with {"status":"ERROR","modelJson":"<ApiErrorModel>"},
 * an unknown endpoint HTTP 404 with the same kind of body. Other paths go to path handlers by longest
 * prefix (the ad list, banners, pages, geocoding), which answer a raw Reply.
 *
 * Endpoint files: every class stubserver.*Endpoints implementing Endpoints is found on the class path
 * and registered when a server is built. One request runs at a time, under one lock.
 *
 * Alone:  mvn -B -q compile exec:java -Dexec.mainClass=stubserver.StubServer  [-Dexec.arguments=<port>]
 *         (not -Dexec.args: that also replaces the arguments of the build's own exec steps, aapt)
 * Tests:  StubServer s = new StubServer().start(18089); … s.reset(); … s.stop();
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jp.fentaria.firecorps.model.ApiPayloadModel;
import jp.fentaria.firecorps.model.ApiStatus;
import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.error.ErrorType;

public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 18089;

    /** Encodes replies and decodes bodies the way the app's util.JSON does (public fields, enum names). */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** An /api/1/<name> endpoint: returns the model to wrap in the envelope, or throws ApiError. */
    public interface ApiHandler {
        Object handle(Exchange ex) throws Exception;
    }

    /** Any other path: returns the whole answer. */
    public interface PathHandler {
        Reply handle(Exchange ex) throws Exception;
    }

    private final Map<String, ApiHandler> apis = new TreeMap<>();
    private final Map<String, ApiHandler> apiDefaults = new TreeMap<>();
    private final Map<String, PathHandler> paths = new TreeMap<>();
    private final Map<String, String> owners = new LinkedHashMap<>();
    private String registering = "StubServer";

    private final Object lock = new Object();
    private State state;
    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean verbose = Boolean.getBoolean("stubserver.verbose");

    /** Builds the server with every endpoint file registered; not yet listening. */
    public StubServer() {
        path("/stub/", this::control);
        for (Class<?> c : endpointClasses()) {
            registering = c.getSimpleName();
            try {
                ((Endpoints) c.getConstructor().newInstance()).register(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot register " + c.getName(), e);
            }
        }
        registering = "test code";
        state = new State(baseUrlFor(DEFAULT_PORT));
    }

    // ---------------------------------------------------------------- registration

    /** Registers the handler of /api/1/<name>; a name registered twice is an error at start-up. */
    public StubServer api(String name, ApiHandler handler) {
        claim("api " + name);
        apis.put(name, handler);
        return this;
    }

    /**
     * Registers a handler used only while no file registers <name> with api(): a placeholder one file
     * gives until the owning file exists (AccountEndpoints' empty "histories" before incidents).
     */
    public StubServer apiDefault(String name, ApiHandler handler) {
        apiDefaults.put(name, handler);
        return this;
    }

    /** Registers a handler for every path starting with prefix (e.g. "/ad/"); the longest prefix wins. */
    public StubServer path(String prefix, PathHandler handler) {
        claim("path " + prefix);
        paths.put(prefix, handler);
        return this;
    }

    private void claim(String key) {
        String before = owners.putIfAbsent(key, registering);
        if (before != null) {
            throw new IllegalStateException(key + " registered by both " + before + " and " + registering);
        }
    }

    /** The /api/1/ names that answer, sorted. */
    public List<String> apiNames() {
        TreeMap<String, ApiHandler> all = new TreeMap<>(apiDefaults);
        all.putAll(apis);
        return new ArrayList<>(all.keySet());
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts listening on 127.0.0.1:port (0 = any free port) with a fresh State. */
    public synchronized StubServer start(int port) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started on port " + getPort());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 50);
        server.createContext("/", this::handle);
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        http = server;
        reset();
        return this;
    }

    /** Stops listening (at once) and lets the port go. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
            executor = null;
        }
    }

    public synchronized boolean isRunning() {
        return http != null;
    }

    /** The port it listens on (the real one when started with 0). */
    public synchronized int getPort() {
        return http != null ? http.getAddress().getPort() : DEFAULT_PORT;
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return baseUrlFor(getPort());
    }

    static String baseUrlFor(int port) {
        return "http://" + HOST + ":" + port + "/";
    }

    /** Forgets everything: a fresh State (accounts, tokens, every endpoint file's part). */
    public void reset() {
        String base = baseUrl();
        synchronized (lock) {
            state = new State(base);
        }
    }

    /** The current State; read it only while no request runs, or use withState. */
    public State state() {
        synchronized (lock) {
            return state;
        }
    }

    /** Runs f on the State between requests (to seed or inspect it from a test). */
    public <T> T withState(Function<State, T> f) {
        synchronized (lock) {
            return f.apply(state);
        }
    }

    public StubServer verbose(boolean on) {
        verbose = on;
        return this;
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange he) {
        String method = he.getRequestMethod();
        String path = he.getRequestURI().getRawPath();
        Reply reply;
        try {
            byte[] body = he.getRequestBody().readAllBytes();
            synchronized (lock) {
                Exchange ex;
                if (path.startsWith("/api/")) {
                    String rest = path.substring("/api/".length());
                    String name = rest.startsWith("1/") ? rest.substring(2) : null;
                    ex = new Exchange(method, path, name, he.getRequestURI().getRawQuery(), he.getRequestHeaders(), body, state);
                    reply = callApi(ex, rest);
                } else {
                    ex = new Exchange(method, path, null, he.getRequestURI().getRawQuery(), he.getRequestHeaders(), body, state);
                    reply = callPath(ex);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reply = errorReply(failure(t));
        }
        try {
            he.getResponseHeaders().set("Content-Type", reply.contentType);
            he.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = he.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException e) {
            if (verbose) {
                System.err.println("stubserver: cannot answer " + method + " " + path + ": " + e);
            }
        } finally {
            he.close();
        }
        if (verbose) {
            String q = he.getRequestURI().getRawQuery();
            System.err.println("stubserver: " + method + " " + path + (q != null ? "?" + q : "") + " -> " + reply.status
                    + (reply.status >= 400 ? " " + new String(reply.body, java.nio.charset.StandardCharsets.UTF_8) : ""));
        }
    }

    private Reply callApi(Exchange ex, String rest) {
        try {
            ApiHandler h = ex.name == null ? null : apis.get(ex.name);
            if (h == null && ex.name != null) {
                h = apiDefaults.get(ex.name);
            }
            if (h == null) {
                throw new ApiError(ErrorType.UNKNOWN, ErrorType.UNKNOWN.messageText(), false, 404,
                        "unknown endpoint /api/" + rest);
            }
            Object model = h.handle(ex);
            if (model == null) {
                throw new IllegalStateException("handler of " + ex.name + " answered null");
            }
            if (model instanceof Model && !((Model) model).valid()) {
                throw new IllegalStateException("handler of " + ex.name + " built an invalid "
                        + model.getClass().getSimpleName() + " (the app would reject it): " + MAPPER.writeValueAsString(model));
            }
            return envelope(ApiStatus.SUCCESS, MAPPER.writeValueAsString(model), 200);
        } catch (Throwable t) {
            return errorReply(failure(t));
        }
    }

    private Reply callPath(Exchange ex) {
        PathHandler h = null;
        String best = "";
        for (Map.Entry<String, PathHandler> e : paths.entrySet()) {
            if (ex.path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                best = e.getKey();
                h = e.getValue();
            }
        }
        try {
            if (h == null) {
                throw new ApiError(ErrorType.UNKNOWN, ErrorType.UNKNOWN.messageText(), false, 404, "nothing at " + ex.path);
            }
            Reply r = h.handle(ex);
            if (r == null) {
                throw new IllegalStateException("handler of " + best + " answered null");
            }
            return r;
        } catch (Throwable t) {
            return errorReply(failure(t));
        }
    }

    private ApiError failure(Throwable t) {
        if (t instanceof ApiError) {
            return (ApiError) t;
        }
        t.printStackTrace();
        return new ApiError(ErrorType.UNKNOWN, ErrorType.UNKNOWN.messageText(), false, 400, "stand-in failed: " + t);
    }

    private static Reply errorReply(ApiError e) {
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("errorType", e.type);
        model.put("message", e.userMessage);
        model.put("norestore", e.norestore);
        model.put("detail", e.getMessage());
        try {
            return envelope(ApiStatus.ERROR, MAPPER.writeValueAsString(model), e.httpStatus);
        } catch (IOException io) {
            throw new IllegalStateException(io);
        }
    }

    private static Reply envelope(ApiStatus status, String modelJson, int httpStatus) throws IOException {
        ApiPayloadModel payload = new ApiPayloadModel();
        payload.status = status;
        payload.modelJson = modelJson;
        return new Reply(httpStatus, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(payload));
    }

    /** /stub/reset (forget everything), /stub/outbox (the mails "sent"), /stub/endpoints. */
    private Reply control(Exchange ex) {
        switch (ex.path) {
            case "/stub/reset":
                if (!"POST".equals(ex.method)) {
                    return Reply.text(405, "POST /stub/reset");
                }
                state = new State(state.baseUrl());
                return Reply.json(Collections.singletonMap("reset", true));
            case "/stub/outbox":
                return Reply.json(ex.state.outbox);
            case "/stub/endpoints":
                return Reply.json(apiNames());
            default:
                return Reply.text(404, "nothing at " + ex.path);
        }
    }

    // ---------------------------------------------------------------- endpoint files

    /** The classes stubserver.*Endpoints that implement Endpoints, sorted by name. */
    static List<Class<?>> endpointClasses() {
        List<String> names = new ArrayList<>();
        try {
            URL here = StubServer.class.getResource("StubServer.class");
            if (here != null && "file".equals(here.getProtocol())) {
                String[] files = new File(here.toURI()).getParentFile().list();
                for (String f : files != null ? files : new String[0]) {
                    if (f.endsWith("Endpoints.class") && !f.contains("$")) {
                        names.add(f.substring(0, f.length() - ".class".length()));
                    }
                }
            } else if (here != null && "jar".equals(here.getProtocol())) {
                JarURLConnection c = (JarURLConnection) here.openConnection();
                c.setUseCaches(false);
                try (JarFile jar = c.getJarFile()) {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("stubserver/") && n.endsWith("Endpoints.class") && n.indexOf('/', 11) < 0 && !n.contains("$")) {
                            names.add(n.substring(11, n.length() - ".class".length()));
                        }
                    }
                }
            } else {
                throw new IllegalStateException("cannot list package stubserver at " + here);
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot list package stubserver", e);
        }
        Collections.sort(names);
        List<Class<?>> found = new ArrayList<>();
        for (String n : names) {
            try {
                Class<?> c = Class.forName("stubserver." + n, true, StubServer.class.getClassLoader());
                if (Endpoints.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                    found.add(c);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- alone

    /** Starts on 127.0.0.1:18089 (or the port given) and runs until killed; logs every request. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = new StubServer().verbose(true).start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        String base = server.baseUrl();
        System.err.println("stubserver: listening on " + base + "  (api " + base + "api/1/<name>, ads " + base + "ad/list)");
        System.err.println("stubserver: endpoints " + server.apiNames());
        new CountDownLatch(1).await();
    }
}

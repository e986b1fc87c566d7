/*
 * Stand-in for the app's back-end server: the pushes it would send through Firebase. Push delivery
 * is the host's part, so each push is kept per member as the data map the app reads
 * (GCMKEY_PUSHTYPE, GCMKEY_MODEL); GET /stub/pushes?userid=<id> hands them over once, oldest first.
 * GET /stub/pushtoken?userid=<id> tells the push token the server holds for the member (where it
 * would send them).
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.model.push.PushType;

public class PushEndpoints implements Endpoints {

    /** The pushes waiting per member id. */
    public static class Pushes {
        private final Map<String, List<Map<String, String>>> waiting = new HashMap<>();

        /** Records a push of the given type carrying the model (as JSON text) for the member. */
        public void send(Account to, PushType type, Object model) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("GCMKEY_PUSHTYPE", type.name());
            try {
                data.put("GCMKEY_MODEL", StubServer.MAPPER.writeValueAsString(model));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            waiting.computeIfAbsent(to.id, k -> new ArrayList<>()).add(data);
        }

        List<Map<String, String>> take(String userId) {
            List<Map<String, String>> out = waiting.remove(userId);
            return out != null ? out : new ArrayList<>();
        }
    }

    @Override
    public void register(StubServer server) {
        server.path("/stub/pushes", ex -> Reply.json(ex.state.part(Pushes.class).take(ex.requireParam("userid"))));
        server.path("/stub/pushtoken", ex -> {
            Account a = ex.state.account(ex.requireParam("userid"));
            return Reply.json(java.util.Collections.singletonMap("gcmToken", a == null ? null : a.gcmToken));
        });
    }
}

/*
 * Stand-in for the app's back-end server: a raw answer (status, content type, bytes) for the paths
 * outside /api/ (the ad list, banner images, pages, geocoding), which use no envelope.
 */
package stubserver;

import java.nio.charset.StandardCharsets;

public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** The object as JSON, as it is (no envelope). */
    public static Reply json(Object value) {
        try {
            return new Reply(200, "application/json; charset=utf-8", StubServer.MAPPER.writeValueAsBytes(value));
        } catch (Exception e) {
            throw new IllegalStateException("cannot encode " + value, e);
        }
    }

    public static Reply html(String title, String bodyHtml) {
        String page = "<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + bodyHtml + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply png(byte[] png) {
        return new Reply(200, "image/png", png);
    }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Stand-in for the app's back-end server: an error answer. Thrown from any handler; the server
 * turns it into HTTP 400 (a 4xx Volley does not retry, unlike 401/403) with the body
 * {"status":"ERROR","modelJson":"<ApiErrorModel as JSON text>"}. The app reads errorType, message
 * and norestore; "detail" is extra, for people reading logs and curl output (the app ignores it).
 */
package stubserver;

import jp.fentaria.firecorps.model.error.ErrorType;

public class ApiError extends RuntimeException {
    public final ErrorType type;
    public final String userMessage;
    public final boolean norestore;
    public final int httpStatus;

    public ApiError(ErrorType type, String userMessage, boolean norestore, int httpStatus, String detail) {
        super(detail != null ? detail : userMessage);
        this.type = type;
        this.userMessage = userMessage;
        this.norestore = norestore;
        this.httpStatus = httpStatus;
    }

    /**
     * The error with its type's own text; args fill the text's %s (GROUP_NO_PERMISSION takes one,
     * INVITE_NOT_USERAREA and INVITE_NOT_USERPOST two). UNAUTHORIZED is norestore: the session is gone.
     */
    public static ApiError of(ErrorType type, Object... args) {
        String text = args.length == 0 ? type.messageText() : String.format(type.messageText(), args);
        return new ApiError(type, text, type == ErrorType.UNAUTHORIZED, 400, null);
    }

    /** A missing or malformed request value. The app reads PARAMETER_INVALID as "update the app". */
    public static ApiError invalid(String detail) {
        ErrorType t = ErrorType.PARAMETER_INVALID;
        return new ApiError(t, t.messageText(), false, 400, detail);
    }

    /** The same error with a reason for logs and curl (not shown by the app). */
    public ApiError detail(String detail) {
        return new ApiError(type, userMessage, norestore, httpStatus, detail);
    }

    public ApiError status(int httpStatus) {
        return new ApiError(type, userMessage, norestore, httpStatus, getMessage());
    }

    public ApiError norestore(boolean norestore) {
        return new ApiError(type, userMessage, norestore, httpStatus, getMessage());
    }
}

/*
 * Error payload carrying a type that defaults to UNKNOWN, a message and a norestore flag; valid
 * needs a non-empty message and a non-null type.
 */
package jp.fentaria.firecorps.model.error;

import jp.fentaria.firecorps.model.Model;

public class ApiErrorModel extends Model {

    public ErrorType errorType = ErrorType.UNKNOWN;
    public String message;
    public boolean norestore;

    @Override
    public boolean valid() {
        return !isEmpty(message) && errorType != null;
    }
}

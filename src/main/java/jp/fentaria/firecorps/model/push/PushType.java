/*
 * Kinds of push notification, plus two key names whose values equal the constant names.
 */
package jp.fentaria.firecorps.model.push;

public enum PushType {

    INCIDENT,
    UPDATE_INCIDENT,
    SCHEDULE,
    MESSAGE
    ;

    public static final String GCMKEY_MODEL      = "GCMKEY_MODEL";
    public static final String GCMKEY_PUSHTYPE      = "GCMKEY_PUSHTYPE";
}

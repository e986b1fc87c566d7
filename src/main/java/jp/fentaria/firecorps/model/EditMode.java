/*
 * Names the two edit operations, add or delete, used by whitelist edit requests.
 */
package jp.fentaria.firecorps.model;

public enum EditMode {
    ADD, DELETE
}

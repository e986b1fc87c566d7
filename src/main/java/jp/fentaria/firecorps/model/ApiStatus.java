/*
 * Two-valued result status, either success or error.
 */
package jp.fentaria.firecorps.model;

public enum ApiStatus {
    SUCCESS, ERROR;
}

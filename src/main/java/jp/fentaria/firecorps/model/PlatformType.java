/*
 * Lists the two client platforms, Android and iOS.
 */
package jp.fentaria.firecorps.model;

public enum PlatformType {
    Android,iOS
}

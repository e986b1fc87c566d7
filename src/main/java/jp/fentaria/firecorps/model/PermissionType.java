/*
 * Public or private permission, where each constant returns its own Japanese display label from
 * japanese().
 */
package jp.fentaria.firecorps.model;

public enum PermissionType {
    PUBLIC {
        @Override public String japanese() { return "公開"; }
    },
    PRIVATE {
        @Override public String japanese() { return "非公開"; }
    };
    public abstract String japanese();
}

/*
 * Who created a marker, as constants that each supply a Japanese display label through japanese().
 */
package jp.fentaria.firecorps.model.map;

public enum MarkerCreateType {
    ADMIN_USER {public String japanese() {return "管理者";}},
    OWNER {public String japanese() {return "自分";}},
    OTHER {public String japanese() {return "その他";}},
    ;

    public abstract String japanese();
}

/*
 * User post categories, each with a Japanese label from japanese() and a string form from
 * toString().
 */
package jp.fentaria.firecorps.model.user;

public enum UserPostType {

    SHOUBOUDAN {public String japanese() {return "消防団員"; }},
    FIRESTATION_STAFF {public String japanese() {return "消防職員"; }},
    COMMUNITY_STAFF {public String japanese() {return "自治体職員"; }},
    VARIOUS_STAFF {public String japanese() {return "各種団体"; }},
    OTHER {public String japanese() {return "その他(個人)"; }},

    ;

    @Override
    public String toString() {
        // Each case returns text equal to name(); the default branch, returning an empty string,
        // is reached only by a constant that has no case.
        switch (this) {
            case SHOUBOUDAN: { return "SHOUBOUDAN"; }
            case FIRESTATION_STAFF:{return "FIRESTATION_STAFF";}
            case COMMUNITY_STAFF:{return "COMMUNITY_STAFF";}
            case VARIOUS_STAFF:{return "VARIOUS_STAFF";}
            case OTHER: {return "OTHER"; }

            default: {
                return "";
            }
        }
    }

    public abstract String japanese();
}

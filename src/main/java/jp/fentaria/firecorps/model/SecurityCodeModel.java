/*
 * Identifies a municipality and a post type, with a security-active flag. valid requires both
 * strings to be non-empty and ignores the flag.
 */
package jp.fentaria.firecorps.model;

public class SecurityCodeModel extends Model {

    public String shikuchousonId;//Area
    public String postType;//User
    public boolean isSecurityActive = false;//Area

    @Override
    public boolean valid() {
        return !isEmpty(shikuchousonId) && !isEmpty(postType);
    }

}

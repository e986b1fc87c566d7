/*
 * Request to add a municipality for a user post type, with a security code. valid needs a
 * non-empty municipality id and a post type, but does not check the code.
 */
package jp.fentaria.firecorps.model.area;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.user.UserPostType;

public class AddAreaRequestModel extends Model {

    public String shikuchousonId;
    public UserPostType postType;
    public String securityCode;

    @Override
    public boolean valid() {
        return !isEmpty(shikuchousonId) &&
                postType != null;
    }
}

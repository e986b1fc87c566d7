/*
 * Request to create a group; valid needs a name accepted by UserInputValidation.validGroupName, a
 * permission, a user post type and a non-empty shikuchousonId, and it stops at the first failure
 * in that order.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.UserInputValidation;
import jp.fentaria.firecorps.model.user.UserPostType;

public class GroupCreateModel extends Model {

    public String shikuchousonId;
    public String name;
    public PermissionType permission;
    public UserPostType userPost;

    @Override
    public boolean valid() {
        if (!UserInputValidation.validGroupName(this.name)) return false;
        if (this.permission == null) return false;
        if (this.userPost == null) return false;
        if (isEmpty(shikuchousonId)) return false;
        return true;
    }
}

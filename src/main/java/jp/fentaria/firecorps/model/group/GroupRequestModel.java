/*
 * Join request with two exclusive forms: a groupId with a postType and no invitationId, or an
 * invitationId alone. When neither id is set, it is invalid.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.user.UserPostType;

public class GroupRequestModel extends Model {

    public String groupId;
    public String invitationId;
    public UserPostType postType;

    @Override
    public boolean valid() {
        // A non-empty groupId selects the first form even when an invitationId is also present,
        // and that combination is rejected.
        if (!isEmpty(this.groupId)) {
            if (this.invitationId != null) return false;
            if (this.postType == null) return false;
            return true;
        }
        if (!isEmpty(this.invitationId)) {
            // This form requires groupId to be exactly null, a stricter test than the isEmpty
            // check that skipped the first branch.
            if (this.groupId != null) return false;
            if (this.postType != null) return false;
            return true;
        }
        return false;
    }
}

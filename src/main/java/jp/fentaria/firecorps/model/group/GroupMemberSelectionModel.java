/*
 * Names one user within one group; valid only when both groupId and userId are non-empty.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.Model;

public class GroupMemberSelectionModel extends Model {

    public String groupId;
    public String userId;

    @Override
    public boolean valid() {

        if (isEmpty(groupId)) return false;
        if (isEmpty(userId)) return false;

        return true;
    }
}

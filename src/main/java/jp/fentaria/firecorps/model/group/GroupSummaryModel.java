/*
 * Holds one group's summary as public fields, and valid() accepts it only when uniqueId and name
 * pass isEmpty and permission and groupStatus are non-null; counts, type and the whitelist flag go
 * unchecked.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.PermissionType;

public class GroupSummaryModel extends Model{
    public String uniqueId;
    public String name;
    public PermissionType permission;
    /**
     * Defaults to NONE, so this check passes unless a caller assigns null.
     */
    public GroupStatus groupStatus = GroupStatus.NONE;
    public GroupType type = GroupType.SHOUBOU;
    public int memberNum;
    public int pendingNum;
    public boolean groupWhiteList = false;//trueの場合グループリスト通りの人間以外参加できない

    @Override
    public boolean valid() {
        if (isEmpty(uniqueId)
                || isEmpty(name)
                || permission == null
                || groupStatus == null
                ) {
            return false;
        }
        return true;
    }
}

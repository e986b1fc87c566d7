/*
 * Groups visible in an area, split into self, pending and public arrays that start empty so
 * callers can loop without null checks. findGroup searches the three arrays and returns the first
 * summary whose uniqueId matches. getDummy fills the arrays with fixed sample GroupDetailModel
 * instances stored under the summary type.
 */
package jp.fentaria.firecorps.model.group;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.PermissionType;

public class AreaGroupList extends Model {

    public GroupSummaryModel[] selfGroups = new GroupSummaryModel[0];
    public GroupSummaryModel[] pendingGroups = new GroupSummaryModel[0];
    public GroupSummaryModel[] publicGroups = new GroupSummaryModel[0];

    @Override
    public boolean valid() {
        // The arrays are public and start non-null, so these checks fail only when a caller
        // assigns null.
        if (selfGroups == null) return false;
        if (pendingGroups == null) return false;
        if (publicGroups == null) return false;
        return true;
    }

    /**
     * Builds fixed sample data: two groups in selfGroups, one in pendingGroups and one in
     * publicGroups, each in its own block-scoped list.
     */
    @Deprecated
    public static AreaGroupList getDummy() {
        AreaGroupList target = new AreaGroupList();
        {
            List<GroupSummaryModel> list = new ArrayList<>();

            {
                GroupDetailModel model = new GroupDetailModel();
                model.name = "中央署めだかケ浜出張所";
                model.uniqueId = "chuou.sho";
                model.permission = PermissionType.PUBLIC;
                model.status = GroupStatus.NONE;
                model.memberNum = 10;
                model.pendingNum = 5;
                list.add(model);
            }
            {
                GroupDetailModel model = new GroupDetailModel();
                model.name = "東署鯨台出張所";
                model.uniqueId = "hks";
                model.permission = PermissionType.PUBLIC;
                model.status = GroupStatus.PENDING;
                model.memberNum = 5;
                model.pendingNum = 0;
                list.add(model);
            }

            // toArray fills the presized array and returns it with the GroupSummaryModel[] type
            // the field needs.
            target.selfGroups = list.toArray(new GroupSummaryModel[list.size()]);
        }
        {
            List<GroupSummaryModel> list = new ArrayList<>();

            {
                GroupDetailModel model = new GroupDetailModel();
                model.name = "公安9課";
                model.uniqueId = "kouan9";
                model.permission = PermissionType.PRIVATE;
                model.status = GroupStatus.PENDING;
                model.memberNum = 9;
                model.pendingNum = 2;
                list.add(model);
            }

            target.pendingGroups = list.toArray(new GroupSummaryModel[list.size()]);
        }
        {
            List<GroupSummaryModel> list = new ArrayList<>();

            {
                GroupDetailModel model = new GroupDetailModel();
                model.name = "天野平和科学研究所";
                model.uniqueId = "amano";
                model.permission = PermissionType.PRIVATE;
                model.status = GroupStatus.MEMBER;
                model.memberNum = 8;
                model.pendingNum = 0;
                list.add(model);
            }

            target.publicGroups = list.toArray(new GroupSummaryModel[list.size()]);
        }
        return target;
    }

    public static GroupSummaryModel findGroup(final AreaGroupList groupList, final String groupId) {
        if (groupList == null) {
            return null;
        }

        // The search order is self, then pending, then public, so an id present in several arrays
        // resolves to the earliest one. A null array or element, or a null uniqueId, throws
        // NullPointerException; a null groupId simply never matches.
        for (GroupSummaryModel[] list : new GroupSummaryModel[][]{groupList.selfGroups, groupList.pendingGroups, groupList.publicGroups}) {
            for (GroupSummaryModel group : list) {
                if (group.uniqueId.equals(groupId)) {
                    return group;
                }
            }
        }
        // A null list and an unknown id both return null, so callers cannot tell them apart.
        return null;
    }
}

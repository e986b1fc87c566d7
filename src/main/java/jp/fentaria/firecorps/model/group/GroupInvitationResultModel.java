/*
 * Result of resolving an invitation, holding a MapCodeModel address and a group summary; valid
 * needs both to be non-null and to pass their own valid checks.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.Model;

public class GroupInvitationResultModel extends Model {

    public MapCodeModel address;
    public GroupSummaryModel summary;

    @Override
    public boolean valid() {
        if (this.address == null || !this.address.valid()) return false;
        if (summary == null || !summary.valid()) return false;

        return true;
    }
}

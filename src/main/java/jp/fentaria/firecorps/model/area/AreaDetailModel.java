/*
 * Extends the area summary with three package-private group arrays. valid returns false whatever
 * the field values are.
 */
package jp.fentaria.firecorps.model.area;

import jp.fentaria.firecorps.model.group.GroupSummaryModel;

public class AreaDetailModel extends AreaSummaryModel {

    GroupSummaryModel[] userGroups;
    GroupSummaryModel[] publicGroups;
    GroupSummaryModel[] pendingGroups;

    @Override
    public boolean valid() {
        return false;
    }

}

/*
 * A user update pairing a user with an area; both must be present and pass their own valid()
 * checks.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;

public class UserUpdateModel extends Model {

    public UserDetailModel user;
    public AreaSummaryModel area;

    @Override
    public boolean valid() {
        if (user == null || !user.valid()) {
            return false;
        }
        if (area == null || !area.valid()) {
            return false;
        }
        return true;
    }
}

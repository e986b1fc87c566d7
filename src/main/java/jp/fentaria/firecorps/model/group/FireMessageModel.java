/*
 * Fire report payload whose checks depend on extinguish: when it is false, a group id, a phone
 * number and a valid, accurate location are all required; when it is true, any content passes.
 * training defaults to true.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.Model;

public class FireMessageModel extends Model {

    public String groupid;
    public boolean training = true;
    public boolean mistake = false;
    public boolean extinguish = false;
    public boolean extinguishFailed = false;
    public LocationModel location = new LocationModel();
    public String phoneNumber = null;
    public String locationText;

    @Override
    public boolean valid() {

        if (!extinguish) {
            if (isEmpty(groupid)) return false;
            if (isEmpty(phoneNumber)) return false;
            if (location == null || !location.valid()) return false;
            // A location that passes valid is still refused when it is flagged inaccurate.
            if (location.inaccuracy) return false;
        }

        return true;
    }


}

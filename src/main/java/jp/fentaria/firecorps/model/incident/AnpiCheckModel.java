/*
 * Names the group for an Anpi check, and is valid only when groupid passes isEmpty.
 */
package jp.fentaria.firecorps.model.incident;

import jp.fentaria.firecorps.model.Model;

public class AnpiCheckModel extends Model {
    public String groupid;
    @Override
    public boolean valid() {
        return !isEmpty(groupid);
    }
}

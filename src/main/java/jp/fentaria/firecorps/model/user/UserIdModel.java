/*
 * Wraps one user id, valid only when it is non-empty.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;

public class UserIdModel extends Model {

    public String id;

    @Override
    public boolean valid() {
        return !isEmpty(id);
    }
}

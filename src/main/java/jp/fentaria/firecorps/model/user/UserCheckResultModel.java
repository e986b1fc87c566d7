/*
 * Result of a user existence check, valid whenever id is non-empty, whatever exist holds.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;

public class UserCheckResultModel extends Model {

    public boolean exist;

    public String id;

    @Override
    public boolean valid() {
        return !isEmpty(id);
    }
}

/*
 * A user's profile fields, valid once userId and name are non-empty.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;

public class UserDetailModel extends Model {

    public String userId;
    public String name;
    public String securityCode;
    public String stokerName;

    @Override
    public boolean valid() {
        return !(isEmpty(userId) || isEmpty(name));
    }

    /**
     * Copies each userId in order; a null array gives null, an empty one an empty array, and every
     * element must be non-null.
     */
    public static String[] toUserIdArray(UserDetailModel[] models) {
        if (models == null) {
            return null;
        } else {
            String[] userIds = new String[models.length];
            for (int i = 0; i < models.length; i++) {
                userIds[i] = models[i].userId;
            }
            return userIds;
        }
    }
}

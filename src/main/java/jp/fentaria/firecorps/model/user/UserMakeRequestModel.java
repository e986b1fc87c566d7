/*
 * Sign-up request whose format checks for id, password, name and email are done by
 * UserInputValidation.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.UserInputValidation;

public class UserMakeRequestModel extends Model {

    public String id;
    public String password;
    public String name;
    public String email;
    public String shikuchousonId;
    public UserPostType postType;
    public String securityCode;

    @Override
    public boolean valid() {
        // securityCode is not required here; shikuchousonId must be non-empty and postType set.
        return UserInputValidation.validUserId(id)
                && UserInputValidation.validUserPassword(password)
                && UserInputValidation.validUserName(name)
                && UserInputValidation.validUserEmail(email)
                && !isEmpty(shikuchousonId)
                && postType != null;
    }
}

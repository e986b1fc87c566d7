/*
 * A user-profile change request in which any field may be left empty.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.UserInputValidation;

public class UserInfomationChangeModel extends Model {

    public String name;
    public String password;
    public String email;
    public String stokerName;
    public String securityCode;


    @Override
    public boolean valid() {
        // At least one of the five fields must be filled.
        if (isEmpty(name) && isEmpty(password) && isEmpty(email)
                && isEmpty(stokerName) && isEmpty(securityCode)) {
            return false;
        } else {
            // Name, password and email are format-checked only when filled; stokerName and
            // securityCode are never checked, so a request with only securityCode set passes.
            if (!isEmpty(name) && !UserInputValidation.validUserName(name)) {
                return false;
            } else if (!isEmpty(password) && !UserInputValidation.validUserPassword(password)) {
                return false;
            } else if (!isEmpty(email) && !UserInputValidation.validUserEmail(email)) {
                return false;
            }
            return true;
        }
    }
}

/*
 * Pairs a security code with stokerName; valid() accepts any values, nulls included.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;

    public class UserSecurityCodeModel extends Model {

    public String securityCode;
    public String stokerName;

        @Override
        public boolean valid() {
            return true;
        }
}

/*
 * Sign-up response with a token and a security code check result, valid whenever token is
 * non-empty.
 */
package jp.fentaria.firecorps.model.user;

import java.util.UUID;

import jp.fentaria.firecorps.model.Model;

public class UserMakeRequestResultModel extends Model {

    public String token;

    // 指定の消防団のセキュリティコードと一致しているかどうか
    public boolean securityCodeVerified = false;


    /**
     * Gives a random token, so the result is valid while securityCodeVerified stays false.
     */
    @Deprecated
    public static UserMakeRequestResultModel sampleSuccess() {
        UserMakeRequestResultModel model = new UserMakeRequestResultModel();
        model.token = UUID.randomUUID().toString();
        return model;
    }

    @Override
    public boolean valid() {
        return !(isEmpty(token));
    }
}

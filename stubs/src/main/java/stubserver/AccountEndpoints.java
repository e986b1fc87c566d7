/*
 * Stand-in for the app's back-end server: the account endpoints (UserAPI, AreaAPI.logout):
 * checkuser, makeuser, login, logout, resetPassword (+ the reset link /reset/<token>), userpermission,
 * useradview, refreshgcmtoken, getusersecuritycode, updateuser, deleteuser, and a placeholder
 * histories (an empty list) that an incident endpoint file replaces by registering "histories".
 */
package stubserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.fentaria.firecorps.model.UserInputValidation;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.user.UserAdModel;
import jp.fentaria.firecorps.model.user.UserCheckResultModel;
import jp.fentaria.firecorps.model.user.UserIdModel;
import jp.fentaria.firecorps.model.user.UserInfomationChangeModel;
import jp.fentaria.firecorps.model.user.UserLoginModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestResultModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.model.user.UserRefreshGcmTokenModel;
import jp.fentaria.firecorps.model.user.UserSecurityCodeModel;
import jp.fentaria.firecorps.model.user.UserUpdateModel;

public class AccountEndpoints implements Endpoints {
    /** The area id the app reads as "no area" in an updateuser answer (it then just closes the screen). */
    public static final String NO_AREA_ID = "88888";

    /** Password-reset links sent and not yet used: token → account id. */
    public static class PasswordResets {
        final Map<String, String> pending = new HashMap<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(StubServer server) {
        server.api("checkuser", AccountEndpoints::checkUser);
        server.api("makeuser", AccountEndpoints::makeUser);
        server.api("login", AccountEndpoints::login);
        server.api("logout", AccountEndpoints::logout);
        server.api("resetPassword", AccountEndpoints::resetPassword);
        server.api("userpermission", ex -> ex.state.permissions(ex.login()));
        server.api("useradview", AccountEndpoints::adView);
        server.api("refreshgcmtoken", AccountEndpoints::refreshGcmToken);
        server.api("getusersecuritycode", AccountEndpoints::securityCode);
        server.api("updateuser", AccountEndpoints::updateUser);
        server.api("deleteuser", AccountEndpoints::deleteUser);
        server.apiDefault("histories", AccountEndpoints::noHistories);
        server.path("/reset/", AccountEndpoints::resetLink);
    }

    /** GET ?id= → whether that id is taken. */
    static Object checkUser(Exchange ex) {
        UserCheckResultModel r = new UserCheckResultModel();
        r.id = ex.requireParam("id");
        r.exist = ex.state.account(r.id) != null;
        return r;
    }

    /**
     * POST UserMakeRequestModel → the account is made only if the security code is good for that post
     * in that municipality (or none is asked there); securityCodeVerified says which. Without it the
     * app offers to send the same request again as OTHER, so nothing is stored then.
     */
    static Object makeUser(Exchange ex) {
        UserMakeRequestModel r = ex.body(UserMakeRequestModel.class);
        Exchange.rejectEmoji(r.id, r.name, r.email, r.password);
        if (!r.valid()) {
            throw ApiError.invalid("makeuser: id 3-30, password 4-8, name 2-30, e-mail, shikuchousonId and postType needed");
        }
        if (ex.state.account(r.id) != null) {
            throw ApiError.of(ErrorType.EXIST_USERID).detail("account " + r.id + " exists");
        }
        Municipality m = ex.state.requireMunicipality(r.shikuchousonId);
        String code = r.securityCode == null ? "" : r.securityCode;
        UserMakeRequestResultModel result = new UserMakeRequestResultModel();
        result.securityCodeVerified = m.verify(r.postType, code);
        if (!result.securityCodeVerified) {
            // No account: the token names this refused attempt only, and opens nothing.
            result.token = UUID.randomUUID().toString();
            return result;
        }
        Account a = ex.state.addAccount(r.id, r.password, r.name, r.email);
        ex.state.join(a, m.id, r.postType, true);
        if (m.asksSecurityCode(r.postType)) {
            a.securityCode = code;
        }
        result.token = ex.state.issueToken(a);
        return result;
    }

    /** POST UserLoginModel → a new token (the member's older one stops working) and the member's areas. */
    static Object login(Exchange ex) {
        UserLoginModel r = ex.body(UserLoginModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("login: id, password, platformType and gcmRegisterId needed");
        }
        Account a = ex.state.account(r.id);
        if (a == null) {
            throw ApiError.of(ErrorType.UNKNOWN_USER).detail("no account " + r.id);
        }
        if (!a.password.equals(r.password)) {
            throw ApiError.of(ErrorType.PASSWORD_UNMATCH).detail("wrong password for " + r.id);
        }
        a.gcmToken = r.gcmRegisterId;
        a.platform = r.platformType;
        return ex.state.loginResult(a, ex.state.issueToken(a));
    }

    /** GET (the token in the header; the query's access_token is sent empty) → the token ends. */
    static Object logout(Exchange ex) {
        ex.login();
        ex.state.revokeToken(ex.header("access_token"));
        return new VoidModel();
    }

    /** GET ?email= → a reset link mailed to every account with that address (State.outbox). */
    static Object resetPassword(Exchange ex) {
        String email = ex.requireParam("email");
        List<Account> found = ex.state.accountsByEmail(email);
        if (found.isEmpty()) {
            throw ApiError.of(ErrorType.UNKNOWN_EMAIL).detail("no account with " + email);
        }
        PasswordResets resets = ex.state.part(PasswordResets.class);
        for (Account a : found) {
            String token = UUID.randomUUID().toString();
            resets.pending.put(token, a.id);
            ex.state.outbox.add(new State.Mail(a.email, "パスワード再設定のご案内",
                    a.name + " 様 (ユーザーID: " + a.id + ")\n"
                            + "次のURLを開くと新しいパスワードが発行されます。\n" + ex.baseUrl() + "reset/" + token + "\n"));
        }
        return new VoidModel();
    }

    /** GET /reset/<token> (the mailed link) → a new password for that account, shown once. */
    static Reply resetLink(Exchange ex) {
        String token = ex.path.substring("/reset/".length());
        String id = ex.state.part(PasswordResets.class).pending.remove(token);
        Account a = ex.state.account(id);
        if (a == null) {
            return Reply.html("パスワード再設定", "<p>このURLは無効です。</p>");
        }
        StringBuilder pw = new StringBuilder();
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) {
            pw.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        a.password = pw.toString();
        return Reply.html("パスワード再設定",
                "<p>ユーザーID " + Reply.escape(a.id) + " の新しいパスワード: <code>" + a.password + "</code></p>");
    }

    /** GET → whether the member sees no banner at all. */
    static Object adView(Exchange ex) {
        UserAdModel r = new UserAdModel();
        r.adView = ex.login().adView;
        return r;
    }

    /** POST UserRefreshGcmTokenModel → the member's push registration id is replaced. */
    static Object refreshGcmToken(Exchange ex) {
        Account a = ex.login();
        UserRefreshGcmTokenModel r = ex.body(UserRefreshGcmTokenModel.class);
        if (r.gcmRegisterId == null || r.gcmRegisterId.isEmpty()) {
            throw ApiError.invalid("refreshgcmtoken: gcmRegisterId needed");
        }
        a.gcmToken = r.gcmRegisterId;
        return new VoidModel();
    }

    /** GET → the member's security code and vehicle name ("" when none). */
    static Object securityCode(Exchange ex) {
        Account a = ex.login();
        UserSecurityCodeModel r = new UserSecurityCodeModel();
        r.securityCode = a.securityCode;
        r.stokerName = a.stokerName;
        return r;
    }

    /**
     * POST UserInfomationChangeModel (null or "" = unchanged; stokerName is set as sent) → the user as
     * now stored and the area the security code belongs to (Account.primaryArea; NO_AREA_ID for a
     * member with none, as for posts that take no code the app sends none). A non-empty
     * security code is checked against that area's municipality and post: good, it is stored and the
     * area verified; wrong, nothing about the code changes and the answer's area says not verified.
     */
    static Object updateUser(Exchange ex) {
        Account a = ex.login();
        UserInfomationChangeModel c = ex.body(UserInfomationChangeModel.class);
        Exchange.rejectEmoji(c.name, c.password, c.email, c.stokerName, c.securityCode);
        if (!isEmpty(c.name) && !UserInputValidation.validUserName(c.name)) {
            throw ApiError.invalid("updateuser: name must be 2-30 characters");
        }
        if (!isEmpty(c.password) && !UserInputValidation.validUserPassword(c.password)) {
            throw ApiError.invalid("updateuser: password must be 4-8 characters");
        }
        if (!isEmpty(c.email) && !UserInputValidation.validUserEmail(c.email)) {
            throw ApiError.invalid("updateuser: bad e-mail " + c.email);
        }
        if (!isEmpty(c.name)) {
            a.name = c.name;
        }
        if (!isEmpty(c.password)) {
            a.password = c.password;
        }
        if (!isEmpty(c.email)) {
            a.email = c.email;
        }
        if (c.stokerName != null) {
            a.stokerName = c.stokerName;
        }

        UserUpdateModel r = new UserUpdateModel();
        Membership p = a.primaryArea();
        if (p == null) {
            AreaSummaryModel none = new AreaSummaryModel();
            none.shikuchousonId = NO_AREA_ID;
            none.shikuchousonName = "未所属";
            none.postType = UserPostType.OTHER;
            r.area = none;
        } else {
            boolean verified = p.securityCodeVerified;
            if (!isEmpty(c.securityCode)) {
                verified = p.municipality.verify(p.postType, c.securityCode);
                if (verified) {
                    a.securityCode = c.securityCode;
                    p.securityCodeVerified = true;
                }
            }
            r.area = ex.state.areaSummary(a, p);
            r.area.info.securityCodeVerified = verified;
        }
        r.user = ex.state.userDetail(a);
        return r;
    }

    /** POST UserIdModel (the member's own id) → the account and its token are gone. */
    static Object deleteUser(Exchange ex) {
        Account a = ex.login();
        UserIdModel r = ex.body(UserIdModel.class);
        if (!a.id.equals(r.id)) {
            throw ApiError.invalid("deleteuser: id " + r.id + " is not the logged-in member " + a.id);
        }
        ex.state.removeAccount(a);
        return new VoidModel();
    }

    /** GET [?date=] → no incidents yet (until an incident endpoint file registers "histories"). */
    static Object noHistories(Exchange ex) {
        ex.login();
        return new IncidentModel[0];
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

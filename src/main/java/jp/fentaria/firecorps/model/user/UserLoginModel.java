/*
 * Login request data with fixed test-account factories; the constructor presets the platform, so
 * valid() hinges on id, password and gcmRegisterId being non-empty.
 */
package jp.fentaria.firecorps.model.user;

import java.util.UUID;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.PlatformType;

public class UserLoginModel extends Model {

    public String id;
    public String password;
    public PlatformType platformType;
    public String gcmRegisterId;

    @Override
    public boolean valid() {
        return !isEmpty(id) && !isEmpty(password)
                && platformType != null
                && !isEmpty(gcmRegisterId);
    }

    /**
     * Defaults to Android, so Android callers need not set the platform.
     */
    public UserLoginModel() {
        platformType = PlatformType.Android;
    }

    /**
     * The register id is a name-based UUID of the same text as the password, so it is the same on
     * every run.
     */
    public static UserLoginModel getAliceAccountData() {
        UserLoginModel model = new UserLoginModel();
        model.id = "tgtestuser_alice";
        model.password = "ALICE_PASSWORD_PLACEHOLDER";
        model.gcmRegisterId = UUID.nameUUIDFromBytes("ALICE_PASSWORD_PLACEHOLDER".getBytes()).toString();
        return model;
    }

    public static UserLoginModel getBobAccountData() {
        UserLoginModel model = new UserLoginModel();
        model.id = "tgtestuser_bob";
        model.password = "BOB_PASSWORD_PLACEHOLDER";
        model.gcmRegisterId = UUID.nameUUIDFromBytes("BOB_PASSWORD_PLACEHOLDER".getBytes()).toString();
        return model;
    }
}

/*
 * Carries a refreshed push register id; it does not extend Model and has no valid() check.
 */
package jp.fentaria.firecorps.model.user;

public class UserRefreshGcmTokenModel {

    public String gcmRegisterId;

}

/*
 * Holds one registered area: a fixed unique id, an AreaDetailModel whose info fields answer the
 * support, security and location queries, and two mutable push flags. Most getters read straight
 * through detail or detail.info, so both must be non-null for those calls. The prefecture name is
 * derived by passing the municipality id from detail to AreaDatabase rather than being stored.
 */
package jp.fentaria.firecorps.db.area;

import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.area.AreaDetailModel;
import jp.fentaria.firecorps.model.user.UserPostType;

/**
 * 登録済み地域の情報を保持する
 * Area.<br>
 */
public class Area {

    boolean Userauth;

    final String uniqueId;

    final AreaDetailModel detail;

    boolean bootPush;

    boolean pushScreen;

    /**
     * uniqueId and detail are fixed here; only bootPush and the Userauth flag can change
     * afterwards, through setBootPush and UserAuth.
     */
    public Area(String uniqueId, AreaDetailModel detail, boolean bootPush, boolean pushScreen) {
        this.uniqueId = uniqueId;
        this.detail = detail;
        this.bootPush = bootPush;
        this.pushScreen = pushScreen;
    }

    public void UserAuth(boolean userauth) {
        this.Userauth = userauth;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Derives the prefecture name by handing detail.shikuchousonId to AreaDatabase, so it changes
     * only if the municipality id does.
     */
    public String getTodoufukenName() {
        return AreaDatabase.toTodoufukenNameFromShikuchousonId(getShikuchousonId());
    }

    public boolean isSupportSuiri() {
        return detail.info.suiriSupported;
    }

    /**
     * PUSH対応であればtrue
     *
     * @return
     */
    public boolean isSupportPush() {
        return detail.info.pushSupported;
    }

    /**
     * Url返す
     *
     * @return
     */
    public String getSupportSuiriUrl() {
        return detail.info.suiriSupportUrl;
    }

    /**
     * Url返す
     *
     * @return
     */
    public String getPushSupportUrl() {
        return detail.info.pushSupportUrl;
    }


    public boolean isSupportauthorized() {
        return detail.info.authorizedSupported;
    }

    public boolean isSecurityActive() {
        return detail.info.isSecurityActive;
    }

    public boolean securityCodeVerified() {
        return detail.info.securityCodeVerified;
    }

    public boolean isAdView() {
        return detail.adView;
    }

    public LocationModel getLocation() {
        return detail.info.loc;
    }

    public String getShikuchousonName() {
        return detail.shikuchousonName;
    }

    public String getShikuchousonId() {
        return detail.shikuchousonId;
    }

    public UserPostType getUserPost() {
        return detail.postType;
    }

    /**
     * General mode depends only on the post type: it is true exactly when detail.postType is
     * UserPostType.OTHER, and a null post type gives false.
     */
    public boolean isIppanMode() {
        return getUserPost() == UserPostType.OTHER;
    }

    /**
     * The "%s" format copies the municipality name unchanged, so a null name yields the string
     * "null" rather than null.
     */
    public String getTikuTableName() {
        return String.format("%s", getShikuchousonName());
    }

    public boolean isBootPush() {
        return bootPush;
    }

    @Deprecated
    public void setBootPush(boolean bootPush) {
        this.bootPush = bootPush;
    }

    public boolean isPushScreen() {
        return pushScreen;
    }
}

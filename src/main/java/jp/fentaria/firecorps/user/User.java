/*
 * Wraps a user's unique ID with a UserDatabase.Extra record, and the user's name, location and
 * suiri edit permission are all read from that record. The suiri permission is not stored
 * anywhere; it is worked out from whether the permission's list of editable areas has any entries.
 */
package jp.fentaria.firecorps.user;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.db.UserDatabase;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;

public class User {
    /**
     * 一意なID
     */
    private final String id;

    /**
     * 拡張データ
     */
    private final UserDatabase.Extra extra;

    public User(String id, UserDatabase.Extra extra) {
        this.id = id;
        this.extra = extra;
    }

    /**
     * IDと表示名を指定してユーザ情報を作成する。
     *
     * @param uniqueId ユニークID
     * @param name     表示名
     */
    public User(String uniqueId, String name) {
        // The Extra is created new here and only its name is set, so loc and permission keep the
        // Extra's defaults.
        this(uniqueId, new UserDatabase.Extra());
        extra.name = name;
    }

    public User(UserDetailModel model) {
        this(model.userId, model.name);
    }

    /**
     * ユーザを一意に特定するためのIDを取得する。
     */
    public String getUniqueId() {
        return id;
    }

    /**
     * 表示名を取得する。
     */
    public String getName() {
        return extra.name;
    }

    public boolean hasLocation() {
        // Returns true only when a location is present and is not marked as inaccurate.
        return extra.loc != null && !extra.loc.inaccuracy;
    }

    public List<MapCodeModel> getSuiriEditEnableAreas() {
        if (extra.permission == null) {
            // When there is no permission record, a new empty list is returned on each call, so
            // hasSuiriPermission returns false. Otherwise the stored list is returned as it is.
            return new ArrayList<>();
        }
        return extra.permission.editSuiriAreas;
    }

    public boolean hasSuiriPermission() {
        // The user has the permission only when at least one editable area exists.
        return !getSuiriEditEnableAreas().isEmpty();
    }

    @Deprecated
    public UserDatabase.Extra getExtra() {
        return extra;
    }
}

/*
 * Holds one group's identity, status and a GroupDatabase.Extra record, and reads the group's name
 * and permission from that record. The members and pending-user lists are not set by either
 * constructor, so they stay null until setMembers or setPendings is called.
 */
package jp.fentaria.firecorps.user;

import java.util.List;

import jp.fentaria.firecorps.db.GroupDatabase;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupStatus;

/**
 * グループの情報
 */
public class Group {

    /**
     * グループの一意なID
     */
    private final String uniqueId;

    /**
     * メンバーのリスト
     */
    private List<User> members;

    /**
     * 承認待ちユーザのリスト
     */
    private List<User> pendings;

    /**
     * 追加情報
     */
    private final GroupDatabase.Extra extra;

    /**
     * ステータス情報
     */
    private final GroupStatus status;

    /**
     * The given status and extra are stored as passed. getName and getPermission read from this
     * extra.
     */
    public Group(String uniqueId, GroupStatus status, GroupDatabase.Extra extra) {
        this.uniqueId = uniqueId;
        this.status = status;
        this.extra = extra;
    }

    public Group(GroupDetailModel model) {
        // A new Extra is created, and then only its name and permission are copied from the model,
        // so any other Extra fields keep their defaults.
        this(model.uniqueId, model.status, new GroupDatabase.Extra());
        extra.name = model.name;
        extra.permission = model.permission;
    }

    public List<User> getMembers() {
        // Returns the stored list itself, not a copy, so changes made by callers also change this
        // group. It is null until setMembers is called.
        return members;
    }

    public List<User> getPendings() {
        // Like getMembers, this returns the stored list itself, and it is null until setPendings
        // is called.
        return pendings;
    }

    public GroupStatus getStatus() {
        return status;
    }

    @Deprecated
    public void setMembers(List<User> members) {
        this.members = members;
    }

    @Deprecated
    public void setPendings(List<User> pendings) {
        this.pendings = pendings;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return extra.name;
    }

    public PermissionType getPermission() {
        return extra.permission;
    }
}

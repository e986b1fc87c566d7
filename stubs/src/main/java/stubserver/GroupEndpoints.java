/*
 * Stand-in for the app's back-end server: the group endpoints (AreaAPI): makegroup, areagrouplist,
 * joingroup (by group id: an application; by invitationId: membership at once), detailgroup,
 * acceptgroup, bangroup (kick, reject, withdraw an application, leave), invitegroup,
 * groupWhitelist, groupWhitelistEdit and sendanpicheck.
 *
 * A group belongs to one municipality; each member and each applicant is kept with the post
 * (UserPostType) of the area row they belong with, so an area row lists only its own post's groups.
 * A group is SHOUBOU when its creator's post is not OTHER and the creator's security code is
 * verified wherever one is asked, else IPPAN (the rule the app's settings tab uses for its button);
 * SHOUBOU groups need a post other than OTHER to join. groupWhiteList (the notification-district
 * block) is on for SHOUBOU groups of municipalities that take pushes. A group whose last member
 * leaves is gone, and so are its invitations.
 *
 * Fire reports (1/sendfirenotice) belong to the incident endpoints, which take the group from here.
 * Safety checks (sendanpicheck) are incidents of type Anpi that the incident endpoints keep.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.model.group.AreaGroupList;
import jp.fentaria.firecorps.model.group.FireMessageModel;
import jp.fentaria.firecorps.model.group.GroupCreateModel;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupInvitationModel;
import jp.fentaria.firecorps.model.group.GroupInvitationResultModel;
import jp.fentaria.firecorps.model.group.GroupMemberSelectionModel;
import jp.fentaria.firecorps.model.group.GroupRequestModel;
import jp.fentaria.firecorps.model.group.GroupStatus;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.group.GroupType;
import jp.fentaria.firecorps.model.group.GroupWhiteListEditModel;
import jp.fentaria.firecorps.model.group.GroupWhiteListModel;
import jp.fentaria.firecorps.model.incident.AnpiCheckModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.model.user.UserPostType;

public class GroupEndpoints implements Endpoints {

    /** The scheme, host and first path segment of invitation links; the invitation id follows. */
    public static final String INVITATION_LINK = "fcmegumi://invite/g/";

    /** One group. */
    public static class Group {
        public final String id;
        public final String name;
        public final Municipality municipality;
        public final PermissionType permission;
        public final GroupType type;
        public final String creatorId;
        /** Member id → the post they belong with, in joining order. */
        public final Map<String, UserPostType> members = new LinkedHashMap<>();
        /** Applicant id → the post they applied with, in applying order. */
        public final Map<String, UserPostType> pendings = new LinkedHashMap<>();
        /** Notification districts (地区) of the group. */
        public final List<String> whitelist = new ArrayList<>();

        Group(String id, String name, Municipality municipality, PermissionType permission, GroupType type, String creatorId) {
            this.id = id;
            this.name = name;
            this.municipality = municipality;
            this.permission = permission;
            this.type = type;
            this.creatorId = creatorId;
        }

        public boolean whiteListed() {
            return type == GroupType.SHOUBOU && municipality.pushSupported;
        }

        /** Whether a member of this post may belong: SHOUBOU groups need a post other than OTHER. */
        boolean admits(UserPostType post) {
            return type == GroupType.IPPAN || post != UserPostType.OTHER;
        }
    }

    /** Everything this file keeps. */
    public static class Groups {
        public final Map<String, Group> byId = new LinkedHashMap<>();
        /** Invitation id → group id. */
        final Map<String, String> invitations = new LinkedHashMap<>();
        int next = 1;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(StubServer server) {
        server.api("makegroup", GroupEndpoints::makeGroup);
        server.api("areagrouplist", GroupEndpoints::areaGroupList);
        server.api("joingroup", GroupEndpoints::joinGroup);
        server.api("detailgroup", GroupEndpoints::detailGroup);
        server.api("acceptgroup", GroupEndpoints::acceptGroup);
        server.api("bangroup", GroupEndpoints::banGroup);
        server.api("invitegroup", GroupEndpoints::inviteGroup);
        server.api("groupWhitelist", GroupEndpoints::whitelist);
        server.api("groupWhitelistEdit", GroupEndpoints::whitelistEdit);
        server.api("sendanpicheck", GroupEndpoints::sendAnpiCheck);
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * POST GroupCreateModel → the creator is the group's first member. The same creator making the
     * same name in the same municipality again (a re-sent request) makes nothing new.
     */
    static Object makeGroup(Exchange ex) {
        Account a = ex.login();
        GroupCreateModel r = ex.body(GroupCreateModel.class);
        Exchange.rejectEmoji(r.name);
        if (!r.valid()) {
            throw ApiError.invalid("makegroup: name 2-30 characters without \"-_-\", permission, userPost and shikuchousonId needed");
        }
        Membership m = requireArea(ex, a, r.shikuchousonId, r.userPost);
        Groups groups = ex.state.part(Groups.class);
        for (Group g : groups.byId.values()) {
            if (g.municipality == m.municipality && g.name.equals(r.name) && a.id.equals(g.creatorId) && g.members.containsKey(a.id)) {
                return new VoidModel();
            }
        }
        boolean authorized = r.userPost != UserPostType.OTHER
                && (m.securityCodeVerified || !m.municipality.asksSecurityCode(r.userPost));
        Group g = new Group("g" + groups.next++, r.name, m.municipality, r.permission,
                authorized ? GroupType.SHOUBOU : GroupType.IPPAN, a.id);
        g.members.put(a.id, r.userPost);
        groups.byId.put(g.id, g);
        return new VoidModel();
    }

    /** GET ?shikuchouson_id=&user_post= → the member's groups, applications and the public groups open to them. */
    static Object areaGroupList(Exchange ex) {
        Account a = ex.login();
        Membership m = requireArea(ex, a, ex.requireParam("shikuchouson_id"), ex.requireEnumParam("user_post", UserPostType.class));
        return groupList(ex.state, a, m);
    }

    /**
     * POST GroupRequestModel. With groupId and postType: an application to a public group (answered
     * with the fresh group lists). With invitationId: membership at once (answered with the group
     * and its municipality).
     */
    static Object joinGroup(Exchange ex) {
        Account a = ex.login();
        GroupRequestModel r = ex.body(GroupRequestModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("joingroup: groupId with postType, or invitationId alone");
        }
        Groups groups = ex.state.part(Groups.class);
        if (r.invitationId != null && !r.invitationId.isEmpty()) {
            return joinByInvitation(ex, a, groups, r.invitationId);
        }
        Group g = requireGroup(groups, r.groupId);
        Membership m = requireArea(ex, a, g.municipality.id, r.postType);
        if (!g.admits(r.postType)) {
            throw ApiError.of(ErrorType.INVITE_NOT_USERPOST, g.name, "その他(個人)以外")
                    .detail(g.name + " is a fire-brigade group; post " + r.postType + " cannot join");
        }
        if (!g.members.containsKey(a.id) && !g.pendings.containsKey(a.id)) {
            if (g.permission != PermissionType.PUBLIC) {
                throw noPermission(g, "a private group takes members by invitation only");
            }
            g.pendings.put(a.id, r.postType);
        }
        return groupList(ex.state, a, m);
    }

    static Object joinByInvitation(Exchange ex, Account a, Groups groups, String invitationId) {
        String groupId = groups.invitations.get(invitationId);
        Group g = groupId == null ? null : groups.byId.get(groupId);
        if (g == null) {
            throw ApiError.of(ErrorType.INVITE_NOT_TOKEN).detail("no invitation " + invitationId);
        }
        List<Membership> here = a.areas(g.municipality.id);
        if (here.isEmpty()) {
            throw ApiError.of(ErrorType.INVITE_NOT_USERAREA, prefectureName(g.municipality), g.municipality.name)
                    .detail(a.id + " has no area " + g.municipality.id);
        }
        Membership with = null;
        for (Membership m : here) {
            if (with == null && g.admits(m.postType)) {
                with = m;
            }
        }
        if (with == null) {
            throw ApiError.of(ErrorType.INVITE_NOT_USERPOST, g.name, "その他(個人)以外")
                    .detail(a.id + " is OTHER only in " + g.municipality.id);
        }
        if (!g.members.containsKey(a.id)) {
            g.pendings.remove(a.id);
            g.members.put(a.id, with.postType);
        }
        GroupInvitationResultModel r = new GroupInvitationResultModel();
        MapCodeModel address = g.municipality.toMapCode(ex.baseUrl());
        r.address = address;
        r.summary = summary(ex.state, g, a);
        return r;
    }

    /** GET ?group_id= → the group with its members and applicants; members only. */
    static Object detailGroup(Exchange ex) {
        Account a = ex.login();
        Groups groups = ex.state.part(Groups.class);
        Group g = requireMember(groups, a, ex.requireParam("group_id"));
        GroupDetailModel d = new GroupDetailModel();
        fill(ex.state, g, a, d);
        d.status = d.groupStatus;
        d.members = users(ex.state, g.members);
        d.pendings = users(ex.state, g.pendings);
        d.memberNum = d.members.length;
        d.pendingNum = d.pendings.length;
        UserPostType post = g.members.get(a.id);
        Membership m = a.area(g.municipality.id, post);
        boolean verified = m != null && m.securityCodeVerified;
        d.authorizedSupported = g.municipality.authorizedSupported;
        d.isSecurityActive = g.municipality.asksSecurityCode(post);
        d.securityCodeVerified = verified;
        // Real fire reports: the municipality takes pushes and the member has a role there,
        // verified wherever a code is asked.
        d.controlIncidentInfo = g.municipality.pushSupported && post != UserPostType.OTHER
                && (verified || !g.municipality.asksSecurityCode(post));
        d.groupWhiteListFlg = g.whiteListed();
        // Every member may ask the group for answers to a schedule.
        d.isReplyFlg = true;
        return d;
    }

    /** POST {groupId, userId} → the applicant becomes a member; by members only. */
    static Object acceptGroup(Exchange ex) {
        Account a = ex.login();
        GroupMemberSelectionModel r = selection(ex);
        Group g = requireMember(ex.state.part(Groups.class), a, r.groupId);
        UserPostType post = g.pendings.remove(r.userId);
        if (post == null) {
            if (g.members.containsKey(r.userId)) {
                return new VoidModel();
            }
            throw ApiError.invalid("acceptgroup: " + r.userId + " has not applied to " + g.id);
        }
        g.members.put(r.userId, post);
        return new VoidModel();
    }

    /**
     * POST {groupId, userId} → that member or applicant is out. Anyone may take themselves out
     * (leave, withdraw an application); only members take out others.
     */
    static Object banGroup(Exchange ex) {
        Account a = ex.login();
        GroupMemberSelectionModel r = selection(ex);
        Groups groups = ex.state.part(Groups.class);
        Group g = a.id.equals(r.userId) ? requireGroup(groups, r.groupId) : requireMember(groups, a, r.groupId);
        if (g.members.remove(r.userId) == null && g.pendings.remove(r.userId) == null) {
            throw ApiError.invalid("bangroup: " + r.userId + " is neither member nor applicant of " + g.id);
        }
        if (g.members.isEmpty()) {
            groups.byId.remove(g.id);
            groups.invitations.values().removeIf(id -> id.equals(g.id));
        }
        return new VoidModel();
    }

    /** GET ?group_id= → a new invitation: a mail whose link's second path segment is its id; members only. */
    static Object inviteGroup(Exchange ex) {
        Account a = ex.login();
        Groups groups = ex.state.part(Groups.class);
        Group g = requireMember(groups, a, ex.requireParam("group_id"));
        String token;
        do {
            token = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
        } while (groups.invitations.containsKey(token));
        groups.invitations.put(token, g.id);
        GroupInvitationModel r = new GroupInvitationModel();
        r.groupid = g.id;
        r.mail_title = String.format("[%s] %sさんがあなたを%sへ招待しています", g.municipality.name, a.name, g.name);
        r.mail_message = String.format("%sさんがあなたを%s %sのグループ「%s」へ招待しています。\n\n"
                        + "アプリにログインした端末で次のリンクを開くとグループに参加します。\n%s%s\n",
                a.name, prefectureName(g.municipality), g.municipality.name, g.name, INVITATION_LINK, token);
        return r;
    }

    /** GET ?group_id= → the group's notification districts; members only. */
    static Object whitelist(Exchange ex) {
        Account a = ex.login();
        Group g = requireMember(ex.state.part(Groups.class), a, ex.requireParam("group_id"));
        GroupWhiteListModel r = new GroupWhiteListModel();
        r.whitelist = new ArrayList<>(g.whitelist);
        return r;
    }

    /** POST GroupWhiteListEditModel → a district added (once) or deleted; members only. */
    static Object whitelistEdit(Exchange ex) {
        Account a = ex.login();
        GroupWhiteListEditModel r = ex.body(GroupWhiteListEditModel.class);
        Exchange.rejectEmoji(r.keyword);
        if (!r.valid()) {
            throw ApiError.invalid("groupWhitelistEdit: groupId, keyword and mode needed");
        }
        Group g = requireMember(ex.state.part(Groups.class), a, r.groupId);
        if (r.mode == EditMode.ADD) {
            if (!g.whitelist.contains(r.keyword)) {
                g.whitelist.add(r.keyword);
            }
        } else if (!g.whitelist.remove(r.keyword)) {
            throw ApiError.invalid("groupWhitelistEdit: " + g.id + " has no district " + r.keyword);
        }
        return new VoidModel();
    }

    /** POST AnpiCheckModel → a safety-check incident of the group (IncidentEndpoints); members only. */
    static Object sendAnpiCheck(Exchange ex) {
        Account a = ex.login();
        AnpiCheckModel r = ex.body(AnpiCheckModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("sendanpicheck: groupid needed");
        }
        IncidentEndpoints.safetyCheck(ex, a, requireMember(ex.state.part(Groups.class), a, r.groupid));
        return new VoidModel();
    }

    // ---------------------------------------------------------------- helpers

    static AreaGroupList groupList(State state, Account a, Membership m) {
        List<GroupSummaryModel> self = new ArrayList<>();
        List<GroupSummaryModel> pending = new ArrayList<>();
        List<GroupSummaryModel> open = new ArrayList<>();
        for (Group g : state.part(Groups.class).byId.values()) {
            if (g.municipality != m.municipality) {
                continue;
            }
            if (g.members.get(a.id) == m.postType) {
                self.add(summary(state, g, a));
            } else if (g.pendings.get(a.id) == m.postType) {
                pending.add(summary(state, g, a));
            } else if (g.permission == PermissionType.PUBLIC && g.admits(m.postType)
                    && !g.members.containsKey(a.id) && !g.pendings.containsKey(a.id)) {
                open.add(summary(state, g, a));
            }
        }
        AreaGroupList r = new AreaGroupList();
        r.selfGroups = self.toArray(new GroupSummaryModel[0]);
        r.pendingGroups = pending.toArray(new GroupSummaryModel[0]);
        r.publicGroups = open.toArray(new GroupSummaryModel[0]);
        return r;
    }

    static GroupSummaryModel summary(State state, Group g, Account viewer) {
        GroupSummaryModel s = new GroupSummaryModel();
        fill(state, g, viewer, s);
        return s;
    }

    static void fill(State state, Group g, Account viewer, GroupSummaryModel s) {
        prune(state, g);
        s.uniqueId = g.id;
        s.name = g.name;
        s.permission = g.permission;
        s.groupStatus = g.members.containsKey(viewer.id) ? GroupStatus.MEMBER
                : g.pendings.containsKey(viewer.id) ? GroupStatus.PENDING : GroupStatus.NONE;
        s.type = g.type;
        s.memberNum = g.members.size();
        s.pendingNum = g.pendings.size();
        s.groupWhiteList = g.whiteListed();
    }

    /** Drops members and applicants whose account is gone. */
    static void prune(State state, Group g) {
        g.members.keySet().removeIf(id -> state.account(id) == null);
        g.pendings.keySet().removeIf(id -> state.account(id) == null);
    }

    static UserDetailModel[] users(State state, Map<String, UserPostType> ids) {
        List<UserDetailModel> out = new ArrayList<>();
        for (Iterator<String> it = ids.keySet().iterator(); it.hasNext(); ) {
            Account u = state.account(it.next());
            if (u != null) {
                UserDetailModel d = new UserDetailModel();
                d.userId = u.id;
                d.name = u.name;
                out.add(d);
            }
        }
        return out.toArray(new UserDetailModel[0]);
    }

    static GroupMemberSelectionModel selection(Exchange ex) {
        GroupMemberSelectionModel r = ex.body(GroupMemberSelectionModel.class);
        if (!r.valid()) {
            throw ApiError.invalid(ex.name + ": groupId and userId needed");
        }
        return r;
    }

    static Membership requireArea(Exchange ex, Account a, String municipalityId, UserPostType post) {
        Municipality mu = ex.state.requireMunicipality(municipalityId);
        Membership m = post == null ? null : a.area(mu.id, post);
        if (m == null) {
            throw ApiError.of(ErrorType.INVITE_NOT_USERAREA, prefectureName(mu), mu.name)
                    .detail(a.id + " has no area " + mu.id + " as " + post);
        }
        return m;
    }

    static Group requireGroup(Groups groups, String id) {
        Group g = id == null ? null : groups.byId.get(id);
        if (g == null) {
            throw ApiError.of(ErrorType.GROUP_NO_PERMISSION, "このグループ").detail("no group " + id);
        }
        return g;
    }

    static Group requireMember(Groups groups, Account a, String id) {
        Group g = requireGroup(groups, id);
        if (!g.members.containsKey(a.id)) {
            throw noPermission(g, a.id + " is no member of " + g.id);
        }
        return g;
    }

    static ApiError noPermission(Group g, String detail) {
        return ApiError.of(ErrorType.GROUP_NO_PERMISSION, g.name).detail(detail);
    }

    static String prefectureName(Municipality m) {
        int i = Integer.parseInt(m.prefecture()) - 1;
        MapCodeModel[] all = MapCodeModel.getTodoufukenCodes();
        return i >= 0 && i < all.length ? all[i].name : "";
    }
}

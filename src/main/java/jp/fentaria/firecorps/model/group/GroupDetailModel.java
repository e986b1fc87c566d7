/*
 * Extends GroupSummaryModel with a status, member and pending user arrays, and several feature
 * flags. valid adds to the parent's checks that memberNum and pendingNum equal the lengths of
 * members and pendings, so any code that changes an array must update its count too. randomMembers
 * and getDummyGroups build sample data; each dummy group gets fresh random arrays and takes its
 * counts from their lengths, so the count checks hold for them.
 */
package jp.fentaria.firecorps.model.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.user.UserDetailModel;

public class GroupDetailModel extends GroupSummaryModel {

    public GroupStatus status;
    /**
     * The arrays start empty, so a fresh model passes the count checks only while the inherited
     * counts are zero.
     */
    public UserDetailModel[] members = new UserDetailModel[0];
    public UserDetailModel[] pendings = new UserDetailModel[0];
    public boolean controlIncidentInfo;
    public boolean authorizedSupported;
    public boolean securityCodeVerified = false;
    public boolean isSecurityActive = false;
    public boolean groupWhiteListFlg = false;
    public boolean isReplyFlg = false;

    @Override
    public boolean valid() {

        if (!super.valid()) return false;
        // The null test comes first, so a null array fails cleanly instead of throwing. For
        // example, memberNum 3 with two members is invalid.
        if (members == null || memberNum != members.length) return false;
        if (pendings == null || pendingNum != pendings.length) return false;
        return true;
    }

    /**
     * Ten fixed sample users are each included independently on a nextBoolean draw, so the result
     * holds anywhere from 0 to 10 entries, about 5 on average, in the fixed order of the checks.
     * An empty array is a normal result.
     */
    public static UserDetailModel[] randomMembers() {

        // A new unseeded Random on each call makes successive calls and runs produce different
        // selections.
        Random rand = new Random();

        List<UserDetailModel> list = new ArrayList<>();

        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "takeru.shirogane";
            model.name = "白銀武";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "takayuki.narumi";
            model.name = "鳴海孝之";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "taira.shinji";
            model.name = "平慎二";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "alfred.walken";
            model.name = "Alfred Walken";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "hibiki.tasunami";
            model.name = "龍浪 響";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "ikaruga";
            model.name = "斑鳩";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "yoroi.sakon";
            model.name = "鎧衣左近";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "yuuya.bridges";
            model.name = "Yuuya Bridges";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "naoki.hanzawa";
            model.name = "半沢直樹";
            list.add(model);
        }
        if (rand.nextBoolean()) {
            UserDetailModel model = new UserDetailModel();
            model.userId = "genji.masahiko";
            model.name = "源氏雅彦";
            list.add(model);
        }
        return list.toArray(new UserDetailModel[list.size()]);
    }

    /**
     * Returns four sample groups: two PUBLIC with status NONE and PENDING, and two PRIVATE with
     * status PENDING and MEMBER.
     */
    public static GroupDetailModel[] getDummyGroups() {

        List<GroupDetailModel> list = new ArrayList<>();
        {
            GroupDetailModel model = new GroupDetailModel();
            model.name = "警視庁ブレイブポリス";
            model.uniqueId = "brave.police";
            model.permission = PermissionType.PUBLIC;
            model.status = GroupStatus.NONE;
            // pendings and members come from separate random draws, so the same sample user can
            // appear in both arrays of one group.
            model.pendings = randomMembers();
            model.members = randomMembers();
            // The counts are read after both arrays are assigned; setting them earlier would leave
            // stale values and make valid fail.
            model.pendingNum = model.pendings.length;
            model.memberNum = model.members.length;
            list.add(model);
        }
        {
            GroupDetailModel model = new GroupDetailModel();
            model.name = "GGG";
            model.uniqueId = "g.g.g";
            model.permission = PermissionType.PUBLIC;
            model.status = GroupStatus.PENDING;
            model.pendings = randomMembers();
            model.members = randomMembers();
            model.pendingNum = model.pendings.length;
            model.memberNum = model.members.length;
            list.add(model);
        }
        {
            GroupDetailModel model = new GroupDetailModel();
            model.name = "公安9課";
            model.uniqueId = "kouan9";
            model.permission = PermissionType.PRIVATE;
            model.status = GroupStatus.PENDING;
            model.pendings = randomMembers();
            model.members = randomMembers();
            model.pendingNum = model.pendings.length;
            model.memberNum = model.members.length;
            list.add(model);
        }
        {
            GroupDetailModel model = new GroupDetailModel();
            model.name = "天野平和研究所";
            model.uniqueId = "amano";
            model.permission = PermissionType.PRIVATE;
            model.status = GroupStatus.MEMBER;
            model.pendings = randomMembers();
            model.members = randomMembers();
            model.pendingNum = model.pendings.length;
            model.memberNum = model.members.length;
            list.add(model);
        }
        return list.toArray(new GroupDetailModel[list.size()]);
    }
}

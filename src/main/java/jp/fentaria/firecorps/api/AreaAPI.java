/*
 * Builds typed server requests for areas, push settings, groups, schedules, safety checks and fire
 * reports. Each method creates a ModelRequest from this API, a response model class, a GET or POST
 * constant, a URL from getApiURL and the caller's listener. GET-style calls put identifiers into a
 * parameter map that is passed to getApiURL, while POST-style calls wrap their arguments in a
 * request model handed to setPostModel; listSchedules and answerList are POST requests whose
 * parameters still go in the URL. Every request is added to getApiRequests() and then returned to
 * the caller. The class keeps no fields of its own, and several methods check their payload with
 * JUnit Assert, which throws on invalid data.
 */
package jp.fentaria.firecorps.api;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.api.request.ModelRequest;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.UniqueIdModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.area.AddAreaRequestModel;
import jp.fentaria.firecorps.model.area.AreaInfoModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.area.PushInfoModel;
import jp.fentaria.firecorps.model.area.PushScreenModel;
import jp.fentaria.firecorps.model.area.WhiteListEditModel;
import jp.fentaria.firecorps.model.area.WhiteListModel;
import jp.fentaria.firecorps.model.calendar.ScheduleMakeModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.group.AreaGroupList;
import jp.fentaria.firecorps.model.group.FireMessageModel;
import jp.fentaria.firecorps.model.group.GroupCreateModel;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupInvitationModel;
import jp.fentaria.firecorps.model.group.GroupInvitationResultModel;
import jp.fentaria.firecorps.model.group.GroupMemberSelectionModel;
import jp.fentaria.firecorps.model.group.GroupRequestModel;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.group.GroupWhiteListEditModel;
import jp.fentaria.firecorps.model.group.GroupWhiteListModel;
import jp.fentaria.firecorps.model.group.ScheduleAnswerListModel;
import jp.fentaria.firecorps.model.group.ScheduleReplyModel;
import jp.fentaria.firecorps.model.incident.AnpiCheckModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;
import jp.fentaria.firecorps.model.user.UserPostType;

import junit.framework.Assert;

/**
 * 地域に関するAPI
 *
 * リクエストメソッドは 0 = GET, 1 = POST
 */

public class AreaAPI extends BaseAPI {
    /**
     * Context and Setting go straight to BaseAPI; each method below relies only on base-class
     * helpers such as getApiURL, newArgumetns and getApiRequests.
     */
    public AreaAPI(Context context, Setting setting) {
        super(context, setting);
    }

    /**
     * POST: 地域を追加する
     * RET: UserLoginResultModel
     */
    public ModelRequest<UserLoginResultModel> addUserArea(ModelResponseListener<UserLoginResultModel> listener, AddAreaRequestModel area) {
        // The same construction is used throughout: this API as owner, the response model class,
        // the method constant, the endpoint URL, and then the listener.
        ModelRequest<UserLoginResultModel> result = new ModelRequest<UserLoginResultModel>(this, UserLoginResultModel.class, POST, getApiURL("1/addarea"), listener);
        // The AddAreaRequestModel is attached as the POST body exactly as the caller built it;
        // nothing checks it here.
        result.setPostModel(area);
        // The request is added to getApiRequests() before it is returned, so a caller that ignores
        // the return value still leaves it in that collection.
        getApiRequests().add(result);
        return result;
    }

    /**
     * POST: 地域を削除する
     * RET: VoidModel
     */
    public ModelRequest<VoidModel> removeUserArea(ModelResponseListener<VoidModel> listener, Area target) {
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/removearea"), listener);

        // The add-area payload type is reused for removal, with only postType and shikuchousonId
        // filled from the stored Area; its other fields keep their defaults.
        AddAreaRequestModel area = new AddAreaRequestModel();
        area.postType = target.getUserPost();
        area.shikuchousonId = target.getShikuchousonId();

        result.setPostModel(area);
        getApiRequests().add(result);
        return result;
    }

    /**
     * POST: プッシュ通知の設定
     */
    public ModelRequest<VoidModel> setPushEnable(ModelResponseListener<VoidModel> listener, Area target, boolean newValue) {
        // The payload is only the flag and the area id, and newValue is sent as given, so passing
        // the current value still issues a request.
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/shikuchousonPushInfo"), listener);

        PushInfoModel area = new PushInfoModel();
        area.pushEnable = newValue;
        area.shikuchousonId = target.getShikuchousonId();

        result.setPostModel(area);
        getApiRequests().add(result);
        return result;
    }

    /**
     * POST: 自動スクリーン表示設定
     */
    public ModelRequest<VoidModel> setPushScreenEnable(ModelResponseListener<VoidModel> listener, Area target, boolean newValue) {
        // This has the same shape as setPushEnable, but it sets pushScreen in a PushScreenModel
        // and posts to a different endpoint.
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/shikuchousonPushScreen"), listener);

        PushScreenModel area = new PushScreenModel();
        area.pushScreen = newValue;
        area.shikuchousonId = target.getShikuchousonId();

        result.setPostModel(area);
        getApiRequests().add(result);
        return result;
    }

    /**
     * GET: プッシュ通知地区を取得
     */
    public ModelRequest<WhiteListModel> getPushTikuList(ModelResponseListener<WhiteListModel> listener, Area target) {
        // The area id travels as a query parameter built by getApiURL, not as a body, in line with
        // the GET method.
        Map<String, String> params = newArgumetns();
        params.put("shikuchouson_id", target.getShikuchousonId());
        ModelRequest<WhiteListModel> result = new ModelRequest<WhiteListModel>(this, WhiteListModel.class, GET, getApiURL("1/shikuchousonWhitelist", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * POST: プッシュ通知地区設定
     */
    public ModelRequest<VoidModel> editPushTiku(ModelResponseListener<VoidModel> listener, Area area, String keyword, EditMode mode) {
        // One call carries one keyword and one EditMode for the area's whitelist.
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/shikuchousonWhitelistEdit"), listener);
        WhiteListEditModel model = new WhiteListEditModel();
        model.keyword = keyword;
        model.mode = mode;
        model.shikuchousonId = area.getShikuchousonId();
        // JUnit Assert throws AssertionFailedError when valid() is false; the request already
        // exists at that point but has not been added, so a failing model leaves nothing in
        // getApiRequests().
        Assert.assertTrue(model.valid());
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * GET: 地域に所属するグループの一覧を取得する
     */
    public ModelRequest<AreaGroupList> getGroupList(Area area, ModelResponseListener<AreaGroupList> listener) {
        Map<String, String> params = newArgumetns();
        params.put("shikuchouson_id", area.getShikuchousonId());
        // The user post is sent as the result of name() on the area's user post, alongside the
        // area id.
        params.put("user_post", area.getUserPost().name());

        ModelRequest<AreaGroupList> result = new ModelRequest<AreaGroupList>(this, AreaGroupList.class, GET, getApiURL("1/areagrouplist", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * POST: グループに参加する
     */
    public ModelRequest<AreaGroupList> joinGroup(ModelResponseListener<AreaGroupList> listener, GroupRequestModel entry) {
        // Both join methods post a GroupRequestModel to the same 1/joingroup endpoint, and here
        // the response is read as AreaGroupList.
        ModelRequest<AreaGroupList> result = new ModelRequest<AreaGroupList>(this, AreaGroupList.class, POST, getApiURL("1/joingroup"), listener);
        result.setPostModel(entry);
        getApiRequests().add(result);
        return result;
    }

    /**
     * グループのシークレット招待から参加申請を行う
     */
    public ModelRequest<GroupInvitationResultModel> joinGroupFromInvite(ModelResponseListener<GroupInvitationResultModel> listener, GroupRequestModel entry) {
        // The endpoint and body are the same as in joinGroup; only the response class differs,
        // here GroupInvitationResultModel.
        ModelRequest<GroupInvitationResultModel> result = new ModelRequest<GroupInvitationResultModel>(this, GroupInvitationResultModel.class, POST, getApiURL("1/joingroup"), listener);
        result.setPostModel(entry);
        getApiRequests().add(result);
        return result;
    }

    /**
     * グループの詳細情報を取得する
     */
    public ModelRequest<GroupDetailModel> getGroupDetail(ModelResponseListener<GroupDetailModel> listener, String groupId) {
        // Only group_id is sent, and the id string is passed through without checks.
        Map<String, String> params = newArgumetns();
        params.put("group_id", groupId);
        ModelRequest<GroupDetailModel> result = new ModelRequest<GroupDetailModel>(this, GroupDetailModel.class, GET, getApiURL("1/detailgroup", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * スケジュールを取得する
     */
    public ModelRequest<ScheduleModel[]> listSchedules(ModelResponseListener<ScheduleModel[]> listener, String groupId, Date date) {
        // These parameters are built into the URL even though the request below uses POST.
        Map<String, String> params = newArgumetns();
        params.put("group_id", groupId);
        // A null date leaves the date parameter out entirely.
        if (date != null) {
            // The value is epoch milliseconds plus one, so a Date at 1000 ms is sent as "1001".
            params.put("date", String.valueOf(date.getTime() + 1));
        }
        // The response class is an array type, so the listener receives ScheduleModel[]; no post
        // model is set, so the parameters travel only in the URL.
        ModelRequest<ScheduleModel[]> result = new ModelRequest<ScheduleModel[]>(this, ScheduleModel[].class, POST, getApiURL("1/schedulelist", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * スケジュールを開封する
     */
    public ModelRequest<VoidModel> openSchedule(ModelResponseListener<VoidModel> listener, ScheduleModel schedule) {
        // Only the schedule's uniqueId is sent, as a URL parameter; no other field of the
        // ScheduleModel leaves the device.
        Map<String, String> params = newArgumetns();
        params.put("uniqueId", schedule.uniqueId);
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, GET, getApiURL("1/openSchedule", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * スケジュールを複製する
     */
    public ModelRequest<VoidModel> copySchedule(ModelResponseListener<VoidModel> listener, ScheduleModel schedule) {
        // The parameters are the same as in openSchedule, but the request goes to 1/copySchedule.
        Map<String, String> params = newArgumetns();
        params.put("uniqueId", schedule.uniqueId);
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, GET, getApiURL("1/copySchedule", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * スケジュールを入力する
     */
    public ModelRequest<VoidModel> makeSchedule(ModelResponseListener<VoidModel> listener, ScheduleModel schedule, String groupdId) {
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/makeschedule"), listener);

        // The whole ScheduleModel is wrapped together with the group id in a ScheduleMakeModel
        // body.
        ScheduleMakeModel model = new ScheduleMakeModel();
        model.schedule = schedule;
        // The model field is spelled groupdId, and the method parameter carries the same spelling.
        model.groupdId = groupdId;
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * 回答可能スケジュールを作成する
     */
    public ModelRequest<VoidModel> makeReponseSchedule(ModelResponseListener<VoidModel> listener, ScheduleModel schedule, String groupId) {
        // The body is built the same way as in makeSchedule; only the endpoint differs,
        // 1/makeresponseschedule.
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/makeresponseschedule"), listener);

        ScheduleMakeModel model = new ScheduleMakeModel();
        model.schedule = schedule;
        model.groupdId = groupId;
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * スケジュールを削除する
     */
    public ModelRequest<VoidModel> deleteSchedule(ModelResponseListener<VoidModel> listener, ScheduleModel schedule) {
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/deleteschedule"), listener);

        // Here uniqueId is posted in a UniqueIdModel body, while openSchedule and copySchedule
        // pass it in the URL.
        UniqueIdModel model = new UniqueIdModel();
        model.uniqueId = schedule.uniqueId;

        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * 出席回答を行う
     */
    public ModelRequest<VoidModel> answerSchedule(ModelResponseListener<VoidModel> listener, String uniqueId, String answer) {
        // The method takes raw uniqueId and answer strings rather than a ScheduleModel, and the
        // answer text is sent unchanged.
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/schedulereply"), listener);

        ScheduleReplyModel entry = new ScheduleReplyModel();
        entry.uniqueId = uniqueId;
        entry.answer = answer;
        result.setPostModel(entry);
        getApiRequests().add(result);
        return result;
    }

    /**
     * 回答を表示する
     */
    public ModelRequest<ScheduleAnswerListModel> answerList(ModelResponseListener<ScheduleAnswerListModel> listener, String uniqueId) {
        Map<String, String> params = newArgumetns();
        params.put("uniqueId", uniqueId);
        // As with listSchedules, this is a POST request whose only parameter, uniqueId, is in the
        // URL, and no body is set.
        ModelRequest<ScheduleAnswerListModel> result = new ModelRequest<ScheduleAnswerListModel>(this, ScheduleAnswerListModel.class, POST, getApiURL("1/listReplySchedule", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * 加入するユーザーを承認する
     */
    public ModelRequest<VoidModel> accesptGroupMember(ModelResponseListener<VoidModel> listener, String groupId, String userId) {
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/acceptgroup"), listener);

        // The group id and user id are posted together as one GroupMemberSelectionModel.
        GroupMemberSelectionModel model = new GroupMemberSelectionModel();
        model.groupId = groupId;
        model.userId = userId;
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * グループ参加のリクエストをキャンセルする
     */
    public ModelRequest<VoidModel> kickGroupMember(ModelResponseListener<VoidModel> listener, String groupId, String userId) {
        // The GroupMemberSelectionModel body is built the same way as in accesptGroupMember, but
        // it is sent to 1/bangroup.
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/bangroup"), listener);

        GroupMemberSelectionModel model = new GroupMemberSelectionModel();
        model.groupId = groupId;
        model.userId = userId;
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * 安否確認を通知する
     */
    public ModelRequest<VoidModel> sendAnpiMessage(ModelResponseListener<VoidModel> listener, AnpiCheckModel model) {
        // Validation runs before the request is created, so an invalid model throws and no request
        // is built or added.
        Assert.assertTrue(model.valid());
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/sendanpicheck"), listener);
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * 火災通報を行う
     */
    public ModelRequest<FireMessageModel> sendFireMessage(ModelResponseListener<FireMessageModel> listener, FireMessageModel model) {
        // valid() is checked only when extinguish is false; when extinguish is true, the model is
        // posted without that check.
        if (model.extinguish == false) {
            Assert.assertTrue(model.valid());
        }
        // The response is parsed as FireMessageModel, the same type as the body being sent.
        ModelRequest<FireMessageModel> result = new ModelRequest<FireMessageModel>(this, FireMessageModel.class, POST, getApiURL("1/sendfirenotice"), listener);
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

    /**
     * GET: グループの招待URLを取得する
     */
    public ModelRequest<GroupInvitationModel> inviteGroup(ModelResponseListener<GroupInvitationModel> listener, String groupId) {
        Map<String, String> params = newArgumetns();
        params.put("group_id", groupId);
        // The group id goes in the URL, and the reply is read as a GroupInvitationModel.
        ModelRequest<GroupInvitationModel> result = new ModelRequest<GroupInvitationModel>(this, GroupInvitationModel.class, GET, getApiURL("1/invitegroup", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * グループの作成リクエスト
     */
    public ModelRequest<VoidModel> createGroup(ModelResponseListener<VoidModel> listener, GroupCreateModel entry) {
        // The GroupCreateModel is posted exactly as given, with no validation here.
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/makegroup"), listener);
        result.setPostModel(entry);
        getApiRequests().add(result);
        return result;
    }

    /**
     * 地域の詳細情報を取得する
     */
    public ModelRequest<AreaInfoModel> getInformation(ModelResponseListener<AreaInfoModel> listener, String shikuchousonId) {
        Map<String, String> params = newArgumetns();
        // The method takes a raw area id string rather than an Area and sends it as
        // shikuchouson_id.
        params.put("shikuchouson_id", shikuchousonId);
        ModelRequest<AreaInfoModel> result = new ModelRequest<AreaInfoModel>(this, AreaInfoModel.class, GET, getApiURL("1/shikuchousoninfo", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * The parameter keys here are shikuchousonId and postType, whereas getGroupList sends
     * shikuchouson_id and user_post.
     */
    public ModelRequest<AreaSummaryModel> updataCityInfo(ModelResponseListener<AreaSummaryModel> listener, String cityId, UserPostType postType) {
        // The parameters start from a new empty HashMap instead of newArgumetns(), so anything
        // newArgumetns() puts into its maps is absent from this URL.
        Map<String, String> params = new HashMap<String, String>();
        params.put("shikuchousonId", cityId);
        // postType is sent through toString(), while getGroupList uses name() for its user post
        // value.
        params.put("postType", postType.toString());
        ModelRequest<AreaSummaryModel> result = new ModelRequest<AreaSummaryModel>(this, AreaSummaryModel.class, GET, getApiURL("1/updatecity", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * ログアウト
     */
    public ModelRequest<VoidModel> logout(ModelResponseListener<VoidModel> listener, String accessToken) {
        // Like updataCityInfo, this starts from a plain HashMap, and the access token is passed
        // explicitly as a URL parameter.
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken);
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, GET, getApiURL("1/logout", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * グループのプッシュ地区を取得する
     */
    public ModelRequest<GroupWhiteListModel> getPushGroupTikuList(ModelResponseListener<GroupWhiteListModel> listener, GroupSummaryModel group) {
        Map<String, String> params = newArgumetns();
        // The group's uniqueId is what is sent as group_id.
        params.put("group_id", group.uniqueId);
        ModelRequest<GroupWhiteListModel> result = new ModelRequest<GroupWhiteListModel>(this, GroupWhiteListModel.class, GET, getApiURL("1/groupWhitelist", params), listener);
        getApiRequests().add(result);
        return result;
    }

    /**
     * グループのプッシュ地区を設定する
     */
    public ModelRequest<VoidModel> editGroupPushTiku(ModelResponseListener<VoidModel> listener, GroupSummaryModel group, String tiku, EditMode mode) {
        ModelRequest<VoidModel> result = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/groupWhitelistEdit"), listener);
        GroupWhiteListEditModel model = new GroupWhiteListEditModel();
        model.keyword = tiku;
        model.mode = mode;
        // This mirrors editPushTiku for a group: the tiku string becomes keyword, and the group's
        // uniqueId becomes groupId.
        model.groupId = group.uniqueId;
        // As in editPushTiku, a failing valid() throws after the request is built but before it is
        // added to getApiRequests().
        Assert.assertTrue(model.valid());
        result.setPostModel(model);
        getApiRequests().add(result);
        return result;
    }

}

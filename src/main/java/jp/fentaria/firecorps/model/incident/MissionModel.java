/*
 * Mission view of an incident for the field screen: location, alert circles, status, the response
 * prompt that was pushed, and each member's latest state in persons. valid() checks every alert
 * circle, checks the pushed response only when present, and requires the id, date, status and
 * persons list. findUser looks a member up by id. makeReply rebuilds that member's reply by
 * matching their last message against one of the pushed answer choices.
 */
package jp.fentaria.firecorps.model.incident;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.fentaria.firecorps.model.Model;

public class MissionModel extends Model {

	public String uniqueId; //イベントを指定する地点情報のユニークID

	//フィールド表示関連
	public Date updatedDate = new Date();//（サーバーの？）イベント更新時刻
	public double latitude; //イベントの緯度
	public double longitude; //イベントの経度
	/**
	 * Each instance gets its own fresh list of two circles from getFireAlertArea, so edits to one
	 * mission's circles do not affect another's.
	 */
	public List<AlertCircleModel> alertArea = getFireAlertArea();
	public String fullLocationName;
	public String parsedLocationName;
	public String pureParsedAddress;
	public String member;
	public String answerMember;
	public boolean adView;
	public boolean distribution; //出動したかしてないか

	public IncidentStatus status;
	public IncidentResponseModel pushedResponse;
	public List<MissionUserInfomationModel> persons;

	public boolean reliability = false;
	public boolean navi = false; //ナビ付け先

	@Override
	public boolean valid() {

		if (this.alertArea == null){
			return false;
		}
		// Every circle must have a positive radius; a null element in the list would throw
		// NullPointerException here.
		for (AlertCircleModel circle: this.alertArea){
			if (!circle.valid()) {
				return false;
			}
		}
		if (pushedResponse != null) {
			if (!pushedResponse.valid()) {
				return false;
			}
		}
		if (isEmpty(uniqueId)
				|| updatedDate == null
				|| status == null
				|| persons == null
				) {
			return false;
		}
		return true;
	}

	public static MissionUserInfomationModel findUser(MissionModel model, String userId) {
		if (model != null && model.persons != null) {
			for (MissionUserInfomationModel user : model.persons) {
				// userId is dereferenced, so it must be non-null; the first match wins, and null
				// comes back when model, persons or a match is missing.
				if (userId.equals(user.userId)) {
					return user;
				}
			}
		}
		return null;
	}

	/**
	 * ユーザーの最後の回答から返信を作る
	 * @param missionModel 情報源
	 */
	public static MissionReplyModel makeReply(MissionModel missionModel,
	                                          MissionUserInfomationModel user) {
		if (missionModel.pushedResponse == null || user == null) {
			return null;
		}
		IncidentResponseModel.IncidentAnswerModel answer = null;
		// With no break, the last choice with matching text wins. For example, a message equal to
		// the fire prompt's third choice yields that choice, with priority 1.
		for (IncidentResponseModel.IncidentAnswerModel checkModel : missionModel.pushedResponse.requests) {
			if (checkModel.answer.equals(user.message)) {
				answer = checkModel;
			}
		}
		if (answer == null) {
			return null;
		}
		MissionReplyModel reply = new MissionReplyModel();
		reply.uniqueId = missionModel.uniqueId;
		reply.answer = answer;
		reply.selfLocation = user.loc;
		return reply;
	}

	public static List<AlertCircleModel> getFireAlertArea(){
		List<AlertCircleModel> circleList = new ArrayList<> ();

		AlertCircleModel circle1 = new AlertCircleModel();
		// An inner circle of radius 100 and an outer one of 200, both red (255, 0, 0) at alpha 64,
		// overriding AlertCircleModel's green defaults.
		circle1.radius = 100;
		circle1.a = 64;
		circle1.r = 255;
		circle1.g = 0;
		circle1.b = 0;
		circleList.add(circle1);

		AlertCircleModel circle2 = new AlertCircleModel();
		circle2.radius = 200;
		circle2.a = 64;
		circle2.r = 255;
		circle2.g = 0;
		circle2.b = 0;
		circleList.add(circle2);

		return circleList;
	}

	@Deprecated
	public static MissionModel getDummy() {
		MissionModel model = new MissionModel();
		model.parsedLocationName = "東京都文京区本郷 春日通り付近";
		model.status = IncidentStatus.UNSOLVED;
		model.uniqueId = UUID.randomUUID().toString();
		model.persons = MissionUserInfomationModel.getTestUsers();
		return model;
	}
}

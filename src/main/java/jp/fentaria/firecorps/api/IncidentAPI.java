/*
 * Client for incident and mission endpoints built on BaseAPI. Each method builds query arguments
 * or a posted model, creates a ModelRequest with the expected response class and HTTP method, and
 * adds it to the shared queue. It then returns the request so the caller can keep or cancel it,
 * and results arrive through the given listener.
 */
package jp.fentaria.firecorps.api;

import android.content.Context;

import java.util.Date;
import java.util.Map;

import jp.fentaria.firecorps.api.request.ModelRequest;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.model.push.IncidentPushModel;

import junit.framework.Assert;

/**
 * Mission関係のAPIを扱う。
 */
public class IncidentAPI extends BaseAPI {

	public IncidentAPI(Context context, Setting setting) {
		super(context, setting);
	}

	/**
	 * 履歴の一覧を取得する。
	 * @param listener
	 * @return
	 */
	public ModelRequest<IncidentModel[]> getHistories(ModelResponseListener<IncidentModel[]> listener, Date date) {
		Map<String, String> args = newArgumetns();
		// With a null date no argument is added and the URL is plain "1/histories". A date whose
		// getTime() is 1000 sends date=1001.
		if(date != null) {
			// 指定日時の1ms後を送る
			args.put("date", String.valueOf(date.getTime() + 1L));
		}

		// Passing IncidentModel[].class makes the request parse the response as an array of
		// incidents.
		ModelRequest<IncidentModel[]> req = new ModelRequest<IncidentModel[]>(this, IncidentModel[].class, GET, getApiURL("1/histories", args), listener);
		getApiRequests().add(req);
		return req;
	}

	/**
	 * ミッションに対する応答を送信する。
	 * @param listener
	 * @param reply
	 * @return
	 */
	public ModelRequest<MissionModel> replyMission(ModelResponseListener<MissionModel> listener, MissionReplyModel reply) {
		// This runs only when an answer exists and it declines GPS. In that case any selfLocation
		// already on the reply is replaced by an empty location flagged as inaccurate. With a null
		// answer the location is left as it is.
		if(reply.answer != null && !reply.answer.sendGps) {
			// GPSを送らない場合は、不正確な位置として送る
			reply.selfLocation = new LocationModel();
			reply.selfLocation.inaccuracy = true;
		}

		// junit's assertTrue throws AssertionFailedError when the reply is invalid, before any
		// request is created or queued.
		Assert.assertTrue(reply.valid());
		ModelRequest<MissionModel> req = new ModelRequest<MissionModel>(this, MissionModel.class, POST, getApiURL("1/missionreply"), listener);
		// The reply object, as changed above, is attached as the POST model for "1/missionreply".
		req.setPostModel(reply);
		this.getApiRequests().add(req);
		return req;
	}

	/**
	 * インシデントの状態を変更する。
	 * @param listener
	 * @return
	 */
	public ModelRequest<VoidModel> debugIncidentStatusChange(ModelResponseListener<VoidModel> listener, String incidentId, IncidentStatus status) {
		Map<String, String> args = newArgumetns();
		args.put("incidentId", incidentId);
		// name() sends the enum constant's name, and both values go into the URL unescaped.
		args.put("status", status.name());

		ModelRequest<VoidModel> req = new ModelRequest<VoidModel>(this, VoidModel.class, GET, getApiURL("1/extinguished", args), listener);
		getApiRequests().add(req);
		return req;
	}

	/**
	 * Push APIを呼び出す。
	 * @param listener
	 * @param uuid        16進数のID文字列。
	 * @return
	 */
	public ModelRequest<IncidentPushModel> pushAPI(ModelResponseListener<IncidentPushModel> listener, String uuid) {
		// The hex id is converted to a decimal string, so "1f" sends id=31. parseInt throws
		// NumberFormatException for non-hex text or for values outside the int range, such as
		// "80000000", and it accepts a leading '-'.
		String id = "" + Integer.parseInt(uuid, 16);
		Map<String, String> args = newArgumetns();
		args.put("id", id);

		ModelRequest<IncidentPushModel> req = new ModelRequest<IncidentPushModel>(this, IncidentPushModel.class, GET, getApiURL("1/incident", args), listener);
		getApiRequests().add(req);
		return req;
	}
}

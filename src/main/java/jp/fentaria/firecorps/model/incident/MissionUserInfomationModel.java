/*
 * Extends the user detail record with a member's mission state: last location, the times of the
 * last GPS update and the last answer, and the text of that answer. valid() adds a non-empty
 * message to the parent's checks. The deprecated getTestUsers builds ten sample members and fills
 * each one with random state from randomMissionResp, drawn from the fire response prompt.
 */
package jp.fentaria.firecorps.model.incident;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;

public class MissionUserInfomationModel extends UserDetailModel {
	public LocationModel loc;
	public Date modifiedGpsDate; //最終GPS位置情報更新時間
	public Date modifiedAnswerDate; //最終回答更新時間
	public String message; //最後に行った行動・リクエスト名

	@Override
	public boolean valid() {
		if (!super.valid()) {
			return false;
		}
		if (isEmpty(message)) {
			return false;
		}
		return true;
	}

	private static void randomMissionResp(MissionUserInfomationModel info, IncidentResponseModel response) {
		Random r = new Random();
		// The remainder mod 3 600 000 is made non-negative by Math.abs, giving 0 to 3 599 999 ms,
		// so each date falls within the last hour.
		info.modifiedAnswerDate = new Date(System.currentTimeMillis() - Math.abs(r.nextInt() % (60 * 60 * 1000)));
		info.modifiedGpsDate = new Date(System.currentTimeMillis() - Math.abs(r.nextInt() % (60 * 60 * 1000)));
		// Picks one of the fire prompt's four answer texts as the last message, so makeReply can
		// match it for these samples.
		info.message = response.requests.get(Math.abs(r.nextInt()) % response.requests.size()).answer;
		info.loc = new LocationModel();
		// Adds 0 to 0.001 degrees to fixed base coordinates, so every sample lands in one small
		// square.
		info.loc.latitude = r.nextDouble() / 1000 + 35.707;
		info.loc.longitude = r.nextDouble() / 1000 + 139.76 ;
		// nextInt(10) < 2 marks about 2 in 10 sample locations as inaccurate.
		if (r.nextInt(10) < 2) {
			info.loc.inaccuracy = true;
		}
	}

	@Deprecated
	public static List<MissionUserInfomationModel> getTestUsers() {
		IncidentResponseModel response = IncidentResponseModel.getFireResponse();
		List<MissionUserInfomationModel> list = new ArrayList<>();

		MissionUserInfomationModel info = new MissionUserInfomationModel();
		info.userId = "takeru.shirogane";
		info.name = "白銀武";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "takayuki.narumi";
		info.name = "鳴海孝之";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "taira.shinji";
		info.name = "平慎二";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "alfred.walken";
		info.name = "Alfred Walken";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "hibiki.tasunami";
		info.name = "龍浪 響";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "ikaruga";
		info.name = "斑鳩";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "yoroi.sakon";
		info.name = "鎧衣左近";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "yuuya.bridges";
		info.name = "Yuuya Bridges";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "naoki.hanzawa";
		info.name = "半沢直樹";
		randomMissionResp(info, response);
		list.add(info);

		info = new MissionUserInfomationModel();
		info.userId = "genji.masahiko";
		info.name = "源氏雅彦";
		randomMissionResp(info, response);
		list.add(info);

		return list;
	}
}

/*
 * Pairs a uniqueId with per-person answer records; valid() checks only uniqueId, so persons may be
 * null or empty.
 */
package jp.fentaria.firecorps.model.group;

import java.util.List;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;

public class ScheduleAnswerListModel extends Model {
	public String uniqueId;
	public List<MissionUserInfomationModel> persons;
	@Override
	public boolean valid() {
		return !isEmpty(uniqueId);
	}
}

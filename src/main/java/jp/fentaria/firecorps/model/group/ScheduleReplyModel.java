/*
 * One reply to a schedule, valid whenever uniqueId passes isEmpty; answer itself is never checked.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.Model;

public class ScheduleReplyModel extends Model {
	public String uniqueId;
	public String answer;
	@Override
	public boolean valid() {
		return !isEmpty (uniqueId);
	}
}

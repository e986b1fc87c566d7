/*
 * Push payload for a schedule within a group; only the schedule is checked, so groupId may be
 * empty or null.
 */
package jp.fentaria.firecorps.model.push;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;

public class SchedulePushModel extends Model {

    public ScheduleModel schedule;

    public String groupId;

    @Override
    public boolean valid() {
        if (schedule == null || !schedule.valid()) {
            return false;
        }
        return true;
    }
}

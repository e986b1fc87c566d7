/*
 * Request pairing a group id with a new schedule; it is valid only when the id is non-empty and
 * the schedule passes validCreate rather than the stricter valid.
 */
package jp.fentaria.firecorps.model.calendar;

import jp.fentaria.firecorps.model.Model;

public class ScheduleMakeModel extends Model {
    public String groupdId;
    public ScheduleModel schedule;


    @Override
    public boolean valid() {
        if (isEmpty(groupdId)) return false;
        if (schedule == null || !schedule.validCreate()) return false;
        return true;
    }

}

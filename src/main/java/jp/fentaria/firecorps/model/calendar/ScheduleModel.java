/*
 * Schedule entry with an author, a title, start and end DateModels and several state flags. Two
 * checks exist: valid is for a stored entry and needs an id, a valid author and a title length
 * within TITLE_MAX_LENGTH; validCreate is for a new entry and needs only a non-empty title and
 * well-formed dates in order.
 */
package jp.fentaria.firecorps.model.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.UserInputValidation;
import jp.fentaria.firecorps.model.user.UserDetailModel;

public class ScheduleModel extends Model {

    public static final int TITLE_MAX_LENGTH = 30;

    public String uniqueId;
    public UserDetailModel author;
    public String groupId;
    public String title;
    public String viewBody;
    public DateModel startDate = new DateModel();
    public DateModel endDate = new DateModel();
    public boolean deleted = false;
    public boolean allDay = false;
    public boolean notDay = false;

    public String place;
    public String member;
    public String extra;
    public String answermember;
    public boolean answered = false;

    public boolean opened = false;
    public boolean copied = false;
    public List<String> answers = new ArrayList<>();
    public Date createDate;

    @Override
    public boolean valid() {
        if (isEmpty(uniqueId)) return false;
        if (author == null || !author.valid()) return false;
        if (!UserInputValidation.validLength(title, 1, TITLE_MAX_LENGTH)) return false;
        if (startDate == null || !startDate.valid()) return false;
        if (endDate == null || !endDate.valid()) return false;
        return true;
    }

    public boolean validCreate(){

        // The order test runs before the field checks, so toDate may receive out-of-range fields,
        // which Date normalises; the later valid calls still reject them. An end equal to the
        // start passes, because only a strictly earlier end fails.
        if(startDate!=null && endDate!=null){
            Date s = DateModel.toDate(startDate);
            Date e = DateModel.toDate(endDate);
            if(e.getTime()< s.getTime()) return false;
        }

        // Only emptiness is tested here, so a title longer than TITLE_MAX_LENGTH passes
        // validCreate although valid would reject it.
        if (isEmpty(title)) return false;
        if (startDate == null || !startDate.valid()) return false;
        if (endDate == null || !endDate.valid()) return false;
        return true;
    }
}

/*
 * Stand-in for the app's back-end server: the group schedules (AreaAPI): makeschedule,
 * makeresponseschedule, schedulelist (all, or the changes since a date with deletions as tombstones
 * deleted:true), openSchedule, copySchedule, deleteschedule, schedulereply, listReplySchedule. Per
 * member it keeps opened / copied / the answer; a new schedule is pushed (SCHEDULE, through
 * PushEndpoints.Pushes) to the group's other members.
 * A group's members are those GroupEndpoints keeps; only they reach its schedules.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.fentaria.firecorps.model.PermissionType;
import jp.fentaria.firecorps.model.UniqueIdModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleMakeModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupStatus;
import jp.fentaria.firecorps.model.group.ScheduleAnswerListModel;
import jp.fentaria.firecorps.model.group.ScheduleReplyModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.model.push.PushType;
import jp.fentaria.firecorps.model.push.SchedulePushModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;

public class ScheduleEndpoints implements Endpoints {

    /** One member's answer to a schedule. */
    static class Answer {
        final String text;
        final Date date;

        Answer(String text, Date date) {
            this.text = text;
            this.date = date;
        }
    }

    /** One schedule: what its author sent, what the server added, and what each member did with it. */
    static class Schedule {
        final ScheduleModel model;
        final String groupId;
        /** Last change (made, opened, copied, answered, deleted), server time in ms. */
        long modified;
        boolean deleted;
        final Set<String> opened = new LinkedHashSet<>();
        final Set<String> copied = new LinkedHashSet<>();
        /** member id → answer, in the order first answered. */
        final Map<String, Answer> answers = new LinkedHashMap<>();

        Schedule(ScheduleModel model, String groupId) {
            this.model = model;
            this.groupId = groupId;
        }
    }

    /** Everything this file keeps. */
    public static class Schedules {
        final Map<String, Schedule> byId = new LinkedHashMap<>();
        int made;
    }

    @Override
    public void register(StubServer server) {
        server.api("makeschedule", ex -> make(ex, false));
        server.api("makeresponseschedule", ex -> make(ex, true));
        server.api("schedulelist", ScheduleEndpoints::list);
        server.api("openSchedule", ex -> mark(ex, true));
        server.api("copySchedule", ex -> mark(ex, false));
        server.api("deleteschedule", ScheduleEndpoints::delete);
        server.api("schedulereply", ScheduleEndpoints::reply);
        server.api("listReplySchedule", ScheduleEndpoints::replies);
    }

    /** The group's member ids (none for an unknown group). */
    static Set<String> members(State state, String groupId) {
        GroupEndpoints.Group g = groupId == null ? null : state.part(GroupEndpoints.Groups.class).byId.get(groupId);
        return g != null ? g.members.keySet() : Set.of();
    }

    /** The logged-in member of the group, or GROUP_NO_PERMISSION. */
    static Account member(Exchange ex, String groupId) {
        Account a = ex.login();
        if (!members(ex.state, groupId).contains(a.id)) {
            throw ApiError.of(ErrorType.GROUP_NO_PERMISSION, "この予定").detail(a.id + " is not in group " + groupId);
        }
        return a;
    }

    /**
     * The live schedule the member's group holds, or GROUP_NO_PERMISSION (the app shows its text and
     * closes the screen) when it is gone or not the member's group's.
     */
    static Schedule schedule(Exchange ex, Account a, String uniqueId) {
        Schedules s = ex.state.part(Schedules.class);
        Schedule found = uniqueId == null ? null : s.byId.get(uniqueId);
        if (found == null || found.deleted) {
            throw new ApiError(ErrorType.GROUP_NO_PERMISSION, "この予定は削除されています。", false, 400, "no schedule " + uniqueId);
        }
        if (!members(ex.state, found.groupId).contains(a.id)) {
            throw ApiError.of(ErrorType.GROUP_NO_PERMISSION, "この予定").detail(a.id + " is not in group " + found.groupId);
        }
        return found;
    }

    /**
     * POST ScheduleMakeModel {groupdId, schedule} → {}. The server adds the id, author, group,
     * creation date, the body text pushes show, and keeps the non-empty answers (one at least for
     * makeresponseschedule, none for makeschedule).
     */
    static Object make(Exchange ex, boolean withAnswers) {
        ScheduleMakeModel r = ex.body(ScheduleMakeModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("makeschedule: groupdId and a schedule with a title and dates, end not before start");
        }
        Account a = member(ex, r.groupdId);
        ScheduleModel m = r.schedule;
        Exchange.rejectEmoji(m.title, m.extra, m.place);
        List<String> answers = new ArrayList<>();
        for (String s : m.answers != null ? m.answers : new ArrayList<String>()) {
            if (s != null && !s.trim().isEmpty()) {
                Exchange.rejectEmoji(s);
                answers.add(s.trim());
            }
        }
        if (m.title.length() > ScheduleModel.TITLE_MAX_LENGTH) {
            // MODEL_NOT_RECEIVED: the app shows the text as it is (UNKNOWN would show its own).
            throw new ApiError(ErrorType.MODEL_NOT_RECEIVED, "予定の件名は" + ScheduleModel.TITLE_MAX_LENGTH + "文字以内にしてください。",
                    false, 400, "title longer than " + ScheduleModel.TITLE_MAX_LENGTH);
        }
        if (withAnswers && answers.isEmpty()) {
            throw ApiError.invalid("makeresponseschedule: no answer");
        }
        Schedules s = ex.state.part(Schedules.class);
        ScheduleModel kept = new ScheduleModel();
        kept.uniqueId = "sch" + (++s.made);
        kept.author = ex.state.userDetail(a);
        kept.groupId = r.groupdId;
        kept.title = m.title;
        kept.extra = m.extra;
        kept.place = m.place;
        kept.startDate = m.startDate;
        kept.endDate = m.endDate;
        kept.allDay = m.allDay;
        kept.notDay = m.notDay;
        kept.answers = withAnswers ? answers : new ArrayList<>();
        kept.createDate = new Date();
        kept.viewBody = body(kept);
        Schedule added = new Schedule(kept, r.groupdId);
        added.modified = kept.createDate.getTime();
        s.byId.put(kept.uniqueId, added);

        PushEndpoints.Pushes pushes = ex.state.part(PushEndpoints.Pushes.class);
        for (String id : members(ex.state, r.groupdId)) {
            Account to = ex.state.account(id);
            if (to != null && !to.id.equals(a.id)) {
                SchedulePushModel push = new SchedulePushModel();
                push.schedule = view(ex, added, to);
                push.groupId = r.groupdId;
                pushes.send(to, PushType.SCHEDULE, push);
            }
        }
        return new VoidModel();
    }

    /** The text a push or mail shows for the schedule: when, where, notes, who. */
    static String body(ScheduleModel m) {
        StringBuilder b = new StringBuilder();
        if (m.notDay) {
            b.append("日時：未定");
        } else if (m.allDay) {
            b.append(String.format("日時：%d/%d/%d〜%d/%d/%d（終日）", m.startDate.year, m.startDate.month, m.startDate.day,
                    m.endDate.year, m.endDate.month, m.endDate.day));
        } else {
            b.append("日時：").append(when(m.startDate)).append("〜").append(when(m.endDate));
        }
        if (m.place != null && !m.place.isEmpty()) {
            b.append("\n場所：").append(m.place);
        }
        if (m.extra != null && !m.extra.isEmpty()) {
            b.append("\n備考：").append(m.extra);
        }
        b.append("\n登録者：").append(m.author.name);
        return b.toString();
    }

    static String when(DateModel d) {
        return String.format("%d/%d/%d %02d:%02d", d.year, d.month, d.day, d.hour, d.minute);
    }

    /** The schedule as this member sees it: its own flags, the counts of now. */
    static ScheduleModel view(Exchange ex, Schedule s, Account to) {
        ScheduleModel v;
        try {
            v = StubServer.MAPPER.readValue(StubServer.MAPPER.writeValueAsBytes(s.model), ScheduleModel.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        v.deleted = s.deleted;
        v.opened = s.opened.contains(to.id);
        v.copied = s.copied.contains(to.id);
        v.answered = s.answers.containsKey(to.id);
        v.member = String.valueOf(members(ex.state, s.groupId).size());
        v.answermember = String.valueOf(s.answers.size());
        return v;
    }

    /**
     * POST ?group_id[&date=ms] (no body) → the group's live schedules; with date, those made or
     * changed at or after it, deletions included as deleted:true.
     */
    static Object list(Exchange ex) {
        String groupId = ex.requireParam("group_id");
        Account a = member(ex, groupId);
        Long since = null;
        if (ex.param("date") != null) {
            try {
                since = Long.parseLong(ex.param("date"));
            } catch (NumberFormatException e) {
                throw ApiError.invalid("schedulelist: date " + ex.param("date") + " is no number");
            }
        }
        List<ScheduleModel> out = new ArrayList<>();
        for (Schedule s : ex.state.part(Schedules.class).byId.values()) {
            if (!s.groupId.equals(groupId)) {
                continue;
            }
            if (since == null ? !s.deleted : s.modified >= since) {
                out.add(view(ex, s, a));
            }
        }
        return out.toArray(new ScheduleModel[0]);
    }

    /** GET ?uniqueId → {}: the member opened (or copied to the calendar) the schedule. */
    static Object mark(Exchange ex, boolean open) {
        Account a = ex.login();
        Schedule s = schedule(ex, a, ex.requireParam("uniqueId"));
        if ((open ? s.opened : s.copied).add(a.id)) {
            s.modified = System.currentTimeMillis();
        }
        return new VoidModel();
    }

    /** POST UniqueIdModel → {}: the schedule is gone; later change lists report it deleted. */
    static Object delete(Exchange ex) {
        Account a = ex.login();
        UniqueIdModel r = ex.body(UniqueIdModel.class);
        Schedule s = schedule(ex, a, r.uniqueId);
        s.deleted = true;
        s.modified = System.currentTimeMillis();
        return new VoidModel();
    }

    /** POST ScheduleReplyModel {uniqueId, answer} → {}: the member's answer, one of the schedule's, replaces any earlier one. */
    static Object reply(Exchange ex) {
        Account a = ex.login();
        ScheduleReplyModel r = ex.body(ScheduleReplyModel.class);
        Schedule s = schedule(ex, a, r.uniqueId);
        if (r.answer == null || !s.model.answers.contains(r.answer)) {
            throw ApiError.invalid("schedulereply: \"" + r.answer + "\" is none of " + s.model.answers);
        }
        Answer before = s.answers.get(a.id);
        Date now = new Date();
        if (before == null || !before.text.equals(r.answer)) {
            s.answers.put(a.id, new Answer(r.answer, now));
        }
        s.modified = now.getTime();
        return new VoidModel();
    }

    /** POST ?uniqueId (no body) → who answered what and when, oldest answer first. */
    static Object replies(Exchange ex) {
        Account a = ex.login();
        Schedule s = schedule(ex, a, ex.requireParam("uniqueId"));
        ScheduleAnswerListModel r = new ScheduleAnswerListModel();
        r.uniqueId = s.model.uniqueId;
        r.persons = new ArrayList<>();
        for (Map.Entry<String, Answer> e : s.answers.entrySet()) {
            Account who = ex.state.account(e.getKey());
            MissionUserInfomationModel p = new MissionUserInfomationModel();
            p.userId = e.getKey();
            p.name = who != null ? who.name : e.getKey();
            p.message = e.getValue().text;
            p.modifiedAnswerDate = e.getValue().date;
            r.persons.add(p);
        }
        return r;
    }

}

/*
 * Stand-in for the app's back-end server: incidents (fire reports of a group) and their missions.
 *  - 1/sendfirenotice (AreaAPI, FireMessageModel): a fire, training or false-alarm report makes an
 *    incident in the group's municipality (status UNSOLVED, or MISTAKE for a false alarm) with its
 *    first mail and, while open, the reply template, and records the INCIDENT push for every member
 *    of the group; an extinguish report closes the group's newest open fire (FINISHED, a mail, a
 *    finish push), or answers extinguishFailed when there is none. The model is echoed.
 *  - a safety check (GroupEndpoints' sendanpicheck) is an incident of type Anpi for every member of
 *    the group, with its first mail and the safety template, pushed to the members but its sender.
 *  - 1/histories[?date=<ms>] (IncidentAPI): the member's incidents changed at or after date.
 *  - 1/missionreply (IncidentAPI, MissionReplyModel → MissionModel): stores the member's answer (its
 *    time changes only when the answer does) and shared place, while the incident is open; answers
 *    the mission: status, template, counts, and every member who answered with answer, time, place.
 * Mails are kept newest first (the app's headline is mails[0]); every change bumps "modified" so
 * histories hands it on; an UNSOLVED incident untouched for 12 hours reads as FINISHED, as in the app.
 * Replaces AccountEndpoints' empty histories placeholder.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.model.group.FireMessageModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel.IncidentAnswerModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.model.push.IncidentPushModel;
import jp.fentaria.firecorps.model.push.PushType;

public class IncidentEndpoints implements Endpoints {

    /** One member's answer to an incident and the place the member shares. */
    public static class Answer {
        public String text;
        public boolean sendGps;
        public long answered;
        /** The last accurate place, or null (none shared, or the answer shares none). */
        public LocationModel loc;
        public long located;
    }

    /** One incident with its mails, template, members and answers. */
    public static class Incident {
        public String uniqueId;
        public IncidentType type = IncidentType.Fire;
        public IncidentStatus status;
        public boolean training;
        public Municipality municipality;
        public String groupId;
        public String locationText;
        /** The address after the municipality name ("東青梅1丁目2-3"). */
        public String parsedAddress = "";
        public Double lat;
        public Double lng;
        public final List<MailModel> mails = new ArrayList<>();
        public long modified;
        public IncidentResponseModel template;
        public final List<String> members = new ArrayList<>();
        public final Map<String, Answer> answers = new LinkedHashMap<>();

        /** The status as of now: UNSOLVED untouched for 12 hours is FINISHED. */
        IncidentStatus status(long now) {
            if (status == IncidentStatus.UNSOLVED && now - modified > IncidentStatus.INCIDENT_FINISHING_TIME_MS) {
                return IncidentStatus.FINISHED;
            }
            return status;
        }

        void addMail(String title, String message, long now) {
            MailModel mail = new MailModel();
            mail.title = title;
            mail.message = message;
            mail.date = new Date(now);
            mails.add(0, mail);
            modified = now;
        }

        String place() {
            return municipality.name + parsedAddress;
        }

        IncidentModel toModel(String baseUrl, long now) {
            IncidentModel m = new IncidentModel();
            m.uniqueId = uniqueId;
            m.type = type;
            m.status = status(now);
            m.address = municipality.toMapCode(baseUrl);
            m.parsedAddress = parsedAddress;
            m.pureParsedAddress = parsedAddress;
            m.member = String.valueOf(members.size());
            m.answermember = String.valueOf(answers.size());
            m.modified = new Date(modified);
            m.distribution = lat != null && lng != null;
            m.mails = new ArrayList<>(mails);
            m.training = training;
            m.lat = lat;
            m.lng = lng;
            m.navi = !parsedAddress.isEmpty() && !parsedAddress.contains("*");
            return m;
        }

        MissionModel toMission(State state, long now) {
            MissionModel m = new MissionModel();
            m.uniqueId = uniqueId;
            long updated = modified;
            m.persons = new ArrayList<>();
            for (Map.Entry<String, Answer> e : answers.entrySet()) {
                Account a = state.account(e.getKey());
                Answer ans = e.getValue();
                MissionUserInfomationModel p = new MissionUserInfomationModel();
                p.userId = e.getKey();
                p.name = a != null ? a.name : e.getKey();
                p.message = ans.text;
                p.modifiedAnswerDate = new Date(ans.answered);
                p.modifiedGpsDate = new Date(ans.loc != null ? ans.located : ans.answered);
                if (ans.loc != null) {
                    p.loc = ans.loc;
                } else {
                    p.loc = new LocationModel();
                    p.loc.inaccuracy = true;
                }
                m.persons.add(p);
                updated = Math.max(updated, Math.max(ans.answered, ans.located));
            }
            m.updatedDate = new Date(updated);
            m.latitude = lat != null ? lat : 0;
            m.longitude = lng != null ? lng : 0;
            m.fullLocationName = locationText;
            m.parsedLocationName = place();
            m.pureParsedAddress = parsedAddress;
            m.member = String.valueOf(members.size());
            m.answerMember = String.valueOf(answers.size());
            m.distribution = lat != null && lng != null;
            m.status = status(now);
            m.pushedResponse = template;
            m.navi = !parsedAddress.isEmpty() && !parsedAddress.contains("*");
            return m;
        }
    }

    /** Every incident, and a clock that never gives the same millisecond twice. */
    public static class Incidents {
        public final List<Incident> all = new ArrayList<>();
        private long clock;
        private int next = 0x1000;

        long now() {
            clock = Math.max(System.currentTimeMillis(), clock + 1);
            return clock;
        }

        String newId() {
            return Integer.toHexString(next++);
        }

        Incident find(String uniqueId) {
            for (Incident i : all) {
                if (i.uniqueId.equals(uniqueId)) {
                    return i;
                }
            }
            return null;
        }

        /** The group's newest fire report that is still open, or null. */
        Incident openFire(String groupId, long now) {
            Incident found = null;
            for (Incident i : all) {
                if (i.type == IncidentType.Fire && groupId.equals(i.groupId) && i.status(now) == IncidentStatus.UNSOLVED) {
                    found = i;
                }
            }
            return found;
        }
    }

    /** A group as a fire report needs it: where it is and who is in it. */
    static class Group {
        Municipality municipality;
        final List<Account> members = new ArrayList<>();
    }

    @Override
    public void register(StubServer server) {
        server.api("sendfirenotice", IncidentEndpoints::sendFireNotice);
        server.api("histories", IncidentEndpoints::histories);
        server.api("missionreply", IncidentEndpoints::missionReply);
    }

    /** The report's group as the group endpoints keep it; GROUP_NO_PERMISSION for a non-member. */
    static Group group(Exchange ex, Account sender, FireMessageModel m) {
        GroupEndpoints.Group kept = GroupEndpoints.requireMember(ex.state.part(GroupEndpoints.Groups.class), sender, m.groupid);
        Group g = new Group();
        g.municipality = kept.municipality;
        for (String id : kept.members.keySet()) {
            g.members.add(ex.state.account(id));
        }
        return g;
    }

    /** POST FireMessageModel → the model echoed (extinguishFailed set for an extinguish report). */
    static Object sendFireNotice(Exchange ex) {
        Account sender = ex.login();
        FireMessageModel m = ex.body(FireMessageModel.class);
        Exchange.rejectEmoji(m.locationText, m.phoneNumber);
        Incidents incidents = ex.state.part(Incidents.class);
        long now = incidents.now();
        if (m.extinguish) {
            group(ex, sender, m);
            Incident open = incidents.openFire(m.groupid, now);
            m.extinguishFailed = open == null;
            if (open != null) {
                open.status = IncidentStatus.FINISHED;
                open.template = null;
                open.addMail(open.training ? "【訓練 - 鎮火】" : "【鎮火のお知らせ】",
                        open.place() + "付近の火災は鎮火しました。", now);
                push(ex, open, now);
            }
            return m;
        }
        if (!m.valid()) {
            throw ApiError.invalid("sendfirenotice: groupid, phoneNumber and an accurate location needed");
        }
        Group g = group(ex, sender, m);
        Incident i = new Incident();
        i.uniqueId = incidents.newId();
        i.status = m.mistake ? IncidentStatus.MISTAKE : IncidentStatus.UNSOLVED;
        i.training = m.training && !m.mistake;
        i.municipality = g.municipality;
        i.groupId = m.groupid;
        i.locationText = m.locationText;
        i.parsedAddress = afterName(m.locationText, g.municipality.name);
        i.lat = m.location.latitude;
        i.lng = m.location.longitude;
        for (Account a : g.members) {
            i.members.add(a.id);
        }
        String where = i.place() + "付近";
        if (m.mistake) {
            i.addMail("【火災誤報のお知らせ】", where + "の火災発生のお知らせは誤報でした。", now);
        } else {
            i.template = IncidentResponseModel.getFireResponse();
            String text = "ただ今" + where + "で火災が発生しました。\n通報者: " + sender.name + " (" + m.phoneNumber + ")";
            i.addMail(i.training ? "【訓練 - 火災発生】" : "【火災発生のお知らせ】", i.training ? "訓練です。\n" + text : text, now);
        }
        incidents.all.add(i);
        push(ex, i, now);
        return m;
    }

    /** A safety check of the group, sent by one of its members. */
    static void safetyCheck(Exchange ex, Account sender, GroupEndpoints.Group g) {
        Incidents incidents = ex.state.part(Incidents.class);
        long now = incidents.now();
        Incident i = new Incident();
        i.uniqueId = incidents.newId();
        i.type = IncidentType.Anpi;
        i.status = IncidentStatus.UNSOLVED;
        i.municipality = g.municipality;
        i.groupId = g.id;
        i.members.addAll(g.members.keySet());
        i.template = IncidentResponseModel.getSafetyValidationResponse();
        i.addMail("【安否確認】" + g.name, sender.name + "さんから" + g.name + "の安否確認が届きました。返信してください。", now);
        incidents.all.add(i);
        push(ex, i, now, sender.id);
    }

    /** Records the INCIDENT push (with the template while the incident is open) for every member. */
    static void push(Exchange ex, Incident i, long now) {
        push(ex, i, now, null);
    }

    /** As above, for every member but the one with id except. */
    static void push(Exchange ex, Incident i, long now, String except) {
        IncidentPushModel p = new IncidentPushModel();
        p.incident = i.toModel(ex.baseUrl(), now);
        p.resp = i.status(now) == IncidentStatus.UNSOLVED ? i.template : null;
        PushEndpoints.Pushes pushes = ex.state.part(PushEndpoints.Pushes.class);
        for (String id : i.members) {
            Account a = ex.state.account(id);
            if (a != null && !id.equals(except)) {
                pushes.send(a, PushType.INCIDENT, p);
            }
        }
    }

    /** The text after the municipality name, trimmed ("" when nothing follows it). */
    static String afterName(String text, String name) {
        String s = text == null ? "" : text.trim();
        int at = s.indexOf(name);
        return (at < 0 ? s : s.substring(at + name.length())).trim();
    }

    /** GET [?date=<ms>] → the member's incidents with modified ≥ date, oldest first. */
    static Object histories(Exchange ex) {
        Account a = ex.login();
        long since = 0;
        String date = ex.param("date");
        if (date != null && !date.isEmpty()) {
            try {
                since = Long.parseLong(date);
            } catch (NumberFormatException e) {
                throw ApiError.invalid("histories: date is no number: " + date);
            }
        }
        Incidents incidents = ex.state.part(Incidents.class);
        long now = incidents.now();
        List<IncidentModel> found = new ArrayList<>();
        for (Incident i : incidents.all) {
            if (i.members.contains(a.id) && i.modified >= since) {
                found.add(i.toModel(ex.baseUrl(), now));
            }
        }
        found.sort((x, y) -> x.modified.compareTo(y.modified));
        return found.toArray(new IncidentModel[0]);
    }

    /**
     * POST MissionReplyModel → the mission. While the incident is open, an answer (one of the
     * template's) is stored, and a place is stored for a member whose answer shares it (an
     * inaccurate one clears it). Unknown incidents are norestore errors (the service would resend).
     */
    static Object missionReply(Exchange ex) {
        Account a = ex.login();
        MissionReplyModel r = ex.body(MissionReplyModel.class);
        if (!r.valid()) {
            throw ApiError.invalid("missionreply: uniqueId needed").norestore(true);
        }
        Incidents incidents = ex.state.part(Incidents.class);
        Incident i = incidents.find(r.uniqueId);
        if (i == null || !i.members.contains(a.id)) {
            throw ApiError.invalid("missionreply: no incident " + r.uniqueId + " for " + a.id).norestore(true);
        }
        long now = incidents.now();
        if (!i.status(now).isFinished() && i.template != null) {
            if (r.answer != null) {
                IncidentAnswerModel chosen = null;
                for (IncidentAnswerModel t : i.template.requests) {
                    if (t.answer.equals(r.answer.answer)) {
                        chosen = t;
                    }
                }
                if (chosen == null) {
                    throw ApiError.invalid("missionreply: no answer \"" + r.answer.answer + "\"").norestore(true);
                }
                Answer ans = i.answers.get(a.id);
                if (ans == null || !ans.text.equals(chosen.answer)) {
                    ans = ans == null ? new Answer() : ans;
                    ans.text = chosen.answer;
                    ans.answered = now;
                    i.answers.put(a.id, ans);
                }
                ans.sendGps = chosen.sendGps;
                if (!chosen.sendGps) {
                    ans.loc = null;
                }
            }
            Answer ans = i.answers.get(a.id);
            if (r.selfLocation != null && ans != null && ans.sendGps) {
                if (r.selfLocation.inaccuracy) {
                    ans.loc = null;
                } else {
                    ans.loc = new LocationModel();
                    ans.loc.latitude = r.selfLocation.latitude;
                    ans.loc.longitude = r.selfLocation.longitude;
                    ans.located = now;
                }
            }
        }
        return i.toMission(ex.state, now);
    }
}

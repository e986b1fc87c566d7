/*
 * Describes the question pushed to members about an incident: a message plus a list of answer
 * choices. Each choice says whether picking it sends GPS, whether it shares the member list, and
 * what priority it carries. valid() needs a non-empty message and at least one choice, but it does
 * not validate the choices themselves. getFireResponse builds the four-choice fire prompt, and the
 * deprecated getSafetyValidationResponse builds a two-choice prompt.
 */
package jp.fentaria.firecorps.model.incident;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.model.Model;

public class IncidentResponseModel extends Model {

    public IncidentResponseModel() {

    }
    /**
     * One selectable answer, valid only with non-empty answer text; MissionModel.makeReply finds a
     * choice by comparing this text with a member's last message.
     */
    public static class IncidentAnswerModel extends Model {
        public String answer;
        public boolean sendGps;
        public boolean shareMembers = false;
        public int priority = 0;

        /**
         *
         * @param answer 答え
         * @param sendGps GPSを送信するか
         * @param shareMembers メンバーリストを共有するか
         * @param priority 特殊意味のあるゆにーくな優先度
         */
        public IncidentAnswerModel(String answer, boolean sendGps, boolean shareMembers, int priority) {
            this.answer = answer;
            this.sendGps = sendGps;
            this.shareMembers = shareMembers;
            this.priority = priority;
        }

        public IncidentAnswerModel() {
        }
        @Override
        public boolean valid() {
            return !isEmpty(answer);
        }
    }
    public String message;
    public List<IncidentAnswerModel> requests = new ArrayList<IncidentAnswerModel>();

    @Override
    public boolean valid() {
        if (isEmpty(message)
                || requests == null || requests.isEmpty()
                ) {
            return false;
        }
        return true;
    }
    public static final IncidentResponseModel getFireResponse() {
        IncidentResponseModel response = new IncidentResponseModel();
        response.message = "出場しますか？";
        response.requests.add(new IncidentAnswerModel("火点へ向かいます", true,true,0));
        response.requests.add(new IncidentAnswerModel("詰所へ向かいます", true,true,0));
        response.requests.add(new IncidentAnswerModel("機関員", true,true,1));
        // The refusal is the only fire choice that does not send GPS; it uses priority -1, the
        // third choice uses 1, and the others use 0.
        response.requests.add(new IncidentAnswerModel("出場できません", false,true,-1));
        return response;
    }
    @Deprecated
    public static final IncidentResponseModel getSafetyValidationResponse() {
        IncidentResponseModel response = new IncidentResponseModel();
        response.message = "大丈夫ですか!?";
        response.requests.add(new IncidentAnswerModel("無事です", true,true,0));
        response.requests.add(new IncidentAnswerModel("たすけて！", true,true,1));
        return response;
    }
}

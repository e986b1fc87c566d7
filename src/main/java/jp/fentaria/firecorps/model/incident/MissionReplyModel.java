/*
 * A member's reply to a mission, holding the mission id, an optional own location and an optional
 * chosen answer. valid() requires uniqueId and checks location and answer only when they are
 * present.
 */
package jp.fentaria.firecorps.model.incident;

import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.Model;

public class MissionReplyModel extends Model {
    public String uniqueId; //イベントを指定する地点情報のユニークID
    public LocationModel selfLocation;
    public IncidentResponseModel.IncidentAnswerModel answer; //出動可能不可能の回答

    @Override
    public boolean valid() {
        if (selfLocation != null && !selfLocation.valid()) {
            return false;
        }
        if (answer != null && !answer.valid()) {
            return false;
        }
        if (isEmpty(uniqueId)) {
            return false;
        }
        return true;
    }
}

/*
 * Push payload for an incident with an optional response, checked through the incident and
 * response models' own valid() methods.
 */
package jp.fentaria.firecorps.model.push;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;

/**
 * Incidentのpushをラップしたオブジェクトです.
 */
public class IncidentPushModel extends Model {

    public IncidentModel incident;

    public IncidentResponseModel resp;

    @Override
    public boolean valid() {
        // The incident is mandatory and must pass its own check.
        if (incident == null || !incident.valid()) {
            return false;
        }
        // A missing resp is accepted, but one that is present must pass its own check.
        if (resp != null && !resp.valid()) {
            return false;
        }
        return true;
    }

    /**
     * Pairs the results of the fire incident and fire response factories of the incident classes.
     */
    @Deprecated
    public static IncidentPushModel getDummy() {

        IncidentPushModel m = new IncidentPushModel();
        m.incident = IncidentModel.getFireIncidentNow();
        m.resp = IncidentResponseModel.getFireResponse();
        return m;
    }
}

/*
 * Pairs an API status with a JSON string, and is valid only when the status is set and the string
 * is non-null and non-empty.
 */
package jp.fentaria.firecorps.model;

public class ApiPayloadModel extends Model {

    public ApiStatus status;
    public String modelJson;

    @Override
    public boolean valid() {
        return status != null && modelJson != null && !modelJson.isEmpty();
    }

}

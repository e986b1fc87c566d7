/*
 * Wraps a single identifier string, valid only when it is non-null and non-empty.
 */
package jp.fentaria.firecorps.model;

public class UniqueIdModel extends Model {

    public String uniqueId;

    @Override
    public boolean valid() {
        return !isEmpty(uniqueId);
    }

}

/*
 * Push-enabled flag for one municipality. valid needs only a non-empty id, and the flag may have
 * any value.
 */
package jp.fentaria.firecorps.model.area;

import jp.fentaria.firecorps.model.Model;

public class PushInfoModel extends Model {

    public String shikuchousonId;
    public boolean pushEnable;

    @Override
    public boolean valid() {
        return !isEmpty(shikuchousonId);
    }

}

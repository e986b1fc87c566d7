/*
 * Screen-display flag for one municipality. valid checks only that its id is non-empty.
 */
package jp.fentaria.firecorps.model.area;

import jp.fentaria.firecorps.model.Model;

public class PushScreenModel extends Model {

    public String shikuchousonId;
    public boolean pushScreen;

    @Override
    public boolean valid() {
        return !isEmpty(shikuchousonId);
    }
}

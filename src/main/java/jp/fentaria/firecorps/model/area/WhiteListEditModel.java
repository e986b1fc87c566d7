/*
 * One add or delete of a keyword on a municipality's whitelist. valid requires a non-empty id and
 * keyword and a non-null mode.
 */
package jp.fentaria.firecorps.model.area;

import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.Model;

public class WhiteListEditModel extends Model {

    public String shikuchousonId;
    public EditMode mode;
    public String keyword;

    @Override
    public boolean valid() {
        return !isEmpty(shikuchousonId) && !isEmpty(keyword) && mode != null;
    }

}

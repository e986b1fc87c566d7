/*
 * Holds whitelist strings in a list that starts empty. valid rejects only a null list, so an empty
 * list passes.
 */
package jp.fentaria.firecorps.model.area;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.model.Model;

public class WhiteListModel extends Model {

    public List<String> whitelist = new ArrayList<String>();

    @Override
    public boolean valid() {
        return whitelist != null;
    }

}

/*
 * Server flag for ad display; valid() accepts either value, so every instance counts as valid.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;

public class UserAdModel extends Model {

    /** 広告を表示するかどうか
     * boolean値 */
    public boolean adView;

    @Override
    public boolean valid() {
        return true;
    }
}

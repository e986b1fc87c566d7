/*
 * Login response carrying the token, the user, the email, sound and per-area arrays.
 */
package jp.fentaria.firecorps.model.user;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.area.WhiteListModel;

public class UserLoginResultModel extends Model {

    /**
     * 認証用token
     */
    public String token;

    public UserDetailModel user;

    public String email;

    public String sound;

    /**
     * ユーザーが属するAreaSummaryModelのリスト
     */
    public AreaSummaryModel[] areas;

    /**
     * WhiteListModelのリスト
     */
    public WhiteListModel[] whiteLists;

    /**
     * ユーザーの各areaごとの通知設定(全体ON/OFF)
     */
    public boolean[] areaPushEnables;

    /**
     * AreaSummaryModelにindexが対応
     */
    public boolean[] areaPushScreens;


    @Override
    public boolean valid() {

        // areas, whiteLists and areaPushEnables must be non-null and equally long, so index i of
        // each refers to one area; 2 areas with 1 whiteList fails.
        if (areas == null || whiteLists == null || areaPushEnables == null
                || areas.length != whiteLists.length
                || areas.length != areaPushEnables.length
                || isEmpty(token)) {
            return false;
        }

        // The user must pass UserDetailModel's check, meaning userId and name are non-empty.
        if (user == null || !user.valid()) {
            return false;
        }

        if (isEmpty(email)) {
            return false;
        }

        return true;
    }


}

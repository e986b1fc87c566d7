/*
 * Holds a userId and editSuiriAreas, a list of map codes that starts empty; valid once userId is
 * non-empty.
 */
package jp.fentaria.firecorps.model.user;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.Model;

public class UserPermissionModel extends Model {

    /** ユーザーID */
    public String userId;


    public List<MapCodeModel> editSuiriAreas = new ArrayList<>();

    @Override
    public boolean valid() {
        if (isEmpty(userId)) {
            return false;
        }

        return true;
    }

    /**
     * Adds one area from MapCodeModel.getOumeCode() and leaves userId unset, so valid() returns
     * false.
     */
    public static UserPermissionModel testData() {
        UserPermissionModel model = new UserPermissionModel();
        model.editSuiriAreas.add(MapCodeModel.getOumeCode());
        return model;
    }
}

/*
 * Summarises one municipality a user belongs to, by id, name, post type and an ad flag, and
 * creates the nested area info with each instance. valid checks only the id, the name and the post
 * type, not the nested info. getDummy builds a fixed array of sample entries.
 */
package jp.fentaria.firecorps.model.area;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.model.Model;
import jp.fentaria.firecorps.model.user.UserPostType;

public class AreaSummaryModel extends Model {

    public String shikuchousonId;
    public String shikuchousonName;
    public UserPostType postType;
    public boolean adView;

    /**
     * Created with each instance, so info is never null by default. Because of its own defaults,
     * info.valid() stays false until a positive location is set.
     */
    public AreaInfoModel info = new AreaInfoModel();

    @Override
    public boolean valid() {
        return !isEmpty(shikuchousonId) &&
                !isEmpty(shikuchousonName) &&
                postType != null;
    }

    @Deprecated
    public static AreaSummaryModel[] getDummy() {
        // Each model variable lives in its own block. The three entries come back as an array in
        // insertion order.
        List<AreaSummaryModel> models = new ArrayList<AreaSummaryModel>();

        {
            AreaSummaryModel model = new AreaSummaryModel();
            model.shikuchousonId = "13205";
            model.shikuchousonName = "青梅市";
            model.postType = UserPostType.FIRESTATION_STAFF;
            models.add(model);
        }
        {
            AreaSummaryModel model = new AreaSummaryModel();
            // Uses the same municipality id as the first entry with a different post type, so ids
            // are not unique within the result.
            model.shikuchousonId = "13205";
            model.shikuchousonName = "青梅市";
            model.postType = UserPostType.COMMUNITY_STAFF;
            models.add(model);
        }
        {
            AreaSummaryModel model = new AreaSummaryModel();
            model.shikuchousonId = "13121";
            model.shikuchousonName = "足立区";
            model.postType = UserPostType.VARIOUS_STAFF;
            models.add(model);
        }

        return models.toArray(new AreaSummaryModel[models.size()]);

    }

}

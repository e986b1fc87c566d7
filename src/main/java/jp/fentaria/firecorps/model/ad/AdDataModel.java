/*
 * Describes one ad by its link and banner, plus lists of target and excluded area codes, and
 * filters ads by a user's areas. filter walks the list and removes each ad for which isExistArea
 * returns false. That check first rejects the ad if any user area matches any excluded area. It
 * then accepts the ad if the target list is null or empty, or if any user area matches any target.
 * Matching goes through isArea, which compares two-digit codes at prefecture level.
 */
package jp.fentaria.firecorps.model.ad;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.Model;

/**
 * 広告配信データモデルです。
 */
public class AdDataModel extends Model  {

    /** リンク */
    public String link;

    /** バナー */
    public String bannar;

    /** 配信可能エリア */
    public List<String> areas = new ArrayList<String>();

    /** 除外エリア */
    public List<String> hiddenAreas = new ArrayList<String>();


    @Override
    public boolean valid() {
        return !isEmpty(link) && !isEmpty(bannar);
    }

    private static boolean isArea(String userAreaId, String checkAreaId) {
        // A two-character target is treated as a prefecture code, so user area "13205" becomes
        // "13" and matches target "13". Longer targets need an exact string match. On the
        // prefecture path the user code must be numeric, or parsing throws.
        if (checkAreaId.length() == 2) {
            // 都道府県レベルで判定します
            return MapCodeModel.toTodoufukenCode(userAreaId).equals(checkAreaId);
        }
        return userAreaId.equals(checkAreaId);
    }

    /**
     * Exclusions take priority over inclusions. A user in "13205" with hidden ["13"] and areas
     * ["13205"] is rejected in the first loop and never reaches the range check.
     */
    private static boolean isExistArea(List<String> hidens, List<String> users, List<String> includes) {
        //check ban
        for (String hiden : hidens) {
            for (String user : users) {
                if (isArea(user, hiden)) {
                    return false;
                }
            }
        }
        // check range
        if (includes == null || includes.isEmpty()) return true;
        for (String user : users) {
            for (String include : includes) {
                if (isArea(user, include)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 渡されたエリアIDのリストにマッチする広告モデルのリストを返します。
     */
    public static List<AdDataModel> filter(List<String> userAreaIds, List<AdDataModel> models) {
        // Removes ads in place through the iterator, so the caller's list is changed and the same
        // list object is returned. A list whose iterator does not support remove throws
        // UnsupportedOperationException here.
        Iterator<AdDataModel> iterator = models.iterator();
        while (iterator.hasNext()) {
            AdDataModel model = iterator.next();
            if (!isExistArea(model.hiddenAreas, userAreaIds, model.areas)) {
                iterator.remove();
            }
        }
        return models;
    }

    /**
     * ダミーの広告データを返します。
     * @deprecated
     */
    @Deprecated
    public static AdDataModel[] getDummy() {
        // Both dummy ads leave areas and hiddenAreas empty, so filter keeps them for any set of
        // user areas.
        List<AdDataModel> models = new ArrayList();

        AdDataModel model1 = new AdDataModel();
        model1.link = "http://www.youtube.com/";
        model1.bannar = "https://banner.example/ad/bannar.png";
        models.add(model1);

        AdDataModel model2 = new AdDataModel();
        model2.link = "http://www.adobe.com/jp/";
        model2.bannar = "https://banner.example/ad/bannar_2.png";
        models.add(model2);

        return models.toArray(new AdDataModel[models.size()]);

    }

}

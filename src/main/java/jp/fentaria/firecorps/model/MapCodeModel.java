/*
 * Represents a region by an id and a name, plus flags and URLs for per-region support features.
 * valid needs both id and name to be non-empty. The static helpers build the 47-entry prefecture
 * table with two-digit ids and reduce a municipality code to its prefecture code by integer
 * division by 1000, so table ids and converted codes use the same format.
 */
package jp.fentaria.firecorps.model;

/**
 * 都道府県・市区町村などの地域を表すモデルクラス
 */
public class MapCodeModel extends Model {

    public String id;
    public String name;

    public boolean authorizedSupported = false;
    public String pushSupportUrl;
    public boolean pushSupported = false;

    public String suiriSupportUrl;
    public boolean suiriSupported = false;

    @Override
    public boolean valid() {
        return !isEmpty(id) && !isEmpty(name);
    }

    /**
     * TOUDOUFUKEN用コードテーブルです
     * @return 地図用モデルクラス
     */
    public static MapCodeModel[] getTodoufukenCodes() {

        String[] names = {"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県",
                "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県",
                "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府",
                "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
                "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県",
                "宮崎県", "鹿児島県", "沖縄県"};
        // The array size must match the names table, because the loop indexes names with the same
        // i and a shorter names array would throw ArrayIndexOutOfBoundsException.
        MapCodeModel[] codes = new MapCodeModel[47];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = new MapCodeModel();
            // Ids are the one-based index zero-padded to two digits, so index 0 gives "01" and
            // index 46 gives "47".
            codes[i].id = String.format("%02d", i+1);
            codes[i].name = names[i];
        }
        return codes;
    }

    /**
     * 地域マスタの自治体コードを都道府県コードに変換して返します
     * @param shikuchousonCode 自治体コード
     * @return 2桁の都道府県コード
     */
    public static String toTodoufukenCode(String shikuchousonCode) {
        // Drops the last three digits: "13205" parses to 13205, and 13205 / 1000 gives 13,
        // formatted as "13". A four-digit code such as "1100" gives 1, padded to "01". A null or
        // non-numeric code throws NumberFormatException.
        int codei = Integer.parseInt(shikuchousonCode) / 1000;
        return String.format("%02d", codei);
    }

    /**
     * 青梅市テスト
     */
    public static MapCodeModel getOumeCode() {
        MapCodeModel model = new MapCodeModel();
        // This code reduces to prefecture "13" through toTodoufukenCode.
        model.id = "13205";
        model.name = "青梅市";
        return model;
    }

}

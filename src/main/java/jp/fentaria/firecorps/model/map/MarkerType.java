/*
 * Kinds of map marker, covering water sources, facilities, group members and fire states, each
 * giving a Japanese display label through japanese(); the enum only defines the constants and
 * their labels.
 */
package jp.fentaria.firecorps.model.map;

public enum MarkerType {
    SHOUKASEN {public String japanese() {return "消火栓";}},
    BOUKA_SUISOU {public String japanese() {return "防火水槽";}},
    SHIZEN_SUIRI {public String japanese() {return "自然水利";}},
    AED {public String japanese() { return "AED";}},
    HINAN_JO {public String japanese() {return "避難所";}},
    BOUSAI_SOUKO {public String japanese() {return "防災倉庫";}},
    TUMESHO {public String japanese() {return "詰所";}},
    OTHER {public String japanese() {return "その他";}},
    GROUP_MEMBER {public String japanese() {return "メンバー";}},
    GROUP_KIKAN_IN {public String japanese() {return "機関員";}},
    KASAI_FIRE {public String japanese() {return "火災";}},
    KASAI_KUNREN {public String japanese() {return "訓練火災";}},
    KASAI_FINISHED {public String japanese() {return "鎮火";}},
    ;

    public abstract String japanese();
}

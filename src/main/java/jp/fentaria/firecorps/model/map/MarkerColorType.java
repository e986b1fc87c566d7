/*
 * Marker colours as constants, each returning its own Japanese display label through the abstract
 * japanese() method.
 */
package jp.fentaria.firecorps.model.map;

public enum MarkerColorType {
    BASE {public String japanese() {return "基本色";}},
    BLUE {public String japanese() {return "青";}},
    GREEN {public String japanese() {return "緑";}},
    RED {public String japanese() {return "赤";}},
    PURPLE {public String japanese() {return "紫";}},
    ;

    public abstract String japanese();
}

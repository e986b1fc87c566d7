/*
 * One alert circle, given as a radius plus RGBA colour components; it is valid only for a strictly
 * positive radius.
 */
package jp.fentaria.firecorps.model.incident;

import jp.fentaria.firecorps.model.Model;

/**
 * フィールドでの通知円
 */
public class AlertCircleModel extends Model {

   public double radius = 500;

    public int r = 0;
    public int g = 255;
    public int b = 0;
    public int a = 128;

    @Override
    public boolean valid() {
        return radius > 0;
    }
}

/*
 * Model with a single int field that reports itself valid whatever its state.
 */
package jp.fentaria.firecorps.model;

public class VoidModel extends Model{

    public int dummy = 0;

    @Override
    public boolean valid() {
        return true;
    }
}

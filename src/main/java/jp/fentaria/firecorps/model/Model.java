/*
 * Abstract base that requires each model to report its own validity, with a null-or-empty string
 * helper shared by subclasses.
 */
package jp.fentaria.firecorps.model;

public abstract class Model {

    public abstract boolean valid();

    public static boolean isEmpty(String value) {
        return value == null ||
                value.isEmpty();
    }

}

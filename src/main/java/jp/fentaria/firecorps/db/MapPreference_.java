/*
 * Implements MapPreference on top of SharedPreferencesHelper. The constructor opens a private
 * preferences file whose name depends on the passed Context's class, each reader returns a field
 * for one key with default true, and edit() returns MapPreferenceEditor_, which writes the same
 * keys. The key strings must match between reader and editor and the interface's method names, or
 * reads and writes go to different entries.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class MapPreference_
    extends SharedPreferencesHelper
{


    public MapPreference_(Context context) {
        // Example: package jp.fentaria.firecorps with context class
        // jp.fentaria.firecorps.ui.MainActivity opens ui.MainActivity_MapPreference, so a
        // different Context class opens a different file with its own values.
        super(context.getSharedPreferences((getLocalClassName(context) + "_MapPreference"), Context.MODE_PRIVATE));
    }

    public MapPreference_.MapPreferenceEditor_ edit() {
        return new MapPreference_.MapPreferenceEditor_(getSharedPreferences());
    }

    /**
     * Strips the package prefix only when the class name starts with it and the next character is
     * a dot; a class outside the package keeps its full name. The dot check stops
     * jp.fentaria.firecorpsX.Foo from being cut.
     */
    private static String getLocalClassName(Context ctx) {
        String packageName = ctx.getPackageName();
        String className = ctx.getClass().getName();
        int packageNameLength = packageName.length();
        if ((className.startsWith(packageName)&&(className.length() > packageNameLength))&&(className.charAt(packageNameLength) == '.')) {
            return className.substring((packageNameLength + 1));
        }
        return className;
    }

    public BooleanPrefField showBoukaSuisou() {
        return booleanField("showBoukaSuisou", true);
    }

    public BooleanPrefField showShoukasen() {
        return booleanField("showShoukasen", true);
    }

    public BooleanPrefField showShizenSuiri() {
        return booleanField("showShizenSuiri", true);
    }

    public BooleanPrefField showHinanjo() {
        return booleanField("showHinanjo", true);
    }

    public BooleanPrefField showBousaiSouko() {
        return booleanField("showBousaiSouko", true);
    }

    public BooleanPrefField showAED() {
        return booleanField("showAED", true);
    }

    public BooleanPrefField showTsumesho() {
        return booleanField("showTsumesho", true);
    }

    public BooleanPrefField showExclamation() {
        return booleanField("showExclamation", true);
    }

    /**
     * Each method returns a field bound to this editor, and changes are written once the chain is
     * applied or committed through EditorHelper.
     */
    public final static class MapPreferenceEditor_
        extends EditorHelper<MapPreference_.MapPreferenceEditor_>
    {


        MapPreferenceEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showBoukaSuisou() {
            return booleanField("showBoukaSuisou");
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showShoukasen() {
            return booleanField("showShoukasen");
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showShizenSuiri() {
            return booleanField("showShizenSuiri");
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showHinanjo() {
            return booleanField("showHinanjo");
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showBousaiSouko() {
            return booleanField("showBousaiSouko");
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showAED() {
            return booleanField("showAED");
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showTsumesho() {
            return booleanField("showTsumesho");
        }

        public BooleanPrefEditorField<MapPreference_ .MapPreferenceEditor_> showExclamation() {
            return booleanField("showExclamation");
        }

    }

}

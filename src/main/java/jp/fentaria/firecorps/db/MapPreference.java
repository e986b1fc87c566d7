/*
 * Declares the map layer visibility switches kept in shared preferences; each method name is a key
 * defaulting to true, so every category is shown until turned off.
 */
package jp.fentaria.firecorps.db;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * With UNIQUE scope, MapPreference_ names the file from the context's class plus "_MapPreference".
 */
@SharedPref(SharedPref.Scope.UNIQUE)
public interface MapPreference {
    @DefaultBoolean(true)
    boolean showBoukaSuisou();
    @DefaultBoolean(true)
    boolean showShoukasen();
    @DefaultBoolean(true)
    boolean showShizenSuiri();
    @DefaultBoolean(true)
    boolean showHinanjo();
    @DefaultBoolean(true)
    boolean showBousaiSouko();
    @DefaultBoolean(true)
    boolean showAED();
    @DefaultBoolean(true)
    boolean showTsumesho();
    @DefaultBoolean(true)
    boolean showExclamation();
}

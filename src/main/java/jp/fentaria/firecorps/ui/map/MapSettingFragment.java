package jp.fentaria.firecorps.ui.map;

import android.view.View;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.ui.BaseActivity;
import jp.fentaria.firecorps.ui.BaseFragment;

/**
 * Screen of switches that choose which marker kinds the map shows. Each switch mirrors one flag in
 * the map preferences of Setting.
 */
public class MapSettingFragment extends BaseFragment {
    public static final String TAG = MapSettingFragment.class.getSimpleName();

    public static final String MAP_TAG = MapFragment.class.getSimpleName();

    Switch boukaSuisou;
    Switch shoukasen;
    Switch shizenSuiri;
    Switch hinanjo;
    Switch bousaiSouko;
    Switch aed;
    Switch tsumesho;
    Switch exclamation;


    /**
     * Runs once the switch fields are bound. It copies the stored flags into the switches so the
     * screen opens in its saved state.
     */
    void onAfterViews() {
        Setting setting = getSetting();
        boukaSuisou.setChecked(setting.getMapPref().showBoukaSuisou().get());
        shoukasen.setChecked(setting.getMapPref().showShoukasen().get());
        shizenSuiri.setChecked(setting.getMapPref().showShizenSuiri().get());
        hinanjo.setChecked(setting.getMapPref().showHinanjo().get());
        bousaiSouko.setChecked(setting.getMapPref().showBousaiSouko().get());
        aed.setChecked(setting.getMapPref().showAED().get());
        tsumesho.setChecked(setting.getMapPref().showTsumesho().get());
        exclamation.setChecked(setting.getMapPref().showExclamation().get());
    }


    /**
     * Each click handler stores the new switch state at once, so there is no separate save step.
     * The clicked view must be a Switch or the cast throws.
     */
    void clickBoukasuisou(View view) {
        getSetting().getMapPref().showBoukaSuisou().put(((Switch) view).isChecked());
    }

    void clickShoukasen(View v) {
        getSetting().getMapPref().showShoukasen().put(((Switch) v).isChecked());
    }

    void clickShizensuiri(View v) {
        getSetting().getMapPref().showShizenSuiri().put(((Switch) v).isChecked());
    }

    void clickHinanjo(View v) {
        getSetting().getMapPref().showHinanjo().put(((Switch) v).isChecked());
    }

    void clickBousaisouko(View v) {
        getSetting().getMapPref().showBousaiSouko().put(((Switch) v).isChecked());
    }

    void clickAED(View v) {
        getSetting().getMapPref().showAED().put(((Switch) v).isChecked());
    }

    void clickTsumesho(View v) {
        getSetting().getMapPref().showTsumesho().put(((Switch) v).isChecked());
    }

    void clickExclamation(View v) {
        getSetting().getMapPref().showExclamation().put(((Switch) v).isChecked());
    }


    /**
     * The camera starts at this fixed point with zoom 15, tilt 0 and bearing 0. The compass is on,
     * zoom buttons are off, and the map surface is not placed on top of other windows.
     */
    public static MapFragment newMapFragment(BaseActivity activity) {
        GoogleMapOptions options = new GoogleMapOptions();
        options.zOrderOnTop(false);
        options.compassEnabled(true);
        options.zoomControlsEnabled(false);
        options.camera(new CameraPosition(new LatLng(35.713869, 139.773513), 15, 0, 0));

        return MapFragment.newInstance(options);
    }

    /**
     * Returns null both when there is no location and when the location is flagged inaccurate, so
     * callers must check for null before placing it.
     */
    public static LatLng newLatlng(LocationModel loc, Date now) {
        if (loc == null) return null;
        if (loc.inaccuracy) return null;

        return new LatLng(loc.latitude, loc.longitude);
    }

}

/*
 * Lazily creates and caches one client each for the user, map, area and incident APIs, so callers
 * share a single instance per area. Each client is built on its first request from the activity
 * attached at that moment and the fragment's setting, and the fields are never reset afterwards.
 */
package jp.fentaria.firecorps.ui.frag;

import jp.fentaria.firecorps.api.AreaAPI;
import jp.fentaria.firecorps.api.IncidentAPI;
import jp.fentaria.firecorps.api.MapAPI;
import jp.fentaria.firecorps.api.UserAPI;
import jp.fentaria.firecorps.ui.BaseFragment;

public class ApiFragment extends BaseFragment {

    public static final String TAG = ApiFragment.class.getSimpleName();

    private UserAPI userAPI = null;

    private MapAPI mapAPI = null;

    private AreaAPI areaAPI = null;

    private IncidentAPI historyAPI = null;

    /**
     * Synchronized on this fragment, so concurrent first calls construct only one UserAPI.
     */
    public synchronized UserAPI getUserAPI() {
        if (userAPI == null) {
            userAPI = new UserAPI(getActivity(), getSetting());
        }
        return userAPI;
    }

    public synchronized MapAPI getMapAPI() {
        if (mapAPI == null) {
            mapAPI = new MapAPI(getActivity(), getSetting());
        }
        return mapAPI;
    }

    public synchronized AreaAPI getAreaAPI() {
        if (areaAPI == null) {
            areaAPI = new AreaAPI(getActivity(), getSetting());
        }
        return areaAPI;
    }

    public IncidentAPI getIncidentAPI() {
        if (historyAPI == null) {
            historyAPI = new IncidentAPI(getActivity(), getSetting());
        }
        return historyAPI;
    }
}

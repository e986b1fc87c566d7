/*
 * Screen of the signed-in user's own details and the areas tied to that user. Each onResume clears
 * five saved preference entries, reloads all areas from AreaDatabase into userAreas and the list,
 * then reads the user record and derives from the areas a support flag, a shikuchouson id and a
 * role code, which AuthraizedSupported writes back to preferences. Tapping an area opens
 * AreaDetailActivity for a result, and leaving that area reloads the list. Order matters:
 * updateUserDetailUI reads userAreas, so the area load must come first.
 */
package jp.fentaria.firecorps.ui.usr;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.UserDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.ui.AreaDetailActivity;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.user.User;

public class UserDetailFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult when opening the area detail screen.
     */
    static final int REQUEST_VIEWAREA = 12548;
    
    public static final String TAG = UserDetailFragment.class.getSimpleName();

    /**
     * Both views must be set before updateRelationAreaUI gets past its isExist() check, which uses
     * them without null checks.
     */
    ListView areaList;
    View noAreaText;

    SharedPreferences pref;

    /**
     * Starts empty, so the adapter and updateUserDetailUI see zero areas until the first load.
     */
    List<Area> userAreas = new ArrayList<Area>();

    /**
     * Rows read userAreas directly. userAreas is replaced only in updateRelationAreaUI, which
     * notifies the list, so the row count and the contents agree.
     */
    private final BaseAdapter areaAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new card is inflated only when no convertView is offered.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.card_areasummary, null);
            }
            // A row whose shikuchouson id is "88888" is not filled in. getView calls
            // getSetting().onLogout() instead and returns a freshly inflated row.
            if (!"88888".equals(userAreas.get(position).getShikuchousonId())) {
                updateAreaRow(getSelf(), userAreas.get(position), convertView, true);
            } else {
                convertView = View.inflate(getActivity(), R.layout.card_areasummary, null);
                getSetting().onLogout();
            }
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return userAreas.get(position);
        }

        @Override
        public int getCount() {
            return userAreas.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id does not follow its area across reloads.
            return position;
        }
    };

    // /////////////////////// LifeCycle

    @Override
    public void onResume() {
        super.onResume();
        // Indices 0 to 4 of preference_ary are reset to empty strings on each resume; commit
        // writes them synchronously before the areas load.
        pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getResources().getStringArray(R.array.preference_ary)[0], "");
        editor.putString(getResources().getStringArray(R.array.preference_ary)[1], "");
        editor.putString(getResources().getStringArray(R.array.preference_ary)[2], "");
        editor.putString(getResources().getStringArray(R.array.preference_ary)[3], "");
        editor.putString(getResources().getStringArray(R.array.preference_ary)[4], "");
        editor.commit();
        // Areas load before the user detail, because updateUserDetailUI derives its saved values
        // from userAreas.
        loadUserRelationArea();
        loadSelfDetail();
    }

    void loadSelfDetail() {
        updateUserDetailUI();
    }

    void updateUserDetailUI() {
        // The stored user is loaded, and its name and unique id are written into views found under
        // getView().
        User user = UserDatabase.loadSelf(getActivity(), getSetting());

        AQuery query = new AQuery(getView());
        query.id(R.id.userinfo_name).text(user.getName());
        query.id(R.id.userinfo_id).text(user.getUniqueId());

        boolean supportAuthorized = false;
        String shikuchousonId = "";

        AreaDatabase db = new AreaDatabase(getActivity(), DBType.Read);
        String role = "";
        // Takes values from each area in turn and stops at the first whose role code is not "4";
        // if all are "4", the last area's values remain. For posts [other, 消防団員, 各種団体] it stops at
        // the second area with role "0". With no areas, false, "" and "" are saved.
        for (int i = 0; i < userAreas.size(); i++) {
            // The first record matching the area's shikuchouson id supplies the support flag, so
            // each id is expected to match at least one record.
            supportAuthorized = db.listAreas(userAreas.get(i).getShikuchousonId()).get(0).isSupportauthorized();
            role = ippan(userAreas.get(i).getUserPost().japanese());
            shikuchousonId = userAreas.get(i).getShikuchousonId();
            if (!"4".equals(role)) {
                break;
            }
        }
        // The first argument is fixed to false, so the third saved flag equals supportAuthorized.
        db.dispose();
        AuthraizedSupported(false , supportAuthorized , shikuchousonId, role);
    }


    void loadUserRelationArea() {
        try {
            // pushProgress is paired with popProgress in finally, so the progress state is
            // released even when the load throws.
            pushProgress();
            AreaDatabase db = new AreaDatabase(getActivity(), DBType.Read);
            // All stored areas are listed and the database is disposed before the UI update.
            List<Area> areas = db.listAreas();
            db.dispose();

            LogUtil.log("loaded areas :: " + areas.size());

            updateRelationAreaUI(areas);
        } finally {
            popProgress();
        }
    }

    void updateRelationAreaUI(List<Area> areas) {
        // Replaced here, on the main thread, so the list sees the new rows only with the notice below.
        userAreas = areas;
        // The view may be gone (tab left) before the background load hands on.
        if (!isExist()) {
            return;
        }
        if (userAreas.isEmpty()) {
            noAreaText.setVisibility(View.VISIBLE);
        } else {
            noAreaText.setVisibility(View.GONE);
        }

        // The first call attaches the adapter. Later calls notify the adapter that the current
        // userAreas changed.
        if (areaList.getAdapter() == null) {
            areaList.setAdapter(areaAdapter);
        } else {
            areaAdapter.notifyDataSetChanged();
        }
    }

    void areaRowClicked(Area area) {

        areupdate(area);

    }
    private void areupdate(Area area) {
        // Opens the detail screen for the tapped area under REQUEST_VIEWAREA.
        startActivityForResult(AreaDetailActivity.newIntent(area,getActivity()), REQUEST_VIEWAREA);
    }

    void onAfterViews() {
    }

    void viewAreaResult(int resultCode, Intent intent) {
        // Only leaving the area reloads the areas. Any other result leaves the list as it is.
        if (resultCode == AreaDetailActivity.RESULT_AREA_REAVED) {
            loadUserRelationArea();
        }
    }

    // /////////////////////// UpdateMethod

    public static void updateAreaRow(Fragment fragment, Area area, View convertView, boolean enableNext) {
        AQuery query = new AQuery(convertView);
        query.id(R.id.areasummary_todoufuken).text(area.getTodoufukenName());
        query.id(R.id.areasummary_shikuchouson).text(area.getShikuchousonName());
        query.id(R.id.areasummary_post).text("[" + area.getUserPost().japanese() + "]");

        query.id(R.id.nextmark).visibility(enableNext ? View.VISIBLE : View.GONE);
    }

    public static void updateAreaRowWithoutPost(Fragment fragment, Area area, View convertView, boolean enableNext) {
        // Same fill as updateAreaRow but with an empty post label; the next mark is left as the
        // card already had it.
        AQuery query = new AQuery(convertView);
        query.id(R.id.areasummary_todoufuken).text(area.getTodoufukenName());
        query.id(R.id.areasummary_shikuchouson).text(area.getShikuchousonName());
        query.id(R.id.areasummary_post).text("");
    }

    // /////////////////////// Internal Controller

    public void AuthraizedSupported(boolean bool1 , boolean bool2 , String shikuchousonId , String role) {
        // bool3 is true only for bool1 false and bool2 true: the pair (false, true) gives true,
        // and the other three pairs give false.
        boolean bool3;
        if ((bool2 == true) && (bool1 == false)) {
            bool3 = true;
        } else bool3 = false;
        pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The three flags go to keys 0 to 2 of preference_ary_auth, the id and role to keys 0 and
        // 1 of preference_ary_role, and commit saves them synchronously.
        editor.putBoolean(getResources().getStringArray(R.array.preference_ary_auth)[0], bool1);
        editor.putBoolean(getResources().getStringArray(R.array.preference_ary_auth)[1], bool2);
        editor.putBoolean(getResources().getStringArray(R.array.preference_ary_auth)[2], bool3);
        editor.putString(getResources().getStringArray(R.array.preference_ary_role)[0], shikuchousonId);//[0]にshikucouson [1]に条件
        editor.putString(getResources().getStringArray(R.array.preference_ary_role)[1], role);
        editor.commit();
    }

    /**
     * Maps the four known Japanese post names to the codes "0" to "3"; any other name gives "4",
     * and a null argument throws because equals is called on it.
     */
    public String ippan(String japanese) {
        String role = "";
        if (japanese.equals("消防団員")) {
            role = "0";
        } else if (japanese.equals("自治体職員")) {
            role = "1";
        } else if (japanese.equals("各種団体")) {
            role = "2";
        } else if (japanese.equals("消防職員")) {
            role = "3";
        } else {
            role = "4";
        } return role;
    }

    /**
     * Returns this fragment so the anonymous adapter can pass it to updateAreaRow.
     */
    protected Fragment getSelf() {
        return this;
    }

}

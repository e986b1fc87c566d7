/*
 * Shows one area's details under three action-bar tabs: area, groups and settings. Each tab
 * creates its fragment on first selection and detaches or reattaches that same instance
 * afterwards. onCreate loads the Area from the database using extraUniqueId, which the subclass
 * AreaDetailActivity_ fills from the intent before this runs. If no row matches, it shows a toast
 * and finishes. Once the views exist, onAfterViews asks the API for fresh area info, stores it,
 * reloads the Area and chains into areupdate. areupdate fetches a summary, writes it to the
 * database and, if the user's post type changed, switches to the matching area row.
 */
package jp.fentaria.firecorps.ui;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.area.AreaInfoModel;
import jp.fentaria.firecorps.model.area.AreaSummaryModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.ui.area.AreaDetailFragment;
import jp.fentaria.firecorps.ui.area.AreaDetailSettingFragment;
import jp.fentaria.firecorps.ui.area.GroupSummaryFragment;
import jp.fentaria.firecorps.ui.usr.UserDetailFragment;
import jp.fentaria.firecorps.util.Util;

/**
 * エリア（市町村）の詳細表示を行う
 */
public class AreaDetailActivity extends BaseActivity {
	/**
	 * Extraに入っているユニークID
	 */
	public static final String EXTRA_AREA_ID = "EXTRA_AREA_ID";

	public static final int RESULT_AREA_REAVED = 12547;

	/**
	 * Key for AreaDatabase.loadDetail, copied from the EXTRA_AREA_ID extra. areupdate rewrites it
	 * as "shikuchousonId||postTypeName"; for example, id 131 with post type X gives "131||X".
	 */
	String extraUniqueId;

	/**
	 * Stays null when loadArea finds no row. A null value after onCreate means the activity is
	 * finishing, which onAfterViews checks before using it.
	 */
	Area area = null;

	/**
	 * The tab fragments are created lazily by their tab listeners and stay null until that tab is
	 * first selected, so every caller null-checks them.
	 */
	private AreaDetailFragment detailFragment;
	private GroupSummaryFragment groupsFragment;
	private Tab groupsTab;
	private AreaDetailSettingFragment settingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		{	// データベースをロード
			// Must run before the action bar is built, because the header row below reads
			// getArea().
			loadArea();
			if (this.area == null) {
				Toast.makeText(this, "指定した地域に所属していません", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}

		{
			ActionBar actionBar = getActionBar();
			setActionbarCustomView(R.drawable.tab_shikuchouson, R.layout.header_areadetail);
			// Fills the inflated custom header view from the loaded Area, passing null and false
			// through unchanged.
			UserDetailFragment.updateAreaRowWithoutPost(null, getArea(), actionBar.getCustomView(), false);
			// In tab mode the first tab added becomes the selected one, so the area tab's listener
			// creates detailFragment during this setup.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			{	// 市区町村
				Tab tab = actionBar.newTab();
				tab.setIcon(R.drawable.tab_shikuchouson).setText("市区町村").setTabListener(new TabListener() {
					@Override
					public void onTabUnselected(Tab tab, FragmentTransaction ft) {
						if (detailFragment != null) {
							ft.detach(detailFragment);
						}
					}

					@Override
					public void onTabSelected(Tab tab, FragmentTransaction ft) {
						// The first selection replaces whatever is in R.id.content with a new
						// fragment. Later selections reattach the kept instance, so its state
						// survives tab switches.
						if (detailFragment == null) {
							detailFragment = Util.newFragment(AreaDetailFragment.class);
							ft.replace(R.id.content, detailFragment, UserDetailFragment.TAG);
						} else {
							ft.attach(detailFragment);
						}
					}

					@Override
					public void onTabReselected(Tab tab, FragmentTransaction ft) {

					}
				});
				tab = setupCustomTab(tab);
				actionBar.addTab(tab);
			}

			{	// グループ
				// Kept in a field so onGroupCreated can select this tab from code.
				groupsTab = actionBar.newTab();
				groupsTab.setIcon(R.drawable.tab_groupsummary).setText("グループ").setTabListener(new TabListener() {
					@Override
					public void onTabUnselected(Tab tab, FragmentTransaction ft) {
						if (groupsFragment != null) {
							ft.detach(groupsFragment);
						}
					}

					@Override
					public void onTabSelected(Tab tab, FragmentTransaction ft) {
						// Same lazy create-then-attach pattern as the area tab, keyed by
						// GroupSummaryFragment.TAG.
						if (groupsFragment == null) {
							groupsFragment = Util.newFragment(GroupSummaryFragment.class);
							ft.replace(R.id.content, groupsFragment, GroupSummaryFragment.TAG);
						} else {
							ft.attach(groupsFragment);
						}
					}

					@Override
					public void onTabReselected(Tab tab, FragmentTransaction ft) {

					}
				});
				groupsTab = setupCustomTab(groupsTab);
				actionBar.addTab(groupsTab);
			}

			{	// 設定
				Tab tab = actionBar.newTab();
				tab.setIcon(android.R.drawable.ic_menu_preferences).setText("設定").setTabListener(new TabListener() {
					@Override
					public void onTabUnselected(Tab tab, FragmentTransaction ft) {
						if (settingFragment != null) {
							ft.detach(settingFragment);
						}
					}

					@Override
					public void onTabSelected(Tab tab, FragmentTransaction ft) {
						// The settings fragment follows the same pattern; unselecting only
						// detaches it, so it is not recreated.
						if (settingFragment == null) {
							settingFragment = Util.newFragment(AreaDetailSettingFragment.class);
							ft.replace(R.id.content, settingFragment, AreaDetailSettingFragment.TAG);
						} else {
							ft.attach(settingFragment);
						}
					}

					@Override
					public void onTabReselected(Tab tab, FragmentTransaction ft) {

					}
				});
				tab = setupCustomTab(tab);
				actionBar.addTab(tab);
			}
		}

	}

	/**
	 * Reached from AreaDetailActivity_.onViewChanged after setContentView, which runs even when
	 * onCreate already called finish().
	 */
	@Override
	public void onAfterViews() {
		super.onAfterViews();

		// 地域が見つからず終了中の場合は何もしない
		if (area == null) {
			return;
		}

		updateAreaInformation();

		// The banner is enabled only when area.isAdView() returns false.
		if (area.isAdView()) {
			getBannarView().setBannarEnable(false);
		} else {
			getBannarView().setBannarEnable(true);
		}
	}

	/**
	 * In AreaDetailActivity_ this call is routed through UiThreadExecutor. Errors are only logged.
	 * On success the info is written under the current shikuchousonId, and the connection is
	 * disposed before loadArea opens its own read connection. The Area is then reloaded so
	 * getArea() reflects the stored data, and only after that does areupdate run.
	 */
	void updateAreaInformation() {
		getAPI().getAreaAPI().getInformation(new ModelResponseListener<AreaInfoModel>() {

			@Override
			public void onErrorResponse(ApiErrorModel error, VolleyError volleyError) {
				LogUtil.log(error.message);
				LogUtil.log(volleyError);
			}

			@Override
			public void onSuccessResponse(AreaInfoModel response) {
				AreaDatabase areadb = new AreaDatabase(getSelf(), DBType.ReadWrite);
				areadb.updateAreaInfo(getArea().getShikuchousonId(), response);
				areadb.dispose();
				loadArea();
				if (detailFragment != null) {
					detailFragment.updateInfomationUI();
				}

				areupdate();
			}

			@Override
			public void onFinished() {
			}
		}, getArea().getShikuchousonId());

	}

	/**
	 * Replaces area with the row for extraUniqueId, or with null when onCreate's check would find
	 * none. A new read-only connection is opened and disposed on each call.
	 */
	public void loadArea() {
		AreaDatabase areaDb = new AreaDatabase(this, DBType.Read);
		this.area = areaDb.loadDetail(extraUniqueId);
		areaDb.dispose();
	}

	/**
	 * Selecting the groups tab runs its listener, which creates or reattaches the fragment before
	 * it is told about the new group.
	 */
	public void onGroupCreated() {
		getActionBar().selectTab(groupsTab);
		if (groupsFragment != null) {
			groupsFragment.onGroupCreated();
		}
	}

	public Area getArea() {
		return area;
	}

	/**
	 * Builds the launch intent for the class returned by Util.annotation. It carries the area's
	 * unique id, which loadArea later looks up.
	 */
	public static Intent newIntent(Area area, Context context) {
		Class<?> clazz = Util.annotation(AreaDetailActivity.class);
		Intent intent = new Intent(context, clazz);
		intent.putExtra(EXTRA_AREA_ID, area.getUniqueId());
		return intent;
	}


	/**
	 * Uses a progress-showing listener. A retry calls areupdate again, building a fresh listener
	 * and request from the current area. Nothing changes when the response has no postType.
	 * Otherwise the old post type is captured before the database update, so a change can be
	 * detected; only then are extraUniqueId and area moved to the new row.
	 */
	private void areupdate() {
		ProgressModelRequestListener<AreaSummaryModel> l = new ProgressModelRequestListener<AreaSummaryModel>(this, null) {
			@Override
			public void onSuccessResponse(AreaSummaryModel response) {
				if (response.postType != null) {
					UserPostType usertype = null;
					usertype = area.getUserPost();
					AreaDatabase db = new AreaDatabase(getSelf(), DBType.ReadWrite);
					db.updatedeleteArea(response, area.getUserPost(), area);
					db.dispose();
					if (detailFragment != null) {
						detailFragment.updateInfomationUI();
					}
					// For example, if the stored post is A and the response says B, the key
					// becomes "<id>||B" and area is reloaded for that row; an unchanged type keeps
					// the current row.
					if (response.postType != usertype) {
						extraUniqueId = String.format("%s||%s", response.shikuchousonId, response.postType.name());
						loadArea();
					}
				}

			}
			@Override
			protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError volleyError) {
				areupdate();
			}

		};
		// The request built from the current area's id and post is handed back to its own
		// listener, which keeps it for retries and then shows its progress dialog.
		l.setRequest(getAPI().getAreaAPI().updataCityInfo(l, area.getShikuchousonId(), area.getUserPost())).showDialog();


	}
}

/*
 * Shows one incident in a tabbed screen (summary, map, reply list, map settings) and keeps its
 * mission data fresh. onCreate loads the incident from IncidentDatabase, builds the tabs and asks
 * MissionHelper for a mission update. Every result, whether it comes from the server, a broadcast
 * or a timer, is written through the database and passed to onReceivedMissionData, which sends the
 * cached mission to whichever tab fragments exist. That method also re-arms the periodic
 * missionUpdateRunner, or refetches incident histories when the mission status differs from the
 * incident's. Missing coordinates are geocoded from the sender municipality plus the parsed
 * address, gated by the static Analysis flag.
 */
package jp.fentaria.firecorps.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.maps.MapFragment;

import java.util.Date;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.db.incident.MissionHelper;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.map.google.GoogleGeocodingResultModel;
import jp.fentaria.firecorps.service.MissionUpdateService;
import jp.fentaria.firecorps.ui.incident.IncidentDetailFragment;
import jp.fentaria.firecorps.ui.incident.ReplyUserListFragment;
import jp.fentaria.firecorps.ui.map.ActionEventMapInterfaceFragment;
import jp.fentaria.firecorps.ui.map.MapSettingFragment;
import jp.fentaria.firecorps.util.Util;

public class IncidentDetailActivity extends BaseActivity {
	/**
	 * Key of the incident unique id extra; newIncidentPreviewIntent writes it and
	 * newSummaryFragment reads it back from the launching intent.
	 */
	static final String EXTRA_INCIDENT_UNIQUEID = "EXTRA_INCIDENT_UNIQUEID";
	
	/**
	 * Boolean extra written by newIncidentPreviewIntent; when openMapTab is true the map tab is
	 * preselected.
	 */
	static final String EXTRA_OPEN_MAPTAB = "EXTRA_OPEN_MAPTAB";
	static final String EXTRA_OPEN_REPLYTAB = "EXTRA_OPEN_REPLYTAB";
	
	static final String EXTRA_WAIT_GPS_POSITION = "EXTRA_WAIT_GPS_POSITION";
	
	/**
	 * Tab fragments are created lazily on the first selection of their tab and kept afterwards, so
	 * a null field means that tab was never opened; every push of data null-checks them.
	 */
	IncidentDetailFragment summaryFragment;
	
	ReplyUserListFragment replyUsersFragment;
	
	MapSettingFragment settingFragment;
	
	MapFragment mapFragment;
	/**
	 * Overlay added on top of mapFragment in the same container; it is also the only source of the
	 * current location that mission requests carry.
	 */
	ActionEventMapInterfaceFragment mapInterfaceFragment;
	
	/**
	 * 表示中のTab
	 */
	protected int selectIndex;

	/**
	 * デフォルトで地図Tabを開く
	 */
	boolean openMapTab = false;
	
	/**
	 * デフォルトで返答Tabを開く
	 */
	boolean openReplyTab = false;
	
	/**
	 * 地図Tabを表すTabObject
	 */
	ActionBar.Tab mapTab;
	
	/**
	 * Must be non-null once super.onCreate returns, otherwise the activity finishes at once; the
	 * mission broadcast receiver compares against it.
	 */
	String incidentUniqueId = null;
	
	boolean waitGps = false;

	MissionHelper missionHelper;
	
	/**
	 * True when AreaDatabase reports ippan mode for the sender municipality; it hides the reply
	 * tab unless the incident is Anpi.
	 */
	boolean isIppanMode = false;
	
	/**
	 * Replaced wholesale after every database write or server refresh, so holders of an old
	 * reference see stale data; read it through getIncident.
	 */
	private Incident incident = null;

	/**
	 * Cached coordinates; once non-null, onReceivedMissionData stops reading them from the
	 * database and stops geocoding.
	 */
	LocationModel incidentLocation = null;
	
	/**
	 * Reloads from the database only for broadcasts carrying this screen's incident id; updates
	 * for other incidents are logged and ignored.
	 */
	private BroadcastReceiver missionUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"jp.fentaria.firecorps.BROADCAST_UPDATED_MISSION".equals(intent.getAction())) {
				return;
			}
			
			String uniqueId = intent.getStringExtra("EXTRA_INCIDENT_UNIQUE_ID");
			LogUtil.log("service broadcast mission updated :: " + uniqueId);
			if (!incidentUniqueId.equals(uniqueId)) {
				LogUtil.log("service break :: " + incidentUniqueId);
				return;
			}
			
			LogUtil.log("reload mission");
			reloadDbMissionData();
		}
	};
	
	/**
	 * Registered for both the reload-map and the reload-reply actions; either one refetches
	 * incident histories and then forces a mission request with a dialog (loadMission true).
	 */
	private BroadcastReceiver requestUpdateMissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateIncidentData(null, true);
		}
	};

	/**
	 * Posted from onResume to fire just after the incident's auto-finish time, so the UI is
	 * redistributed once the incident should have finished.
	 */
	final Runnable incidentFinishRunner = new Runnable() {
		@Override
		public void run() {
			LogUtil.log("onMission Finish Time !!");
			onReceivedMissionData();
		}
	};
	
	/**
	 * Order matters: the helper must exist before updateMissionData runs, and the incident must be
	 * loaded before updateActionbar and tab creation read it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (incidentUniqueId == null) {
			onCreateError();
			return;
		}

		/*
		 * ミッションの更新などに使うHelperを初期化
		 */
		missionHelper = new MissionHelper(this, getSetting(), incidentUniqueId);
		
		// load incident
		{
			// Opened read-write because the incident is also flagged with the read status bit
			// right after loading.
			IncidentDatabase incidentDatabase = new IncidentDatabase(this, DBType.ReadWrite);
			incident = incidentDatabase.loadIncidentDetail(incidentUniqueId);
			incidentDatabase.addFlags(Incident.STATUS_READED_BIT, incident);
			incidentDatabase.dispose();
		}
		
		if (incident == null) {
			onCreateError();
			return;
		}
		
		// load shikuchouson data
		{
			// Must be set before initializeIncidentMapTabs, which consults it through
			// isHentouTabEnable.
			isIppanMode = AreaDatabase.isIppanMode(this, incident.getSenderShikuchousonId());
		}
		
		updateActionbar();
		
		initializeIncidentMapTabs();
		MissionUpdateService.startService(this);

		updateMissionData();
		
		// With waitGps true, waitGpsPosition waits for a GPS fix before requesting a mission
		// update.
		if (waitGps) {
			waitGpsPosition();
		}
	}
	
	void updateActionbar() {
		setActionbarTitle(incident.getIncidentDrawableId(), incident.getActionbarTitle());
		// For Other incidents whose overview mentions a sediment-disaster warning, a
		// designated-river flood forecast or evacuation advisory information, the title icon
		// switches to the municipality drawable; all other incidents keep the incident drawable.
		if (incident.getType() == IncidentType.Other) {
			if (incident.getOverview().indexOf("土砂災害警戒情報") != -1
					|| incident.getOverview().indexOf("指定河川洪水予報") != -1
					|| incident.getOverview().indexOf("避難勧告・指示情報") != -1) {
				setActionbarTitle(incident.getIncidentMunicipalityDrawableId(), incident.getActionbarTitle());
			}
		}
	}
	
	/**
	 * 表示の反映
	 */
	@Override
	public void onAfterViews() {
		super.onAfterViews();
		
		if (!incident.getType().isShowParsedAddress()) {
			new AQuery(this).id(R.id.incident_map_parsedaddress_root).gone();
		}
		
		// Tab selection during onCreate can happen before the views exist, so the address area of
		// an already selected map tab is refreshed again here.
		if (getActionBar().getSelectedTab() == mapTab) {
			onTabChanged(mapTab);
		}
		
		// The banner is disabled for unfinished Fire and Anpi incidents, and also whenever
		// loadAdView returns true for the sender municipality; nothing in this class turns it back
		// on.
		if (incident.getType() == IncidentType.Fire || incident.getType() == IncidentType.Anpi) {
			if (!incident.isFinished()) {
				getBannarView().setBannarEnable(false);
			}
		}

		{
			AreaDatabase areaDB = new AreaDatabase(getSelf(), DBType.Read);
			if (areaDB.loadAdView(incident.getSenderShikuchousonId())) {
				getBannarView().setBannarEnable(false);
			}
			areaDB.dispose();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the static flag allows a fresh geocoding attempt after the screen returns,
		// even if an earlier lookup failed.
		Analysis = true;
		// Registered here and unregistered in onPause, so broadcasts sent while the screen is
		// paused are not received.
		registerReceiver(missionUpdatedReceiver, new IntentFilter("jp.fentaria.firecorps.BROADCAST_UPDATED_MISSION"));
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("jp.fentaria.firecorps.ACTION_BROADCAST_RELOAD_MAP");
			filter.addAction("jp.fentaria.firecorps.ACTION_BROADCAST_REQUEST_RELOAD_REPLY");
			registerReceiver(requestUpdateMissionReceiver, filter);
		}
		
		// 終了時間到達後に再更新要求
		if (!incident.isFinished()) {
			LogUtil.log("post to finished timer");
			// Example: with an auto-finish delay of 5000 ms the runner fires 6000 ms after resume;
			// the extra second lets the finish time pass before the reload.
			UIHandler.postDelayedUI(incidentFinishRunner, incident.getAutoFinishedDelay() + (DateUtils.SECOND_IN_MILLIS*1));
		}
		
		updateActionbar();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(missionUpdatedReceiver);
		unregisterReceiver(requestUpdateMissionReceiver);
		// Only the finish timer is removed here. missionUpdateRunner is cancelled in onDestroy or
		// by onReceivedMissionData, so it can still run while paused, which is why its run checks
		// isFinishing.
		UIHandler.getInstance().removeCallbacks(incidentFinishRunner);
	}

	@Override
	protected void onDestroy() {
		UIHandler.getInstance().removeCallbacks(missionUpdateRunner);
		super.onDestroy();
	}
	
	/**
	 * 検索中のGPSPositionを取得する
	 * @return
	 */
	Location getCurrentLocation() {
		// Returns null until the map tab has been opened once, since the overlay fragment is
		// created only then; mission requests then carry no location.
		if (mapInterfaceFragment != null) {
			return mapInterfaceFragment.getLastLocationDirect();
		}
		return null;
	}

	/**
	 * Passes true to make MissionHelper refresh its cache before the incident is reloaded, so
	 * onReceivedMissionData sees both updated together.
	 */
	public void reloadDbMissionData() {
		missionHelper.getMissionCache(true);
		incident = IncidentDatabase.loadIncident(this, incidentUniqueId);
		onReceivedMissionData();
	}

	
	/**
	 * Shows a wait message and polls the overlay's location up to 30 times, 1000 ms apart,
	 * stopping at the first reading that Util.isExistTime accepts with 1/60.0. It skips polling
	 * when there is no last answer, that answer did not send GPS, or location sharing is off. The
	 * finally block always pops the progress and calls updateMissionData.
	 */
	public void waitGpsPosition() {
		//GPSを受信している場合待つ
		try {
			pushProgressMessage(getString(R.string.mission_gpswait));
			// When waitGps is already false, the update runs here and then again from the finally
			// block.
			if (waitGps == false) {
				updateMissionData();
				return;
			}

			//GPS設定無効の場合は待たない
			waitGps = false;
			IncidentResponseModel.IncidentAnswerModel model = missionHelper.loadLastReply().answer;
			if (model == null) {
				LogUtil.log("no answer");
				return;
			}
			
			if (model.sendGps == false || getSetting().isSharedMyLocation() == false) {
				LogUtil.log("abort GPS");
				return;
			}

			// The location found is not passed on; updateMissionData reads getCurrentLocation
			// again when it builds the request.
			for (int i = 0; i < 30; ++i) {
				Location current = getCurrentLocation();
				if (current != null) {
					LogUtil.log("Location get!!");
					LogUtil.log("Location Offset Time :: " + (System.currentTimeMillis() - current.getTime()) + " ms");
					
					if (!Util.isExistTime(current.getTime(), 1 / 60.0)) {
						//古すぎるGPSは使わない
						current = null;
					}
				}
				
				if (current != null) {
					break;
				}
				
				GameUtil.sleep(1000);
			}
		} finally {
			popProgress();
			updateMissionData();
		}
	}
	
	/**
	 * 詳細情報の現在のミッションを読み込む。
	 */
	public void updateMissionData() {
		// No request is made once a mission is cached and either the incident or that mission is
		// finished; with no cache yet, the request still goes out.
		if (missionHelper.getMissionCache() != null && incident.isFinished()) {
			LogUtil.log(String.format("finished mission :: %s", incidentUniqueId));
			return;
		}
		if (missionHelper.getMissionCache() != null && missionHelper.getMissionCache().status == IncidentStatus.FINISHED) {
			LogUtil.log(String.format("finished mission :: %s", incidentUniqueId));
			return;
		}
		
		// Incidents without missions only get their incident histories refreshed.
		if (!incident.isMission()) {
			// Missionがないインシデントの場合Mission更新を停止する
			updateIncidentData(null, false);
			return;
		}
		
		missionHelper.requestUpdate(new MissionHelper.MissionListener() {
			@Override
			public void onMissionUpdated(MissionHelper helper, MissionModel model) {
				writeDatabase(model);
			}
			
			@Override
			public boolean isDialogShowing() {
				// The first request (update count 0) shows a dialog and does not auto-retry; later
				// periodic requests run silently and auto-retry.
				return missionHelper.getUpdateNum() == 0;
			}
			
			@Override
			public boolean isAutoRetry() {
				return missionHelper.getUpdateNum() > 0;
			}
		}, getCurrentLocation());
	}
	
	/**
	 * インシデント情報をサーバーから取得して更新する
	 */
	protected void updateIncidentData(final RequestSave save, final boolean loadMission) {
		LogUtil.log("update incident");
		if (incident.isFinished()) {
			return;
		}
		
		final Date date;
		{
			IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
			date = db.getIncidentLastModifiedDate();
			db.dispose();
		}
		
		ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, save) {
			@Override
			public void onSuccessResponse(IncidentModel[] models) {
				// The response can arrive after the activity is gone; nothing is written then.
				if (!IncidentDetailActivity.this.isExist()) {
					return;
				}
				
				IncidentDatabase db = new IncidentDatabase(IncidentDetailActivity.this.getSelf(), DBType.Write);
				db.update(models);
				
				// reload incident
				incident = db.loadIncidentDetail(incidentUniqueId);
				db.dispose();
				
				// update ui
				if (summaryFragment != null) {
					summaryFragment.updateDatas();
				}
				
				if (loadMission) {
					requestUpdateMission();
				} else {
					updateMissionData();
				}
				updateActionbar();
			}
			
			@Override
			protected boolean isAutoRetry() {
				return true;
			}
			
			@Override
			protected void onRetryStart(RequestSave save, ApiErrorModel model, VolleyError error) {
				updateIncidentData(save, loadMission);
			}
		};
		
		listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, date));
	}
	
	/**
	 * Unlike updateMissionData's listener, this request always shows a dialog and never
	 * auto-retries.
	 */
	void requestUpdateMission() {
		if (!isExist()) {
			return;
		}
		
		missionHelper.requestUpdate(new MissionHelper.MissionListener() {
			@Override
			public void onMissionUpdated(MissionHelper helper, MissionModel model) {
				writeDatabase(model);
			}
			
			@Override
			public boolean isDialogShowing() {
				return true;
			}
			
			@Override
			public boolean isAutoRetry() {
				return false;
			}
		}, getCurrentLocation());
	}
	
	/**
	 * 取得したミッションをデータベースに書き込む
	 * @param model
	 */
	void writeDatabase(MissionModel model) {
		missionHelper.writeDatabase(model);
		incident = IncidentDatabase.loadIncident(this, incidentUniqueId);
		onReceivedMissionData();
	}

	/**
	 * 位置情報をサーバーから取得して更新する
	 */
	protected void updateIncidentLocation(final String fullText, final RequestSave save) {
		LogUtil.log(String.format("find locale[%s]", fullText));
		ProgressModelRequestListener<GoogleGeocodingResultModel> listener = new ProgressModelRequestListener<GoogleGeocodingResultModel>(this, save) {
			@Override
			public void onSuccessResponse(GoogleGeocodingResultModel model) {
				Analysis = GoogleGeocodingResultModel.pickLocationType(model);
				if (Analysis) {
					LocationModel locationModel = GoogleGeocodingResultModel.pickLocation(model);
					LogUtil.log(String.format("received loc(%f, %f)", (float)locationModel.latitude, (float)locationModel.longitude));
					
					new AQuery(IncidentDetailActivity.this.getView()).id(R.id.incident_address_notfound).gone();
					writeDatabase(locationModel);
				} else {
					new AQuery(IncidentDetailActivity.this.getView()).id(R.id.incident_address_notfound).visible();
				}
			}
			
			@Override
			protected void onRetryStart(RequestSave save, ApiErrorModel model, VolleyError error) {
				updateIncidentLocation(fullText, save);
			}
		};

		listener.setRequest(getAPI().getMapAPI().getLocation(listener, fullText)).showDialog();
	}
	
	/**
	 * incidentLocation is assigned before onReceivedMissionData, so that call does not start
	 * another lookup; the progress is popped even if the database write throws.
	 */
	void writeDatabase(LocationModel model) {
		try {
			pushProgress();
			IncidentDatabase db = new IncidentDatabase(getSelf(), DBType.Write);
			db.update(incidentUniqueId, model);
			db.dispose();
			
			incidentLocation = model;
			onReceivedMissionData();
		} finally {
			popProgress();
		}
	}
	
	/**
	 * ミッションデータを受信したときの振り分けを行う。
	 */
	protected void onReceivedMissionData() {
		MissionModel missionCache = missionHelper.getMissionCache();
		if (missionCache == null) {
			return;
		}
		
		LogUtil.log("onReceivedMissionData");
		
		// 位置情報の取得
		if (incidentLocation == null) {
			Incident incidentData = getIncident();
			if (incidentData.isDistribution()) {
				// Both coordinates must be non-zero: lat 35.6 with lng 0.0 counts as missing and
				// falls back to the stored location.
				if (incidentData.getLng() != 0.0 && incidentData.getLat() != 0.0) {
					LocationModel location = new LocationModel();
					location.latitude = incidentData.getLat();
					location.longitude = incidentData.getLng();
					incidentLocation = location;
				} else {
					IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
					incidentLocation = db.loadLocation(incidentUniqueId);
					db.dispose();
				}
			} else {
				IncidentDatabase db = new IncidentDatabase(this, DBType.Read);
				incidentLocation = db.loadLocation(incidentUniqueId);
				db.dispose();
			}
		}
		
		// 定期更新の解除
		UIHandler.getInstance().removeCallbacks(missionUpdateRunner);
		
		// 地図UIへの配点
		if (mapInterfaceFragment != null && mapFragment != null) {
			mapInterfaceFragment.update(getIncident(), missionCache, incidentLocation);
		}
		
		// 現場リストUIへの配点
		if (replyUsersFragment != null) {
			replyUsersFragment.updateMembers(missionCache.persons);
		}
	
		// Incidentの再更新
		if (summaryFragment != null) {
			summaryFragment.updateDatas();
		}
		
		updateActionbar();
		
		// ちょっとした追加情報
		{
			AQuery aq = new AQuery(this);
			
			// 位置情報の設定
			AQuery addressInfoQ = aq.id(R.id.incident_map_address);
			// Priority: an empty parsed name shows 不明 ("unknown"); an inaccurate location or an
			// unanalysed one shows a blank; only otherwise is the parsed name shown.
			if (GameUtil.isEmpty(missionCache.parsedLocationName)) {
				addressInfoQ.text("不明");
			} else if (incidentLocation != null && incidentLocation.inaccuracy) {
				addressInfoQ.text("");
			} else if (!Analysis) {
				// 位置情報が解析されていない
				addressInfoQ.text("");
			} else {
				addressInfoQ.text(missionCache.parsedLocationName);
			}
			
			aq.id(R.id.incident_updatedtime).text(Util.toString(missionCache.updatedDate));
		}

		// ステータスが変動している場合
		if (missionCache.status != incident.getStatus()) {
			// Incidentを更新する
			updateIncidentData(null, false);
		} else {
			LogUtil.log("request mission update");
			
			// When the user's last reply was to this incident, no periodic update is scheduled.
			if (!getSetting().isLastReplyIncident(incidentUniqueId)) { //これから援助する場合
				// 次回updateを更新を許可
				UIHandler.postDelayedUI(missionUpdateRunner, getSetting().getMissionIncidentUpdateSpanMS());
			}
			
		}
		
		// どうしても位置情報がない場合は、町域名を使って取得しに行く
		if (incidentLocation == null && Analysis) {
			Incident data = getIncident();
			
			if (data.isDistribution()) {
				if (data.getLng() != 0.0 && data.getLat() != 0.0) {
					LocationModel location = new LocationModel();
					location.latitude = data.getLat();
					location.longitude = data.getLng();
					writeDatabase(location);
				} else {
					// The query is the sender municipality name joined directly to the parsed
					// address, with no separator.
					updateIncidentLocation(data.getSenderShikuchousonName() + data.getpureParsedAddress(), null);
				}
			} else {
				updateIncidentLocation(data.getSenderShikuchousonName() + data.getpureParsedAddress(), null);
			}
		}
	}
	
	/**
	 * ミッションを定期更新する。
	 */
	private final Runnable missionUpdateRunner = new Runnable() {
		@Override
		public void run() {
			if (isFinishing()) {
				return;
			}
			
			// ミッションを更新する
			updateMissionData();
		}
	};
	
	/**
	 * タブを切り替えたときに呼ばれる
	 * @param tab
	 */
	private void onTabChanged(ActionBar.Tab tab) {
		AQuery aq = new AQuery(this);
		aq.id(R.id.incident_addressroot);
		
		if (tab == mapTab) {
			aq.visibility(View.VISIBLE);
		} else {
			aq.visibility(View.GONE);
		}

		if (tab != null) {
			this.selectIndex = tab.getPosition();
		}
		onReceivedMissionData();
	}
	
	private void onCreateError() {
		// 現在有効なIncidentが見つからなかった場合
		finish();
	}
	
	public Incident getIncident() {
		return incident;
	}
	
	public MissionModel getMission() {
		return missionHelper.getMissionCache();
	}
	
	/*************************************************************
	 * タブ機能を実装する
	 *********************************************************/
	
	/**
	 * 概要Tabのフラグメントを生成する。
	 */
	private IncidentDetailFragment newSummaryFragment() {
		IncidentDetailFragment result = Util.newFragment(IncidentDetailFragment.class);
		result.setArguments(IncidentDetailFragment.createInstanceArgment(getIntent().getStringExtra(EXTRA_INCIDENT_UNIQUEID)));
		return result;
	}
	
	/**
	 * The summary tab is always added; the map and map settings tabs only when isRequestMap; the
	 * reply tab as isHentouTabEnable decides. Each fragment is created with replace on its first
	 * selection, then detached and reattached, so its state survives tab switches. ActionBar
	 * selects the first tab added, and the map or reply tab may be selected later.
	 */
	private void initializeIncidentMapTabs() {
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		{
			ActionBar.Tab tab;
			
			tab = bar.newTab();
			tab.setIcon(R.drawable.tab_incidentdetail).setText("概要").setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (summaryFragment != null) {
						ft.detach(summaryFragment);
					}
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (summaryFragment == null) {
						summaryFragment = newSummaryFragment();
						ft.replace(R.id.content, summaryFragment, IncidentDetailFragment.TAG);
					} else {
						ft.attach(summaryFragment);
					}
					
					//更新する
					onTabChanged(tab);
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			});
			bar.addTab(setupCustomTab(tab));
		}
		
		// 地図Tab
		if (incident.isRequestMap()) {
			mapTab = bar.newTab();
			mapTab.setIcon(R.drawable.tab_saigaimap).setText("マップ").setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (mapFragment != null) {
						ft.detach(mapFragment);
					}
					if (mapInterfaceFragment != null) {
						ft.detach(mapInterfaceFragment);
					}
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (mapFragment == null) {
						mapFragment = MapSettingFragment.newMapFragment(getSelf());
						ft.replace(R.id.content, mapFragment, MapSettingFragment.MAP_TAG);
					} else {
						ft.attach(mapFragment);
					}
					
					if (mapInterfaceFragment == null) {
						mapInterfaceFragment = Util.newFragment(ActionEventMapInterfaceFragment.class);
						// Added rather than replaced, so the overlay sits above the map in the
						// same container; on later selections it is told to look at the incident
						// again.
						ft.add(R.id.content, mapInterfaceFragment, ActionEventMapInterfaceFragment.TAG);
					} else {
						ft.attach(mapInterfaceFragment);
						mapInterfaceFragment.lookAtIncdent();
					}
					
					//更新する
					onTabChanged(tab);
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			});
			bar.addTab(setupCustomTab(mapTab));
			
			// The map tab is preselected when the user's last reply was to this incident or the
			// launch asked for it; the reply tab selection comes later, so it wins when both are
			// requested.
			if (getSetting().isLastReplyIncident(incidentUniqueId) || openMapTab) {
				//地図Tabを選択する
				getActionBar().selectTab(mapTab);
			}
		}
		
		// 返答
		if (isHentouTabEnable()) {
			ActionBar.Tab repTab = bar.newTab();
			repTab.setIcon(R.drawable.tab_reply).setText("返答").setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (replyUsersFragment != null) {
						ft.detach(replyUsersFragment);
					}
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (replyUsersFragment == null) {
						replyUsersFragment = Util.newFragment(ReplyUserListFragment.class);
						ft.replace(R.id.content, replyUsersFragment, ReplyUserListFragment.TAG);
					} else {
						ft.attach(replyUsersFragment);
					}
					
					//更新する
					onTabChanged(tab);
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			});
			bar.addTab(setupCustomTab(repTab));

			if (openReplyTab) {
				//返答Tabを選択する
				getActionBar().selectTab(repTab);
			}
		}
		
		// 設定
		if (incident.isRequestMap()) {
			ActionBar.Tab seTab = bar.newTab();
			seTab.setIcon(android.R.drawable.ic_menu_preferences).setText("設定").setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (settingFragment != null) {
						ft.detach(settingFragment);
					}
				}
	
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (settingFragment == null) {
						settingFragment = Util.newFragment(MapSettingFragment.class);
						ft.replace(R.id.content, settingFragment, MapSettingFragment.TAG);
					} else {
						ft.attach(settingFragment);
					}
					
					//更新する
					onTabChanged(tab);
				}
	
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			});
			bar.addTab(setupCustomTab(seTab));
		}
	}
	
	/**
	 * There is no reply tab without a map; Anpi incidents always get one; for others it is hidden
	 * in ippan mode.
	 */
	public boolean isHentouTabEnable() {
		if (incident.isRequestMap() == false) {
			return false;
		}
		
		if (incident.isAnpi()) {
			// 安否情報の場合は常時返答タブを有効にする
			return true;
		}
		
		return !isIppanMode;
	}
	
	/**
	 * タブを指定して詳細画面を開くためのIntent
	 * @return
	 */
	public static Intent newIncidentPreviewIntent(Context context, Incident incident, boolean openMapTab) {
		Intent intent =  new Intent(context, Util.annotation(IncidentDetailActivity.class));
		intent.putExtra(IncidentDetailActivity.EXTRA_INCIDENT_UNIQUEID, incident.getUniqueId());
		intent.putExtra(IncidentDetailActivity.EXTRA_OPEN_MAPTAB, openMapTab);
		return intent;
	}
	
	/**
	 * Shared by all instances: set true in onResume, then overwritten with each geocoding outcome;
	 * Analized exposes it to other classes.
	 */
	static boolean Analysis = false;
	
	public static boolean Analized() {
		return Analysis;
	}

	/**
	 * Root that the geocoding callbacks hand to AQuery; here it is the activity itself.
	 */
	protected Activity getView() {
		return this;
	}
}

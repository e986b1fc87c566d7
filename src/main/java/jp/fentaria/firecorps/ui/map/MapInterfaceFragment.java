/*
 * Bridges app data and a Google Map. In onCreate it starts a location client; once that client
 * connects, the map gets a camera-idle listener that drives loadLocationMarker. Each camera change
 * records zoom and centre, refreshes marker visibility and lets GeohashGroup decide whether
 * loadBousaiMarkers runs. That method shows marker groups stored in the local database for each
 * wanted geohash and asks the server for the rest; server replies are written back and the
 * database is read again. update() separately draws the fire point and the mission members. Most
 * map work is deferred through getMapAsync, and the shared maps are guarded by markerDbLock and
 * the bousaiMarkers monitor, taken in that order.
 */
package jp.fentaria.firecorps.ui.map;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.MultiValueDatabase;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.MapMarkersDatabase;
import jp.fentaria.firecorps.db.MapMarkersSuppmentDatabase;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.db.map.FirePoint;
import jp.fentaria.firecorps.db.map.MarkerObject;
import jp.fentaria.firecorps.db.map.MemberMarkerObject;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.IncidentDetailActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * GoogleMapのインターフェースとなる命令通達の制御を行う
 * マーカーの更新や位置の移動はこのフラグメントを通す
 */
public class MapInterfaceFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /** ログ用ID */
    public static final String TAG = MapInterfaceFragment.class.getSimpleName();

    /**
     * Used by lookAt, the first camera move in onConnected and as the starting lastCameraZoom;
     * because it is above ZOOM_THRESHOULD, isVisibleMarkers is true before any camera event
     * arrives.
     */
    public static final float ZOOM_DEFAULT = 16.5f;

    /** マーカーを表示するズームサイズ */
    public static final float ZOOM_THRESHOULD = 16.0f;

    /**
     * マーカーDBの排他制御
     */
    private final Object markerDbLock = new Object();

    /** GoogleApiのクライアント */
    private GoogleApiClient locationClient;

    /** このマーカーが表示しているミッション範囲 */
    private MissionModel mission;

    /** 参加メンバーのマーカー */
    private final Map<String, MemberMarkerObject> members = new HashMap<>();

    /** 防災用のマーカ */
    private final Map<String, MarkerGroup> bousaiMarkers = new HashMap<>();

    /**
     * 現在の出火点
     * <p/>
     * 一つのみ格納されていることが有るべき状態
     */
    private final List<FirePoint> incidentMarkers = new ArrayList<>();

    /** 現在のジオハッシュ状況 */
    private final GeohashGroup geohashGroup = new GeohashGroup();

    /** 空のジオハッシュ */
    private final Map<String, Void> emptyGeohash = new HashMap<>();

    /**
     * 最後の呼出し時のズームを格納
     * <p/>
     * 呼び出しがされると前回と比較してサイズが前回と変更があるかを見る。
     */
    private float lastCameraZoom = ZOOM_DEFAULT;

    /**
     * Null until the first loadLocationMarker call; while it is null, onCameraChange skips the
     * distance check and shows every marker whose type is enabled.
     */
    private LatLng lastCameraPos = null;

    /**
     * 最後に通過したのが休止状態だったか？
     * <p/>
     * これがtrueの間はキャッシュの破棄を再度行わない
     */
    private boolean lastRest = false;

    /**
     * Snapshot of the per-type visibility setting, refilled for every MarkerType in onResume;
     * onCameraChange reads this snapshot rather than the live setting that isVisible uses.
     */
    private final Map<MarkerType, Boolean> markerVisiblyMap = new HashMap<>();

    /** 地図上のデータが更新された際の通達 */
    public interface ReloadMapDataListener {
        /**
         * Fired at the end of a loadBousaiMarkers chain: when every wanted geohash was served from
         * the database or the empty cache, when the server returned no markers, or on an error
         * flagged norestore.
         */
        public void onReloadMapData();
    }

    public MapInterfaceFragment() {
        // An empty Bundle is set at construction so that getArguments() is non-null from the
        // start.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {  // 位置情報を使用するための設定
            // The client carries only the LocationServices API and reports back to this fragment
            // through onConnected and onConnectionFailed.
            locationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() is asynchronous; map listeners are installed only later, in onConnected,
            // so the map reacts to nothing before the client has connected.
            locationClient.connect();
        }
    }

    /** マーカーが表示可能状態にある場合はtrue */
    protected boolean isVisible(MarkerType type) {
        // Reads the setting directly each time, unlike onCameraChange, which uses the snapshot
        // taken in onResume.
        return getSetting().isVisible(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on API 23 and above is the runtime permission checked; if the user already refused
        // once, so that a rationale should be shown, only a toast appears and no new request is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                toast("位置情報が取得出来ませんでした。", false);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }

        // Re-reading visibility on every resume lets setting changes made while paused take effect
        // at the next updateMarkerVisible.
        for (MarkerType markerType : MarkerType.values()) {
            markerVisiblyMap.put(markerType, getSetting().isVisible(markerType));
        }

        // 表示中のマーカーの補助情報を更新する
        {
            MapMarkersSuppmentDatabase database = new MapMarkersSuppmentDatabase(getActivity());

            // Collects the geohash of every group currently held so their supplement data can be
            // refetched in one request.
            List<String> allGeohash = new ArrayList<>();
            for (Map.Entry<String, MarkerGroup> group : bousaiMarkers.entrySet()) {
                allGeohash.add(group.getValue().getGeohash());
            }

            // With no groups loaded yet, for example on the first resume before any camera-idle
            // event, no request is sent.
            if (!allGeohash.isEmpty()) {
                loadBousaiMarkersSuppment(allGeohash);
            }
            database.dispose();
        }
    }

    /**
     * Googleに登録されたマーカーから、MarkerObjectを引き出す
     *
     * @param marker 検索をかけたいGoogleのマーカー
     * @return 見つかったMarkerObject。なかった場合はnull
     */
    public MarkerObject findMarkerObject(Marker marker) {
        // Linear search over every marker of every loaded group, matched with Marker.equals;
        // member and fire-point markers are not searched, so they yield null.
        for (Map.Entry<String, MarkerGroup> group : bousaiMarkers.entrySet()) {
            for (MarkerObject object : group.getValue().getMarkers()) {
                if (marker.equals(object.getMarker())) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * アイテム/マーカーを表示するかどうかを決める処理を行う
     * その上、supplementによる付与を行う
     */
    void updateMarkerVisible() {
        // Does nothing while detached from an activity or before the map fragment is present.
        if (getActivity() == null || getMap() == null) {
            return;
        }
        // The bousaiMarkers monitor is held while iterating, and entries are dropped through the
        // iterator so the loop can continue.
        synchronized (bousaiMarkers) {
            Iterator<Map.Entry<String, MarkerGroup>> groups = bousaiMarkers.entrySet().iterator();
            MapMarkersSuppmentDatabase database = new MapMarkersSuppmentDatabase(getActivity());
            while (groups.hasNext()) {
                Map.Entry<String, MarkerGroup> group = groups.next();
                // Groups whose geohash is no longer in the current GeohashGroup are taken off the
                // map and out of the map of groups.
                if (!geohashGroup.hasGeohash(group.getKey())) {
                    // 現在表示すべきものではないため、マーカーグループを削除する
                    removeMarker(group.getValue());
                    groups.remove();
                } else {
                    // The supplement rows are loaded once per group, then looked up per marker by
                    // its unique id to fill the snippet.
                    List<MultiValueDatabase.Data> datas = database.loadMarkerGroup(group.getKey());
                    for (MarkerObject object : group.getValue().getMarkers()) {
                        // 文字列の付与
                        object.setSnippet(database.getMarkerSuppment(datas, object.getUniqueId()));

                        // Each remaining marker is then shown or removed by onCameraChange
                        // according to zoom, type and distance.
                        onCameraChange(object);
                    }
                }
            }
            database.dispose();
        }
    }

    /**
     * 現在表示されているマーカをすべて再度張ることで更新をかける
     */
    void refreshMarkerVisible() {
        // Takes every marker of the still-wanted groups off the map, then lets updateMarkerVisible
        // set them up again, so a change in edit mode or visibility is redrawn. Groups outside the
        // current geohashes are left for updateMarkerVisible to drop.
        if (getActivity() == null || getMap() == null) {
            return;
        }

        synchronized (bousaiMarkers) {
            Iterator<Map.Entry<String, MarkerGroup>> groups = bousaiMarkers.entrySet().iterator();
            MapMarkersSuppmentDatabase database = new MapMarkersSuppmentDatabase(getActivity());
            while (groups.hasNext()) {
                Map.Entry<String, MarkerGroup> group = groups.next();
                if (geohashGroup.hasGeohash(group.getKey())) {
                    // 表示中のマーカーを一旦除去する
                    List<MultiValueDatabase.Data> datas = database.loadMarkerGroup(group.getKey());
                    for (MarkerObject object : group.getValue().getMarkers()) {
                        object.remove();
                    }
                }
            }
            database.dispose();
        }
        updateMarkerVisible();
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from disconnect is only printed, so super.onDestroy still runs.
            locationClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns false here, so onCameraChange builds normal markers; being protected, a subclass can
     * return true to have setupEditMarker used instead.
     */
    protected boolean isEditNow() {
        return false;
    }

    /**
     * The map fragment is looked up by MapSettingFragment.MAP_TAG in this fragment's manager; null
     * when this fragment is not attached or the map fragment is not added.
     */
    MapFragment getMapFragment() {
        if (getFragmentManager() == null) {
            return null;
        }
        return (MapFragment) getFragmentManager().findFragmentByTag(MapSettingFragment.MAP_TAG);
    }

    /**
     * GPS情報を用いて、火災ポインターを作成する
     * <p/>
     * この処理は「出火点」の場合のみ使う
     *
     * @param incident イベント情報
     * @param location 所在位置情報(nullなら即時リターン)
     */
    private void setIncidentPoint(final Incident incident, final LocationModel location) {
        // Nothing is drawn for a null incident or location, for a location flagged inaccurate, or
        // for an incident that is not a fire.
        if (incident == null || location == null) {
            return;
        }

        if (location.inaccuracy) {
            return;
        }
        if (incident.getType() != IncidentType.Fire) {
            // 出火点は「火災イベント」のみ対応
            return;
        }

        // Only the first stored point is treated as the current one.
        FirePoint finalOld = incidentMarkers.isEmpty() ? null : incidentMarkers.get(0);
        // A MISTAKE status removes the old point and its circles at once, without waiting for the
        // map, and never draws a new one.
        if (incident.getStatus() == IncidentStatus.MISTAKE) {
            // ステータスがMISTAKEである場合は誤報であるため、マーカーを除去する
            if (finalOld != null) {
                finalOld.remove();
                finalOld.clearCircles();
                incidentMarkers.clear();
            }
            return;
        }

        // The mission is copied to a local because update() sets this.mission to null right after
        // calling this method, before the map callback may run.
        final MissionModel finalMission = mission;
        getMap().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // When the status has changed, every stored point is rebuilt; with an unchanged
                // status and a point already stored, the early return below keeps the existing
                // one.
                if (finalOld != null && finalOld.getStatus() != incident.getStatus()) {
                    // 出火点の情報が変更になっているため、再度読み込ませる
                    // The point in place now goes with its zone: an earlier callback may have
                    // replaced finalOld already.
                    for (FirePoint old : incidentMarkers) {
                        old.remove();
                        old.clearCircles();
                    }
                    incidentMarkers.clear();
                }

                if (!incidentMarkers.isEmpty()) {
                    return;
                }
                // A point is titled only when navi is on and the parsed address is non-empty and
                // contains no '*'; otherwise it stays untitled, and the click listener from
                // onConnected consumes clicks on it.
                FirePoint point = new FirePoint(getActivity(), incident, location.latitude, location.longitude);
                if (incident.isNavi() && !GameUtil.isEmpty(incident.getParsedAddress()) && !incident.getParsedAddress().contains("*")) {
                    point.setTitle("出火点");
                }
                // The marker is set up before the danger zone, the point is stored, and then the
                // camera is moved to it through lookAtIncdent.
                point.setupMarker(googleMap, getResources());
                point.setupDangerZone(finalMission, googleMap);
                incidentMarkers.add(point);
                lookAtIncdent();
            }
        });
    }

    //====================
    //! GoogleMapに関する処理
    //====================

    /** @return 最後の現在地を取得する */
    public LocationModel getLastLocation() {
        // Needs location sharing switched on, a connected client and, on API 23+, the fine
        // location permission; if any is missing, a model flagged inaccurate is returned instead
        // of null, which setIncidentPoint then ignores.
        if (getSetting().isSharedMyLocation()) {
            if (locationClient != null && locationClient.isConnected()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        PermissionChecker.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    getBaseActivity().toast(getString(R.string.permission_location), true);
                    LocationModel model = new LocationModel();
                    model.inaccuracy = true;
                    return model;
                }
                // The fused last location is wrapped together with whether the device GPS sensor
                // is enabled.
                return Util.newModel(LocationServices.FusedLocationApi.getLastLocation(locationClient), getBaseActivity().isDeviceGpsSensorEnable());
            }
        }
        LocationModel model = new LocationModel();
        model.inaccuracy = true;
        return model;
    }

    /**
     * 最後にわかっている位置情報を取得する
     *
     * @return 現在の位置情報。不明な場合はnull
     */
    public Location getLastLocationDirect() {
        // Unlike getLastLocation, this ignores the sharing setting and signals every failure with
        // null.
        if (locationClient != null && locationClient.isConnected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    PermissionChecker.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            return LocationServices.FusedLocationApi.getLastLocation(locationClient);
        }
        return null;

    }

    /** 選択した場所にマップを動かす */
    public void lookAt(final MarkerObject marker) {
        // A null marker is a no-op; lookAtUser relies on this when the user id has no member
        // marker.
        if (marker == null) {
            return;
        }

        getMap().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // マップ位置を移動する
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getLatitude(), marker.getLongitude()), ZOOM_DEFAULT));
            }
        });
    }

    /** 該当するユーザーの位置まで動かす */
    public void lookAtUser(String userId) {
        lookAt(getMember(userId));
    }

    /** 出火点の位置まで表示を移動する */
    public void lookAtIncdent() {
        // With no fire point this is a no-op; otherwise it moves to the first stored point.
        if (incidentMarkers.isEmpty()) {
            return;
        }
        lookAt(incidentMarkers.get(0));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // If the map fragment is not yet added, the same callback is posted again with a delay of
        // 1 and keeps being reposted until the fragment appears; the bundle is unused, so null is
        // passed.
        if (getMap() == null) {
            // マップのFragmentがまだ無い場合は後で再試行する
            UIHandler.postDelayedUI(new Runnable() {
                @Override
                public void run() {
                    onConnected(null);
                }
            }, 1);
            return;
        }

        getMap().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // 位置情報を使用可能にする
                // Without the permission only the own place is left out: the listeners below are
                // set either way, so moving the map still loads its markers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        PermissionChecker.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    getBaseActivity().toast(getString(R.string.permission_location), true);
                } else {
                    // The own-location layer and the first camera move happen only when permission
                    // is granted.
                    googleMap.setMyLocationEnabled(true);

                    // 今居る場所まで動かす。GPSでどこにいるかわかった場合のみ、画面を動かす
                    final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                    // 出火位置があれば、そっち優先で動かす
                    if (lastLocation != null && incidentMarkers.isEmpty()) {
                        // アニメーションで動かす
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), ZOOM_DEFAULT)));
                    }
                }

                // Returning true consumes the click, so untitled markers get no info window or
                // default camera move; titled markers fall through to the default handling.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // タイトルが無いマーカーはクリックを消費する
                        return marker.getTitle() == null || marker.getTitle().equals("");
                    }
                });

                // カメラが移動した際のリスナーを独自に作る
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Every camera stop triggers a non-forced load for the current position,
                        // with no reload listener.
                        loadLocationMarker(false, googleMap.getCameraPosition(), null);
                    }
                });
            }
        });
    }

    /**
     * Returns the MapFragment itself, not a GoogleMap; callers reach the map through getMapAsync.
     */
    public MapFragment getMap() {
        MapFragment fragment = getMapFragment();
        if (fragment == null) {
            return null;
        }
        return fragment;
    }

    /**
     * A failed connection is ignored; the client stays unconnected, so getLastLocation keeps
     * returning inaccurate models and onConnected never runs.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Keyed by user id; null for a user without a member marker.
     */
    public MemberMarkerObject getMember(String userId) {
        return members.get(userId);
    }

    /** メンバーマーカーを表示するか否かの判定 */
    public boolean isMemberVisible() {
        // Member markers count as visible only inside IncidentDetailActivity, and then only when
        // its isHentouTabEnable flag is set.
        if (getActivity() instanceof IncidentDetailActivity) {
            IncidentDetailActivity activity = (IncidentDetailActivity) getActivity();
            return activity.isHentouTabEnable();
        }

        return false;
    }

    /**
     * 参加ユーザーの位置指定を行う
     *
     * @param mission 位置情報を反映させたいミッション情報
     */
    public void update(final Incident incident, final MissionModel mission, final LocationModel location) {
        // Kept only for the duration of this call so setIncidentPoint can draw the danger zone;
        // cleared at the end.
        this.mission = mission;

        if (getActivity() == null) {
            // 現在非紐づけ状態なのでできない
            return;
        }

        // エラー文言を表示させる
        if (incident.isReliability()) {
            // When the incident has the reliability flag, two error texts are made visible; this
            // method never hides them again.
            AQuery query = new AQuery(getView());

            query.id(R.id.map_action_event_err_text).visible();
            query.id(R.id.push_map_err_text).visible();
        }

        LogUtil.log("update mission");

        // 出火点をマップ上に描画する
        if (location != null) {  // nullの場合は見つからなかった場合
            // A null location means none was found, so the fire point is left as it is.
            setIncidentPoint(incident, location);
        }
        // Every member is marked escaped first; the sweep further below removes each marker still
        // escaped after the mission's persons have been processed.
        for (Map.Entry<String, MemberMarkerObject> entry : members.entrySet()) {
            // 一旦すべてのメンバーを退避状態にする
            entry.getValue().escape();
        }

        if (mission != null) {
            String meUserId = getSetting().getUserId();

            // 参加している他人ユーザーのマーカーを更新する
            for (final MissionUserInfomationModel userInfomationModel : mission.persons) {
                // The own user id from settings is skipped, so no marker is drawn for the current
                // user.
                if (userInfomationModel.userId.equals(meUserId)) {
                    // 自分は表示しないため、スルーする
                    continue;
                }

                getMap().getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // An existing marker for the user is updated in place; otherwise one is
                        // created, set up on the map and registered under its user id.
                        MemberMarkerObject marker = getMember(userInfomationModel.userId);
                        if (marker == null) {
                            marker = new MemberMarkerObject(getActivity(), incident, userInfomationModel);
                            marker.setupMarker(googleMap, getResources());
                            members.put(marker.getUserId(), marker);

                        } else {
                            marker.update(incident, userInfomationModel);
                        }

                        // The marker is shown only when the person has a location that is not
                        // flagged inaccurate.
                        if (userInfomationModel.loc != null && !userInfomationModel.loc.inaccuracy) {
                            // 位置情報が利用可能な場合のみ、表示する
                            marker.show();
                        }
                    }
                });
            }
        }

        // 退避状態のまま残ったユーザーのマーカーを除去する
        {
            Iterator<Map.Entry<String, MemberMarkerObject>> escapes = members.entrySet().iterator();
            while (escapes.hasNext()) {
                Map.Entry<String, MemberMarkerObject> userMarker = escapes.next();
                if (userMarker.getValue().isEscaped()) {
                    // 位置情報を除去する
                    userMarker.getValue().remove();
                    escapes.remove();
                }
            }
        }

        // Disaster-prevention markers are re-evaluated last; the mission is then cleared, so
        // pending map callbacks rely on their own captured copy.
        updateMarkerVisible();
        this.mission = null;
    }

    public boolean isVisibleMarkers() {
        // Strictly greater: at zoom 16.0 markers are hidden, at 16.5 they are shown.
        return lastCameraZoom > ZOOM_THRESHOULD;
    }

    /**
     * 地図上のカメラ位置にある防災マーカーを取得する。
     *
     * @param force    前回の位置から大幅なシフトがなかったとしても無条件に更新する
     * @param position 地図上のカメラ位置
     */
    public void loadLocationMarker(boolean force, CameraPosition position, ReloadMapDataListener listener) {
        // Any float difference in zoom counts as a change, however small.
        final boolean isZoomChange = lastCameraZoom != position.zoom;
        lastCameraZoom = position.zoom;
        lastCameraPos = position.target;

        // Visibility is recomputed with the new zoom and centre before any loading begins.
        updateMarkerVisible();

        LogUtil.log("onCameraChange");

        // Entering rest: zoom changed, not already resting and now below 16.0. For example, 16.5
        // to 15.0 resets the marker table and clears the map markers once; a later 15.0 to 14.0
        // does nothing more because lastRest stays true.
        if (isZoomChange && !lastRest && lastCameraZoom < MapInterfaceFragment.ZOOM_THRESHOULD) {
            lastRest = true;
            MapMarkersDatabase database = new MapMarkersDatabase(getActivity());
            database.resetTable();  // ZOOMが変更された際に休止処理を行う
            database.dispose();
            clearGeohashMarkers();
        }
        // Rest ends at 16.0 or above, even though markers only show above 16.0, so the next drop
        // below the threshold resets again.
        if (lastCameraZoom >= MapInterfaceFragment.ZOOM_THRESHOULD) {
            lastRest = false;
        }

        // Loading happens only when GeohashGroup calls back with a change for the new centre;
        // force is passed through to it.
        geohashGroup.onUpdateLocation(position.target.latitude, position.target.longitude, force, new GeohashGroup.GeohashGroupListener() {
            @Override
            public void onGeohashChanged(GeohashGroup group) {
                LogUtil.log("updated geohash :: " + group.getCenterGeohash());
                loadBousaiMarkers(listener);
            }
        });
    }

    /**
     * マーカーの再表示等が行われる際にこのメソッドが呼び出される
     */
    void clearGeohashMarkers() {
        // The lock covers only the scheduling; the callback runs later on the map without holding
        // bousaiMarkers.
        synchronized (bousaiMarkers) {
            getMap().getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Groups are removed from the map but kept in bousaiMarkers; clearMarkerCache
                    // empties that map separately.
                    for (MarkerGroup group : bousaiMarkers.values()) {
                        group.remove(map);
                    }

                    // 一緒に表示されるはずのマーカーの再表示
                    restoreMarkers(map);
                }
            });
        }
    }

    /** 全体をクリアして、マーカーの再表示を行う */
    protected void restoreMarkers(GoogleMap map) {
        // map.clear() wipes every marker and circle, including disaster-prevention ones, before
        // members and fire points are redrawn.
        map.clear();

        // member
        for (MemberMarkerObject m : members.values()) {
            // Only members not marked escaped are redrawn; escaped ones stay off the map.
            if (!m.isEscaped()) {
                // 表示すべき位置である場合、再表示
                m.remove();
                m.setupMarker(map, getResources());
            }
        }

        // 出火点
        for (FirePoint incidentMarker : incidentMarkers) {
            // Fire points get both their marker and their danger-zone circles back.
            incidentMarker.remove();
            incidentMarker.setupMarker(map, getResources());
            incidentMarker.restoreCircle(map);
        }
    }

    /**
     * 保存された防災マーカーの情報をすべて破棄する
     */
    void clearMarkerCache() {
        // Takes markerDbLock before bousaiMarkers, the same order as loadBousaiMarkers. Both
        // tables are reset, the map is cleared and the empty-geohash cache is emptied, so
        // geohashes once found empty are asked of the server again.
        synchronized (markerDbLock) {
            {
                MapMarkersDatabase database = new MapMarkersDatabase(getActivity());
                database.resetTable();
                database.dispose();
            }
            {
                MapMarkersSuppmentDatabase database = new MapMarkersSuppmentDatabase(getActivity());
                database.resetTable();
                database.dispose();
            }

            // 現在のマーカーをすべて破棄する
            synchronized (bousaiMarkers) {
                clearGeohashMarkers();
                bousaiMarkers.clear();
                emptyGeohash.clear();
            }
        }
    }

    /**
     * 指定されたマーカーの表示・非表示状態を判定し、状態を変化させる
     */
    private void onCameraChange(final MarkerObject marker) {
        // A marker is shown only when the zoom is above the threshold, its type is enabled in the
        // snapshot, and it lies within 0.005 of the camera centre by Util.distance. For example, a
        // distance of 0.004 shows it and 0.006 removes it.
        if (isVisibleMarkers() && markerVisiblyMap.get(marker.getType())) {
            // マーカーを表示すべきと判断
            boolean visible = true;

            if (this.lastCameraPos != null) {
                if (Util.distance(this.lastCameraPos.latitude, this.lastCameraPos.longitude, marker.getLatitude(), marker.getLongitude()) > 0.005) {
                    // 表示範囲外にあるため、マーカーの表示を除去する
                    visible = false;
                }
            }

            // マーカーを表示する
            if (visible) {
                getMap().getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // In edit mode the editing variant of the marker is set up instead of the
                        // normal one.
                        if (isEditNow()) {
                            // 編集モードの場合は編集用のマーカーにする
                            marker.setupEditMarker(map, getResources());
                        } else {
                            marker.setupMarker(map, getResources());
                        }

                        // The adapter is reinstalled on the map each time any marker is shown, and
                        // it serves all markers. getInfoWindow returning null keeps the default
                        // frame, filled by getInfoContents.
                        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                Activity activity = MapInterfaceFragment.this.getActivity();

                                LinearLayout layout = new LinearLayout(activity);
                                layout.setOrientation(LinearLayout.VERTICAL);
                                TextView title = new TextView(activity);
                                title.setTextColor(Color.BLACK);
                                title.setGravity(Gravity.CENTER);
                                title.setText(marker.getTitle());
                                layout.addView(title);

                                // The snippet line is added only when it is non-empty; otherwise
                                // the window shows just the centred title.
                                if (marker.getSnippet() != null && !marker.getSnippet().equals("")) {
                                    TextView snippet = new TextView(activity);
                                    snippet.setTextColor(Color.GRAY);
                                    snippet.setText(marker.getSnippet());
                                    layout.addView(snippet);
                                }

                                return layout;
                            }
                        });

                        // show() comes after the marker has been set up on the map.
                        marker.show();
                    }
                });
            } else {
                marker.remove();
            }
        } else {
            marker.remove();
        }
    }

    /**
     * データベースから防災マーカ情報を受け取って、MarkerGroupが有るかどうかをチェックする
     */
    void loadBousaiMarkers(ReloadMapDataListener listener) {
        // The whole load runs under markerDbLock, so it does not interleave with database writes
        // or clearMarkerCache.
        synchronized (markerDbLock) {
            if (!isExist()) {
                return;
            }

            LogUtil.log("load bousai markers");

            // 隣接ハッシュがすべて飛んできたので、その範囲に対して見ていく
            List<String> geohashs = geohashGroup.allGeohash();

            // Geohashes that already have a loaded group are dropped from the work list, and
            // groups outside the wanted set are removed from the map.
            synchronized (bousaiMarkers) {
                Iterator<Map.Entry<String, MarkerGroup>> group = bousaiMarkers.entrySet().iterator();

                while (group.hasNext()) {
                    Map.Entry<String, MarkerGroup> entry = group.next();
                    String geo = entry.getValue().getGeohash();
                    if (geohashs.contains(geo)) {
                        // 既に表示済みのため読み込み対象から外す
                        geohashs.remove(geo);
                    } else {
                        // 現在の表示から除去する
                        removeMarker(entry.getValue());
                    }
                }
            }

            // サーバーへの問い合わせが必要なgeohash
            List<String> requestGeohashs = new ArrayList<>();

            // データベースを読み込む
            if (!isExist()) {
                // Checked again before opening the database, since the fragment may have detached
                // meanwhile.
                return;
            }

            MapMarkersDatabase database = new MapMarkersDatabase(getActivity());
            for (String geohash : geohashs) {
                // Geohashes known to be empty skip both the database read and the server request.
                if (emptyGeohash.containsKey(geohash)) {
                    // 空のgeohashであるため、データベースを読み出すことすらしない
                    LogUtil.log("empty geohash :: " + geohash);
                    continue;
                }

                // An empty group means no stored rows, so that geohash is queued for the server; a
                // non-empty group is shown straight away.
                MarkerGroup group = database.loadMarkerGroup(geohash);
                if (group.isEmpty()) {
                    // データベースになかったため、サーバーに送って受け取る必要がある
                    requestGeohashs.add(geohash);

                } else {
                    // マーカー情報を表示させる
                    showMarker(group);
                }
            }
            database.dispose();

            // All missing geohashes go to the server in one request; the listener fires now only
            // when nothing had to be requested.
            if (!requestGeohashs.isEmpty()) {
                // 足りないgeohashがあったため、問い合わせを行う
                loadBousaiMarkers(requestGeohashs, listener);
            } else {
                // データベースにのみ入っていた場合、その旨をListernerに通達する
                if (listener != null) {
                    listener.onReloadMapData();
                }
            }
        }
    }

    /**
     * マーカーの情報を取得する
     * <p/>
     * {@link #loadBousaiMarkers(jp.fentaria.firecorps.ui.map.MapInterfaceFragment.ReloadMapDataListener)}
     * からのコールバックとして実行されることを想定されている
     */
    void loadBousaiMarkers(final List<String> geohash, final ReloadMapDataListener listener) {
        // On success with markers, supplements and markers are stored, and writeDatabase reruns
        // the database load, which shows the new groups and fires the listener. An empty reply
        // marks every requested geohash as empty.
        if (!isExist()) {
            return;
        }
        for (String geo : geohash) {
            LogUtil.log("request geo :: " + geo);
        }

        // マップのマーカー読み込みリクエストを送る
        getAPI().getMapAPI().getMapMarkers(new ModelResponseListener<MarkerObjectModel[]>() {
            @Override
            public void onSuccessResponse(MarkerObjectModel[] result) {
                if (!isExist()) {
                    return;
                }
                if (result.length > 0) {
                    // サーバー上にマーカーが見つかったため、情報をサーバーのものと置き換えていく
                    writeDatabaseSuppment(result);
                    writeDatabase(result, listener);
                } else {
                    // マーカーが無かったため、空のジオハッシュとして記録する
                    for (String geo : geohash) {
                        emptyGeohash.put(geo, null);
                    }

                    if (listener != null) {
                        listener.onReloadMapData();
                    }
                }
            }

            @Override
            public void onErrorResponse(ApiErrorModel error, VolleyError volleyError) {
                // An error flagged norestore ends the chain with a listener call; any other error
                // sends the same request again at once, as often as such errors keep arriving.
                if (error.norestore) {
                    // 再試行しない場合は、そのまま通達する
                    if (listener != null) {
                        listener.onReloadMapData();
                    }
                    return;
                }
                LogUtil.log("retry load markers");
                loadBousaiMarkers(geohash, listener);
            }

            @Override
            public void onFinished() {

            }
        }, geohash);
    }

    /**
     * マーカの補助情報を更新する
     */
    void loadBousaiMarkersSuppment(final List<String> geohash) {
        // Refetches supplement data for the given geohashes; a non-empty reply replaces the whole
        // supplement table, and an empty reply leaves it unchanged. Retrying follows the same
        // norestore rule as loadBousaiMarkers.
        if (!isExist()) {
            return;
        }
        getAPI().getMapAPI().getMapMarkers(new ModelResponseListener<MarkerObjectModel[]>() {
            @Override
            public void onSuccessResponse(MarkerObjectModel[] result) {
                if (!isExist()) {
                    return;
                }
                if (result.length > 0) {
                    // サーバー上にマーカーが見つかったため、情報をサーバーのものと置き換えていく
                    resetWriteDatabaseSuppment(result);
                }
            }

            @Override
            public void onErrorResponse(ApiErrorModel error, VolleyError volleyError) {
                if (error.norestore) {
                    // 再試行しない場合は何もしない
                    return;
                }
                loadBousaiMarkersSuppment(geohash);
            }

            @Override
            public void onFinished() {

            }
        }, geohash);
    }

    /**
     * 防災マーカーの情報をSQLiteに記録し
     * 再度現在地付近の情報を取得する
     *
     * @param resultModels サーバー上から取得した防災マーカーの情報
     */
    void writeDatabase(MarkerObjectModel[] resultModels, ReloadMapDataListener listener) {
        // The insert runs under markerDbLock; the reload after it takes the same lock again inside
        // loadBousaiMarkers.
        if (!isExist()) {
            return;
        }
        synchronized (markerDbLock) {
            MapMarkersDatabase database = new MapMarkersDatabase(getActivity());
            database.update(resultModels);
            database.dispose();
        }

        // 再度、データベースを読み込ませる
        loadBousaiMarkers(listener);
    }

    /**
     * Merges rows into the supplement table without a reset, unlike resetWriteDatabaseSuppment.
     */
    void writeDatabaseSuppment(MarkerObjectModel[] resultModels) {
        if (!isExist()) {
            return;
        }
        synchronized (markerDbLock) {
            MapMarkersSuppmentDatabase database = new MapMarkersSuppmentDatabase(getActivity());
            database.update(resultModels);
            database.dispose();
        }
    }

    /** 補助情報を丸ごと差し替える */
    void resetWriteDatabaseSuppment(MarkerObjectModel[] resultModels) {
        if (!isExist()) {
            return;
        }
        synchronized (markerDbLock) {
            MapMarkersSuppmentDatabase database = new MapMarkersSuppmentDatabase(getActivity());
            // The table is emptied before inserting, so supplements of markers missing from the
            // reply are dropped.
            database.resetTable();
            database.update(resultModels);
            database.dispose();
        }
    }

    /**
     * 防災マーカーのグループを取得する
     *
     * @param geohash 対象のGeohash
     * @return 指定のgeohashのマーカーグループ。なかった場合はnull
     */
    public MarkerGroup getMarkerGroup(String geohash) {
        // Null when no group is loaded for that geohash.
        synchronized (bousaiMarkers) {
            return bousaiMarkers.get(geohash);
        }
    }

    /** Mapへのアイテム表示を行う */
    void showMarker(final MarkerGroup markers) {
        // In the callback, a group already stored for the same geohash is taken off the map and
        // replaced, the geohash loses its empty mark, and visibility is re-evaluated. The lock
        // covers only the scheduling.
        LogUtil.log("show geogroup :: " + markers.getGeohash());
        synchronized (bousaiMarkers) {
            getMap().getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    String geohash = markers.getGeohash();
                    if (bousaiMarkers.containsKey(geohash)) {
                        bousaiMarkers.get(geohash).remove(map);
                    }
                    bousaiMarkers.put(geohash, markers);
                    emptyGeohash.remove(geohash);

                    // 表示状態を更新する
                    updateMarkerVisible();
                }
            });
        }
    }

    /**
     * 防災マップのマーカーグループをマップから除去する
     *
     * @param markers マップ表示から除去したい防災マーカーグループ情報
     */
    void removeMarker(final MarkerGroup markers) {
        LogUtil.log("remove geogroup :: " + markers.getGeohash());
        // The entry leaves bousaiMarkers only when the map callback runs, not at the time of this
        // call.
        getMap().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                bousaiMarkers.remove(markers.getGeohash());
                markers.remove(map);
            }
        });
    }

    /**
     * Exposes the client created in onCreate; it may not have connected yet.
     */
    public GoogleApiClient getLocationClient() {
        return locationClient;
    }
}

/*
 * Adds an edit mode to the map fragment. In it, a user with at least one editable area
 * long-presses to drop a temporary red marker, picks an area and a marker kind from two spinners,
 * and registers the marker through the map API. The same mode lets them delete markers they
 * created from the info window. Edit mode exists only as the visibility of the selection area,
 * which beginEdit shows and endEdit hides. Successful server calls are mirrored into the local
 * marker database and the on-screen geohash marker groups. The reload button clears the marker
 * cache, reloads around the camera, and then asks the host activity to refresh permissions and
 * incident history.
 */
package jp.fentaria.firecorps.ui.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.MapMarkersDatabase;
import jp.fentaria.firecorps.db.UserDatabase;
import jp.fentaria.firecorps.db.map.MarkerObject;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerKindModel;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.model.user.UserPermissionModel;
import jp.fentaria.firecorps.ui.UserDetailActivity;
import jp.fentaria.firecorps.util.ReleasePhase;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

/**
 * 水利編集機能付きのMapInteface
 */
public class EditableMapInterfaceFragment extends MapInterfaceFragment {

	Button editStartButton;

	ViewGroup mapeditSelectAreaRoot;

	Spinner iconSelector;

	Spinner mapSelector;

	Button commitButton;

	Button reloadButton;

	/**
	 * Temporary marker dropped by a long press, or null when none is placed; at most one exists
	 * because setMarker removes the previous one first.
	 */
	Marker currentMarker = null;

	/**
	 * Editing permissions read from the cached self user; may be null, and edit mode is only
	 * offered when its area list is non-empty.
	 */
	UserPermissionModel permissions;

	/**
	 * 現在追加をサポートしているマーカー種類
	 */
	private MarkerKindModel[] selectTargetIcons;

	/**
	 * 一時的に保存するMarkerOptions
	 * 理由としてはMapFragmentが再生成された際に、Marker参照がオブジェクトが崩れてしまうためだった。
	 */
	private MarkerOptions temporaryMarkerOptions;

	/**
	 * True from the moment the reload button starts a load until onReloadMapData runs; it survives
	 * a pause, so onResume restarts the load with the same listener.
	 */
	private boolean isLoading = false;

	/**
	 * Set by beginEdit and consumed once in onResume, so marker visibility is refreshed again
	 * after returning to the screen.
	 */
	private boolean shouldRefreshMarker = false;

	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);
		//LongClickListenerをセットする
		if (getMap() != null) {
			getMap().getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
						@Override
						public void onMapLongClick(LatLng latLng) {
							LogUtil.log(String.format("long click(%f, %f)", latLng.latitude, latLng.longitude));
							if (!isEditNow()) {
								//編集モードじゃないなら何もしない
								return;
							}

							//長押しした場所へ仮マーカーを置く
							setMarker(latLng);
							//登録方法を案内する
							showCommitHelpDialog();
						}
					});
				}
			});
		}
	}

	void onAfterViews() {
		// When the release phase is not open, the whole fragment view is hidden, so none of the
		// edit controls can be reached.
		if (getSetting().isOpenPhase(ReleasePhase.AddSuiriAndSchedule) == false) {
			//消防水利追加機能が未稼働なら非表示
			getView().setVisibility(View.GONE);
		}
	}

	/**
	 * アイコン選択用スピナーの構築
	 */
	private void setupIconSelector(final MarkerKindModel[] items) {
		// A null list becomes an empty array, so the spinner shows nothing; connectSuiriList
		// relies on this to clear stale kinds while a request is pending.
		this.selectTargetIcons = items == null ? new MarkerKindModel[0] : items;
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return selectTargetIcons.length;
			}

			@Override
			public Object getItem(int position) {
				return selectTargetIcons[position];
			}

			@Override
			public long getItemId(int position) {
				return selectTargetIcons[position].hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.view_iconselector, null);
				}

				// Goes through getSelectedMarker, which returns null instead of throwing for an
				// index outside the array.
				MarkerKindModel marker = getSelectedMarker(position);
				AQuery q = new AQuery(convertView);
				q.id(R.id.text).text(marker.markerName);
				q.id(R.id.icon).image(MarkerObject.getMarkerColorIcon(marker.markerType, marker.markerColorType));
				return convertView;
			}
		};
		iconSelector.setAdapter(adapter);
	}

	/**
	 * 編集可能区域選択用スピナーの構築
	 */
	private void setupMapSelector() {
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return permissions.editSuiriAreas.size();
			}

			@Override
			public Object getItem(int position) {
				return permissions.editSuiriAreas.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.view_iconselector, null);
				}

				MapCodeModel code = permissions.editSuiriAreas.get(position);
				AQuery q = new AQuery(convertView);
				q.id(R.id.text).text(code.name);

				// 区域選択ではアイコンを表示しない
				q.id(R.id.icon).gone();

				return convertView;
			}
		};

		// The listener is detached while the adapter is replaced and the selection reset to the
		// first area, then reattached, so the rebuild itself does not fire connectSuiriList
		// through an old listener.
		mapSelector.setOnItemSelectedListener(null);
		mapSelector.setAdapter(adapter);
		mapSelector.setSelection(0, false);
		mapSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each area chosen by the user reloads the marker kinds allowed in that area, and
				// the icon spinner is cleared first.
				MapCodeModel code = permissions.editSuiriAreas.get(position);
				connectSuiriList(code.id, null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// endEdit hides the selection area, so isEditNow is false below and the temporary marker
		// is always discarded on resume.
		endEdit();

		if (isLoading) {
			loadBousaiMarkers(reloadMapDataListener);
		} else if (shouldRefreshMarker) {
			shouldRefreshMarker = false;
			refreshMarkerVisible();
		}

		if (!isEditNow()) {
			removeMarker();
		}

		getMap().getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					// 編集中は仮マーカーのクリックを無効にする
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Returning true consumes the click and suppresses the map's default
						// handling; this happens only for the temporary marker in edit mode, and
						// every other marker keeps its normal behaviour.
						return isEditNow() && currentMarker != null && marker.getId().equals(currentMarker.getId());
					}
				});

				// 情報ウィンドウのタップで削除
				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(final Marker marker) {
						if (!isEditNow()) {
							return;
						}
						final MarkerObject markerObject = findMarkerObject(marker);
						if (markerObject == null) {
							//管理外のマーカーは削除できない
							return;
						}

						// Deletion is offered only for markers with no create type or with OWNER;
						// taps on markers of any other create type do nothing.
						if (markerObject.getCreateType() == null || markerObject.getCreateType() == MarkerCreateType.OWNER) {
							//自分の作成したマーカーを削除
							AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
							builder.setTitle("水利情報の削除");
							builder.setMessage(String.format("「%s」の削除を行いますか?", markerObject.getTitle()));
							builder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//自分のマーカーを消す場合、そのまま削除を実行する
									connectRemoveMarker(markerObject, null);
								}
							});
							builder.setNegativeButton("キャンセル", null);
							builder.show();
						}
					}
				});
			}
		});

		// UserPermissionの読み込み
		accessUserPermission();
	}

	/**
	 * キャッシュからユーザパーミッションの読み込み
	 */
	void accessUserPermission() {
		// Relies on the cached self user and its extra data being present; the permission inside
		// may be null, which receiveUserPermission handles.
		receiveUserPermission(UserDatabase.loadSelf(getActivity(), getSetting()).getExtra().permission);
	}

	/**
	 * ユーザパーミッションを読み直し、編集ボタンの状態を更新する
     */
	public void updateUserPermission() {
		permissions = UserDatabase.loadSelf(getActivity(), getSetting()).getExtra().permission;
		boolean hasPermission = permissions != null && !permissions.editSuiriAreas.isEmpty();
		// While editing, the stored permissions are replaced but the controls are left alone, so
		// an open edit session is not torn down.
		if (!isEditNow()) {
			endEdit();
			if (hasPermission) {
				// 編集可能区域のリストを更新
				setupMapSelector();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		endEdit();
	}

	void clickEditButton(View view) {
		AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
		builder.setMessage("水利情報の編集を行いますか?");
		builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//編集開始
				beginEdit();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();

	}

	/**
	 * Order matters: the area spinner is rebuilt first so that the selected position read at the
	 * end points at a valid area (the first one after the rebuild), and the icon list is emptied
	 * until connectSuiriList answers.
	 */
	void beginEdit() {
		//編集を開始する
		editStartButton.setVisibility(View.GONE);
		mapeditSelectAreaRoot.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the layout stable, and clickReloadButton refuses to run
		// while the button is not visible, so no reload can happen during editing.
		reloadButton.setVisibility(View.INVISIBLE);
		setupMapSelector();
		setupIconSelector(null);

		AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
		builder.setMessage("地図上の水利情報を登録したい場所を長押ししてください。");
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();

		shouldRefreshMarker = true;
		refreshMarkerVisible();

		// Relies on the edit button appearing only when editSuiriAreas has at least one entry.
		connectSuiriList(permissions.editSuiriAreas.get(mapSelector.getSelectedItemPosition()).id, null);
	}

	@Override
	protected boolean isEditNow() {
		// Edit mode has no separate flag; it is true exactly while the selection area is VISIBLE,
		// so any code that changes that visibility also switches the mode.
		return mapeditSelectAreaRoot.getVisibility() == View.VISIBLE;
	}

	/**
	 * 編集を終了して、表示状態を元へ戻す
	 */
	void endEdit() {
		// The temporary marker is not removed here; callers such as onResume remove it separately.
		if (permissions != null && !permissions.editSuiriAreas.isEmpty()) {
			//編集可能区域があるなら、編集ボタンを表示する
			editStartButton.setVisibility(View.VISIBLE);
		} else {
			//編集可能区域がないならば、消しておく
			editStartButton.setVisibility(View.GONE);
		}
		mapeditSelectAreaRoot.setVisibility(View.GONE);
		reloadButton.setVisibility(View.VISIBLE);
	}

	/**
	 * ユーザパーミッション情報の受け取り
	 */
	void receiveUserPermission(UserPermissionModel permissions) {
		this.permissions = permissions;
		// A null or empty permission is still stored, so later calls to updateUserPermission and
		// endEdit see it, but the controls are left as they are.
		if (permissions == null || permissions.editSuiriAreas.isEmpty()) {
			return;
		}

		// 編集ボタンの表示
		editStartButton.setVisibility(View.VISIBLE);

		// 編集スピナーの構築
		setupMapSelector();
	}

	@Override
	protected void restoreMarkers(GoogleMap map) {
		super.restoreMarkers(map);
		// After the map fragment is recreated, the old Marker belongs to the previous map; it is
		// removed and the marker is re-added to the new map from the saved options.
		if (currentMarker != null) {
			getMap().getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					// map再生成前のキャッシュが残っている場合がある
					currentMarker.remove();
					currentMarker = null;

					// 新しいMapFragmentがonMapReadyされたので、そこへAddMarkerする
					currentMarker = map.addMarker(temporaryMarkerOptions);
				}
			});
		}
	}


	/**
	 * 指定座標へマーカーを追加する
	 */
	void setMarker(final LatLng pos) {
		removeMarker();

		getMap().getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				MarkerOptions opt = new MarkerOptions();
				opt.position(pos);
				opt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

				// The options are kept alongside the marker so that restoreMarkers can rebuild it
				// on a recreated map; the commit button appears only once a marker exists.
				temporaryMarkerOptions = opt;
				currentMarker = map.addMarker(opt);
				commitButton.setVisibility(View.VISIBLE);
			}
		});


	}

	/**
	 * 作成済みマーカーを破棄する
	 */
	void removeMarker() {
		if (currentMarker != null) {
			// Also does nothing when no marker exists, so it is safe to call before every new
			// placement and after every commit attempt.
			temporaryMarkerOptions = null;
			currentMarker.remove();
			currentMarker = null;
			commitButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 選択中マーカーの状態を取得する
	 */
	private MarkerKindModel getSelectedMarker(int index) {
		// An out-of-range index yields null. For example, an empty icon spinner reports position
		// -1, the array access throws, and the catch turns it into null.
		try {
			return selectTargetIcons[index];
		} catch (Exception e) {
		}
		return null;
	}

	void clickCommitButton(View view) {
		AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
		MarkerKindModel selectedMarker = getSelectedMarker(iconSelector.getSelectedItemPosition());

		// Stops when no kind is selected, for example while the icon list is still empty during
		// loading, so no confirmation dialog is shown.
		if (selectedMarker == null) {
			return;
		}

		builder.setMessage(String.format("この場所へ「%s」を登録しますか?", selectedMarker.markerName));
		builder.setPositiveButton("登録", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//ここで本登録する
				connectCommitMarker(null);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	void connectCommitMarker(RequestSave requestSave) {
		if (currentMarker == null) {
			return;
		}

		// The area, kind and position are read when the request is built, so each retry through
		// onRetryStart picks up the current spinner choices and marker position.
		String code = permissions.editSuiriAreas.get(mapSelector.getSelectedItemPosition()).id;
		MarkerKindModel selectedMarker = getSelectedMarker(iconSelector.getSelectedItemPosition());
		MarkerType markerType = selectedMarker.markerType;
		MarkerColorType markerColorType = selectedMarker.markerColorType;
		double lat = currentMarker.getPosition().latitude;
		double lon = currentMarker.getPosition().longitude;

		ProgressModelRequestListener<MarkerObjectModel> request = new ProgressModelRequestListener<MarkerObjectModel>(this, requestSave) {
			@Override
			public void onSuccessResponse(MarkerObjectModel response) {
				//DBへ保存して地図へ反映する
				accessAddDatabase(response);
			}

			@Override
			protected void onRetryStart(RequestSave requestSave, ApiErrorModel error, VolleyError cause) {
				connectCommitMarker(requestSave);
			}

			@Override
			public void onFinished() {
				// onFinished removes the temporary marker after the request finishes; success also
				// persists and draws the server's marker through accessAddDatabase.
				super.onFinished();

				//マーカーの削除
				removeMarker();
			}
		};

		request.setRequest(getAPI().getMapAPI().addMarker(request, code, lat, lon, markerType, markerColorType))
				.showDialog();
	}

	/**
	 * 登録に成功した場合、ローカルDBに反映させてから画面表示に反映する
	 */
	void accessAddDatabase(MarkerObjectModel markerObjectModel) {
		MapMarkersDatabase db = new MapMarkersDatabase(getActivity());
		//マーカー情報の登録
		try {
			// The progress push and pop are paired in finally, and the database is disposed even
			// if the update or drawing throws.
			pushProgress();
			db.update(new MarkerObjectModel[]{markerObjectModel});

			//画面上にインスタンス追加
			addMarker(markerObjectModel);
		} finally {
			//DBを解放
			db.dispose();
			popProgress();
		}
	}

	void addMarker(MarkerObjectModel markerObjectModel) {
		final String geohash = GeohashGroup.toGeohash(markerObjectModel.latitude, markerObjectModel.longitude);
		// Markers are bucketed by the geohash of their coordinates; an existing group gets the new
		// marker and is redrawn, otherwise a new single-marker group is created and shown.
		MarkerGroup group = getMarkerGroup(geohash);
		final MarkerObject obj = MarkerObject.createInstance(getActivity(), markerObjectModel.uniqueId, markerObjectModel.type,
				markerObjectModel.markerColorType, markerObjectModel.markerCreateType, markerObjectModel.markerName,
				markerObjectModel.latitude, markerObjectModel.longitude
				);

		if (group != null) {
			LogUtil.log("Group get :: " + group.getGeohash());
			getMap().getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					// The group is looked up again inside the callback, so the marker goes into
					// whatever group is registered for that geohash when the map becomes ready.
					MarkerGroup group = getMarkerGroup(geohash);
					group.addMarker(obj);
					group.show(map, getResources());
				}
			});
		} else {
			LogUtil.log("Group empty");
			group = new MarkerGroup(geohash);
			group.addMarker(obj);
			showMarker(group);
		}
	}

	/**
	 * マーカーの削除要求
	 */
	void connectRemoveMarker(final MarkerObject obj, RequestSave requestSave) {
		ProgressModelRequestListener<VoidModel> request = new ProgressModelRequestListener<VoidModel>(this, requestSave) {
			@Override
			public void onSuccessResponse(VoidModel response) {
				getMap().getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						//削除
						MarkerGroup group = getMarkerGroup(obj.getGeohash());
						//つくってないものを消そうとしちゃだめよ
						Assert.assertNotNull(group);

						//position情報等は無視
						group.remove(obj.getUniqueId(), map);

						//データベースからの消去
						accessRemoveDatabase(obj);
					}
				});
			}

			@Override
			protected void onRetryStart(RequestSave requestSave, ApiErrorModel error, VolleyError cause) {
				connectRemoveMarker(obj, requestSave);
			}
		};

		// Deletion is sent by unique id only; a retry re-enters this method with the saved request
		// state.
		request.setRequest(getAPI().getMapAPI().deleteMarker(request, obj.getUniqueId()))
				.showDialog();
	}

	/**
	 * ローカルキャッシュのDBから削除する
	 */
	void accessRemoveDatabase(MarkerObject marker) {
		MapMarkersDatabase db = new MapMarkersDatabase(getActivity());
		//マーカー情報の削除
		try {
			pushProgress();
			// Same pairing as accessAddDatabase: the database is disposed and progress popped even
			// when the removal throws.
			db.remove(marker.getUniqueId());
		} finally {
			//DBを解放
			db.dispose();
			popProgress();
		}
	}

	boolean addButtonHelpBooted = false;

	void showCommitHelpDialog() {
		// The placement help is shown only on the first long press of this fragment instance;
		// later presses skip it.
		if (addButtonHelpBooted) {
			return;
		}

		AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
		builder.setMessage("場所に間違いが無ければ、「登録」ボタンをタップしてください。");
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
		addButtonHelpBooted = true;
	}

	private MapInterfaceFragment.ReloadMapDataListener reloadMapDataListener = new MapInterfaceFragment.ReloadMapDataListener() {
		@Override
		public void onReloadMapData() {
			// Clears the loading flag first so a new reload is allowed, then asks the host to
			// refresh permissions and incident history, but only while the fragment is attached.
			isLoading = false;

			UserDetailActivity activity = (UserDetailActivity) getActivity();
			if (activity != null && activity instanceof UserDetailActivity) {
				activity.connectUserPermissions();
				activity.connectIncidentHistory();
			}
		}
	};

	void clickReloadButton(View view) {
		if (isLoading) {
			return;
		}

		// The reload button is INVISIBLE during editing, so this check blocks reloads in edit
		// mode; isLoading blocks overlapping reloads.
		if (reloadButton.getVisibility() != View.VISIBLE) {
			return;
		}

		isLoading = true;

		//再取得するのでキャッシュを破棄する
		clearMarkerCache();

		getMap().getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				loadLocationMarker(true, map.getCameraPosition(), reloadMapDataListener);
			}
		});
	}

	/**
	 * 指定区域で登録可能な水利の種類を取得して表示する
	 */
	void connectSuiriList(final String kushicho, RequestSave requestSave) {
		// Clearing the icon list first means that, until the response arrives, getSelectedMarker
		// returns null and a commit for the new area cannot use kinds from the previous area.
		setupIconSelector(null);

		ProgressModelRequestListener<MarkerKindModel[]> request = new ProgressModelRequestListener<MarkerKindModel[]>(this, requestSave) {
			@Override
			public void onSuccessResponse(MarkerKindModel[] res) {
				setupIconSelector(res);
			}

			@Override
			protected void onRetryStart(RequestSave requestSave, ApiErrorModel error, VolleyError cause) {
				connectSuiriList(kushicho, requestSave);
			}

			@Override
			protected void onRetryCanceled() {
				// If the user gives up retrying, edit mode is left, because without a kind list no
				// marker can be registered.
				endEdit();
			}
		};

		request.setRequest(getAPI().getMapAPI().getSuiriList(request, kushicho))
				.showDialog();
	}

	@Override
	protected boolean isVisible(MarkerType markerType) {
		// 常に表示する
		return true;
	}
}

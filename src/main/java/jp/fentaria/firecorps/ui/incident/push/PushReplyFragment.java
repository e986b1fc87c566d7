/*
 * Shows the reply choices for an incident and sends the chosen answer back to the host
 * IncidentReplyActivity, optionally with the device's latest location. onAfterViews reads the
 * response template and incident from the activity, then adds one button per template answer plus
 * a final close button. Between onResume and onPause a GoogleApiClient stays connected and keeps
 * lastLocation updated. A click on an answer checks the location checkbox and the device GPS
 * state, may show a dialog, and ends in connectReply. That method builds a MissionReplyModel and
 * hands it to the activity.
 */
package jp.fentaria.firecorps.ui.incident.push;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.content.PermissionChecker;

import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel.IncidentAnswerModel;
import jp.fentaria.firecorps.model.incident.MissionReplyModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.IncidentReplyActivity;
import jp.fentaria.firecorps.util.Util;

/**
 * Only the PushReplyFragment_ subclass is instantiated: it finds replyGps, fills locManager and
 * firstBoot, routes activity results and calls onAfterViews.
 */
@EFragment
public class PushReplyFragment extends BaseFragment {
	/**
	 * Request code for the device location settings screen; onActivityResult in the subclass
	 * matches on it to call resultGpsSetting.
	 */
	final static int REQUEST_GPS_SETTING = 12547;

	private FusedLocationProviderClient fusedLocationClient;
	private LocationCallback locationCallback;

	LocationManager locManager;
	@ViewById(R.id.reply_gps)
	CheckBox replyGps;

	/**
	 * Runs after the layout is bound, so replyGps is already non-null here; the host activity must
	 * be an IncidentReplyActivity or the casts throw.
	 */
	@AfterViews
	void onAfterViews() {
		this.respTemplate = ((IncidentReplyActivity) getActivity()).getResponseModel();
		this.incident = ((IncidentReplyActivity) getActivity()).getIncident();

		replyGps.setChecked(getSetting().isSharedMyLocation());
		// The client is only built here; onResume connects it and onPause disconnects it.
		locClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(locationConnectionCallbacks)
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						LogUtil.log("Location connect failed...");
					}
				})
				.build();

		// Buttons appear in template order, and the close button added with null always comes
		// last.
		for (IncidentAnswerModel answer : respTemplate.requests) {
			addReplyButton(answer);
		}

		addReplyButton(null);
	}

	/**
	 * A null answer makes the close button, so the answer branch may dereference its argument
	 * freely.
	 */
	void addReplyButton(final IncidentAnswerModel answer) {
		Button button = (Button) View.inflate(getActivity(), R.layout.view_button, null);
		if (answer != null) {
			button.setText(answer.answer);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The check order is: the answer wants a location but sharing is off, so ask
					// first; otherwise only a GPS-carrying answer with the device GPS on needs the
					// location-collection notice before sending.
					if (answer.sendGps && !replyGps.isChecked()) {
						showGPSCheckDialog(answer);
					} else {
						if (getBaseActivity().isDeviceGpsSensorEnable()) {
							if (!answer.sendGps) {
								waitGpsConnect(answer);
							} else {
								AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
								builder.setMessage("FCめ組は火災が鎮火するまで、同じグループに所属しているメンバーに、あなたの位置情報を共有するため、\nアプリが閉じているときや使用されていない時でも位置情報を収集します。");

								builder.setNegativeButton("戻る", null);
								builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										waitGpsConnect(answer);
									}
								});
								builder.show();
							}
						} else {
							// With device GPS off the answer is sent straight away; connectReply
							// still decides whether a location is attached.
							waitGpsConnect(answer);
						}
					}
				}
			});
		} else {
			// In push mode a mission's close button opens the next screen instead of just
			// finishing the activity.
			if (incident.isMission() && ((IncidentReplyActivity) getActivity()).isPushMode()) {
				button.setText("閉じて地図を表示する");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 現在の火災を閉じて表示
						((IncidentReplyActivity) getActivity()).bootNextActivity(false);
					}
				});
			} else {
				button.setText("閉じる");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 表示無し
						getActivity().finish();
					}
				});
			}
		}

		// Full width, with height and top margin taken from dimension resources so every reply
		// button has the same size.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.incidentreply_button_height));
		params.topMargin = getResources().getDimensionPixelSize(R.dimen.incidentreply_button_margin);
		((ViewGroup) (new AQuery(getView())).id(R.id.reply_answers_root).getView()).addView(button, params);
	}

	/**
	 * Set in onAfterViews from the host activity; onResume hides the answer area and returns early
	 * when it is null.
	 */
	IncidentResponseModel respTemplate;
	/**
	 * Latest fix accepted by the location listener; it stays null until the first accepted update
	 * arrives.
	 */
	Location lastLocation;
	GoogleApiClient locClient;
	Incident incident;

	@Override
	public void onResume() {
		super.onResume();
		AQuery aq = new AQuery(getView());
		if (respTemplate == null) {
			aq.id(R.id.reply_answers_root).visibility(View.GONE);
			return;
		}

		aq.id(R.id.reply_message).text(respTemplate.message); // メッセージ反映

		{
			aq.id(R.id.reply_gps);

			// The stored sharing preference is shown, but unchecked again when the device GPS is
			// off; the preference itself is left unchanged here.
			boolean gpsChecked = getSetting().isSharedMyLocation();
			aq.checked(gpsChecked);

			if (gpsChecked) {
				if (!getBaseActivity().isDeviceGpsSensorEnable()) {
					aq.checked(false);
					// The GPS alert is shown only on the first resume, so returning from the
					// settings screen does not reopen it.
					if (firstBoot) {
						getBaseActivity().showGpsAlertDialog(gpsSettingBootListener);
					}
				}
			}
		}

		firstBoot = false;

		if (!getBaseActivity().isDeviceGpsSensorEnable()) {
			// 位置情報が使用できない
			replyGps.setChecked(false);
		}

		// Connecting only after the early return means no location updates are requested when
		// there is no template.
		locClient.connect();
	}

	@Override
	public void onPause() {
		super.onPause();
		locClient.disconnect();
	}

	/**
	 * On connect, location updates start only if fine location permission is held on Android M and
	 * later; otherwise a toast is shown and no updates arrive.
	 */
	private final GoogleApiClient.ConnectionCallbacks locationConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnected(Bundle bundle) {
			LogUtil.log("GPS connected!!");
			int verCode = Build.VERSION.SDK_INT;
			if (verCode >= Build.VERSION_CODES.M &&
					PermissionChecker.checkSelfPermission(getBaseActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				getBaseActivity().toast(getString(R.string.permission_location), true);
				return;
			}

			// LocationRequest.create() uses default interval and priority; updates go on until
			// onPause disconnects the client.
			LocationServices.FusedLocationApi.requestLocationUpdates(locClient, LocationRequest.create(), new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					LogUtil.log("Location get!!");
					LogUtil.log("Location Offset Time :: " + (System.currentTimeMillis() - location.getTime()) + " ms");

					// A fix is kept only when Util.isExistTime accepts its time with 0.25, so a
					// rejected fix leaves the previous lastLocation in place.
					if (Util.isExistTime(location.getTime(), 0.25)) {
						lastLocation = location;
					}
				}
			});
		}

		@Override
		public void onConnectionSuspended(int i) {

		}
	};

	/**
	 * Saved and restored by the subclass so a rotation does not show the GPS alert again.
	 */
	boolean firstBoot = true;

	/** 端末のGPS設定画面を開く */
	private final DialogInterface.OnClickListener gpsSettingBootListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startActivityForResult(Util.newDeviceSettingGpsIntent(), REQUEST_GPS_SETTING);
		}
	};

	/**
	 * resultCode is not consulted; the device GPS state is read again, and the checkbox and the
	 * stored preference both follow it.
	 */
	void resultGpsSetting(int resultCode, Intent data) {
		AQuery aq = new AQuery(getView());
		boolean isGpsCollision = getBaseActivity().isDeviceGpsSensorEnable();

		aq.id(R.id.reply_gps).checked(isGpsCollision);
		getSetting().getUserPref().sharedMyLocation().put(isGpsCollision);
	}


	/**
	 * GPSが利用できない状態
	 */
	private void showGPSCheckDialog(final IncidentAnswerModel answer) {
		// Two cases: sharing is off while device GPS works, or device GPS itself is off and a
		// settings button is offered.
		AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
		if (getBaseActivity().isDeviceGpsSensorEnable()) {
			builder.setMessage("GPS情報の共有が無効になっています。\nあなたの現在位置が共有されません。");
			builder.setNegativeButton("戻る", null);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					waitGpsConnect(answer);
				}
			});
		} else {
			builder.setMessage("端末のGPS機能が無効に設定されています。\nあなたの現在位置が共有されません。"
					+ "\nFCめ組ではグループ内メンバーで位置情報を共有するために、現在地のデータが収集されます。"
					+ "\n火災発生時のみアプリを閉じている時や、使用していないきにも収集されます。"
					+ "\n位置情報を利用しない場合は、「OK」を押してください。");
			builder.setNegativeButton("設定変更", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reuses the settings launcher, passing null and 0 because that listener
					// ignores both arguments.
					gpsSettingBootListener.onClick(null, 0);
				}
			});
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					waitGpsConnect(answer);
				}
			});
		}

		builder.show();
	}


	/**
	 * Bound by the subclass as the checkbox click handler; the preference is saved only while
	 * device GPS is on.
	 */
	void clickGpsSendButton(View view) {
		if (getBaseActivity().isDeviceGpsSensorEnable()) {
			getSetting().getUserPref().sharedMyLocation().put(replyGps.isChecked());
		} else {
			// 位置情報が使用できない
			if (replyGps.isChecked()) {
				replyGps.setChecked(false);
				getBaseActivity().showGpsAlertDialog(gpsSettingBootListener);
			}
		}
	}

	/**
	 * Sends immediately with no save model; it does not wait for a location fix.
	 */
	void waitGpsConnect(final IncidentAnswerModel answer) {
		connectReply(answer, null);
	}


	/**
	 * answer must be non-null because sendGps is read from it.
	 */
	void connectReply(IncidentAnswerModel answer, RequestSave saveModel) {
		MissionReplyModel model = new MissionReplyModel();
		model.answer = answer;
		model.uniqueId = incident.getUniqueId();

		// A location is attached only when both the answer asks for one and the checkbox is
		// ticked, so for example sendGps true with the box unticked sends null.
		if (model.answer.sendGps && replyGps.isChecked()) {
			// lastLocation may still be null here if no fix has been accepted yet.
			model.selfLocation = Util.newModel(lastLocation, getBaseActivity().isDeviceGpsSensorEnable());
		} else {
			model.selfLocation = null;
		}
		LogUtil.log("selfLocation :: " + model.selfLocation);

		((IncidentReplyActivity) getActivity()).onSendCompleted(model, null);
	}
}

/*
 * Lets the user compose and send a fire report to one group, in one of three modes: real fire,
 * training or false alarm. onCreate decodes the group from a JSON extra, loads the area record and
 * adds a map whose gestures are locked. If the area's stored location is unusable, it instead
 * schedules a geocoding request. Once the views are bound, onAfterViews fills in the title,
 * address, phone and audience text. A geocoding reply flows through onReceiveLocation into the
 * shared model and onto the map, and onUserInputed enables sending only when the model is valid.
 * clickSendMessage asks for confirmation, then sendMessage posts the model and closes the screen
 * on success.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.LocationModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.group.FireMessageModel;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.model.map.google.GoogleGeocodingResultModel;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

public class FireMessageActivity extends BaseActivity {
    /**
     * These four keys are written by newIntent and read back, under the same strings, by
     * FireMessageActivity_.injectExtras_ into the extra* fields before onCreate runs.
     */
    static final String EXTRA_MODE_TRAINING = "EXTRA_MODE_TRAINING";
    static final String EXTRA_MODE_MISTAKE = "EXTRA_MODE_MISTAKE";
    static final String EXTRA_GROUPSUMMARY_JSON = "EXTRA_GROUPSUMMARY_JSON";
    static final String EXTRA_SHIKUCHOUSON_UNIQUEID = "EXTRA_SHIKUCHOUSON_UNIQUEID";

    boolean extraTraining;

    boolean extraMistake;

    String extraGroupsummaryJson;

    String extraShikuchousonUniqueId;

    EditText userAddressText;

    TextView phoneNumber;

    Button sendButton;

    TextView waningText;

    View filterView;

    ImageView fireImage;

    MapFragment mapFragment;

    TelephonyManager telManager;

    /**
     * Decoded from extraGroupsummaryJson in onCreate; supplies the group id for the model and the
     * name and member count shown to the user.
     */
    GroupSummaryModel groupSummary;
    /**
     * Accumulates the report step by step: the address text in connectGeoLocation, the location in
     * onReceiveLocation, and the mode, phone and group in onUserInputed. It is what sendMessage
     * posts.
     */
    FireMessageModel model = new FireMessageModel();

    Area area;

    String userPhoneNumber;
    /**
     * Static, so it is shared by every instance and outlives the activity; it holds the
     * pickLocationType result of the most recent geocoding reply and is exposed through
     * Analized().
     */
    static boolean Analysis;

    /**
     * The single highlight circle currently on the map; updateMapPosition removes it before
     * drawing a new one.
     */
    Circle fireCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // アクションバーを隠す
        getActionBar().hide();

        // A missing or undecodable group extra ends the activity before any database or map work
        // starts.
        groupSummary = JSON.decodeOrNull(extraGroupsummaryJson, GroupSummaryModel.class);
        if (groupSummary == null) {
            finish();
            return;
        }

        {
            // The database is opened read-only just for this one lookup and disposed straight
            // away.
            AreaDatabase db = new AreaDatabase(this, DBType.Read);
            area = db.loadDetail(extraShikuchousonUniqueId);
            db.dispose();
        }

        // The map fragment is added only on first creation; after a recreation the fragment
        // manager restores it.
        if (savedInstanceState == null) {
            FragmentTransaction fragments = getFragmentManager().beginTransaction();
            GoogleMapOptions options = new GoogleMapOptions();
            // Rotate, tilt and scroll are turned off and zoom is left untouched, so the user
            // cannot pan away from the located spot.
            options.rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false)
                    .scrollGesturesEnabled(false)
            ;

            // A geocode is needed when the stored location is invalid or flagged inaccurate;
            // otherwise the camera starts on it at zoom 16.5.
            if (area.getLocation().valid() == false || area.getLocation().inaccuracy) {
                // 位置情報を検索する必要がある
                // 開始タイミングはずらす
                UIHandler.postDelayedUI(new Runnable() {
                    @Override
                    public void run() {
                        connectGeoLocation(null);
                    }
                }, 100);

            } else {
                options.camera(CameraPosition.fromLatLngZoom(
                        new LatLng(area.getLocation().latitude, area.getLocation().longitude),
                        16.5f
                ));
            }

            fragments.add(R.id.firemessage_maparea, mapFragment = MapFragment.newInstance(options));
            fragments.commit();

        }
    }

    /**
     * ビューが構築された
     */
    @Override
    public void onAfterViews() {
        super.onAfterViews();

        AQuery q = new AQuery(this);

        // The title follows a priority order: mistake, then training, then real fire. For example,
        // mistake=true with training=true shows the false-alarm title.
        q.id(R.id.firemessage_title);
        if (extraMistake) {
            q.text(R.string.firemessage_title_firemistake);
        } else if (extraTraining) {
            q.text(R.string.firemessage_title_firetraining);
        } else {
            q.text(R.string.firemessage_title_fire);
        }

        // 住所を指定する
        userAddressText.setText(String.format("%s %s ", area.getTodoufukenName(), area.getShikuchousonName()));

        {
            // 通報者の電話番号をセットする
            userPhoneNumber = getSetting().getUserPhoneNumber();

            // With no stored phone number, a fixed masked number string is used for display.
            if (GameUtil.isEmpty(userPhoneNumber)) {
                userPhoneNumber = "090********";
            }


            if (GameUtil.isEmpty(userPhoneNumber)) {
                phoneNumber.setText(R.string.firemessage_send_simnotfound);
            } else {
                phoneNumber.setText(userPhoneNumber);
            }
        }

        // 位置情報は解析エラーにセットする
        model.location.inaccuracy = true;

        // 通知範囲を表示する
        q.id(R.id.firemessage_rangetext).text(
                String.format("%sに所属する%d人に通知されます。", groupSummary.name, groupSummary.memberNum)
        );
    }

    /**
     * ユーザーが情報を入力した。
     */
    void onUserInputed() {
        // Called again after every location change. It copies the mode flags, phone and group id
        // into the model, applies the same phone fallback as onAfterViews, and leaves the send
        // button enabled only while model.valid() holds.
        model.mistake = extraMistake;
        model.training = extraTraining;
        model.phoneNumber = getSetting().getUserPhoneNumber();
        if (GameUtil.isEmpty(model.phoneNumber)) {
            model.phoneNumber = "090********";
        }

        model.groupid = groupSummary.uniqueId;

        sendButton.setEnabled(model.valid());
    }

    /**
     * メッセージを送信する
     */
    void clickSendMessage(View v) {
        // Precondition: the send button is enabled only after onUserInputed has found the model
        // valid.
        Assert.assertTrue(model.valid());

        AlertDialog.Builder builder = Util.newAlertBuilder(this);
        // Uses the same priority order as the screen title, so a report flagged as both mistake
        // and training is confirmed as a false alarm.
        if (model.mistake) {
            builder.setTitle("誤報通知");
            builder.setMessage("この内容で送信しますか?");
        } else if (model.training) {
            builder.setTitle("火災訓練");
            builder.setMessage("この内容で送信しますか?");
        } else {
            builder.setTitle("火災発生");
            builder.setMessage("この内容で送信しますか?");
        }
        builder.setPositiveButton("送信", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset on every confirmed send, so each report goes out with extinguish=false.
                model.extinguish = false;
                sendMessage(null);
            }
        });
        // Cancelling leaves the model untouched, so the user can confirm again later.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * 入力された住所情報から、地理的な位置情報を取得する
     */
    void connectGeoLocation(RequestSave save) {
        // The address is captured at request time, so the report carries the exact text that was
        // geocoded.
        model.locationText = userAddressText.getText().toString();
        // The listener shows a progress dialog. A retry re-enters this method with the saved
        // request state rather than null.
        ProgressModelRequestListener<GoogleGeocodingResultModel> listener = new ProgressModelRequestListener<GoogleGeocodingResultModel>(this, save) {
            @Override
            public void onSuccessResponse(GoogleGeocodingResultModel res) {
                // Overwritten on every successful reply, whether or not a location is then used.
                Analysis = GoogleGeocodingResultModel.pickLocationType(res);
                if (Analysis) {
                    final LocationModel loc = GoogleGeocodingResultModel.pickLocation(res);
                    LogUtil.log(String.format("received loc(%f, %f)", (float) loc.latitude, (float) loc.longitude));

                    // ローカルに位置情報を保存しておく。
                    writeDatabase(loc);
                    // The location is picked from the reply a second time. In
                    // FireMessageActivity_, writeDatabase runs on a background thread, so this map
                    // update does not wait for the write to finish.
                    onReceiveLocation(GoogleGeocodingResultModel.pickLocation(res));
                }else {
                    // When no usable location comes back, the model keeps its previous location
                    // and the send button keeps its state.
                    showAlertDialog(R.string.firemessage_notfound);
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError e) {
                connectGeoLocation(save);
            }
        };
        listener.setRequest(getAPI().getMapAPI().getLocation(
                listener,
                model.locationText
        )).showDialog();
    }

    /**
     * 住所を入力して、次へを押した。
     */
    void clickGeocodingButton(View v) {
        // The keyboard is closed before the request starts, and a fresh request is made with no
        // saved state.
        Util.closeIME(userAddressText, this);
        connectGeoLocation(null);
    }


    /**
     * マップの位置をアニメーションして動かす
     */
    void updateMapPosition(final LocationModel location, final boolean showCircle) {

        // The callback runs once the map is ready, possibly after this method has returned, so
        // location and showCircle are captured as finals.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                CameraPosition current = googleMap.getCameraPosition();
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.latitude, location.longitude),
                        16.5f
                );

                // A target near (0,0) means the camera was never placed, since onCreate set no
                // camera option. It therefore jumps straight to the spot; otherwise it animates
                // from where the camera is.
                if (current.target.latitude < 1 && current.target.longitude < 1) {
                    googleMap.moveCamera(update);
                } else {
                    googleMap.animateCamera(update);
                }

                if (showCircle) {
                    // Removing the previous circle keeps at most one highlight on the map.
                    if (fireCircle != null) {
                        fireCircle.remove();
                        fireCircle = null;
                    }

                    CircleOptions circleOption = new CircleOptions();
                    circleOption.center(new LatLng(location.latitude, location.longitude));
                    // Alpha 64 of 255 gives roughly 25% red fill, with no outline, over a 25-metre
                    // radius.
                    circleOption.fillColor(Color.argb(64, 255, 0, 0));
                    circleOption.strokeColor(Color.TRANSPARENT);
                    circleOption.radius(25);
                    fireCircle = googleMap.addCircle(circleOption);
                }
            }
        });
    }

    /**
     * 場所が特定された
     */
    void onReceiveLocation(LocationModel loc) {
        // Replaces the whole location object, including the inaccuracy flag set in onAfterViews,
        // so validity is taken from the new reply.
        model.location = loc;

        // Validity is re-checked with the new location before the UI changes.
        onUserInputed();

        // For an inaccurate result the map is not moved: the filter overlay covers it and the fire
        // icon is hidden. An accurate result clears the overlay and recentres with the circle.
        if (loc.inaccuracy) {
            showAlertDialog(R.string.firemessage_notfound);
            filterView.setVisibility(View.VISIBLE);
            fireImage.setVisibility(View.INVISIBLE);
        } else {
            filterView.setVisibility(View.INVISIBLE);
            updateMapPosition(loc, true);
        }
    }

    /**
     * 出火報を送信する
     */
    void sendMessage(RequestSave save) {
        // On success it toasts and finishes. A retry re-sends the same model with the saved
        // request state.
        ProgressModelRequestListener<FireMessageModel> listener = new ProgressModelRequestListener<FireMessageModel>(this, save) {
            @Override
            public void onSuccessResponse(FireMessageModel res) {
                toast("出火報を送信しました", true);

                // メッセージを送信したのでもどる
                finish();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError e) {
                sendMessage(save);
            }
        };
        listener.setRequest(getAPI().getAreaAPI().sendFireMessage(listener, model)).showDialog();
    }

    /**
     * The group is serialized to JSON here and decoded in onCreate. The target class comes from
     * Util.annotation.
     */
    public static Intent newIntent(Context context, boolean isTraining, boolean isMistake, GroupSummaryModel group, String shikuchousonID) {
        Intent i = new Intent(context, Util.annotation(FireMessageActivity.class));
        i.putExtra(EXTRA_MODE_TRAINING, isTraining);
        i.putExtra(EXTRA_MODE_MISTAKE, isMistake);
        i.putExtra(EXTRA_GROUPSUMMARY_JSON, JSON.encodeOrNull(group));
        i.putExtra(EXTRA_SHIKUCHOUSON_UNIQUEID, shikuchousonID);
        return i;
    }

    void writeDatabase(LocationModel loc) {
        // popProgress sits in finally so the progress indicator is popped even if the update
        // throws.
        try {
            // DBはブロッキングする
            pushProgress();
            IncidentDatabase db = new IncidentDatabase(getSelf(), DBType.Write);
            db.update(extraShikuchousonUniqueId, loc);
            db.dispose();
        } finally {
            popProgress();
        }
    }

    /**
     * Reports the result of the last geocoding reply from any instance, and false if none has
     * arrived yet.
     */
    public static boolean Analized() {
        return Analysis;
    }

    /**
     * Returns the activity itself.
     */
    protected Activity getView() {
        return this;
    }
}

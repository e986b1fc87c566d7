/*
 * Static Android helpers for hiding the keyboard, formatting elapsed time, checking how fresh a
 * timestamp is, turning a platform Location into a LocationModel, playing notification sounds,
 * copying collections and arrays, and building dialogs, intents and location requests. Most of
 * them stand alone. newModel uses isExistTime for its freshness window, and newFragment uses
 * annotation to find the generated class.
 */
package jp.fentaria.firecorps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.LocationModel;

public class Util {

    public static final int DRAWABLE_SETTING_ICON = android.R.drawable.ic_menu_preferences;

    public static void closeIME(View view, Activity activity) {
        try {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        } catch (Exception e) {
            // IMEの閉じ失敗時は無視
        }
    }

    public static Class<?> annotation(Class<?> origin) {
        try {
            // Looks up the class whose fully qualified name is the given one plus a trailing
            // underscore, for example a.b.Foo becomes a.b.Foo_. It returns null when no such class
            // can be loaded.
            return Class.forName(origin.getName() + '_');
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toString(Date date) {
        return date.toLocaleString();
    }

    /**
     * 現在時刻との差を「n分前」のような文字列にする
     */
    public static String toStringBeforeTime(Date date) {
        // Because the absolute value is taken, a date in the future is formatted the same way as a
        // past one.
        long diff = Math.abs(System.currentTimeMillis() - date.getTime());

        // The thresholds are checked in order: under one minute gives a fixed text, under one hour
        // gives minutes, under one day gives hours, and anything else gives days. Each count is
        // cut down to a whole number, so 150,000 ms gives 150000 / 60000 = 2 minutes.
        if (diff < 1000L * 60) {
            return "\u4eca";
        }
        if (diff < 1000L * 60 * 60) {
            return String.format("%d\u5206\u524d", (int) (diff / (1000L * 60)));
        }
        if (diff < 1000L * 60 * 60 * 24) {
            return String.format("%d\u6642\u9593\u524d", (int) (diff / (1000L * 60 * 60)));
        }
        return String.format("%d\u65e5\u524d", (int) (diff / (1000L * 60 * 60 * 24)));
    }

    /**
     * アノテーション処理で生成されたFragmentを作成する
     */
    public static <T extends Fragment> T newFragment(Class<T> fragment) {
        try {
            Class<?> clazz = annotation(fragment);
            // If annotation returns null, newInstance throws, and that exception is caught too. So
            // a null result means either the generated class is missing or it could not be
            // created.
            return (T) clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static File getDatabaseFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    public static <T> T[] convert(Collection<T> collection, T[] array) {
        // Follows Collection.toArray: if the array is big enough it is filled in, otherwise a new
        // array of the same type is returned.
        return collection.toArray(array);
    }

    public static <T> List<T> convert(T[] array) {
        // Arrays.asList gives a fixed-size view, so it is wrapped in an ArrayList to let the
        // result grow and shrink.
        return new ArrayList<>(Arrays.asList(array));
    }

    public static <T> List<T> copy(Collection<T> source) {
        return new ArrayList<>(source);
    }

    public static <T> T[] copy(T[] source) {
        // This is a shallow copy: the new array holds the same element objects.
        return Arrays.copyOf(source, source.length);
    }

    /**
     * 存在する時間か否かを調べる
     *
     * @param enableTime 基準時刻(ミリ秒)
     * @param times      指定時間(1が60分)
     * @return 期限内=true
     */
    public static boolean isExistTime(long enableTime, double times) {
        // The times value is in hours and is changed to milliseconds. 1.0 gives 3,600,000, and 1/6
        // gives 600,000 (ten minutes). The cast drops any fraction.
        long luckyTime = (long) (1000 * 60 * 60 * times);

        long nowTime = System.currentTimeMillis();
        // If enableTime is in the future, diff is negative, so the time still counts as valid.
        long diff = nowTime - enableTime;

        if (diff < luckyTime) {
            // 有効
            return true;
        } else {
            // 無効
            return false;
        }
    }

    /**
     * 位置情報をモデルに変換する
     *
     * @param location             位置情報
     * @param isSensorEnableActive センサが有効か否かを決定する
     * @return 変換したモデル
     */
    public static LocationModel newModel(Location location, boolean isSensorEnableActive) {
        LocationModel result = new LocationModel();

        // The null check must come first, because isExistTime reads location.getTime().
        if (location != null && isExistTime(location.getTime(), 1.0 / 6.0) && isSensorEnableActive) {
            // 取得時刻が10分以内なら利用する
            result.latitude = location.getLatitude();
            result.longitude = location.getLongitude();
        } else {
            // 位置情報が利用できない場合
            result.inaccuracy = true;
        }

        // The result either has coordinates with inaccuracy left unchanged, or has inaccuracy set
        // to true with latitude and longitude left unchanged.
        return result;
    }

    public static void playSound(final Context context, final Uri uri) {
        // The player is released in one of two ways: on completion through the listener, or right
        // away if setup throws. Playback starts only once asynchronous preparation finishes.
        final MediaPlayer player = new MediaPlayer();
        try {

            // 再生するデータを設定
            player.setDataSource(context.getApplicationContext(), uri);
            // 音種類を通知に設定
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // 準備完了を受け取るリスナーを設置
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer completedPlayer) {
                    // This releases the outer player, which is the same object the callback
                    // receives.
                    player.release();
                }
            });
            // 非同期的な準備を開始
            player.prepareAsync();
        } catch (Exception e) {
            // エラー時は無視
            player.release();
        }
    }

    /**
     * 距離を求める
     *
     * @param x0 数値0
     * @param y0 数値0
     * @param x1 数値1
     * @param y1 数値1
     * @return 2点間の距離
     */
    public static double distance(double x0, double y0, double x1, double y1) {
        double difx = (x0 - x1);
        double dify = (y0 - y1);

        // Plain Euclidean distance in the same units as the inputs. For example, (0,0) and (3,4)
        // give 5.
        return Math.sqrt(difx * difx + dify * dify);
    }

    /**
     * GPSセンサの利用有無を取得する
     */
    public static boolean isDeviceGpsSensorEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns true only when the GPS provider is enabled; the state of other location
        // providers is not checked.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * デバイスのGPS設定画面Intent
     */
    public static Intent newDeviceSettingGpsIntent() {
        return new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public static AlertDialog.Builder newAlertBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.App_Dialog_Alert);
    }

    public static boolean isDebuggable(Context context) {
        // The value comes from a boolean resource, not from the app's debuggable flag.
        return context.getResources().getBoolean(R.bool.app_debug);
    }

    public static LocationRequest newLocationRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // A smallest displacement of 1e-7 metres means almost any movement is reported. The update
        // interval is not set here, so the library's default is used.
        request.setSmallestDisplacement((float) 1e-7);
        return request;
    }

    public static LocationRequest newLocationRequest(float displacementMetter) {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The displacement is in metres. Like the method without arguments, this uses
        // high-accuracy priority.
        request.setSmallestDisplacement(displacementMetter);
        return request;
    }
}

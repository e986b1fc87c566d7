/*
 * Adds a reload button to the map fragment that clears cached markers, redraws location markers
 * around the current camera position and then broadcasts ACTION_BROADCAST_RELOAD_MAP once the
 * reload listener reports completion. The isLoading flag is shared by the click handler, the
 * listener and onResume. It blocks a second reload while one is running, and if the fragment
 * resumes while the flag is still set, marker loading is started again with the same listener.
 */
package jp.fentaria.firecorps.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import jp.fentaria.firecorps.R;

@EFragment(R.layout.fragment_mapactionevent)
public class ActionEventMapInterfaceFragment extends MapInterfaceFragment {
    private boolean isLoading = false;

    @ViewById(R.id.mapedit_reload)
    Button reloadButton;

    public static final String ACTION_BROADCAST_RELOAD_MAP =
            "jp.fentaria.firecorps.ACTION_BROADCAST_RELOAD_MAP";

    public static final String ACTION_MAP_TAG = ActionEventMapInterfaceFragment.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();

        // リロードボタンの有効化
        setReloadButtonVisible(true);

        if (isLoading) {
            // 再取得中の場合は再取得
            loadBousaiMarkers(reloadMapDataListener);
        }
    }

    // ボタンを押下時、マップを再描画
    @Click(R.id.mapedit_reload)
    void clickReloadButton(View view) {
        // Clicks are ignored while isLoading is set or while the button is hidden, so reloads
        // never overlap. The flag stays true until reloadMapDataListener runs.
        if (!isLoading && reloadButton.getVisibility() == View.VISIBLE) {
            isLoading = true;

            // キャッシュを削除
            clearMarkerCache();

            MapFragment mapFragment = getMap();

            // マップを取得して再描画
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // 再描画
                    loadLocationMarker(true, map.getCameraPosition(), reloadMapDataListener);
                }
            });
        }
    }

    private ReloadMapDataListener reloadMapDataListener = new ReloadMapDataListener() {
        @Override
        public void onReloadMapData() {
            isLoading = false;
            // getActivity() returns null once the fragment is detached, so the broadcast is
            // skipped if loading finishes after that.
            Activity activity = getActivity();
            if (activity != null) {
                // 再描画
                activity.sendBroadcast(new Intent(ACTION_BROADCAST_RELOAD_MAP));
            }
        }
    };

    /**
     * ボタンの表示・非表示を設定
     */
    public void setReloadButtonVisible(boolean visible) {
        // reloadButton is null before views are bound and after the view is destroyed, so calls
        // outside that window do nothing.
        if(isExist() && reloadButton != null){
            reloadButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

}

/*
 * Shows a rotating banner ad. Once the views are bound, it asks the user API for ad entries,
 * passes them with the area database's shikuchouson IDs to AdDataModel.filter, and shuffles them.
 * It then loads one entry's image at a time through Volley and shows it, scaled up to the view
 * width when narrower. Each shown image schedules the next entry on the UI handler 60 seconds
 * later. A click opens the current entry's link. The context must be a BaseActivity, and the host
 * calls onActivityPause and onActivityResume to stop and restart the rotation timer.
 */
package jp.fentaria.firecorps.ui.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.fentaria.firecorps.api.BaseAPI;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.model.ad.AdDataModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.ui.BaseActivity;
import jp.fentaria.firecorps.util.Util;

public class BannarView extends LinearLayout {

    public BannarView(Context context) {
        super(context);
    }

    public BannarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Assigned in BannarView_.onViewChanged before onAfterViews runs, so every method that touches
     * it needs the views to be bound first.
     */
    ImageView bannarView;
    /**
     * Only decides whether a received image makes the views visible; requests and rotation keep
     * running while it is false.
     */
    boolean bannarEnable = true;

    /**
     * Entry whose image was last requested; the image and click listeners read it.
     */
    AdDataModel adData;
    /**
     * Latest Volley request; onActivityResume treats non-null as a sign that an image was already
     * requested.
     */
    ImageRequest imageRequst;

    /**
     * 広告表示可能状態にあるか（離席かどうか、アクティブかどうか）
     */
    public void setBannarEnable(boolean enable) {
        bannarEnable = enable;
        // GONE rather than INVISIBLE, so the banner gives up its layout space.
        bannarView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    synchronized void onAfterViews() {
        LogUtil.log("onAfterViews");
        bannarView.setOnClickListener(clickListener);

        loadAdData();
    }

    /**
     * The error and finish callbacks do nothing, so a failed load leaves no ads and is not
     * retried.
     */
    void loadAdData() {
        ((BaseActivity) getContext()).getAPI().getUserAPI().loadAdData(new ModelResponseListener<AdDataModel[]>() {
            @Override
            public void onSuccessResponse(AdDataModel[] response) {
                makeAdDatas(response);
            }

            @Override
            public void onErrorResponse(ApiErrorModel errorModel, VolleyError err) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Starts empty, so a nextAdImage from onActivityResume before the data arrives only logs and
     * returns.
     */
    List<AdDataModel> adDatas = new ArrayList<AdDataModel>();

    void makeAdDatas(AdDataModel[] responce) {
        adDatas = Util.convert(responce);

        // 表示対象のフィルタリング
        {
            AreaDatabase db = new AreaDatabase(getContext(), DBType.Read);
            try {
                int beforeSize = adDatas.size();
                AdDataModel.filter(db.listShikuchousonIds(), adDatas);
                // Logging the size before and after the filter shows how many entries were
                // dropped.
                LogUtil.log(String.format("Ad Filter (%d) -> (%d)", beforeSize, adDatas.size()));
            } finally {
                // Disposed in finally, so the database is released even if listing or filtering
                // throws.
                db.dispose();
            }
        }

        // adIndex is not reset here, so after a reload the rotation continues from the old
        // counter, taken modulo the new size.
        Collections.shuffle(adDatas);
        nextAdImage();
    }

    int adIndex = 0;

    void nextAdImage() {
        if (adDatas.isEmpty()) {
            LogUtil.log("ad is empty");
            return;
        }
        // No retry is scheduled on this path, so rotation restarts only through onActivityResume.
        if (!((BaseActivity) getContext()).isActiveActivity()) {
            LogUtil.log("activity is not active");
            return;
        }
        try {
            // With 3 entries and adIndex 4, index is 4 % 3 = 1, and adIndex becomes 5.
            int index = (adIndex++) % adDatas.size();
            LogUtil.log("nextAdImage[" + index + "]");
            adData = adDatas.get(index);

            // Cancelling stops a late response for the previous entry from replacing the new one.
            if (imageRequst != null) {
                imageRequst.cancel();
            }
            // 画像を検索する
            imageRequst = new ImageRequest(adData.bannar, imageListener, getWidth(), 0, Bitmap.Config.ARGB_8888, errorListener);
            BaseAPI.getOriginalApiRequests().add(imageRequst);

        } catch (Exception e) {
            // Any exception hides the whole banner, while a NoClassDefFoundError is swallowed and
            // leaves visibility unchanged.
            setVisibility(GONE);
        } catch (NoClassDefFoundError e) {
        }
    }

    private final Response.Listener<Bitmap> imageListener = new Response.Listener<Bitmap>() {
        @Override
        public void onResponse(Bitmap response) {
            // A null bitmap is ignored and schedules no next ad.
            if (response != null) {
                LogUtil.log("current ad :: " + adData.link);
                onReceiveBannar(response);
            }
        }
    };

    /**
     * 既定のサイズになるように調整する
     */
    private Bitmap wrap(Bitmap src) {
        // Only upscales. For example, a 320x50 source in a 640-wide view gives rate 2.0 and a
        // 640x100 result. The source is recycled, so callers must use only the returned bitmap.
        if (src.getWidth() < getWidth()) {
            float rate = getWidth() / (float) src.getWidth();
            Bitmap resized = Bitmap.createScaledBitmap(src, getWidth(), (int) (src.getHeight() * rate), true);
            src.recycle();
            src = resized;
        }
        return src;
    }

    void onReceiveBannar(Bitmap response) {
        // When disabled, the bitmap is still set, but visibility is left alone.
        if (bannarEnable) {
            setVisibility(VISIBLE);
            bannarView.setVisibility(View.VISIBLE);
        }
        try {
            bannarView.setImageBitmap(wrap(response));
        } catch (Exception e) {
            LogUtil.log(e);
        }

        LogUtil.log("request next ad");
        // Removing first keeps at most one pending rotation.
        UIHandler.getInstance().removeCallbacks(adUpdateRunner);
        UIHandler.postDelayedUI(adUpdateRunner, 60 * 1000);
    }

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtil.log("AdError :: " + error.getMessage());
            // A failed image hides the ImageView and schedules nothing, so rotation stops until
            // the next resume.
            bannarView.setVisibility(View.GONE);
        }
    };

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The link is opened only for an entry whose valid() passes; a failure such as no
            // matching activity is logged.
            if (adData != null && adData.valid()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(adData.link));

                try {
                    ((Activity) getContext()).startActivity(intent);
                } catch (Exception e) {
                    LogUtil.log(e);
                }
            }
        }
    };

    private Runnable adUpdateRunner = new Runnable() {

        @Override
        public void run() {
            nextAdImage();
        }
    };

    public void onActivityPause() {
        // An image request already in flight still schedules the next rotation when it succeeds.
        UIHandler.getInstance().removeCallbacks(adUpdateRunner);
    }

    public void onActivityResume() {
        UIHandler.getInstance().removeCallbacks(adUpdateRunner);

        // If an image was already requested, wait a full minute; otherwise try at once.
        if (imageRequst != null) {
            // 画像が登録されている
            UIHandler.postDelayedUI(adUpdateRunner, 60 * 1000);
        } else {
            // 画像が登録されていない 
            UIHandler.postUI(adUpdateRunner);
        }
    }
}

/*
 * Extends BannarView with AndroidAnnotations. It inflates R.layout.view_ad into the view once,
 * binds the ImageView, and then calls onAfterViews. The constructors register the instance on its
 * own OnViewChangedNotifier. onFinishInflate, called by the inflater or by the static build
 * methods, then fires onViewChanged. loadAdData, nextAdImage and onReceiveBannar are moved onto
 * the UI thread, and makeAdDatas onto a background executor.
 */
package jp.fentaria.firecorps.ui.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.ad.AdDataModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BannarView_ extends BannarView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice when onFinishInflate is called more than once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BannarView_(Context context) {
        super(context);
        init_();
    }

    public BannarView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public BannarView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Views built in code get no onFinishInflate from an inflater, so build calls it directly to
     * trigger inflation and binding.
     */
    public static BannarView build(Context context) {
        BannarView_ instance = new BannarView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_ad, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the registration lands on it, then restores the
        // previous notifier for other views being built.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);

    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static BannarView build(Context context, AttributeSet attrs) {
        BannarView_ instance = new BannarView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static BannarView build(Context context, AttributeSet attrs, int defStyle) {
        BannarView_ instance = new BannarView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The ImageView must be bound before onAfterViews, because that sets its click listener.
        bannarView = hasViews.internalFindViewById(R.id.ad_image);
        onAfterViews();
    }

    @Override
    void loadAdData() {
        // Hands the call to UiThreadExecutor, so the activity cast and request building in the
        // parent run on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BannarView_.super.loadAdData();
            }
        }, 0L);
    }

    @Override
    void nextAdImage() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BannarView_.super.nextAdImage();
            }
        }, 0L);
    }

    @Override
    void onReceiveBannar(final Bitmap response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BannarView_.super.onReceiveBannar(response);
            }
        }, 0L);
    }

    @Override
    void makeAdDatas(final AdDataModel[] responce) {
        // The database filtering in makeAdDatas runs off the UI thread; its nextAdImage call is
        // routed back to the UI thread by the override above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BannarView_.super.makeAdDatas(responce);
                } catch (Throwable e) {
                    // A throwable from the background task goes to the default uncaught handler
                    // rather than disappearing with the worker.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}

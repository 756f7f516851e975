package com.xy.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>An ad view is the basic UI component that could be added to the container first, then call {@link #load(String)}
 * or {@link #load(String, boolean)} to load unit box data. If successful and carousel mode is enabled,
 * the ad view will be refreshed every {@link AdResponse#getRefreshInterval()} seconds automatically;
 * if loading fails, it retries up to the number of times set by {@link #autoRetry(int)}.</p>
 *
 * <pre><code>
 * View view = new View(context);
 * // enable animation
 * view.setAnimationEnabled(true);
 * // add it to the container
 * viewGroup.addView(view);
 * // load the unit box data into the view
 * view.load(unitId);
 * </code></pre>
 *
 * <p>Checkout the {@link Listener} if you want to receive all the events of this ad view.</p>
 *
 * <p>{@link DefaultCustomListener} and {@link CustomListener} are used to receive custom event from unit box.</p>
 */
public class View extends RelativeLayout {
    final EventDispatcher dispatcher = new EventDispatcher();
    final SnapshotOverlay pageAnimator = new SnapshotOverlay();
    WebView webView;
    private String unitId;
    Size size;
    private FullscreenHelper fullscreenHelper;

    /**
     * If error occurred while loading ad, it will reload after {@link #retryDelay} milliseconds.
     */
    AtomicInteger retryDelay = new AtomicInteger(1000);

    /**
     * The unit box is finished loading.
     */
    AtomicBoolean pageFinished = new AtomicBoolean(false);

    /**
     * The unit box has become the main content.
     */
    AtomicBoolean contentReady = new AtomicBoolean(false);

    /**
     * The unit box has been impressed.
     */
    AtomicBoolean impressionReported = new AtomicBoolean(false);

    /**
     * The unit box has been applied the layout parameters.
     */
    private AtomicBoolean layoutApplied = new AtomicBoolean(false);

    /**
     * The unit box has been clicked.
     */
    AtomicBoolean clicked = new AtomicBoolean(false);
    /**
     * Zero means no impression since the last show. The click report then sends -1 as the
     * interval.
     */
    long impressionTime = 0;
    /**
     * The time of the last ACTION_DOWN, used by the touch listener to time taps.
     */
    private long lastTouchTime = 0;

    /**
     * If error occurred while loading ad, the view will reload for a maximum of {@link #maxRetries} time.
     */
    int maxRetries = 5;
    /**
     * Compared with maxRetries after each failure; reset by load and by each carousel reload.
     */
    int retryCount = 0;
    volatile int clickDownX = 0;
    volatile int clickDownY = 0;
    volatile int clickUpX = 0;
    volatile int clickUpY = 0;
    /**
     * While either flag is set, requestAd returns without requesting.
     */
    volatile boolean loading = false;
    volatile boolean loaded = false;
    volatile boolean autoShow = true;
    /**
     * Overwritten by each ShowRunnable. The impression is reported automatically only while this
     * is true.
     */
    volatile boolean autoImpression = true;
    private volatile boolean carouselModeEnabled = false;
    volatile boolean animationEnabled = false;
    private volatile boolean destroyed = false;
    /**
     * Bound to the looper of the thread that constructs the view. Every posted runnable here runs
     * on it.
     */
    final Handler handler = new Handler();
    AdResponse adResponse;
    private OnCloseListener onCloseListener;
    VideoController videoController;
    private final JavaScriptObject jsInterface = new JavaScriptObject();
    /**
     * Any download started by the page goes to DownloadHandler with the current response; the
     * other arguments are ignored.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
            DownloadHandler.startDownload(Uri.parse(url), adResponse);
        }
    };
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            // A window.close() from the page hides this view unless the close listener consumes it
            // by returning true.
            if (onCloseListener == null || !onCloseListener.onClose()) {
                setVisibility(GONE);
            }
        }

        @Override
        public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
            fullscreenHelper.showCustomView(view, callback);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            fullscreenHelper.hideCustomView();
            super.onHideCustomView();
        }
    };
    /**
     * A DOWN within 300 ms of the previous DOWN is consumed and never reaches the page. An UP
     * counts as a click only within 200 ms of its DOWN, because by then lastTouchTime holds that
     * DOWN. For example, DOWN at 0 and UP at 150 is a click, but UP at 250 is not. Returning false
     * otherwise lets the web view handle the touch as usual.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(android.view.View v, MotionEvent event) {
            long now = System.currentTimeMillis();
            long last = lastTouchTime;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchTime = now;
                    clickDownX = (int) event.getX();
                    clickDownY = (int) event.getY();
                    if (now - last < 300) {
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (now - last < 200) {
                        clickUpX = (int) event.getX();
                        clickUpY = (int) event.getY();
                        // This flag is what makes shouldOverrideUrlLoading treat the next
                        // navigation as an ad click. It is cleared on each successful load.
                        clicked.set(true);
                        v.performClick();
                    }
                    break;
            }
            return false;
        }
    };
    private final WebViewClient webViewClient = new AdWebViewClient(this);
    private LoadCallback loadCallback = new ResponseHandler(this);

    /**
     * Shows the loaded ad in the web view; the layout parameters are applied here
     * when the size has no fixed aspect ratio or the ad is not shown automatically.
     */
    final void showAd(final boolean autoImpression) {
        if (!loaded || webView == null) return;
        // Cleared so that LayoutAdjuster reports rendering again for the new content, and so the
        // impression waits for it.
        contentReady.set(false);
        // requestAd applies the layout parameters only for fixed-ratio sizes shown automatically,
        // so every other case is handled here. layoutApplied makes a second call a no-op.
        if (Float.isNaN(size.getAspectRatio()) || !autoShow) applyLayoutParams();
        handler.post(new ShowRunnable(this, autoImpression));
    }

    /**
     * Waits {@link AdResponse#getRefreshInterval()} seconds, then re-requests the ad
     * if carousel mode is enabled.
     */
    final void scheduleRefresh() {
        // The interval is in seconds, so 30 gives 30000 ms. Zero or a negative value schedules
        // nothing.
        int interval = adResponse.getRefreshInterval() * 1000;
        if (interval > 0) {
            // Holding loading true blocks requestAd from focus and visibility changes while the
            // refresh wait runs.
            loading = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When carousel mode is off, loaded stays true, so no later requestAd call
                    // does anything.
                    loading = false;
                    if (carouselModeEnabled) {
                        loaded = false;
                        retryCount = 0;
                        requestAd();
                    }
                }
            }, interval);
        }
    }

    public View(Context context) {
        super(context);
        initialize(context, null);
    }

    public View(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Opens the landing url of a click together with the click parameters.
     */
    boolean openUrl(String url, HashMap<String, String> parameters) {
        return WebViewHelper.handleAction(getContext(), dispatcher,
                unitId, adResponse, url, true, parameters);
    }

    /**
     * Requests an ad unless one is loading or already loaded.
     */
    final void requestAd() {
        // Called from focus, visibility, load, retry and refresh paths alike. These guards make
        // repeated calls no-ops, and nothing happens until a unit id, a size and a web view are
        // all present.
        if (loading || loaded) return;
        if (unitId == null || size == null || webView == null) return;
        loading = true;
        int width = size.getWidthInPixels();
        int height = size.getHeightInPixels();
        // Sizes without an aspect ratio request at the NATIVE_2TO1 pixel size.
        if (Float.isNaN(size.getAspectRatio())) {
            width = Size.NATIVE_2TO1.getWidthInPixels();
            height = Size.NATIVE_2TO1.getHeightInPixels();
        }
        if (!Float.isNaN(size.getAspectRatio()) && autoShow) applyLayoutParams();
        // Once laid out larger than the 1x1 placeholder or the initial 0x0, the web view's real
        // size replaces the requested one.
        if (webView.getWidth() > 1 && webView.getHeight() > 1) {
            // Override initial width and height.
            width = webView.getWidth();
            height = webView.getHeight();
        }
        AdLoader.submit(unitId, width, height, loadCallback);
    }

    private void applyLayoutParams() {
        // Runs once per size. setSize clears the flag so the next call recomputes.
        if (!layoutApplied.compareAndSet(false, true)) return;

        ViewGroup.LayoutParams adViewParams = getLayoutParams();
        ViewGroup.LayoutParams webViewParams = webView.getLayoutParams();

        // A view with no layout parameters, meaning no parent yet, falls back to NATIVE.
        if (adViewParams == null) size = Size.NATIVE;
        if (Float.isNaN(size.getAspectRatio())) {
            // 1x1 is a placeholder until the page finishes; LayoutAdjuster then switches to
            // match_parent width and wrap_content height.
            webViewParams.width = 1;
            webViewParams.height = 1;
        } else if (adViewParams.width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                adViewParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            webViewParams.width = size.getWidthInPixels();
            webViewParams.height = size.getHeightInPixels();
        } else {
            WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = window.getDefaultDisplay();
            // getRealMetrics, on API 17 and later, includes the area taken by system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(metrics);
            } else {
                display.getMetrics(metrics);
            }
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // The aspect ratio is width divided by height. A negative height such as MATCH_PARENT
            // uses the screen height instead. For example, height 300 and ratio 2.0 give width
            // 600.
            if (adViewParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                webViewParams.height = adViewParams.height;
                if (webViewParams.height < 0) {
                    webViewParams.width = (int) (screenHeight * size.getAspectRatio());
                } else {
                    webViewParams.width = (int) (webViewParams.height * size.getAspectRatio());
                }
            } else if (adViewParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                webViewParams.width = adViewParams.width;
                if (webViewParams.width < 0) {
                    webViewParams.height = (int) (screenWidth / size.getAspectRatio());
                } else {
                    webViewParams.height = (int) (webViewParams.width / size.getAspectRatio());
                }
            } else {
                // Both dimensions are fixed or match_parent, so they are copied unchanged.
                webViewParams.width = adViewParams.width;
                webViewParams.height = adViewParams.height;
            }
        }

        webView.setLayoutParams(webViewParams);
    }

    /**
     * <p>Reports the impression of the shown ad once, together with the size and the visible bounds
     * of the web view and whether it is shown and has window focus.</p>
     *
     * <p>When the ad is shown by {@link #show()}, this is called automatically about one second
     * after the content has been rendered.</p>
     */
    public void impressionReport() {
        // Reported only after the page finished and its content was rendered, and only once per
        // show; ShowRunnable resets impressionReported.
        if (webView == null || !pageFinished.get() || !contentReady.get()) return;
        if (!impressionReported.compareAndSet(false, true)) return;
        impressionTime = System.currentTimeMillis();
        Rect bounds = new Rect();
        // Visible only if some part is on screen, the view is shown, and its window has focus.
        boolean visible = webView.getGlobalVisibleRect(bounds) && webView.isShown() && hasWindowFocus();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
        parameters.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
        parameters.put("{xy_sdk_left}", Integer.toString(bounds.left));
        parameters.put("{xy_sdk_right}", Integer.toString(bounds.right));
        parameters.put("{xy_sdk_top}", Integer.toString(bounds.top));
        parameters.put("{xy_sdk_bottom}", Integer.toString(bounds.bottom));
        parameters.put("{xy_sdk_visible}", Boolean.toString(visible));
        adResponse.recordImpression(parameters);
        dispatcher.notifyImpressionFinished();
    }

    /**
     * Shows the loaded ad as soon as the view is visible and has window focus,
     * and reports the impression automatically.
     */
    public void show() {
        showAd(true);
    }

    /**
     * Renders the loaded ad immediately; the impression is not reported automatically,
     * call {@link #impressionReport()} for it.
     */
    public void render() {
        showAd(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initialize(Context context, final AttributeSet attrs) {
        webView = new WebView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // report a zero-distance scroll on every touch down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
                }
                return super.onTouchEvent(event);
            }
        };
        videoController = new VideoController(webView);
        fullscreenHelper = new FullscreenHelper(webView);
        WebViewHelper.configureView(webView);
        webView.setLayerType(getLayerType(), null);
        WebViewHelper.configureSettings(webView.getSettings());
        webView.addJavascriptInterface(jsInterface, WebViewHelper.jsInterfaceName);
        webView.setOnTouchListener(touchListener);
        webView.setDownloadListener(downloadListener);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.View);
        // Added at 0x0; applyLayoutParams gives the web view its real size later.
        addView(webView, new RelativeLayout.LayoutParams(0, 0));
        // The page's "close" event is handled like window.close(). setCustomListener("close")
        // replaces it and destroy() removes it.
        dispatcher.putCustomListener("close", new CustomListener() {
            @Override
            public void on(String event) {
                if (onCloseListener == null || !onCloseListener.onClose()) setVisibility(GONE);
            }
        });
        if (attributes == null) return;

        int width = attributes.getInt(R.styleable.View_unit_width, 0);
        int height = attributes.getInt(R.styleable.View_unit_height, 0);
        // An explicit unit_width and unit_height, both nonzero, take precedence over unit_size.
        if (width != 0 && height != 0) {
            size = new Size(width, height);
        }
        // A unit id from XML makes every later load call ignored; the request then starts from
        // focus or visibility changes.
        unitId = attributes.getString(R.styleable.View_unit_id);
        if (size == null) {
            // Indices 0 to 7 select a preset. A missing attribute or any other value leaves size
            // null, and requestAd does nothing until setSize is called.
            switch (attributes.getInt(R.styleable.View_unit_size, -1)) {
                case 0:
                    size = Size.BANNER;
                    break;

                case 1:
                    size = Size.NATIVE;
                    break;

                case 2:
                    size = Size.NATIVE_2TO1;
                    break;

                case 3:
                    size = Size.NATIVE_3TO2;
                    break;

                case 4:
                    size = Size.NATIVE_16TO9;
                    break;

                case 5:
                    size = Size.NATIVE_4TO3;
                    break;

                case 6:
                    size = Size.NATIVE_1TO1;
                    break;

                case 7:
                    size = Size.NATIVE_11TO4;
                    break;
            }
        }
        attributes.recycle();
    }

    /**
     * Retry loading ad data max {@code #retryCount} times after first failure.
     */
    public void autoRetry(int retryCount) {
        // Retries happen after the first failure, so 0 disables them and n allows n further
        // attempts.
        maxRetries = retryCount;
    }

    public void load(String unitId) {
        load(unitId, true);
    }

    /**
     * Loads the ad of the unit once; if {@code autoShow} is true, it is shown as soon as it is loaded.
     */
    public void load(String unitId, boolean autoShow) {
        // Only the first call with no unit id set has any effect.
        if (this.unitId != null) return;
        if (unitId == null) throw new IllegalArgumentException("unitId can't be null");
        this.unitId = unitId;
        this.autoShow = autoShow;
        loading = false;
        loaded = false;
        retryCount = 0;
        // Posted, so the request runs on a later turn of the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        });
    }

    /**
     * @return true if ad is loaded, false otherwise
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @return unit id of the view
     */
    public String getUnitId() {
        return unitId;
    }

    /**
     * @return size of the view
     */
    public Size getSize() {
        return size;
    }

    /**
     * Sets the size of the ad; the layout parameters of the web view are applied again afterwards.
     */
    public void setSize(Size size) {
        this.size = size;
        // Only the layout is recomputed; no new ad is requested.
        layoutApplied.set(false);
    }

    /**
     * @return true if carousel mode is enabled, false otherwise
     */
    public boolean isCarouselModeEnabled() {
        return carouselModeEnabled;
    }

    /**
     * Ad refreshes every {@link AdResponse#getRefreshInterval()} seconds automatically
     * when carousel mode is enabled.
     */
    public void setCarouselModeEnabled(boolean carouselMode) {
        this.carouselModeEnabled = carouselMode;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    /**
     * If animation is enabled, a snapshot overlay is attached while the web page loads
     * and dismissed when it has finished loading.
     */
    public void setAnimationEnabled(boolean enabled) {
        this.animationEnabled = enabled;
    }

    public Listener getListener() {
        return dispatcher.getListener();
    }

    public void setListener(Listener listener) {
        dispatcher.setListener(listener);
    }

    public DefaultCustomListener getDefaultCustomListener() {
        return dispatcher.getDefaultListener();
    }

    public void setDefaultCustomListener(DefaultCustomListener listener) {
        dispatcher.setDefaultListener(listener);
    }

    public CustomListener getCustomListener(String event) {
        return dispatcher.getCustomListener(event);
    }

    public void setCustomListener(String event, CustomListener listener) {
        dispatcher.putCustomListener(event, listener);
    }

    public void removeCustomListener(String event) {
        dispatcher.removeCustomListener(event);
    }

    public OnCloseListener getOnCloseListener() {
        return onCloseListener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    @Override
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible while focused triggers a request.
        if (visibility == VISIBLE && hasWindowFocus()) requestAd();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            requestAd();
            // Every regain of window focus, including the first, is reported as closed.
            dispatcher.notifyClosed();
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // Forwarded so the web view renders with the same layer type as this view. The base
        // constructor calls this before initialize makes the web view, which takes it from there.
        if (webView != null) webView.setLayerType(layerType, paint);
        super.setLayerType(layerType, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This is the second half of destroy(). A web view that was still attached at that point
        // is released here.
        if (webView != null && destroyed) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * @return true if this view is destroyed, false otherwise
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * <p>Destroys the view: the listeners (including {@link Listener},
     * {@link DefaultCustomListener}, {@link CustomListener} and
     * {@link OnCloseListener}) and the {@link VideoController} are detached,
     * and the web view is released.</p>
     *
     * <p>After this operation, the instance of this view should not
     * be used any more.</p>
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            WebViewHelper.destroyView(webView);
            // isAttachedToWindow needs API 19. On older releases, or while attached, the web view
            // is released on detach instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAttachedToWindow()) {
                webView.destroy();
                webView = null;
            }
        }
        dispatcher.setListener(null);
        dispatcher.setDefaultListener(null);
        dispatcher.clearCustomListeners();
        if (videoController != null) {
            videoController.setVideoListener(null);
            videoController = null;
        }
        onCloseListener = null;
    }

    /**
     * Pause this view.
     */
    public void pause() {
        WebViewHelper.pauseView(webView);
    }

    /**
     * Resume this view.
     */
    public void resume() {
        WebViewHelper.resumeView(webView);
    }

    /**
     * @return the video controller, or null after {@link #destroy()}
     */
    public VideoController getVideoController() {
        return videoController;
    }

    private class JavaScriptObject {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void dispatch(String event, String params) {
            dispatcher.dispatchCustomEvent(event, params);
        }
    }

    public interface OnCloseListener {
        /**
         * Called when the unit box asks to close; if the implementation returns true,
         * {@link View} will not hide itself.
         *
         * @return true if the event should be consumed, false otherwise
         */
        boolean onClose();
    }
}

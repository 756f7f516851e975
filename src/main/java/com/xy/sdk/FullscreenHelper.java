package com.xy.sdk;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class FullscreenHelper {
    private static final ViewGroup.LayoutParams fullScreenLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback viewCallback;
    private Runnable immersiveRunnable;

    FullscreenHelper(WebView webView) {
        this.webView = webView;
    }

    /**
     * 全屏模式调整（隐藏虚拟按键）
     */
    private void setImmersiveMode(final ViewGroup root, boolean enable) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                root.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        };

        if (enable) {
            immersiveRunnable = runnable;
            runnable.run();
            root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        root.postDelayed(runnable, 1000);
                    }
                }
            });
        } else {
            root.setOnSystemUiVisibilityChangeListener(null);
            root.removeCallbacks(immersiveRunnable);
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // FullScreen Video already playing, just fail immediately
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        ViewGroup window = (ViewGroup) webView.getRootView();
        if (window != null) {
            // Step 1: Add the custom view as an overlay
            window.addView(view, fullScreenLayoutParams);
            customView = view;
            customView.setBackgroundColor(Color.BLACK);

            // Step 2: Set immersive mode
            setImmersiveMode(window, true);

            // Step 3: Hide the WebView
            webView.setVisibility(View.INVISIBLE);

            // Step 4: Remember the callback so we can notify it when we're done
            viewCallback = callback;
        }
    }

    void hideCustomView() {
        // nothing is shown, nothing to hide
        if (customView == null) {
            return;
        }
        ViewGroup window = (ViewGroup) webView.getRootView();
        if (window != null) {
            // Step 1: Remove the video overlay
            window.removeView(customView);

            // Step 2: Only now can we restore the WebView
            webView.setVisibility(View.VISIBLE);

            // Step 3: Clear immersive mode
            setImmersiveMode(window, false);

            // Step 4: Clean up and call the callback to indicate we're done
            customView = null;
            viewCallback.onCustomViewHidden();
        }
    }
}

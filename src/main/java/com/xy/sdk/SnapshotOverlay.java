package com.xy.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * Lays a snapshot of the web view over it while a page loads, and slides it out afterwards.
 */
final class SnapshotOverlay {
    private ImageView overlay;
    private boolean shown = false;
    private boolean reversed = false;

    void attach(WebView webView, Context context) {
        // A web view that isn't laid out yet has nothing to draw.
        if (overlay != null || webView.getWidth() == 0 || webView.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        overlay = new ImageView(context);
        overlay.setImageBitmap(bitmap);
        ViewGroup parent = (ViewGroup) webView.getParent();
        parent.addView(overlay, parent.indexOfChild(webView) + 1,
                new ViewGroup.LayoutParams(webView.getWidth(), webView.getHeight()));
    }

    /**
     * Slides the snapshot out to the left, or to the right when reversed, and removes it.
     */
    void dismiss(WebView webView, Context context) {
        final ImageView view = overlay;
        if (view == null) {
            return;
        }
        overlay = null;
        final ViewGroup parent = (ViewGroup) view.getParent();
        view.animate().translationX(reversed ? view.getWidth() : -view.getWidth())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        parent.removeView(view);
                    }
                });
        reversed = false;
    }

    boolean isShown() {
        return shown;
    }

    void setShown(boolean shown) {
        this.shown = shown;
    }

    void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}

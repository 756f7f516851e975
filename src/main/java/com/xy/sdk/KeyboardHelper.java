package com.xy.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps the activity's first content child as tall as the visible window area whenever the
 * keyboard appears to be open.
 */
final class KeyboardHelper {
    private android.view.View contentView;
    private int usableHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    private KeyboardHelper(Activity activity) {
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustForKeyboard();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    static void attach(Activity activity) {
        // The instance lives on through the layout listener, which is never removed.
        new KeyboardHelper(activity);
    }

    private void adjustForKeyboard() {
        // check whether the visible height of content view changes
        int visibleHeight = getVisibleHeight();
        // Acts only when the visible height changed since the last pass, so requestLayout doesn't
        // loop.
        if (visibleHeight != usableHeight) {
            // check if the visible height differs significantly from the screen height
            int screenHeight = contentView.getRootView().getHeight();
            int keyboardHeight = screenHeight - visibleHeight;
            // A quarter of the root height is the threshold. With a root of 2000 and 1200 visible,
            // the 800 difference counts as a keyboard and the height becomes 1200. With 1800
            // visible, the height is 2000.
            if (keyboardHeight > screenHeight / 4) {
                // keyboard probably is open, layout the content's height
                // to match screen height minus keyboard height
                contentLayoutParams.height = screenHeight - keyboardHeight;
            } else {
                // keyboard probably is closed, layout the content's height to match screen height
                contentLayoutParams.height = screenHeight;
            }
            contentView.requestLayout();
            usableHeight = visibleHeight;
        }
    }

    // get the visible height of content view
    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}

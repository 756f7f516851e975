package com.xy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends AdTestSupport {

    private String shownUrl;

    /** Loads the unit and plays the finished page, as the web view would. */
    private View loadAndRender(String unit, boolean autoShow) throws Exception {
        View view = hostView(Size.BANNER);
        view.load(unit, autoShow);
        await("onLoaded", () -> events.contains("onLoaded"));
        if (!autoShow) view.render();
        ShadowWebView web = shadowOf(view.webView);
        await("the ad in the web view", () -> web.getLastLoadedUrl() != null || web.getLastLoadDataWithBaseURL() != null);
        shownUrl = web.getLastLoadedUrl();
        web.getWebViewClient().onPageFinished(view.webView, shownUrl);
        await("onRendered", () -> events.contains("onRendered"));
        return view;
    }

    @Test
    public void loadsShowsAndCountsAnImpression() throws Exception {
        SDK.setOAID("oaid-1");
        View view = loadAndRender("banner", true);
        String request = servedLine("/ad?");
        assertTrue(request, request.contains("unit_id=banner") && request.contains("width=320")
                && request.contains("height=50") && request.contains("sdk_version=2.2.0")
                && request.contains("oaid=oaid-1") && request.contains("battery="));
        assertEquals("http://localhost:8080/banner.html", shownUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("impression tracker", () -> servedLine("/track/impression") != null);
        await("onImpressionFinished", () -> events.contains("onImpressionFinished"));
        // Robolectric lays the web view out at 0x0: the geometry macros are checked for being filled.
        String impression = servedLine("/track/impression");
        assertTrue(impression, impression.contains("unit=banner&w=0&h=0&l=0&t=0&r=0&b=0&visible=false"));
    }
}

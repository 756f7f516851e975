/*
 * Runs View end to end under Robolectric against a local ad server. Each test checks one path:
 * what goes out, what the web view gets and which listener callbacks arrive. The server's request
 * log is read through servedLine and servedCount. Listener calls are recorded in events. Requests
 * run on real threads, so checks wait with await or sleep.
 */
package com.xy.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends AdTestSupport {
    /**
     * The base of the urls that the test server puts into its ads.
     */
    private static final String SERVER = "http://localhost:8080";
    /**
     * A banner loads and renders. The web view's file access and mixed content are off, the
     * request carries its parameters in order, the script is cached, and the impression fires with
     * the frame.
     */
    @Test
    public void loadsShowsAndCountsAnImpression() throws Exception {
        SDK.setOAID("oaid-1");
        View view = loadAndRender(hostView(Size.BANNER), "banner", true);
        WebSettings settings = view.webView.getSettings();
        // Pages must not reach other file urls or mix plain http into https.
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        String request = servedLine("/ad?");
        // The order follows AdLoader.submit. The match stops at "battery=" because the level is
        // not fixed in this environment.
        assertTrue(request, request.contains("unit_id=banner&width=320&height=50&sdk_version=2.2.0&oaid=oaid-1&lat=0.0&lon=0.0&accuracy=0.0&battery="));
        assertEquals(SERVER + "/banner.html", shownUrl);
        // "ad-v1" is the banner's script key; the cache file is written on a request thread, hence
        // the wait.
        await("the ad's script cached", () -> AdUtils.getCachedScriptUrl("ad-v1") != null);
        assertFalse(events.contains("onImpressionFinished"));
        // No impression is counted before a second of looper time has passed on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("impression tracker", () -> servedLine("/track/impression") != null);
        await("onImpressionFinished", () -> events.contains("onImpressionFinished"));
        // the web view's frame, 56 px down: below the test activity's action bar
        String impression = servedLine("/track/impression");
        // l and t are the frame's corner, 0 and 56; r = 0 + 320 = 320 and b = 56 + 50 = 106.
        assertTrue(impression, impression.contains("unit=banner&w=320&h=50&l=0&t=56&r=320&b=106&visible=true"));
        assertTrue(servedLine("/track/served") != null && servedLine("/track/loaded") != null);
        assertNull("click_urls wait for a click", servedLine("/track/external_click"));
    }

    /**
     * With autoRetry(2), the View makes three requests in all. The two retries wait 1000 ms and
     * then 2000 ms.
     */
    @Test
    public void anUnknownUnitFailsAndRetriesWithAGrowingDelayUpToTheLimit() throws Exception {
        View view = hostView(Size.BANNER);
        view.autoRetry(2);
        view.load("nope");
        await("the first failure", () -> events.contains("onFailedToLoad"));
        long[] delays = {1000, 2000};
        for (int attempt = 2; attempt <= 3; attempt++) {
            // The looper is left 1 ms short of each delay. Sleeping lets any early request reach
            // the server, so the count proves none went out. For attempt 2 that means 999 ms and
            // still 1 request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays[attempt - 2] - 1));
            Thread.sleep(200);
            assertEquals(attempt - 1, servedCount("unit_id=nope"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            final int failures = attempt;
            await("failure " + attempt, () -> events.stream().filter("onFailedToLoad"::equals).count() == failures);
        }
        // After the last retry fails, onImpressionFailed arrives, and 10 more seconds bring no
        // fourth request.
        await("onImpressionFailed", () -> events.contains("onImpressionFailed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(3, servedCount("unit_id=nope"));
    }

    /**
     * When autoShow is off, no impression goes out, even after 2 s, until impressionReport is
     * called.
     */
    @Test
    public void aRenderedAdReportsItsImpressionOnlyWhenAsked() throws Exception {
        View view = loadAndRender(hostView(Size.BANNER), "banner", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(servedLine("/track/impression"));
        view.impressionReport();
        await("impression tracker", () -> servedLine("/track/impression") != null);
        await("onImpressionFinished", () -> events.contains("onImpressionFinished"));
    }

    /**
     * In carousel mode, the banner is requested again after 30 s: the count is still 1 at 29 s and
     * reaches 2 one second later.
     */
    @Test
    public void carouselModeLoadsANewAdAfterTheRefreshInterval() throws Exception {
        View view = hostView(Size.BANNER);
        view.setCarouselModeEnabled(true);
        view.load("banner");
        await("the ad shown", () -> shadowOf(view.webView).getLastLoadedUrl() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(200);
        assertEquals(1, servedCount("unit_id=banner"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("a second ad request", () -> servedCount("unit_id=banner") == 2);
    }

    /**
     * A tap sends the click tracker and starts LandingPageActivity. onClosed waits for window
     * focus to leave and come back.
     */
    @Test
    public void aClickIsCountedAndOpensTheLandingPageThenFocusBackIsOnClosed() throws Exception {
        View view = loadAndRender(hostView(Size.BANNER), "banner", true);
        click(view, SERVER + "/landing.html");
        await("click tracker", () -> servedLine("/track/click") != null);
        // The size is 320x50, and dx/dy and ux/uy are the down and up points that click()
        // dispatches.
        assertTrue(servedLine("/track/click"), servedLine("/track/click").contains("w=320&h=50&dx=10&dy=20&ux=12&uy=22&interval=-1"));
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(SERVER + "/landing.html", landing.getDataString());
        // The activity gets the whole ad JSON in the "data" extra.
        assertEquals(SERVER + "/banner.html", new JSONObject(landing.getStringExtra("data")).getString("url"));
        await("onClicked and onOpened", () -> events.containsAll(asList("onClicked", "onOpened")));
        assertFalse(events.contains("onClosed"));
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        await("onClosed", () -> events.contains("onClosed"));
    }

    /**
     * The html ad is loaded as data wrapped by AdUtils.buildHtml, and its click goes to an
     * ACTION_VIEW intent for the browser.
     */
    @Test
    public void anHtmlAdIsShownAndItsClickLeavesForTheBrowser() throws Exception {
        View view = loadAndRender(hostView(Size.BANNER), "html", true);
        String html = shadowOf(view.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("href=\"" + SERVER + "/landing.html\""));
        click(view, SERVER + "/landing.html");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SERVER + "/landing.html", browser.getDataString());
        await("onClicked and onLeftApplication", () -> events.containsAll(asList("onClicked", "onLeftApplication")));
    }

    /**
     * checkActivities(true) makes a start fail when no activity resolves the intent. The deeplink
     * is tried first: with only the browser registered, the click falls back to the target url,
     * and once an app takes the deeplink it is started instead.
     */
    @Test
    public void aDeeplinkClickFallsBackToTheTargetUrlWhenNoAppTakesIt() throws Exception {
        View view = loadAndRender(hostView(Size.BANNER), "deeplink", true);
        shadowOf(app).checkActivities(true);
        resolvedBy(new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER + "/landing.html")), "com.example.browser");
        click(view, SERVER + "/banner.html#tap");
        assertEquals(SERVER + "/landing.html", shadowOf(app).getNextStartedActivity().getDataString());
        resolvedBy(new Intent(Intent.ACTION_VIEW, Uri.parse("xyapp://open?from=ad")), "com.example.app");
        click(view, SERVER + "/banner.html#tap");
        assertEquals("xyapp://open?from=ad", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * handleAction by action code: 3 starts an intent for the url, 5 does nothing, and 9 only
     * fires the native action trackers; each returns true. An ad without an action returns false.
     */
    @Test
    public void theOtherActionsOpenAnIntentDoNothingFireNativeTrackersOrAreRefused() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher();
        AdResponse map = new AdResponse("{\"action\": 3}");
        assertTrue(WebViewHelper.handleAction(app, dispatcher, "u", map, "geo:1,2", false, null));
        assertEquals("geo:1,2", shadowOf(app).getNextStartedActivity().getDataString());
        AdResponse none = new AdResponse("{\"action\": 5}");
        assertTrue(WebViewHelper.handleAction(app, dispatcher, "u", none, SERVER + "/landing.html", false, null));
        assertNull(shadowOf(app).getNextStartedActivity());
        AdResponse nativeAction = new AdResponse("{\"action\": 9, \"native_action_trackers\": [\"" + SERVER + "/track/native?url={xy_sdk_url}\"]}");
        assertTrue(WebViewHelper.handleAction(app, dispatcher, "u", nativeAction, SERVER + "/a b", false, null));
        // The tracker's "{xy_sdk_url}" is filled with the whole encoded url, the space included.
        await("native action tracker", () -> servedLine("/track/native?url=http%3A%2F%2Flocalhost%3A8080%2Fa%20b") != null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(WebViewHelper.handleAction(app, dispatcher, "u", new AdResponse("{}"), SERVER, false, null));
    }

    /**
     * Both occurrences of "{a}" are filled and encoded; null vars leave the url as it is.
     */
    @Test
    public void replaceMacrosPutsInEachEncodedValueAndLeavesTheUrlWithoutVars() {
        Map<String, String> vars = new HashMap<>();
        vars.put("{a}", "x y&z");
        vars.put("{b}", "1");
        assertEquals("h?a=x%20y%26z&b=1&c=x%20y%26z", AdResponse.replaceMacros("h?a={a}&b={b}&c={a}", vars));
        assertEquals("h?a={a}", AdResponse.replaceMacros("h?a={a}", null));
    }

    /**
     * Named events reach their own listener and the rest reach the default one. A "close" that the
     * close listener consumes keeps the View visible. Otherwise the web view's close-window hides
     * it.
     */
    @Test
    public void pageEventsReachTheirListenerAndCloseHidesTheViewUnlessConsumed() throws Exception {
        View view = hostView(Size.BANNER);
        List<String> got = new ArrayList<>();
        view.setCustomListener("prize", data -> got.add("prize " + data));
        view.setDefaultCustomListener((event, data) -> got.add(event + " " + data));
        // The page bridge is registered on the web view under WebViewHelper.jsInterfaceName.
        Object page = shadowOf(view.webView).getJavascriptInterface(WebViewHelper.jsInterfaceName);
        call(page, "dispatch", "prize", "1");
        call(page, "dispatch", "other", "2");
        view.setOnCloseListener(() -> true);
        call(page, "dispatch", "close", "");
        // Runs anything the bridge posted to the main looper before got is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("prize 1", "other 2"), got);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.setOnCloseListener(() -> false);
        shadowOf(view.webView).getWebChromeClient().onCloseWindow(view.webView);
        assertEquals(View.GONE, view.getVisibility());
    }

    /**
     * Play, pause and mute become javascript urls loaded into the web view. The page's callbacks,
     * sent through the controller's trigger object, update its state, fire its trackers and reach
     * the video listener.
     */
    @Test
    public void theVideoControllerDrivesThePageAndFollowsItsCallbacks() throws Exception {
        View view = hostView(Size.BANNER);
        view.load("video");
        await("onLoaded", () -> events.contains("onLoaded"));
        VideoController video = view.getVideoController();
        assertTrue(video.hasVideo());
        video.setVideoListener(recorder(VideoListener.class));
        video.play();
        assertTrue(shadowOf(view.webView).getLastLoadedUrl().endsWith("[0].play();"));
        video.pause();
        assertTrue(shadowOf(view.webView).getLastLoadedUrl().endsWith("[0].pause();"));
        video.mute(true);
        assertTrue(shadowOf(view.webView).getLastLoadedUrl().endsWith("[0].muted = true;"));

        Field trigger = VideoController.class.getDeclaredField("trigger");
        trigger.setAccessible(true);
        Object page = trigger.get(video);
        call(page, "callOnVideoLoad", "{\"currentTime\": 0, \"duration\": 10, \"videoWidth\": 640, "
                + "\"videoHeight\": 360, \"autoplay\": true, \"muted\": true, \"volume\": 1}");
        call(page, "callOnVideoStart");
        assertTrue(video.isPlaying());
        // The last time update sets the values that the ended tracker later carries: time=3.5 and
        // duration=10.0.
        call(page, "callOnVideoTimeUpdate", 3.5, 10.0);
        call(page, "callOnVideoPause");
        assertFalse(video.isPlaying());
        assertEquals(VideoController.Metadata.TYPE_CONTINUE_PLAY, video.getMetadata().getType());
        call(page, "callOnVideoEnd");
        assertTrue(video.isEnded());
        await("video trackers", () -> servedLine("/track/video_begin") != null && servedLine("/track/video_ended") != null);
        assertTrue(servedLine("/track/video_ended").contains("time=3.5&duration=10.0&type=2"));
        await("the video listener", () -> events.containsAll(asList("onVideoLoad", "onVideoStart", "onVideoTimeUpdate", "onVideoPause", "onVideoEnd")));
    }

    /**
     * A layerType attribute from XML reaches the inner web view.
     */
    @Test
    public void aLayerTypeFromXmlReachesTheWebView() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.layerType, "software").build();
        assertEquals(View.LAYER_TYPE_SOFTWARE, new View(app, attrs).webView.getLayerType());
    }

    /** A request of the page itself or of one of its resources. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method answers mainFrame, so only boolean methods such as isForMainFrame may be
        // called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    /**
     * Covers several paths in turn. Pause and resume reach the web view. Only main-frame errors
     * are reported. A full-screen custom view goes on the root view while the web view hides.
     * destroy releases everything.
     */
    @Test
    public void pauseResumeErrorsFullScreenAndDestroy() throws Exception {
        View view = hostView(Size.BANNER);
        WebView web = view.webView;
        view.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        view.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());

        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // Errors of subresources must not raise onImpressionReceivedError.
        client.onReceivedHttpError(web, request(false), notFound);
        client.onReceivedError(web, request(false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a failing image or pixel is no page error", events.contains("onImpressionReceivedError"));
        client.onReceivedHttpError(web, request(true), notFound);
        await("onImpressionReceivedError", () -> events.contains("onImpressionReceivedError"));

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        android.view.View video = new android.view.View(view.getContext());
        // The custom view is added to the root view, and the web view turns INVISIBLE until
        // onHideCustomView.
        chrome.onShowCustomView(video, () -> events.add("custom view hidden"));
        assertEquals(web.getRootView(), video.getParent());
        assertEquals(View.INVISIBLE, web.getVisibility());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(events.contains("custom view hidden"));

        view.destroy();
        // destroy clears the listener and the video controller and detaches the web view.
        assertNull(view.getListener());
        assertNull(view.getVideoController());
        assertNull(web.getParent());
        ((ViewGroup) view.getParent()).removeView(view);
        // The web view's destroy is checked once the View has left its parent.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(view.webView);
    }
}

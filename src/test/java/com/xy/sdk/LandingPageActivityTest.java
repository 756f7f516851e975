/*
 * Opens the landing-page activity the way a click does, then exercises the WebView it shows. The
 * menu maps back, forward, refresh and close onto the WebView and the activity. During a
 * navigation, a snapshot image is laid over the page until loading ends. Links the WebView cannot
 * load go to other apps, and file links go to the DownloadManager. The animation flag is static,
 * so it is switched on for the test and reset afterwards.
 */
package com.xy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest extends AdTestSupport {
    private static final String LANDING = "http://localhost:8080/landing.html";

    @After
    public void resetSettings() {
        // The flag is static and outlives the activity, so leaving it on would carry the animation
        // into later tests.
        LandingPageActivity.setAnimationEnabled(false);
    }

    @Test
    public void showsTheUrlWithItsMenuAndHandsOtherLinksOn() throws Exception {
        LandingPageActivity.setAnimationEnabled(true);
        // started as WebViewHelper starts it for a click
        Intent intent = new Intent(app, LandingPageActivity.class).setData(Uri.parse(LANDING))
                .putExtra("data", "{\"action\": 1, \"download_begin_trackers\": []}");
        // setup() runs create, start and resume, so the page is already loaded when the test reads
        // it.
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(LANDING, shadow.getLastLoadedUrl());
        // The activity starts with its action bar hidden.
        assertFalse(activity.getActionBar().isShowing());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Two history entries give the WebView a page to go back to, which enables the back item.
        shadow.pushEntryToHistory(LANDING);
        shadow.pushEntryToHistory(LANDING + "#next");
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_back).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_back));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_forward));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        // Each menu item reached the WebView exactly once.
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());

        // a navigation to a new url lays the snapshot over the page until it has loaded
        WebViewClient client = shadow.getWebViewClient();
        // Giving the WebView the content's size lets a snapshot of it be taken.
        frame(web, content.getWidth(), content.getHeight());
        // False means the WebView loads the http URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web, LANDING + "?page=2"));
        client.onPageStarted(web, LANDING + "?page=2", null);
        // The snapshot is added as a second child above the WebView.
        assertTrue(content.getChildAt(1) instanceof ImageView);
        client.onPageFinished(web, LANDING + "?page=2");
        // One second covers the delayed, animated removal of the snapshot, after which only the
        // WebView is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, content.getChildCount());

        // A custom scheme is handled by the activity and passed on as an ACTION_VIEW intent for
        // its URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "xyapp://open"));
        Intent other = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("xyapp://open", other.getDataString());

        shadow.getDownloadListener().onDownloadStart("http://localhost:8080/page.apk", "", "", "", 0);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // Close finishes the activity.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_close));
        assertTrue(activity.isFinishing());
    }
}

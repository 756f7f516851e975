package com.xy.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.xy.sdk.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs ExampleActivity under Robolectric against the ad server stand-in, printing its events:
 * {@code mvn -q test -Dtest=ExampleRun -Dunit=banner}. Robolectric's WebView renders nothing, so the
 * run plays the page's finished callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdTestSupport.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("unit", System.getProperty("unit", "banner"));
        // the window gains focus once shown, as on a device
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        ViewGroup layout = activity.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getChildAt(0);
        boolean pageFinished = false;
        for (int i = 0; i < 100 && !activity.events.contains("impression finished")
                && !activity.events.toString().contains("failed to load"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !pageFinished) {
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                pageFinished = true;
            }
        }
        System.out.println("example: events " + activity.events);
    }
}

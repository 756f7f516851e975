/*
 * Its event log is a thread-safe list. Listener callbacks append to it while the ExampleRun test
 * reads it from its own loop. The ad's WebView sits two levels below the layout's first child,
 * which is the path ExampleRun walks to reach it.
 */
package com.xy.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.xy.sdk.Listener;
import com.xy.sdk.SDK;
import com.xy.sdk.Size;
import com.xy.sdk.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An example of a host app's activity, using the SDK's public API alone: it starts the SDK and
 * shows one ad unit (the "unit" extra, else "banner") in a banner, printing each event it gets.
 */
public class ExampleActivity extends Activity {
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is given the application context and started before any ad View exists.
        SDK.init(getApplicationContext());

        View ad = new View(this);
        ad.setSize(Size.BANNER);
        ad.setListener(new Listener() {
            @Override
            public void onLoaded() {
                print("loaded");
            }

            @Override
            public void onFailedToLoad(Exception ex) {
                // A null exception message is printed as "null".
                print("failed to load: " + ex.getMessage());
            }

            @Override
            public void onRendered() {
                print("rendered");
            }

            @Override
            public void onImpressionFinished() {
                print("impression finished");
            }

            @Override
            public void onImpressionFailed() {
                print("impression failed");
            }

            @Override
            public void onImpressionReceivedError(int code, String description) {
                print("page error " + code + " " + description);
            }

            @Override
            public void onOpened() {
                print("opened");
            }

            @Override
            public void onClicked() {
                print("clicked");
            }

            @Override
            public void onLeftApplication() {
                print("left the application");
            }

            @Override
            public void onClosed() {
                print("closed");
            }
        });

        FrameLayout layout = new FrameLayout(this);
        // The ad is the layout's only child.
        layout.addView(ad);
        setContentView(layout);

        String unit = getIntent().getStringExtra("unit");
        // With no "unit" extra, the "banner" unit is loaded.
        ad.load(unit == null ? "banner" : unit);
    }

    private void print(String event) {
        // Each event is both printed to standard output and recorded, so a run can be watched and
        // also checked.
        System.out.println("example: " + event);
        events.add(event);
    }
}

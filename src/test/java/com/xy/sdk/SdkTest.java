/*
 * Checks the effects of starting the SDK and of its permission request. Starting the SDK sets up
 * several things: a location listener when only coarse location is granted, receivers for
 * completed downloads and added packages, and a crash handler that passes each crash to the one
 * installed earlier. It also keeps a battery level in percent that follows battery broadcasts, and
 * puts the WebView's default user agent into the shared HTTP client's headers. The second test
 * grants all but one permission and checks that only the missing one is requested.
 */
package com.xy.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkTest extends AdTestSupport {

    /**
     * Builds a battery-changed intent; the level in percent is level * 100 / scale.
     */
    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void initStartsTheReceiversCrashHandlerBatteryAndUserAgent() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // The handler is installed before init, so the SDK's own handler has an earlier one to
        // pass crashes to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // A sticky broadcast is returned at once to a later registration, so init reads 30 of 200
        // without any new broadcast.
        app.sendStickyBroadcast(battery(30, 200));
        // coarse location alone, with the network provider on: it is asked for updates
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        initSdk(app);
        // With only the network provider enabled, exactly one listener is registered for it.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        List<String> actions = new ArrayList<>();
        // Only each filter's first action is collected.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            actions.add(receiver.getIntentFilter().getAction(0));
        }
        assertTrue(actions.toString(), actions.contains(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                && actions.contains(Intent.ACTION_PACKAGE_ADDED));

        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The crash reaches the earlier handler once, as the very same object.
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));

        // 30 * 100 / 200 = 15.
        assertEquals(15, BatteryInfo.getLevel());
        app.sendBroadcast(battery(3, 4));
        shadowOf(Looper.getMainLooper()).idle();
        // 3 * 100 / 4 = 75, once the looper has delivered the new broadcast.
        assertEquals(75, BatteryInfo.getLevel());

        Field headers = HttpClient.class.getDeclaredField("headers");
        headers.setAccessible(true);
        // The headers field belongs to the shared client instance, so it is read from
        // AdUtils.httpClient.
        assertEquals(WebSettings.getDefaultUserAgent(app), ((Map<?, ?>) headers.get(AdUtils.httpClient)).get("User-Agent"));
    }

    @Test
    public void requestPermissionsAsksForTheMissingOnesOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // The permissions are granted at the application level, so an activity built after this
        // sees them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDK.requestPermissions(activity);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fresh activity starts with no recorded request, so a null result means nothing was
        // asked.
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        SDK.requestPermissions(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}

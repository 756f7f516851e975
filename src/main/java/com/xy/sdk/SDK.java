/*
 * Holds process-wide SDK state: the application context, an OAID string and a one-time
 * initialization flag. init stores the context, installs the crash handler and starts the
 * download, location, battery and tracking helpers, all only once. missingPermissions and
 * requestPermissions check a fixed permission list against that stored context, so init must run
 * before them.
 */
package com.xy.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SDK {
    public static final String VERSION_2 = "2.2.0";
    static final String tag = StringResolver.resolve("");

    private static Context appContext;
    private static String oaid = "";

    /**
     * Flips only once, so a second init call, even with a different context, returns without
     * changing anything.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Every entry is checked on each call; the request dialog covers only the entries not yet
     * granted.
     */
    private static final String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES
    };

    static ArrayList<String> missingPermissions() {
        ArrayList<String> ungrantedPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            // Checks against this process's pid and uid; before init appContext is null, so an
            // earlier call throws NullPointerException.
            if (appContext.checkPermission(permissions[i], Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                ungrantedPermissions.add(permissions[i]);
            }
        }
        return ungrantedPermissions;
    }

    public static void requestPermissions(Activity activity) {
        // Runtime permission requests exist from API 23; older versions ask for nothing. The
        // request code is 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> ungrantedPermissions = missingPermissions();
            if (ungrantedPermissions.size() > 0) {
                String[] array = new String[ungrantedPermissions.size()];
                ungrantedPermissions.toArray(array);

                activity.requestPermissions(array, 1);
            }
        }
    }

    public static void init(Context context) {
        // A null context returns before the flag is set, so a later call with a real context still
        // initializes.
        if (context == null) {
            return;
        }

        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        // Assigned before the helpers start, so getAppContext already returns it while they run.
        appContext = context;

        // Replaces the process-wide default handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        DownloadHandler.registerReceivers();
        LocationHelper.requestLocation();
        BatteryInfo.register();
        TrackingInitializer.initialize();

        SdkLogger.verbose("InitProvider", "init");
    }

    static Context getAppContext() {
        return appContext;
    }

    public static void setOAID(String oaid) {
        SDK.oaid = oaid;
    }

    static String getOaid() {
        return oaid;
    }
}

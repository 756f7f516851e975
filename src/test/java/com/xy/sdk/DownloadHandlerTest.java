/*
 * Drives a banner ad through its download flow under Robolectric and checks what the user and the
 * tracking endpoints see. The first test follows one APK link from its first click onward. A
 * repeat click while the download runs only reports progress. The download-complete broadcast
 * opens the installer and stores the file's package name. The package-added broadcast then fires
 * the install trackers. The second test shows that a click on an already installed app launches
 * it, and no download is queued.
 */
package com.xy.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest extends AdTestSupport {
    /**
     * The same URL is clicked twice and later serves as the key for looking up the stored download
     * record.
     */
    private static final String APK = "http://localhost:8080/app.apk";

    @Test
    public void anApkIsDownloadedOnceThenInstalledAndTracked() throws Exception {
        View view = loadAndRender(hostView(Size.BANNER), "download", true);
        click(view, APK);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The first click both queues the request and shows a toast that the download has started.
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
        await("download_begin_trackers", () -> servedLine("/track/download_begin") != null);
        // An unfiltered query returns the one queued request, so its id is read from the first
        // row.
        Cursor cursor = downloads.query(new DownloadManager.Query());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();

        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // Running with 50 of 200 bytes done, so the progress toast on the next click reads 25%.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        click(view, APK);
        // The count stays at 1 because a second click on a running download queues nothing new.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("正在下载中，已完成 25%，请耐心等待", ShadowToast.getTextOfLatestToast());
        // the page starts another download of the same ad before the first one completes
        shadowOf(view.webView).getDownloadListener().onDownloadStart(APK + "?v=2", "", "", "", 0);

        // the downloaded file: an APK that the build made (package com.xy.sdk)
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        Files.copy(Paths.get("target/xy-sdk.ap_"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The broadcast carries the id of the first request, which ties completion back to that
        // download's file.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper lets the registered receiver handle the broadcast before the
        // install intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        await("download_ended_trackers", () -> servedLine("/track/download_ended") != null);
        // The record store sits in a static field, hence get(null); the package name is read from
        // the file at the download's destination.
        Field records = DownloadHandler.class.getDeclaredField("downloadRecords");
        records.setAccessible(true);
        assertEquals("com.xy.sdk", ((DownloadRecordStore) records.get(null)).find(APK).packageName);

        // The package name is the one taken from the APK, so the added-package broadcast matches
        // the stored record.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.xy.sdk")));
        shadowOf(Looper.getMainLooper()).idle();
        await("installed_trackers", () -> servedLine("/track/installed") != null);
    }

    @Test
    public void anInstalledAppIsLaunchedInsteadOfDownloaded() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.advertised";
        // The package must also resolve a launcher activity, so a launch intent for it can be
        // built.
        shadowOf(app.getPackageManager()).installPackage(installed);
        resolvedBy(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(installed.packageName), installed.packageName);

        View view = loadAndRender(hostView(Size.BANNER), "download", true);
        click(view, APK);
        assertEquals(installed.packageName, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Zero requests shows the click opened the app instead of downloading.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
}

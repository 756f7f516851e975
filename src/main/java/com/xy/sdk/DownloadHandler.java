/*
 * Starts APK downloads for ads through the system DownloadManager, reuses an earlier download of
 * the same URL, opens the installer for the finished file and fires the begin, ended and installed
 * trackers on the AdResponse. Three static stores link the steps: pendingDownloads maps a
 * DownloadManager id to its AdResponse, packageToDownloadId maps a parsed package name back to
 * that id, and downloadRecords keeps a per-URL record of id, package and version. Control runs
 * from startDownload to the completion receiver, then installFromLocalUri, then the package-added
 * receiver. The receivers only fire after registerReceivers has been called.
 */
package com.xy.sdk;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static-only helper with no instances. All its state is shared by every ad in the process.
 */
final class DownloadHandler {

    /**
     * An entry is added when a download is enqueued or a finished file is reinstalled. It is
     * removed when the install is confirmed or on a failure path, so an id with no entry gives a
     * null AdResponse in the completion receiver.
     */
    private static final Map<Long, AdResponse> pendingDownloads = new ConcurrentHashMap<>();

    /**
     * Filled only by installFromLocalUri once the archive has been parsed. The package-added
     * receiver removes the entry, so each install is matched to its download at most once.
     */
    private static final Map<String, Long> packageToDownloadId = new ConcurrentHashMap<>();

    /**
     * Built and opened when the class is first used, so SDK.getAppContext() must already return a
     * context at that point.
     */
    private static final DownloadRecordStore downloadRecords = new DownloadRecordStore(SDK.getAppContext()).open();

    /**
     * 开始下载
     *
     * @param downloadUrl   下载地址
     * @param adResponse    AdResponse 对象
     */
    synchronized static void startDownload(Uri downloadUrl, AdResponse adResponse) {
        // The whole method sits in one catch, so any exception is logged and the request is
        // dropped rather than thrown to the caller. With a minimum version of 0, any installed
        // version of the ad's package is launched and nothing is downloaded.
        try {
            // 应用已安装下载过
            if (tryLaunchInstalledApp(adResponse.getPackageName(), 0)) {
                return;
            }

            DownloadManager downloadManager = (DownloadManager) SDK.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            String downloadUrlString;

            // fix android7.0.0 fileUriExposedException
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Replaces the VM policy with an empty one, so StrictMode no longer reacts to file
                // URIs handed to other apps; installFromLocalUri passes the DownloadManager file
                // URI to the installer.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }

            // The URL string is stored on the AdResponse and also used as the record key, so a
            // later request for the same URL finds the earlier download id.
            adResponse.setDownloadUrl(downloadUrlString = downloadUrl.toString());
            DownloadRecordStore.DownloadRecord downloadRecord = downloadRecords.find(downloadUrlString);
            if (downloadRecord != null) {
                // The cursor can be null or empty when DownloadManager no longer knows the id;
                // both cases fall through to a fresh enqueue below.
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadRecord.downloadId));
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {

                        case DownloadManager.STATUS_PENDING:       // 等待下载
                            Toast.makeText(SDK.getAppContext(), "下载已挂起，网络恢复后继续", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return;

                        case DownloadManager.STATUS_RUNNING:    // 正在下载中
                            long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long currentBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Integer math gives the percentage, e.g. 3000000 of 12000000 bytes
                            // gives 3000000 * 100 / 12000000 = 25.
                            Toast.makeText(SDK.getAppContext(), "正在下载中，已完成 " + currentBytes * 100 / totalBytes + "%，请耐心等待", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return;

                        case DownloadManager.STATUS_PAUSED:     // 下载已暂停
                            Toast.makeText(SDK.getAppContext(), "下载已暂停，请手动恢复", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return;

                        case DownloadManager.STATUS_SUCCESSFUL:     // 已下载好
                            // The package name and version come from installFromLocalUri. A record
                            // written at enqueue time has an empty package name, so this returns
                            // false and the local file is installed again.
                            if (tryLaunchInstalledApp(downloadRecord.packageName, downloadRecord.versionCode)) {
                                cursor.close();
                                return;
                            }
                            // 重新安装本地 apk 文件
                            Uri localUri = parseLocalUri(cursor);
                            cursor.close();
                            if (localUri != null) {
                                // Registered before the installer opens so the package-added
                                // receiver can find this AdResponse by id. It is removed again if
                                // the installer could not be started.
                                pendingDownloads.put(downloadRecord.downloadId, adResponse);
                                if (installFromLocalUri(downloadRecord.downloadId, downloadUrlString, adResponse, localUri)) {
                                    return;
                                }
                                pendingDownloads.remove(downloadRecord.downloadId);
                            }
                            // Reached when the file has no usable URI or could not be installed;
                            // control continues to a new download, as it does for the failed
                            // status in default.
                            break;

                        default:
                            cursor.close();
                            break;
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            }

            // Reached when there is no record, the id is unknown, the download failed, or a
            // reinstall was not possible.
            DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
            request.setMimeType("application/vnd.android.package-archive");
            // 下载通知栏
            // 下载过程中及下载完成后，在通知栏显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.allowScanningByMediaScanner();
            }
            // The file name is the URL's last path segment, e.g. .../app.apk is saved as app.apk
            // in the app-specific external Download folder.
            request.setDestinationInExternalFilesDir(SDK.getAppContext(), Environment.DIRECTORY_DOWNLOADS, downloadUrl.getLastPathSegment());
            // 正式加入下载
            long downloadId = downloadManager.enqueue(request);

            // Empty package and version 0 until the finished archive is parsed in
            // installFromLocalUri.
            downloadRecords.record(downloadUrlString, downloadId, "", 0);

            Toast.makeText(SDK.getAppContext(), "已开始下载", Toast.LENGTH_SHORT).show();
            // Stored after enqueue so the completion broadcast can find the AdResponse by this id.
            pendingDownloads.put(downloadId, adResponse);

            SdkLogger.info("DownloadHelper", "Download start", new HashMap<String, Object>() {{
                put("target_url", adResponse.getTargetUrl());
            }});

            adResponse.track("download_begin_trackers");

        } catch (Exception e) {
            SdkLogger.error("DownloadHelper", "Download failed", e);
        }
    }

    /**
     * 尝试启动已安装的 app
     *
     * @param packageName   应用包名
     * @param minVersionCode    应用最小版本号
     * @return  true:应用已安装,并启动成功; false:应用未安装或版本过低
     */
    private static boolean tryLaunchInstalledApp(String packageName, int minVersionCode) {
        // With no package name there is nothing to launch, so the caller goes on to download.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        // 查询已安装应用的版本
        PackageManager packageManager = SDK.getAppContext().getPackageManager();
        int versionCode;
        try {
            // NameNotFoundException means the package is not installed.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                return false;
            }
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // 应用版本足够
        if (versionCode < minVersionCode) {
            // For example, installed version 5 with minimum 7 returns false, so the caller
            // installs the downloaded file instead.
            return false;
        }

        // 打开应用
        try {
            // The launch intent is null for a package with no launcher activity; that counts as
            // not launchable.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }

            // Required because the activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SDK.getAppContext().startActivity(intent);
            return true;

        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * 解析从 DownloadManager 获得的本地文件地址
     *
     * @param cursor    查询结果游标
     * @return  本地文件地址或 null
     */
    private static Uri parseLocalUri(Cursor cursor) {
        try {
            // Any Throwable from reading or parsing the column gives null, which callers treat as
            // no usable file.
            return Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 从已下载的应用安装包文件安装应用
     *
     * @param downloadUrl   下载地址
     * @param localUri  安装包文件地址
     * @return  true:已提交安装, 等待安装完成; false:失败
     */
    private static boolean installFromLocalUri(long downloadId, String downloadUrl, AdResponse adResponse, Uri localUri) {
        // The path of the local URI is used to parse the archive; a null PackageInfo means it is
        // not a readable APK, and nothing is recorded.
        String apkPath = localUri.getPath();
        PackageManager packageManager = SDK.getAppContext().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            return false;
        }

        // Package name, id mapping and record are all updated before the installer starts. A later
        // request can then launch the installed app or detect a version that is too low.
        adResponse.setPackageName(packageInfo.packageName);
        packageToDownloadId.put(packageInfo.packageName, downloadId);
        downloadRecords.record(downloadUrl, downloadId, packageInfo.packageName, packageInfo.versionCode);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(localUri, "application/vnd.android.package-archive");
            SDK.getAppContext().startActivity(intent);
            // True only means the installer activity started, not that installation finished.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 注册广播接收器
     */
    static void registerReceivers() {
        // Both receivers are registered on the application context, so they stay active for as
        // long as the process runs.
        IntentFilter downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        SDK.getAppContext().registerReceiver(downloadCompleteReceiver, downloadCompleteFilter);

        IntentFilter packageAddedFilter = new IntentFilter();
        packageAddedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageAddedFilter.addDataScheme("package");
        SDK.getAppContext().registerReceiver(packageAddedReceiver, packageAddedFilter);
    }

    // 监听应用下载完成
    private static BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            try {
                if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    return;
                }

                // Defaults to -1 when the broadcast carries no id, which matches no entry in
                // pendingDownloads.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                final AdResponse adResponse = pendingDownloads.get(downloadId);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (cursor != null && cursor.moveToFirst()) {
                    Uri localUri = parseLocalUri(cursor);
                    // COLUMN_URI holds the requested URL, the same key startDownload used for the
                    // record.
                    String downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    cursor.close();
                    // No local file: the record and the DownloadManager entry are dropped so the
                    // next request starts a new download.
                    if (localUri == null) {
                        downloadRecords.discard(downloadUrl);
                        downloadManager.remove(downloadId);
                        pendingDownloads.remove(downloadId);
                        SdkLogger.warn("DownloadHelper", "Download failed", new HashMap<String, Object>() {{
                            put("target_url", adResponse.getTargetUrl());
                        }});

                        return;
                    }

                    SdkLogger.info("DownloadHelper", "Download success", new HashMap<String, Object>() {{
                        put("target_url", adResponse.getTargetUrl());
                    }});

                    adResponse.track("download_ended_trackers");

                    // On success the id stays in pendingDownloads so the package-added receiver
                    // can fire installed trackers.
                    if (installFromLocalUri(downloadId, downloadUrl, adResponse, localUri)) {
                        return;
                    }

                    // 下载完成但安装失败
                    pendingDownloads.remove(downloadId);
                    return;
                }

                if (cursor != null) {
                    cursor.close();
                }

                // 下载失败
                downloadRecords.discard(adResponse.getTargetUrl());
                // An empty cursor means DownloadManager has no row for this id, so tracking for it
                // ends.
                pendingDownloads.remove(downloadId);
                SdkLogger.warn("DownloadHelper", "Download failed", new HashMap<String, Object>() {{
                    put("target_url", adResponse.getTargetUrl());
                }});

            } catch (Exception e) {
                SdkLogger.error("DownloadHelper", "Download failed", e);
            }
        }
    };

    // 监听应用安装完成
    private static BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    return;
                }

                // The data string has the form package:<name>.
                String packageName = intent.getDataString();
                if (packageName == null) {
                    return;
                }
                if (packageName.startsWith("package:")) {
                    // Strips the 8-character prefix, e.g. package:com.example.app becomes
                    // com.example.app.
                    packageName = packageName.substring(8);
                }
                // Packages installed without passing through installFromLocalUri have no entry and
                // are ignored.
                Long downloadId = packageToDownloadId.remove(packageName);
                if (downloadId == null) {
                    return;
                }

                // Removing the id ends tracking for this download, so installed trackers fire at
                // most once per download.
                AdResponse adResponse = pendingDownloads.remove(downloadId);
                if (adResponse != null) {
                    final String finalPackageName = packageName;
                    SdkLogger.info("DownloadHelper", "Install complete", new HashMap<String, Object>() {{
                        put("target_url", adResponse.getTargetUrl());
                        put("package_name", finalPackageName);
                    }});

                    adResponse.track("installed_trackers");
                }

            } catch (Exception e) {
                SdkLogger.error("DownloadHelper", "Install failed", e);
            }
        }
    };
}

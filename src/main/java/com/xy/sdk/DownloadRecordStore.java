/*
 * Stores one row per url in a SQLite database: the download id, package name and version code.
 * open() must be called first. find then reads a row, record writes one and discard deletes one.
 */
package com.xy.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads that DownloadHandler started, by their url.
 */
final class DownloadRecordStore extends SQLiteOpenHelper {
    /**
     * Null until open(); find, record and discard each dereference it.
     */
    private SQLiteDatabase database;

    DownloadRecordStore(Context context) {
        // Schema version 1; onUpgrade does nothing, so a higher version would keep the old table.
        super(context, "xy_sdk_downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The url is the primary key, which keeps one row per url.
        db.execSQL("CREATE TABLE downloads (url TEXT PRIMARY KEY, download_id INTEGER, package_name TEXT, version_code INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns this so that construction and opening can be chained.
     */
    DownloadRecordStore open() {
        database = getWritableDatabase();
        return this;
    }

    /**
     * Returns null when no row has the url. The finally block closes the cursor on both returns.
     */
    DownloadRecord find(String url) {
        Cursor cursor = database.rawQuery(
                "SELECT download_id, package_name, version_code FROM downloads WHERE url = ?", new String[]{url});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The column indexes follow the SELECT order: id, package name, version code.
            return new DownloadRecord(cursor.getLong(0), cursor.getString(1), cursor.getInt(2));
        } finally {
            cursor.close();
        }
    }

    void record(String url, long downloadId, String packageName, int versionCode) {
        // INSERT OR REPLACE overwrites the earlier row of the same url instead of failing on the
        // key.
        database.execSQL("INSERT OR REPLACE INTO downloads (url, download_id, package_name, version_code) VALUES (?, ?, ?, ?)",
                new Object[]{url, downloadId, packageName, versionCode});
    }

    /**
     * Deleting a url that has no row changes nothing.
     */
    void discard(String url) {
        database.execSQL("DELETE FROM downloads WHERE url = ?", new Object[]{url});
    }

    static final class DownloadRecord {
        final long downloadId;
        final String packageName;
        final int versionCode;

        DownloadRecord(long downloadId, String packageName, int versionCode) {
            this.downloadId = downloadId;
            this.packageName = packageName;
            this.versionCode = versionCode;
        }
    }
}

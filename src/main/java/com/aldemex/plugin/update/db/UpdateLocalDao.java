/*
 * Keeps one SQLite row per new version of an update package and maps rows to and from
 * UpdateLocalInfo. Every instance shares one static SQLiteOpenHelper, which is rebuilt only when a
 * different application context arrives. Every read and write runs under one static lock, so two
 * threads using this class never touch the database at the same time. insertOrUpdate first tries
 * an update keyed on the new version and inserts only when no row matched. The public queries all
 * go through one private query, which returns rows in _id order.
 */
package com.aldemex.plugin.update.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aldemex.plugin.update.module.UpdateLocalInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 升级包信息的本地数据库，每个新版本一行
 */
public class UpdateLocalDao {
    /**
     * This file is shared by every instance. Raising DB_VERSION makes onUpgrade run on next open,
     * and that drops all stored rows.
     */
    private static final String DB_NAME = "mcc_update.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "update_local_info";

    private static final String NEW_VERSION = "new_version";
    private static final String PRE_VERSION = "pre_version";
    private static final String REMOTE_PATH = "remote_path";
    private static final String LOCAL_PATH = "local_path";
    private static final String WIDGET_INSTALL_PATH = "widget_install_path";
    private static final String UPDATE_CONTENT = "update_content";
    private static final String MD5 = "md5";
    private static final String FILE_SIZE = "file_size";
    private static final String DOWNLOAD_STATUS = "download_status";
    private static final String IS_INSTALL = "is_install";
    private static final String UPDATE_TYPE = "update_type";
    private static final String INSTALL_TYPE = "install_type";
    private static final String DOWNLOAD_NET_TYPE = "download_net_type";
    private static final String PKG_TYPE = "pkg_type";

    /**
     * 同一个应用共用一个连接，下载线程和主线程都会读写
     */
    private static final Object lock = new Object();
    /**
     * The shared helper and the context it was built with are read and replaced only inside the
     * lock.
     */
    private static SQLiteOpenHelper openHelper;
    private static Context helperContext;

    /**
     * An instance captures its helper here and keeps it, even if a later constructor builds a new
     * shared helper for another context.
     */
    private final SQLiteOpenHelper helper;

    public UpdateLocalDao(Context context) {
        // Falls back to the given context when it has no application context. This keys the helper
        // on the app-wide context rather than on the caller's context.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        synchronized (lock) {
            // Compared by identity. A new helper is built on first use, or when the application
            // context object differs from the one held.
            if (openHelper == null || helperContext != appContext) {
                openHelper = new SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // new_version is UNIQUE, so a non-null version has at most one row. SQLite
                        // still lets several rows hold NULL in that column.
                        db.execSQL("CREATE TABLE " + TABLE + " ("
                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + NEW_VERSION + " TEXT UNIQUE, "
                                + PRE_VERSION + " TEXT, "
                                + REMOTE_PATH + " TEXT, "
                                + LOCAL_PATH + " TEXT, "
                                + WIDGET_INSTALL_PATH + " TEXT, "
                                + UPDATE_CONTENT + " TEXT, "
                                + MD5 + " TEXT, "
                                + FILE_SIZE + " INTEGER, "
                                + DOWNLOAD_STATUS + " INTEGER, "
                                + IS_INSTALL + " INTEGER, "
                                + UPDATE_TYPE + " INTEGER, "
                                + INSTALL_TYPE + " INTEGER, "
                                + DOWNLOAD_NET_TYPE + " INTEGER, "
                                + PKG_TYPE + " INTEGER)");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        // Any schema version change discards all stored package rows and recreates
                        // the table empty.
                        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                        onCreate(db);
                    }
                };
                helperContext = appContext;
            }
            helper = openHelper;
        }
    }

    /**
     * @return 该新版本的那一行，没有时返回 null
     */
    public UpdateLocalInfo getUpdateModuleByNewVersion(String newVersion) {
        // A null version is turned away here, because "= ?" can never match a NULL column in SQL.
        if (newVersion == null) {
            return null;
        }
        List<UpdateLocalInfo> list = query(NEW_VERSION + " = ?", new String[]{newVersion});
        // The UNIQUE column leaves at most one match, so the first row is the whole answer.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 已有该新版本的行时更新它，否则插入一行
     */
    public void insertOrUpdate(UpdateLocalInfo info) {
        // The values are built outside the lock; only the database work below needs it.
        ContentValues values = new ContentValues();
        values.put(NEW_VERSION, info.getNewVersion());
        values.put(PRE_VERSION, info.getPreVersion());
        values.put(REMOTE_PATH, info.getRemotePath());
        values.put(LOCAL_PATH, info.getLocalPath());
        values.put(WIDGET_INSTALL_PATH, info.getWidgetInstallPath());
        values.put(UPDATE_CONTENT, info.getUpdateContent());
        values.put(MD5, info.getMd5());
        values.put(FILE_SIZE, info.getFileSize());
        values.put(DOWNLOAD_STATUS, info.getDownloadStatus());
        values.put(IS_INSTALL, info.isInstall() ? 1 : 0);
        values.put(UPDATE_TYPE, info.getUpdateType());
        values.put(INSTALL_TYPE, info.getInstallType());
        values.put(DOWNLOAD_NET_TYPE, info.getDownloadNetType());
        values.put(PKG_TYPE, info.getPkgType());
        // Update and insert share one lock, so two callers saving the same version cannot both see
        // 0 updated rows and both insert.
        synchronized (lock) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // With a null version no update is tried, so rows stays 0 and a new row is always
            // inserted. Example: the first save of "2.1.0" updates 0 rows and inserts one; a
            // second save updates 1 row and inserts nothing.
            int rows = info.getNewVersion() == null ? 0
                    : db.update(TABLE, values, NEW_VERSION + " = ?", new String[]{info.getNewVersion()});
            if (rows == 0) {
                db.insert(TABLE, null, values);
            }
        }
    }

    public List<UpdateLocalInfo> queryAll() {
        return query(null, null);
    }

    /**
     * 已下载、未安装的升级包
     */
    public List<UpdateLocalInfo> queryInstallableInfo() {
        // Matches download_status 2 (downloaded) and is_install 0, which insertOrUpdate writes
        // when isInstall() is false.
        return query(DOWNLOAD_STATUS + " = ? AND " + IS_INSTALL + " = ?", new String[]{"2", "0"});
    }

    public void deleteAll() {
        synchronized (lock) {
            // Removes every row but keeps the table and its _id sequence.
            helper.getWritableDatabase().delete(TABLE, null, null);
        }
    }

    private List<UpdateLocalInfo> query(String selection, String[] selectionArgs) {
        List<UpdateLocalInfo> list = new ArrayList<>();
        synchronized (lock) {
            // A null column list selects all columns. Ordering by _id returns the
            // earliest-inserted rows first.
            Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, "_id");
            try {
                // Each row becomes a fresh UpdateLocalInfo. Columns are looked up by name, so a
                // missing column throws rather than reading the wrong value.
                while (cursor.moveToNext()) {
                    UpdateLocalInfo info = new UpdateLocalInfo();
                    info.setNewVersion(cursor.getString(cursor.getColumnIndexOrThrow(NEW_VERSION)));
                    info.setPreVersion(cursor.getString(cursor.getColumnIndexOrThrow(PRE_VERSION)));
                    info.setRemotePath(cursor.getString(cursor.getColumnIndexOrThrow(REMOTE_PATH)));
                    info.setLocalPath(cursor.getString(cursor.getColumnIndexOrThrow(LOCAL_PATH)));
                    info.setWidgetInstallPath(cursor.getString(cursor.getColumnIndexOrThrow(WIDGET_INSTALL_PATH)));
                    info.setUpdateContent(cursor.getString(cursor.getColumnIndexOrThrow(UPDATE_CONTENT)));
                    info.setMd5(cursor.getString(cursor.getColumnIndexOrThrow(MD5)));
                    info.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(FILE_SIZE)));
                    info.setDownloadStatus(cursor.getInt(cursor.getColumnIndexOrThrow(DOWNLOAD_STATUS)));
                    // is_install is written as 1 or 0; any other stored value reads as false.
                    info.setIsInstall(cursor.getInt(cursor.getColumnIndexOrThrow(IS_INSTALL)) == 1);
                    info.setUpdateType(cursor.getInt(cursor.getColumnIndexOrThrow(UPDATE_TYPE)));
                    info.setInstallType(cursor.getInt(cursor.getColumnIndexOrThrow(INSTALL_TYPE)));
                    info.setDownloadNetType(cursor.getInt(cursor.getColumnIndexOrThrow(DOWNLOAD_NET_TYPE)));
                    info.setPkgType(cursor.getInt(cursor.getColumnIndexOrThrow(PKG_TYPE)));
                    list.add(info);
                }
            } finally {
                // Closed in finally, so an exception while mapping a row does not leak the cursor.
                cursor.close();
            }
        }
        return list;
    }
}

/*
 * Produces a device identifier kept in an app-private file. When storage permissions are granted,
 * it is also mirrored to a hidden file on external storage, so each copy can restore the other.
 * getCustomDevicesId picks the external file name, reads both copies with readFile2String and
 * reconciles them. It writes any missing or differing copy with writeString2File, which goes
 * through writeInputStream, createWritableFile and deleteFileSafely. No state is held between
 * calls; the files and the "DEVICES_ID" preference are the shared state.
 */
package com.aldemex.plugin.update.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class UDIDTools {
    /**
     * Both permissions must be granted before the external copy is read or written.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Relative folder used both under the app files dir and under external storage.
     */
    private static final String SAVE_DEVICES_SAVE_PATH = "data/.device";
    private static final String SAVE_DEVICES_CACHE_FILE_NAME = "device_id";

    /**
     * Returns the internal copy's value, creating it when absent. A failed write is only printed,
     * so the value is still returned.
     */
    public static String getCustomDevicesId(Context context, String appId) {
        String sdcardUUID = null;
        String builtInUUID = null;
        String outsideFileName = null;

        // A non-empty appId gives a stable per-app name: a dot followed by the getStringMD5 value
        // of appId. In that case the preference is not read.
        if (!TextUtils.isEmpty(appId)) {
            outsideFileName = "." + MCCUpdateUtils.getStringMD5(appId);
        } else {
            String oldDevicesId = SharedPreferencesHelper.getInstance(context).getString("DEVICES_ID");
            if (!TextUtils.isEmpty(oldDevicesId)) {
                outsideFileName = oldDevicesId;
            }
        }
        // With no appId and no stored name, a random name is made once and saved, so later calls
        // without appId reuse it.
        if (TextUtils.isEmpty(outsideFileName)) {
            outsideFileName = "." + UUID.randomUUID().toString();
            SharedPreferencesHelper.getInstance(context).putString("DEVICES_ID", outsideFileName);
        }
        String builtInPath = context.getFilesDir() +
                File.separator +
                SAVE_DEVICES_SAVE_PATH +
                File.separator +
                SAVE_DEVICES_CACHE_FILE_NAME;
        File file = new File(builtInPath);
        if (file.exists() && file.isFile()) {
            builtInUUID = readFile2String(file);
        }

        boolean permission = checkPermissions(context, STORAGE_PERMISSIONS);
        File path = Environment.getExternalStorageDirectory();
        String absolutePath = path.getAbsolutePath();
        // External copy: <external storage>/data/.device/<outsideFileName>. The name starts with
        // ".", so the file name is hidden.
        String outsidePath = absolutePath +
                File.separator +
                SAVE_DEVICES_SAVE_PATH +
                File.separator +
                outsideFileName;
        // Without permission the external file is not touched, and sdcardUUID stays null.
        if (permission) {
            file = new File(outsidePath);
            if (file.exists() && file.isFile()) {
                sdcardUUID = readFile2String(file);
            }
        }

        // The internal copy is returned; the external copy is kept in sync with it
        if (!permission) {
            if (TextUtils.isEmpty(builtInUUID)) {
                builtInUUID = UUID.randomUUID().toString();
                writeString2File(builtInUUID, builtInPath);
            }
        } else {
            // The external copy is empty, so the internal value is copied out, after being
            // generated if it is also empty.
            if (TextUtils.isEmpty(sdcardUUID)) {
                if (TextUtils.isEmpty(builtInUUID)) {
                    builtInUUID = UUID.randomUUID().toString();
                    writeString2File(builtInUUID, builtInPath);
                }
                sdcardUUID = builtInUUID;
                writeString2File(sdcardUUID, outsidePath);
            } else {
                // Only the external copy exists, as when the internal file was removed. It is
                // restored into the internal file, so the identifier is kept.
                if (TextUtils.isEmpty(builtInUUID)) {
                    builtInUUID = sdcardUUID;
                    writeString2File(builtInUUID, builtInPath);
                } else {
                    // Both copies exist but differ, so the internal value wins and overwrites the
                    // external file.
                    if (!sdcardUUID.equals(builtInUUID)) {
                        sdcardUUID = builtInUUID;
                        writeString2File(sdcardUUID, outsidePath);
                    }
                }
            }
        }

        return builtInUUID;
    }

    /**
     * Returns the file's lines joined by "\n", so a trailing line break is dropped. A missing file
     * or any read error gives an empty string, since result is set only after the whole file is
     * read.
     */
    private static String readFile2String(File file) {
        String result = "";
        if (file == null || !file.exists() || !file.isFile()) return result;

        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            StringBuilder lines = new StringBuilder();
            boolean firstLine = true;
            for (String line; (line = source.readUtf8Line()) != null; ) {
                if (!firstLine) {
                    lines.append("\n");
                } else {
                    firstLine = false;
                }
                lines.append(line);
            }
            result = lines.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns false for an empty string or path. The text is encoded with the platform default
     * charset. True means writeInputStream returned without throwing; failures while copying are
     * caught and printed inside it.
     */
    private static boolean writeString2File(String string, String path) {
        boolean result = false;
        if (TextUtils.isEmpty(string)) return result;
        if (TextUtils.isEmpty(path)) return result;
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(string.getBytes());
            writeInputStream(in, path);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static void writeInputStream(InputStream in, String filePath) throws IOException {
        if (filePath == null) {
            throw new IOException("filePath is invalid");
        }
        BufferedSource source = null;
        BufferedSink sink = null;
        // The file is created before the try, so an IOException here propagates to the caller
        // instead of being printed.
        File file = createWritableFile(true, filePath);
        try {
            source = Okio.buffer(Okio.source(in));
            long BUFFER_LENGTH = 8192L;
            sink = Okio.buffer(Okio.sink(file));
            byte[] bytes = new byte[(int) BUFFER_LENGTH];
            int read;
            // Copies in 8192-byte chunks until read returns -1 at the end of input.
            while ((read = source.read(bytes)) != -1) {
                sink.write(bytes, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the sink flushes its buffer to the file; a close failure is thrown to the
            // caller.
            if (sink != null) {
                sink.close();
            }
            if (source != null) {
                source.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Makes missing parent folders. With overwrite true, an existing file is replaced by an empty
     * one; without it, an existing file is kept as is.
     */
    private static File createWritableFile(boolean overwrite, String fileName) throws IOException {
        File file = new File(fileName);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (file.exists()) {
            if (overwrite) {
                deleteFileSafely(file);
                file.createNewFile();
            }
        } else {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Renames the file, in the same folder, to a name made of the current time in milliseconds,
     * then deletes the renamed file. The result is the outcome of that delete.
     */
    private static boolean deleteFileSafely(File file) {
        boolean result = false;
        if (file != null) {
            String tmpPath = file.getParent() + File.separator + System.currentTimeMillis();
            File tmp = new File(tmpPath);
            file.renameTo(tmp);
            result = tmp.delete();
        }
        return result;
    }

    private static boolean checkPermissions(Context context, String[] permissions) {
        boolean result = true;
        // Runtime permissions exist only from Android 6.0 (M), so below it the result is true
        // without checking. Otherwise the first permission not granted returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return result;
    }
}

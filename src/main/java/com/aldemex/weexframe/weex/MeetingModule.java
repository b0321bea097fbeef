/*
 * Weex module that gives JavaScript a storage-permission check and a stable device ID. The ID is a
 * random UUID kept in a file under the app's internal files directory and, when storage permission
 * is granted, copied to the same relative path on external storage. getDeviceId wraps the result
 * of getCustomDevicesId in a code/msg/data JSON reply, and the two static helpers do the file
 * reading and writing.
 */
package com.aldemex.weexframe.weex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.aldemex.weex.shell.util.FileIOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okio.BufferedSource;
import okio.Okio;

import org.solmera.plugin.QR.PermissionManager;

public class MeetingModule extends WXModule {
    /**
     * Request code attached to the storage permission request.
     */
    private final int REQUEST_PREMISSION_CODE_STORAGE = 5467;

    @JSMethod
    public void checkSDCardPermission() {
        // Runtime permission requests exist only from Android 6.0 (M); on older versions
        // permissions are granted at install, so nothing is done. The context is cast to Activity,
        // so the module must run in an instance hosted by an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionManager.getInstance()
                    .checkPermissions(mWXSDKInstance.getContext(), PermissionManager.STORAGE_PERMISSIONS)) {//检测设备是否有存储权限
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), PermissionManager.STORAGE_PERMISSIONS, REQUEST_PREMISSION_CODE_STORAGE);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
    }

    @JSMethod
    public void getDeviceId(JSCallback jsCallback) {
        // Without a callback or context nothing is sent back to JavaScript; otherwise the reply is
        // always code 0 with the ID under data.deviceId.
        if (jsCallback != null && mWXSDKInstance.getContext() != null) {
            String deviceId = getCustomDevicesId(mWXSDKInstance.getContext());
            JSONObject result = new JSONObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("deviceId", deviceId);
            result.put("code", 0);
            result.put("msg", "成功");
            result.put("data", dataJson);
            jsCallback.invoke(result);
        }
    }

    private static final String SAVE_DEVICE_FILE_NAME = ".73984dab79d545678a3b2cd717db0bea";

    /**
     * Reconciles the internal and external copies. Without storage permission only the internal
     * file is used, filled with a fresh UUID if empty. With permission, the internal ID wins when
     * both exist and differ, the external ID fills an empty internal file, and a new UUID is
     * written to both when neither exists. Example: internal empty and external "abc" returns
     * "abc" and writes it internally.
     */
    private static String getCustomDevicesId(Context context) {
        String deviceId = null;
        String sdDeviceId = null;
        // The same relative path is appended to both the internal files directory and the external
        // storage root.
        String fileDirectory = File.separator + SAVE_DEVICES_SAVE_PATH + File.separator + SAVE_DEVICE_FILE_NAME;
        String innerFile = context.getFilesDir() + fileDirectory;
        File file = new File(innerFile);
        if (file.exists() && file.isFile()) {
            deviceId = readFile2String(file);
        }
        //磁盘
        boolean isAllow = PermissionManager.getInstance()
                .checkPermissions(context, PermissionManager.STORAGE_PERMISSIONS);
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fileSdCard = sdPath + fileDirectory;
        if (isAllow) {
            File sdFile = new File(fileSdCard);
            if (sdFile.exists() && sdFile.isFile()) {
                sdDeviceId = readFile2String(sdFile);
            }
        }
        if (!isAllow) {
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                writeString2File(deviceId, innerFile);
            }
        } else {
            if (TextUtils.isEmpty(sdDeviceId)) {
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                    writeString2File(deviceId, innerFile);
                }
                sdDeviceId = deviceId;
                writeString2File(sdDeviceId, fileSdCard);
            } else {
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = sdDeviceId;
                    writeString2File(deviceId, innerFile);
                } else if (!sdDeviceId.equals(deviceId)) {
                    sdDeviceId = deviceId;
                    writeString2File(sdDeviceId, fileSdCard);
                }
            }
        }
        return deviceId;
    }

    private static final String SAVE_DEVICES_SAVE_PATH = "data/.device";

    /**
     * Returns false without writing when content or path is empty, or when the write throws; the
     * bytes use the platform default charset.
     */
    public static boolean writeString2File(String content, String filePath) {
        boolean success = false;
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(filePath)) {
            InputStream is = null;

            try {
                is = new ByteArrayInputStream(content.getBytes());
                FileIOUtils.writeInputStream(is, filePath);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }
        }

        return success;
    }

    /**
     * Returns the file's lines joined with single newlines, so a trailing newline is dropped; a
     * missing file, an empty file or a read error gives an empty string.
     */
    public static String readFile2String(File file) {
        String content = "";
        if (file != null && file.exists() && file.isFile()) {
            BufferedSource bufferedReader = null;

            try {
                bufferedReader = Okio.buffer(Okio.source(file));
                StringBuilder builder = new StringBuilder();
                String line = null;
                boolean front = true;

                // A newline goes before every line except the first, so no separator leads or
                // trails the result.
                while ((line = bufferedReader.readUtf8Line()) != null) {
                    if (!front) {
                        builder.append("\n");
                    } else {
                        front = false;
                    }
                    builder.append(line);
                }

                return builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }
        }

        return content;
    }

}

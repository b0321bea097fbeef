/*
 * Exposes three JS methods to a Weex page: write a QR image for given content and size, open a
 * camera scan screen, and open a scan screen with gallery recognition. Each call parks its
 * JSCallback in jsCallbackMap under its JS code (101 to 103). The reply later comes back through
 * the handler for image creation, or through the permission result and onActivityResult for scans.
 * callbackObject then invokes that callback and removes it. Scan calls first check camera
 * permission and use the code helpers to move between activity request codes, permission request
 * codes and JS codes. Every reply is a JSON object whose "res" is 1 for success, 0 for failure or
 * -1 for cancel.
 */
package org.solmera.plugin.QR;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.solmera.plugin.QR.activity.QRCodeScanActivity;
import org.solmera.plugin.QR.activity.QRCodeScanGalleryActivity;
import org.solmera.plugin.QR.widget.QRNotifySetPermissionsDialog;

@WeexModule(name = "wxQRCode")
public class WXQRCodeModule extends WXModule {

    /** JS方法码：创建二维码 */
    private final int JS_CREATE_QR_CODE = 101;

    /** JS方法码：扫二维码 */
    private final int JS_CODE_SCAN_QR = 102;

    /** JS方法码：识别相册中二维码 */
    private final int JS_CODE_SCAN_DISCERN_GALLERY_QR = 103;

    /** ActivityResult码：扫二维码Activity请求码 */
    private final int ACTIVITY_REQUEST_CODE_SCAN_QR = 998;

    /** ActivityResult码：扫二维码并识别相册Activity请求码 */
    private final int ACTIVITY_REQUEST_CODE_SCAN_QR_DISCERN_GALLERY = 999;

    /** 权限申请CODE：打开系统相机摄像头 */
    private final int PERMISSION_REQUEST_GET_SYSTEM_CAMERA_ONLY_SCAN = 1001;

    /** 权限申请CODE：打开系统相机摄像头 */
    private final int PERMISSION_REQUEST_GET_SYSTEM_CAMERA_SCAN_DISCERN_GALLERY = 1002;

    /** 扫码结果状态CODE：扫码成功 */
    private final int SCAN_RESULT_TYPE_SUCCESS = 1;

    /** 扫码结果状态CODE：扫码失败 */
    private final int SCAN_RESULT_TYPE_FAIL = 0;

    /** 扫码结果状态CODE：取消扫码 */
    private final int SCAN_RESULT_TYPE_CANCEL = -1;

    /**
     * Pending callbacks keyed by JS code, so only one call of each kind can wait at a time; a
     * second call of the same kind before the first replies overwrites the first callback, which
     * then never fires. The map is created lazily by whichever JS method runs first.
     */
    private SparseArray<JSCallback> jsCallbackMap;
    /**
     * Created in createQRCode before the first create() call because create's worker thread posts
     * its result through it; Handler's no-argument constructor binds it to the creating thread's
     * looper, which is the UI thread since createQRCode runs with uiThread = true.
     */
    private MyHandler handler;

    /**
     * 创建二维码
     *
     * @param options
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void createQRCode(String options, JSCallback jsCallback) {
        // Defaults used when options omit a size, so {"content":"x"} produces a 300x300 image.
        int width = 300;
        int height = 300;
        String content = null;
        // Any exception while parsing, such as invalid JSON, leaves content null and falls through
        // to the immediate failure reply below.
        try {
            //解析JSON
            JSONObject jsonObject = JSON.parseObject(options);
            // A missing width or height keeps the 300 default.
            width = jsonObject.containsKey("width") ? jsonObject.getIntValue("width") : width;
            height = jsonObject.containsKey("height") ? jsonObject.getIntValue("height") : height;
            content = jsonObject.getString("content");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing content is answered at once, without storing the callback, with res 0 and a
        // message placed in the path field.
        if (content == null) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("res", 0);
            jsonObj.put("path", "内容为空");
            jsCallback.invoke(jsonObj);
        } else {
            if (jsCallbackMap == null) {
                jsCallbackMap = new SparseArray<>(2);
            }
            // Stored before create() starts its thread so the later handler message finds the
            // callback to invoke.
            jsCallbackMap.put(JS_CREATE_QR_CODE, jsCallback);
            //生成二维码
            if (handler == null) {
                handler = new MyHandler(this);
            }
            create(width, height, content);
        }
    }

    /**
     * 扫二维码
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void scanQRCode(JSCallback jsCallback) {
        if (jsCallbackMap == null) {
            jsCallbackMap = new SparseArray<>(2);
        }
        jsCallbackMap.put(JS_CODE_SCAN_QR, jsCallback);
        // Request code 998 selects the plain scan screen and later maps back to JS code 102.
        getSystemCameraPermissions(ACTIVITY_REQUEST_CODE_SCAN_QR);
    }

    /**
     * 识别相册二维码
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void scanGalleryQRCode(JSCallback jsCallback) {
        if (jsCallbackMap == null) {
            jsCallbackMap = new SparseArray<>(2);
        }
        jsCallbackMap.put(JS_CODE_SCAN_DISCERN_GALLERY_QR, jsCallback);
        // Request code 999 selects the gallery scan screen and later maps back to JS code 103.
        getSystemCameraPermissions(ACTIVITY_REQUEST_CODE_SCAN_QR_DISCERN_GALLERY);
    }


    /*********************************************处理摄像Module  START***************************************************/

    /**
     * 获取摄影机系统权限并处理
     */
    private void getSystemCameraPermissions(int activityRequestCode) {
        // Below Android M, camera permission is granted at install time, so the screen opens
        // without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //运行时权限处理
            if (PermissionManager.getInstance().checkPermissions(mWXSDKInstance.getContext(), PermissionManager.CAMERA_PERMISSIONS)) {//有权限
                toQRCodeActivity(activityRequestCode);
            } else {//无权限
                if (mWXSDKInstance.getContext() instanceof Activity) {
                    // The permission request code (1001 or 1002) carries which screen was wanted;
                    // onRequestPermissionsResult maps it back to the activity request code.
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), PermissionManager.CAMERA_PERMISSIONS, getPermissionRequestCodeFromActivityRequestCode(activityRequestCode));
                } else {//不是Acticity 直接返回
                    // Without an Activity no permission can be requested, so the caller gets a
                    // cancel reply (res -1).
                    scanBack(getJSCodeFromActivityRequestCode(activityRequestCode), SCAN_RESULT_TYPE_CANCEL, "取消扫码");
                }
            }
        } else {
            toQRCodeActivity(activityRequestCode);
        }
    }

    /**
     * 摄影机系统权限申请结果处理
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other permission request codes are ignored here.
        if (requestCode == PERMISSION_REQUEST_GET_SYSTEM_CAMERA_ONLY_SCAN || requestCode == PERMISSION_REQUEST_GET_SYSTEM_CAMERA_SCAN_DISCERN_GALLERY) {
            int activityRequestCode = getActivityRequestCodeFromPermissionRequestCode(requestCode);
            // Permission is re-checked rather than read from grantResults, so the screen opens
            // only if the camera permission is now held.
            if (PermissionManager.getInstance().checkPermissions(mWXSDKInstance.getContext(), PermissionManager.CAMERA_PERMISSIONS)) {//有权限
                toQRCodeActivity(activityRequestCode);
            } else {//无权限
                if (mWXSDKInstance.getContext() instanceof Activity) {
                    // Either button of this dialog replies cancel to JS, so after enabling the
                    // permission in settings the page must call scan again.
                    openNotifySetPermissionsDialog(mWXSDKInstance.getContext(), "请打开【相机】开关，并重试拍照操作", activityRequestCode);
                } else {//不是Acticity 直接返回
                    scanBack(getJSCodeFromActivityRequestCode(activityRequestCode), SCAN_RESULT_TYPE_CANCEL, "取消扫码");
                }
            }
        }
    }

    /**
     * 跳转至二维码Actviity
     *
     * @param activityRequestCode
     */
    private void toQRCodeActivity(int activityRequestCode) {
        // An unrecognised request code leaves intent null and gets a cancel reply instead of
        // launching; the request code passed to startActivityForResult is what onActivityResult
        // uses to pick the JS callback.
        Intent intent = null;
        if (activityRequestCode == ACTIVITY_REQUEST_CODE_SCAN_QR) {
            intent = new Intent(mWXSDKInstance.getContext(), QRCodeScanActivity.class);
        } else if (activityRequestCode == ACTIVITY_REQUEST_CODE_SCAN_QR_DISCERN_GALLERY) {
            intent = new Intent(mWXSDKInstance.getContext(), QRCodeScanGalleryActivity.class);
        }
        if (intent == null || !(mWXSDKInstance.getContext() instanceof Activity)) {
            scanBack(getJSCodeFromActivityRequestCode(activityRequestCode), SCAN_RESULT_TYPE_CANCEL, "取消扫码");
        } else {
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, activityRequestCode);
        }
    }
    /*********************************************处理摄像Module  END***************************************************/


    /*********************************************处理JS速  START***************************************************/

    /**
     * 根据输入宽高生成二维码
     *
     * @param width
     * @param height
     * @param content
     */
    private void create(final int width, final int height, final String content) {
        // Runs on a new thread so writing the image file stays off the UI thread; the reply
        // reaches the UI thread via handler.
        new Thread() {
            public void run() {
                //生成图片存储路径，按内容和宽高区分
                String path = mWXSDKInstance.getContext().getCacheDir().getAbsolutePath() + File.separator + md5(content) + "_" + width + "x" + height + ".png";
                // An existing file counts as success without regenerating it.
                boolean res = new File(path).exists();
                if (!res) {
                    res = QRCodeUtil.createQRCodeSaveFile(content, width, height, path);
                }
                // arg1 carries success as 1 or 0 and obj the path; what selects the branch in
                // handleMessage.
                Message msg = handler.obtainMessage();
                msg.arg1 = res ? 1 : 0;
                msg.obj = path;
                msg.what = JS_CREATE_QR_CODE;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 处理消息
     *
     * @param msg
     */
    private void handleMessage(Message msg) {
        // Only image-creation messages are handled; on failure the reply's path is an empty string
        // rather than the attempted path.
        int jsCode = msg.what;
        if (jsCode == JS_CREATE_QR_CODE) {
            JSONObject jsonObject = new JSONObject();
            if (msg.arg1 == 1) {
                jsonObject.put("res", 1);
                jsonObject.put("path", msg.obj);
            } else {
                jsonObject.put("res", 0);
                jsonObject.put("path", "");
            }
            callbackObject(JS_CREATE_QR_CODE, jsonObject);
        }
    }
    /*********************************************处理JS速  END***************************************************/

    /*********************************************处理扫摄像头结果  START***************************************************/

    /**
     * 摄影机Activity扫码结果处理接口
     *
     * @param activityRequestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        // Only the two scan screens' request codes are handled; other results belong to others.
        if (activityRequestCode == ACTIVITY_REQUEST_CODE_SCAN_QR || activityRequestCode == ACTIVITY_REQUEST_CODE_SCAN_QR_DISCERN_GALLERY) {
            handleScanBack(getJSCodeFromActivityRequestCode(activityRequestCode), resultCode, data);
        }
    }

    /**
     * 摄影机Activity扫码结果处理
     *
     * @param jsCode
     * @param resultCode
     * @param data
     */
    private void handleScanBack(int jsCode, int resultCode, Intent data) {
        // RESULT_OK with a "scan_result" string gives res 1; missing data, extras or that key give
        // res 0; RESULT_CANCELED gives res -1. Any other result code sends nothing and leaves the
        // callback stored.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                scanBack(jsCode, SCAN_RESULT_TYPE_FAIL, "");
            } else {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    scanBack(jsCode, SCAN_RESULT_TYPE_FAIL, "");
                } else {
                    String result = bundle.getString("scan_result");
                    scanBack(jsCode, result == null ? SCAN_RESULT_TYPE_FAIL : SCAN_RESULT_TYPE_SUCCESS, result);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            scanBack(jsCode, SCAN_RESULT_TYPE_CANCEL, "取消扫码");
        }
    }

    /**
     * 摄影机Activity扫码结果JS接口
     *
     * @param jsCode
     * @param type
     * @param result
     */
    private void scanBack(int jsCode, int type, String result) {

        //判断扫码结果类型
        int res = 0;
        // Maps the internal type to res: success 1, fail 0, cancel -1; an unmatched type keeps 0.
        if (type == SCAN_RESULT_TYPE_SUCCESS) {
            res = 1;
        } else if (type == SCAN_RESULT_TYPE_FAIL) {
            res = 0;
        } else if (type == SCAN_RESULT_TYPE_CANCEL) {
            res = -1;
        }


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("res", res);
        jsonObject.put("result", result);
        callbackObject(jsCode, jsonObject);
    }
    /*********************************************处理扫摄像头结果  END***************************************************/


    /*********************************************General Module  START***************************************************/

    /**
     * 回调JS并移除对应的JSCallback
     *
     * @param jsCode
     * @param msg
     */
    private void callbackObject(int jsCode, Object msg) {
        // The callback is removed before it is invoked, so each stored callback fires at most
        // once; with nothing stored for jsCode the reply is dropped.
        if (jsCallbackMap != null) {
            //获取JSCall
            JSCallback jsCallback = jsCallbackMap.get(jsCode);
            if (jsCallback != null) {
                //移除JSCall
                jsCallbackMap.remove(jsCode);
                jsCallback.invoke(msg == null ? "back is null!" : msg);
            }
        }
    }


    /**
     * 将字符串转成MD5值
     *
     * @param string
     * @return
     */
    private String md5(String string) {
        // Null or empty input returns an empty string without hashing.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash, and thus the cache file
            // name, depends on it for non-ASCII content.
            byte[] bytes = md5.digest(string.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" instead
                // of a sign-extended value; a byte like 0x0a gives "a" and is padded to "0a", so
                // the result is always 32 hex characters.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    result.append("0");
                }
                result.append(temp);
            }
            return result.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable; the raw input is then used as the name part.
        return string;
    }

    /****************************************打开通知设置对话框  START****************************************************/

    /**
     * @param context
     * @param notice----通知内容
     */
    private void openNotifySetPermissionsDialog(Context context, String notice, final int activityRequestCode) {
        // Both listener callbacks end with a cancel reply, so the JS call is answered whichever
        // button is pressed.
        QRNotifySetPermissionsDialog selectDialog = new QRNotifySetPermissionsDialog(context, R.style.QR_set_permissions_dialog_style, new QRNotifySetPermissionsDialog.OnClickSettingPermissionsListener() {
            @Override
            public void onClickSettingPermissions() {
                // Settings opens and the cancel reply is sent immediately, without waiting for the
                // user to return.
                openSetting();
                scanBack(getJSCodeFromActivityRequestCode(activityRequestCode), SCAN_RESULT_TYPE_CANCEL, "取消扫码");
            }

            @Override
            public void onClickCloseButton() {
                scanBack(getJSCodeFromActivityRequestCode(activityRequestCode), SCAN_RESULT_TYPE_CANCEL, "取消扫码");
            }
        });
        selectDialog.setNoticeContent(notice);
        // An outside touch cannot close the dialog without going through either button's reply.
        selectDialog.setCanceledOnTouchOutside(false);
        selectDialog.show();
    }

    /**
     * 打开权限设置界面
     */
    private void openSetting() {
        // Opens the system application-details screen for this package, built from a "package"
        // URI, where the camera permission can be enabled.
        if (mWXSDKInstance.getContext() != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mWXSDKInstance.getContext().getPackageName(), null);
            intent.setData(uri);
            mWXSDKInstance.getContext().startActivity(intent);
        }


    }
    /****************************************打开通知设置对话框  END****************************************************/

    /****************************************code转换工具类  START****************************************************/

    /**
     * 根据AC返回码获取JS定义码
     *
     * @param activityRequestCode
     * @return
     */
    private int getJSCodeFromActivityRequestCode(int activityRequestCode) {
        // Any code other than 998 maps to the gallery JS code 103.
        return ACTIVITY_REQUEST_CODE_SCAN_QR == activityRequestCode ? JS_CODE_SCAN_QR : JS_CODE_SCAN_DISCERN_GALLERY_QR;
    }


    /**
     * 根据摄像头Activity申请码获取申请权限码
     *
     * @param activityRequestCode
     * @return
     */
    private int getPermissionRequestCodeFromActivityRequestCode(int activityRequestCode) {
        // An unrecognised activity request code yields 0, which onRequestPermissionsResult would
        // not accept.
        int permissionRequestCode = 0;
        if (activityRequestCode == ACTIVITY_REQUEST_CODE_SCAN_QR) {
            permissionRequestCode = PERMISSION_REQUEST_GET_SYSTEM_CAMERA_ONLY_SCAN;
        } else if (activityRequestCode == ACTIVITY_REQUEST_CODE_SCAN_QR_DISCERN_GALLERY) {
            permissionRequestCode = PERMISSION_REQUEST_GET_SYSTEM_CAMERA_SCAN_DISCERN_GALLERY;
        }
        return permissionRequestCode;
    }

    /**
     * 根据权限申请码获取摄像头Activity申请码
     *
     * @param permissonRequestCode
     * @return
     */
    private int getActivityRequestCodeFromPermissionRequestCode(int permissonRequestCode) {
        // Any code other than 1001 maps to the gallery request code 999.
        return PERMISSION_REQUEST_GET_SYSTEM_CAMERA_ONLY_SCAN == permissonRequestCode ? ACTIVITY_REQUEST_CODE_SCAN_QR : ACTIVITY_REQUEST_CODE_SCAN_QR_DISCERN_GALLERY;
    }

    /****************************************code转换工具类  END****************************************************/

    private class MyHandler extends Handler {

        /**
         * Holds the module weakly so a queued message does not keep the module reachable.
         */
        private WeakReference<WXQRCodeModule> weakReference;

        public MyHandler(WXQRCodeModule wxQRCodeModule) {
            weakReference = new WeakReference<>(wxQRCodeModule);
        }

        @Override
        public void handleMessage(Message msg) {
            // Forwards each message to the module's private handleMessage on the handler's thread.
            weakReference.get().handleMessage(msg);
        }
    }

    /*********************************************General Module  END***************************************************/
}

package com.aldemex.weex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.ColorInt;

import com.alibaba.weex.plugin.loader.WeexPluginContainer;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.common.WXException;
import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.adapter.DefaultAccessibilityRoleAdapter;
import com.aldemex.weex.adapter.ImageAdapter;
import com.aldemex.weex.adapter.JSExceptionAdapter;
import com.aldemex.weex.adapter.WeexTrackAdapter;
import com.aldemex.weex.module.SDCardDebugHelper;
import com.aldemex.weex.module.ToastModule;
import com.aldemex.weex.module.VKWXNavigatorModule;
import com.aldemex.weex.util.FileCache;
import com.aldemex.weex.util.VLog;

import java.io.File;

public class WeexCoreManager {

    /**
     * 0 means no color was set, and then no color extra is added to the Intent.
     */
    private static int statusBarColor = 0;

    public static String packageName = "";

    /**
     * 设置状态栏颜色
     *
     * @param statusColor
     */
    public static void setStatusColor(@ColorInt int statusColor) {
        WeexCoreManager.statusBarColor = statusColor;
    }

    public static int getStatusColor() {
        return WeexCoreManager.statusBarColor;
    }

    public static void setDebug(boolean debug) {
        VLog.setDebug(debug);
    }

    public static void init(Application application) {
        init(application, null);
    }

    /**
     * A null config is replaced with one holding the image, JS exception and tracking adapters; a
     * builder passed in by the caller is built as given.
     */
    public static void init(Application application, InitConfig.Builder config) {
        if (config == null) {
            config = new InitConfig.Builder()
                    .setImgAdapter(new ImageAdapter())
                    .setJSExceptionAdapter(new JSExceptionAdapter())
                    .setUtAdapter(new WeexTrackAdapter());
        }
        WXSDKEngine.initialize(application, config.build());

        // A registration failure is only printed, so init still sets the accessibility adapter and
        // loads plugins.
        try {
            registerModule();
            registerComponent();
        } catch (WXException e) {
            e.printStackTrace();
        }

        //set AccessibilityRole adapter.
        WXSDKManager.getInstance().setAccessibilityRoleAdapter(new DefaultAccessibilityRoleAdapter());

        // Load Weex active plugin library
        WeexPluginContainer.loadAll(application);
    }

    /**
     * start weex activity.
     *
     * @param activity activity used to start weex.
     * @param url      local url. eg:assets://... or storage://....
     */
    public static void startWeex(Activity activity, String url, boolean turnoff_next_animation) {
        startWeex(activity, url, null, turnoff_next_animation);
    }

    /**
     * start weex activity.
     *
     * @param activity activity used to start weex.
     * @param url      local url. eg:assets://... or storage://....
     * @param param    extra data. eg:"{id:1}".
     */
    public static void startWeex(Activity activity, String url, String param, boolean turnoff_next_animation) {
        startWeex(activity, url, param, turnoff_next_animation, false);
    }

    public static void startWeex(Activity activity, String url, String param, boolean turnoff_next_animation, boolean translucent) {
        Uri mUri = Uri.parse(url);
        jumpToActivity(activity, mUri.getScheme() == null ? getAssessURL(url) : url, param, turnoff_next_animation, translucent);
    }

    /**
     * start page
     */
    public static void startWeexFromContext(Context context, String url) {
        startWeexFromContext(context, url, null);
    }

    /**
     * start weex activity in any context.
     *
     * @param context {@link Context} used to start weex.
     * @param url     local url. eg:assets://... or storage://....
     */
    public static void startWeexFromContext(Context context, String url, String params) {
        Uri mUri = Uri.parse(url);
        jumpToActivity(context, mUri.getScheme() == null ? getAssessURL(url) : url, params, false, false);
    }


    /**
     * Shared by all the startWeex overloads. The optional param goes under "COMMON_PARAMS_KEY",
     * and the translucent flag and a non-zero status color are added as extras.
     */
    private static void jumpToActivity(Context context, String url, String param, boolean turnoff_next_animation, boolean translucent) {
        Intent intent = new Intent(context, WXPageActivity.class);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        if (param != null) {
            intent.putExtra("COMMON_PARAMS_KEY", param);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an Activity from a non-Activity
        // Context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (translucent) {
            intent.putExtra("TranslucentBackground", true);
        }
        if (statusBarColor != 0) {
            intent.putExtra("key_status_bar_color", statusBarColor);
        }
        context.startActivity(intent);

        // overridePendingTransition(0, 0) must follow startActivity to suppress the opening
        // animation; a non-Activity context has no transition to override.
        if (turnoff_next_animation) {
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        }
    }


    private static void registerModule() throws WXException {
        WXSDKEngine.registerModule("navigator", VKWXNavigatorModule.class);
        WXSDKEngine.registerModule("toast", ToastModule.class);
    }

    private static void registerComponent() throws WXException {
    }

    /**
     * 获取Assets下weex默认第一个打开的文件
     */
    public static String getAssessURL(String filename) {
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        if (filename.startsWith("assets/")) {
            filename = "assets://dist" + File.separator + filename;
        } else {
            filename = "assets://assets/dist" + File.separator + filename;
        }
        return filename;
    }

    /**
     * 获取sdcard下weex默认第一个打开的文件
     */
    public static String getSdCardURL(String filename) {
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        String rootPath = "storage://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/weex/dist"
                + File.separator;
        if (!filename.contains(rootPath)) {
            return rootPath + filename;
        } else {
            return filename;
        }
    }

    /**
     * In SD card debug mode the file is looked up under external storage through getSdCardURL.
     * Otherwise it is looked up under the folder FileCache gives for the packageName parameter,
     * which shadows the static field.
     */
    public static String getCacheUrl(Context context, String filename, String packageName) {
        String url;
        if (SDCardDebugHelper.isSDCardDebug()) {
            url = getSdCardURL(filename);
        } else {
            String rootPath;
            // Stripping the leading "/" avoids a double separator after rootPath.
            if (filename.startsWith("/")) {
                filename = filename.substring(1);
            }
            rootPath = FileCache.getWeexFilePath(context, packageName);
            url = "storage://" + rootPath + File.separator + filename;
        }
        return url;
    }
}

/*
 * Boots the Weex shell for a host Android application and runs a background update check. init
 * reads BuildConfig values, starts push by reflection when it is enabled, sets up the Weex engine
 * and the HTTP client, and then starts a thread that registers update parameters. That thread
 * waits for Weex to finish initializing and, with the built-in flow, checks for a newer package.
 * InstallCallback records a newer installed version and clears the shared installCallback field,
 * and it sends download failures to a Handler that shows a toast.
 */
package com.aldemex.weex.shell;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.weex.plugin.loader.WeexPluginContainer;
import com.orhanobut.logger.Logger;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.common.WXException;
import com.aldemex.http.VKHttp;
import com.aldemex.plugin.update.UpdateModule;
import com.aldemex.plugin.update.impl.MCCInstallCallback;
import com.aldemex.plugin.update.module.UpdateLocalInfo;
import com.aldemex.plugin.update.util.MCCUpdateUtils;
import com.aldemex.weex.WeexCoreManager;
import com.aldemex.weex.adapter.DefaultAccessibilityRoleAdapter;
import com.aldemex.weex.adapter.ImageAdapter;
import com.aldemex.weex.adapter.JSExceptionAdapter;
import com.aldemex.weex.adapter.WeexTrackAdapter;
import com.aldemex.weex.module.ToastModule;
import com.aldemex.weex.module.VKWXNavigatorModule;
import com.aldemex.weex.shell.activity.MccStartActivity;
import com.aldemex.weex.shell.util.CloseAndroidPDialogUtils;
import com.aldemex.weex.shell.util.ModuleInitUtils;
import com.aldemex.weex.shell.util.WeexConfig;
import com.aldemex.weex.shell.util.WeexInstallHelper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class MccProjectManager {
    private static MccProjectManager instance;
    private static final Object lock = new Object();

    /**
     * Message code posted by InstallCallback.downloadFail and the only code handleMsg acts on.
     */
    private final int WHAT_UPDATE_FAIL = 106;

    private Handler handler;
    /**
     * Holds the callback of the update check in progress. Each terminal callback sets it back to
     * null, and initUpdate creates one only when it is null.
     */
    private InstallCallback installCallback;

    /**是否使用内置升级流程*/
    private boolean isUseDefaultUpdate = true;
    /**Native属性，默认非Native*/
    private boolean isNative = false;

    /**
     * Set by startWeexPageInNativePro or setLaunchActivity and read back through
     * getLaunchActivity.
     */
    private Class launchActivity;

    /**
     * package Name
     */
    private String packageName;

    private MccProjectManager() {}

    public static MccProjectManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MccProjectManager();
                }
            }
        }
        return instance;
    }

    /**
     * native项目初始化
     *
     * @param application
     * @param packageName
     */
    public void initInNativeProject(final Application application, String packageName, boolean isNative, boolean isUseDefaultUpdate) {
        // Unlike the three-argument init, this overload lets the caller set isNative. Both
        // overloads store their flags before delegating, so the update thread started there sees
        // them.
        this.isUseDefaultUpdate = isUseDefaultUpdate;
        this.isNative = isNative;
        init(application, packageName);
    }

    public void init(final Application application, String packageName, boolean isUseDefaultUpdate) {
        this.isUseDefaultUpdate = isUseDefaultUpdate;
        this.isNative = false;
        init(application, packageName);
    }

    /**
     * 初始化接口
     *
     * @param application
     */
    public void init(final Application application, String packageName) {
        //注销Android官方的兼容性dialog显示
        CloseAndroidPDialogUtils.closeAndroidPDialog();
        // ConstantTools must be filled first, because initJpush and initUpdate read its values.
        // Calling this overload directly keeps whatever isUseDefaultUpdate and isNative already
        // hold, which is true and false by default.
        ConstantTools.getInstance().init(packageName);
        this.packageName = packageName;
        WeexCoreManager.packageName = packageName;

        initJpush(application.getApplicationContext());

        initWeex(application);
        initHttpFrame();

        /**解析模块初始化配置*/
        ModuleInitUtils.parseModulesInitConfig(application.getApplicationContext());

        // A Handler built without a Looper binds to the thread calling init, so that thread needs
        // a Looper, normally the main thread. It must exist before the update thread starts,
        // because downloadFail posts to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleMsg(application.getApplicationContext(), msg);
            }
        };

        //开启升级流程
        new Thread() {
            @Override
            public void run() {
                // The check runs on its own thread because initUpdate sleeps for at least ten
                // seconds.
                initUpdate(application.getApplicationContext());
            }
        }.start();
    }

    /**
     * 启动weex页面
     *
     * @param activity
     */
    public void startWeexPage(Activity activity) {
        // Finishing the caller removes it from the back stack, so pressing back in the start
        // activity does not return to it.
        activity.startActivity(new Intent(activity, MccStartActivity.class));
        activity.finish();
    }

    /**
     * 跳转到指定的weex页面
     *
     * @param activity
     * @param path     如：kazan/app.js
     */
    public void toDesignationPage(Activity activity, String path) {
        WeexCoreManager.startWeex(activity, path, false);
    }

    /**
     * native项目启动一个weex页面
     *
     * @param activity
     */
    public void startWeexPageInNativePro(Activity activity, Class launchActivity) {
        // Stored before the activity starts, so getLaunchActivity already returns it when the new
        // activity comes up.
        this.launchActivity = launchActivity;
        activity.startActivity(new Intent(activity, MccStartActivity.class));
        activity.finish();
    }

    /**
     * 通过反射技术，实现jpush接入
     *
     * @param context
     */
    private void initJpush(Context context) {
        // Push is set up only when isOpenPush parses as true. Otherwise, and on any reflection
        // failure, the app continues without push.
        if (!MccProjectConfig.isUseJPush()) {
            return;
        }
        try {
            Class jpushClass = Class.forName("org.solmera.plugin.jpush.push.JPushInit");
            Object jpush = jpushClass.newInstance();
            Method method = jpushClass.getMethod("init", boolean.class, Context.class);
            // Creates an instance with the no-argument constructor and calls its init(boolean,
            // Context) with true and the application context. A missing class or method is
            // printed, not rethrown.
            method.invoke(jpush, true, context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化网络请求框架
     */
    private void initHttpFrame() {
        OkHttpClient okHttpClient = VKHttp.getInstance().getOkHttpClient();
        // newBuilder starts from the existing client's settings, so only the three 10-second
        // timeouts change before the rebuilt client replaces the one VKHttp holds.
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        //超时设置
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        okHttpClient = builder.build();
        VKHttp.getInstance().setOkHttpClient(okHttpClient);

        //设置重试次数，不重试
        VKHttp.getInstance().setRetryCount(0);
    }

    /**
     * 检测升级配置
     *
     * @param context
     */
    private void initUpdate(final Context context) {
        try {
            //检测参数配置,初始化信息
            JSONObject jsonObject = new JSONObject();
            // Parameters are gathered in their own try, so a failed lookup still lets initUpdate
            // register whatever was put so far.
            try {
                //移动CC配的应用ID
                jsonObject.put("appId", ConstantTools.getInstance().mccId);

                String lastVersion = WeexInstallHelper.getLastVersion(context);
                // Prefixing an empty string turns a null versionName into the text null instead of
                // throwing.
                String appVersionName = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                //本地应用版本比weex包版本高时，使用本地应用版本
                if (MCCUpdateUtils.compareVersion(appVersionName, lastVersion) > 0) {
                    // For example, with an installed app at 2.1.0 and a stored Weex version of
                    // 2.0.5, a positive comparison makes the request carry 2.1.0.
                    lastVersion = appVersionName;
                }
                jsonObject.put("version", lastVersion);

                //服务器配置参数，接入的测试环境还是生产环境和版锁
                jsonObject.put("serverType", ConstantTools.getInstance().updateServerEnv);
                jsonObject.put("envType", ConstantTools.getInstance().packageEnv);
                // Like the two values above, versionLock comes straight from BuildConfig. The
                // isDefine entry after it is the negation of isUseDefaultUpdate.
                jsonObject.put("versionLock", ConstantTools.getInstance().versionLock);
                //是否使用内置升级流程
                jsonObject.put("isDefine", !isUseDefaultUpdate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            UpdateModule updateModule = new UpdateModule();
            updateModule.setContext(context);
            // This first registration happens whether or not the built-in flow is on, and no
            // version check is made here.
            updateModule.initUpdate(jsonObject.toString(), null);

            //等待weex初始化完成
            Thread.sleep(10 * 1000);
            // After a fixed ten-second wait, isInitComplete is polled every 500 ms with no upper
            // limit. An interrupt inside the loop is printed and polling goes on. An interrupt
            // during the first sleep jumps to the outer catch and ends the check.
            while (!WeexConfig.getInstance().isInitComplete()) {
                try {
                    Thread.sleep(1 * 500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The stored Weex version is read again because it may have changed during the wait,
            // and the same app-version comparison is then applied.
            String lastVersion = WeexInstallHelper.getLastVersion(context);
            Logger.i("isInitComplete:" + WeexConfig.getInstance().isInitComplete() + "版本：" + lastVersion);

            try {
                String appVersionName = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                //本地应用版本比weex包版本高时，使用本地应用版本
                if (MCCUpdateUtils.compareVersion(appVersionName, lastVersion) > 0) {
                    lastVersion = appVersionName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An existing callback means an earlier check has not reached a terminal callback yet,
            // so that callback is reused with its old lastVersion.
            if (installCallback==null){
                installCallback = new InstallCallback(context, lastVersion);
            }

            if (isUseDefaultUpdate) {
                // The refreshed version replaces the earlier one, and the parameters are
                // registered again before checkVersion runs.
                jsonObject.put("version", lastVersion);
                updateModule.initUpdate(jsonObject.toString(), null);
                //检测更新
                updateModule.checkVersion(null, installCallback);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化Weex容器
     */
    private void initWeex(final Application application) {
        InitConfig.Builder builder = new InitConfig.Builder()
                .setImgAdapter(new ImageAdapter())      // 设置图片加载适配器
                .setJSExceptionAdapter(new JSExceptionAdapter())
                .setUtAdapter(new WeexTrackAdapter())  //埋点设置
        ;
        // The engine is initialized before modules are registered. A WXException from registration
        // is only printed, and the accessibility adapter and plugins are still set up.
        WXSDKEngine.initialize(application, builder.build());
        try {
            //注册模块
            registerModule();
            //注册组件
            registerComponent();
        } catch (WXException e) {
            e.printStackTrace();
        }
        WXSDKManager.getInstance().setAccessibilityRoleAdapter(new DefaultAccessibilityRoleAdapter());
        WeexPluginContainer.loadAll(application.getApplicationContext());
    }

    /**
     * 自定义module注册
     *
     * @throws WXException
     */
    private static void registerModule() throws WXException {
        // Weex pages reach these classes through the names navigator and toast.
        WXSDKEngine.registerModule("navigator", VKWXNavigatorModule.class);
        WXSDKEngine.registerModule("toast", ToastModule.class);
    }

    /**
     * 自定义组件
     *
     * @throws WXException
     */
    private static void registerComponent() throws WXException {

    }

    /**
     * Runs on the Handler's thread. Codes other than WHAT_UPDATE_FAIL are ignored.
     */
    private void handleMsg(Context context, Message msg) {
        switch (msg.what) {
            case WHAT_UPDATE_FAIL:
                Toast.makeText(context, "下载升级包失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the version that was current when the check started, to compare against the installed
     * package.
     */
    private class InstallCallback implements MCCInstallCallback {

        private String lastVersion = null;
        private Context context;

        private InstallCallback(Context context, String lastVersion) {
            this.lastVersion = lastVersion;
            this.context = context;
        }

        @Override
        public void installNative(UpdateLocalInfo updateLocalInfo) {
            // Clears the pending callback so the next check creates a new one, and logs the
            // current process id.
            installCallback = null;
            Logger.i("安装升级包，关闭当前应用：" + android.os.Process.myPid());
        }

        @Override
        public void installComplete(UpdateLocalInfo updateLocalInfo) {
            Logger.i("立即生效+++++安装完成 old:" + lastVersion + " new:" + updateLocalInfo.getNewVersion() + " 新版本大？-->" + MCCUpdateUtils.compareVersion(updateLocalInfo.getNewVersion(), lastVersion));
            //跟本地Weex版本对比，如果新的版本比本地版本还高，那么使用新的版本号
            if (MCCUpdateUtils.compareVersion(updateLocalInfo.getNewVersion(), lastVersion) > 0) {
                // Saving only a strictly newer version keeps an install of the same or an older
                // package from lowering the stored version.
                WeexInstallHelper.saveLastVersion(context, updateLocalInfo.getNewVersion());
            }
            installCallback = null;
        }

        @Override
        public void downloadProgress(long curSize, long totalSize) {

        }

        @Override
        public void stopInstall(UpdateLocalInfo updateLocalInfo) {
            installCallback = null;
        }

        @Override
        public void downloadFail(UpdateLocalInfo updateLocalInfo) {
            // Forced updates get no toast. Posting through handler shows the toast on the
            // Handler's thread, whichever thread calls this.
            if (!updateLocalInfo.isForceUpdate())
                handler.sendEmptyMessage(WHAT_UPDATE_FAIL);
            installCallback = null;
        }
    }

    public boolean isUseDefaultUpdate() {
        return isUseDefaultUpdate;
    }

    public boolean isNative() {
        return isNative;
    }

    public Class getLaunchActivity() {
        return launchActivity;
    }

    public void setLaunchActivity(Class launchActivity) {
        this.launchActivity = launchActivity;
    }

    public String getPackageName() {
        return packageName;
    }
}

/*
 * Carries out the start screen's setup steps and decides where the Weex start page comes from. It
 * holds the view weakly and the application context strongly, so work that outlives the screen
 * still has a context. In default mode it compares the saved cache version with the app version
 * and checks for the cached index.js, then tells the shared WeexConfig to serve from assets or
 * cache. In the assets case a background thread refreshes the cache from assets and marks
 * WeexConfig initialised; otherwise it is marked at once. getWeexStartPage later reads WeexConfig
 * to build the URL.
 */
package com.aldemex.weex.shell.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.orhanobut.logger.Logger;
import com.aldemex.plugin.update.manager.MCCUpdateManager;
import com.aldemex.plugin.update.module.UpdateLocalInfo;
import com.aldemex.weex.shell.MccProjectConfig;
import com.aldemex.weex.shell.util.FileIOUtils;
import com.aldemex.weex.shell.util.WeexConfig;
import com.aldemex.weex.shell.util.WeexInstallHelper;
import com.aldemex.weex.util.FileCache;

import java.io.File;
import java.lang.ref.WeakReference;

class MccStartPresenterImpl implements IMccStartPresenter {

    /**
     * Both storage permissions are checked and requested together.
     */
    private final String[] STORAGE_PERMISSIONS = {//SDCard读写权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,};

    /**
     * Held weakly so this presenter does not keep a destroyed screen alive; each use goes through
     * getView and may find null.
     */
    private WeakReference<IMccStartView> view;

    private Context context;

    //region init
    public MccStartPresenterImpl(IMccStartView view) {
        this.view = new WeakReference<>(view);
        context = view.getActivity().getApplicationContext();
    }
    //endregion

    //region 启动页 的首个方法
    @Override
    public void checkUninstallPackage() {
        if (getApplicationContext() != null) {
            // When an upgrade package gives back info, its new version becomes the stored last
            // version, which cacheFileIsNew later compares with the app version.
            UpdateLocalInfo updateLocalInfo = MCCUpdateManager.installUpgradePackage(getApplicationContext());
            if (updateLocalInfo != null) {
                WeexInstallHelper.saveLastVersion(getApplicationContext(), updateLocalInfo.getNewVersion());
            }
        }
    }
    //endregion

    @Override
    public boolean startDevSDCardModel() {
        if (!checkSDCardPermissions()) {
            if (getView() != null) {
                // Asks for a restart because the permission result is not handled on this screen.
                getView().showToast("SD卡调试，请授予SD卡读写权限，然后退出重新启动App");
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean startDevDefaultModel() {
        setAssetsConfig();
        return true;
    }

    @Override
    public boolean startDevRemoteModel() {
        // Remote mode needs no local setup; the URL comes from MccProjectConfig in
        // getWeexStartPage.
        return true;
    }

    @Override
    public String getWeexStartPage() {
        String url;
        // The mode is read again from MccProjectConfig, so it must match the one onCreate set up;
        // the debug branches toast the URL so the tester sees which source is live.
        if (MccProjectConfig.isDevDebugSDCardModel()) {
            url = WeexConfig.getInstance().getSDCardStartPage();
            if (getView() != null) {
                getView().showToast("使用SD卡的Weex文件，仅供调试使用!!!\nurl：" + url);
            }
        } else if (MccProjectConfig.isDevDebugRemoteModel()) {
            url = WeexConfig.getInstance().getRemoteStartPage();
            if (getView() != null) {
                getView().showToast("使用远程调试!!!\nurl：" + url);
            }
        } else {
            // Uses whichever source setAssetsConfig chose; if it never ran, WeexConfig's default
            // is assets.
            url = WeexConfig.getInstance().getStartPage(getApplicationContext());
        }
        return url;
    }


    //region SDCard权限获取
    private boolean checkSDCardPermissions() {
        if (getActivity() != null) {
            // Below KitKat the check is skipped and the permission counts as held.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                boolean hasWritePermission = true;
                for (String per : STORAGE_PERMISSIONS) {
                    if (ContextCompat.checkSelfPermission(getActivity(), per) != PackageManager.PERMISSION_GRANTED) {
                        hasWritePermission = false;
                        break;
                    }
                }
                if (!hasWritePermission) {
                    if (getActivity() != null) {
                        // 101 is the request code handed back to the activity's permission
                        // callback.
                        ActivityCompat.requestPermissions(getActivity(), STORAGE_PERMISSIONS, 101);
                    }
                    return false;
                }
            }
            return true;
        }
        // With no activity left to check against, the permission is treated as missing.
        return false;
    }
    //endregion

    //region Weex拷贝操作
    private void setAssetsConfig() {
        boolean useAssets = false;
        // Example: if the stored version 1.0.0 compares below the app version 1.1.0,
        // cacheFileIsNew is false and the bundled assets are used.
        if (!WeexInstallHelper.cacheFileIsNew(getApplicationContext())) {//本地资源版本高 替换首页面
            useAssets = true;
        }
        if (!useAssets) {//判断是否存在index.js 文件
            String cacheIndex = WeexConfig.getInstance().getCacheStartPage(getApplicationContext());
            if (cacheIndex.startsWith("storage://")) {
                cacheIndex = cacheIndex.substring("storage://".length());
            }
            File indexFile = new File(cacheIndex);
            if (!indexFile.exists()) {
                useAssets = true;
            }
        }
        // Set before the copy starts, so start-page lookups point at assets while the cache is
        // being rebuilt.
        WeexConfig.getInstance().initAssetsCache(useAssets);
        if (useAssets) {
            deleteOldCopyAssets();
        } else {
            WeexConfig.getInstance().initComplete();
        }
    }

    /**
     * Off the main thread this deletes the old cache, copies dist from assets, saves the app
     * version if the copy succeeded, then marks init complete. With a null context init never
     * completes.
     */
    private void deleteOldCopyAssets() {
        new Thread() {
            @Override
            public void run() {
                try {//停留100毫秒
                    // A 100 ms pause before the copy; an interruption just ends it early.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getApplicationContext() != null) {
                    long startTime = System.currentTimeMillis();
                    Logger.i("拷贝 Assets，开始++++++");
                    // The old cache is deleted before the copy writes into the same directory.
                    WeexInstallHelper.deleteCacheFile(getApplicationContext(), MccProjectConfig.getAppId());
                    // Saving the app version after a whole copy makes the next start treat the cache
                    // as current; after a failed one the next start copies again.
                    if (WeexInstallHelper.copyAssetsToCache(getApplicationContext(), MccProjectConfig.getAppId())) {
                        WeexInstallHelper.saveLastVersion(getApplicationContext(), WeexInstallHelper.getAppVersionName(getApplicationContext()));
                    }
                    long endTime = System.currentTimeMillis();
                    Logger.i("拷贝 Assets，结束------ " + (endTime - startTime));
                    FileIOUtils.printFilePath(FileCache.getWeexFilePath(getApplicationContext(), MccProjectConfig.getAppId()));
                    //完成拷贝
                    WeexConfig.getInstance().initComplete();
                }
            }
        }.start();
    }
    //endregion


    private IMccStartView getView() {
        // Null once the view has been collected.
        return view == null ? null : view.get();
    }

    private Activity getActivity() {
        return getView() == null ? null : getView().getActivity();
    }

    private Context getApplicationContext() {
        return context;
    }


}

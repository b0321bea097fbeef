/*
 * Sets the app up once per process: the project manager receives the package name of the generated
 * resource class, then the Weex modules are registered, then Umeng analytics starts with automatic
 * page collection.
 */
package com.aldemex.weexframe.base;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.aldemex.plugin.update.UpdateModule;
import com.aldemex.weex.shell.MccProjectManager;
import com.aldemex.weexframe.R;
import com.aldemex.weexframe.weex.MeetingModule;

import org.solmera.plugin.QR.WXQRCodeModule;

public class WeexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MccProjectManager.getInstance().init(this, R.class.getPackage().getName());
        initWeex();
        UMConfigure.setLogEnabled(true);
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, null);

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * 初始化weex模块
     */
    private void initWeex() {
        // JavaScript reaches each module by the name given here; all three share one try, so an
        // exception stops the remaining registrations but not app startup.
        try {
            WXSDKEngine.registerModule("wxQRCode", WXQRCodeModule.class);
            WXSDKEngine.registerModule("meetingModule", MeetingModule.class);
            WXSDKEngine.registerModule("mcc_updateModule", UpdateModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Hosts one Weex page, rendered from the intent's data URI. onCreate applies optional window
 * styling from extras and resolves the page URL. It packs the URL and the common and custom params
 * into options, then starts a WXSDKInstance render. The instance's view replaces the container's
 * content when it is ready. Resume, pause, stop and destroy, activity results and permission
 * results are forwarded to the instance. Resume and pause also report page-in and page-out events
 * to the user-track adapter.
 */
package com.aldemex.weex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXUserTrackAdapter;
import com.taobao.weex.common.WXPerformance;
import com.aldemex.weex.util.WXConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * 渲染一个 Weex 页面：页面地址是 intent 的 data（assets://、storage://、http(s)）。
 * 公共参数和自定义参数交给页面，生命周期、页面结果和权限结果交给页面的 module。
 */
public class WXPageActivity extends WXBaseActivity implements IWXRenderListener {

    private WXSDKInstance mInstance;

    private FrameLayout container;

    /**
     * 页面地址，也是埋点的页面名称
     */
    private String pageUrl;

    private String commonParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The background is made transparent only when the flag extra is true.
        if (intent.getBooleanExtra(WXConstants.KEY_TRANSLUCENT_BACKGROUND, false)) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // color. The color defaults to 0 if the extra holds no int.
        if (intent.hasExtra(WXConstants.KEY_STATUS_BAR_COLOR) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(intent.getIntExtra(WXConstants.KEY_STATUS_BAR_COLOR, 0));
        }
        container = new FrameLayout(this);
        setContentView(container);

        pageUrl = getPageUrl(intent.getData());
        commonParams = intent.getStringExtra(WXConstants.WEEX_PAGE_COMMON_PARAMS_KEY);
        Map<String, Object> options = new HashMap<>();
        options.put("bundleUrl", pageUrl);
        options.put(WXConstants.OPEN_WEEX_PARAMS_KEY, commonParams);
        options.put(WXConstants.WEEX_PAGE_CUSTOM_PARAMS_KEY, intent.getStringExtra(WXConstants.WEEX_PAGE_CUSTOM_PARAMS_KEY));

        mInstance = new WXSDKInstance(this);
        mInstance.registerRenderListener(this);
        mInstance.onActivityCreate();
        // pageUrl serves as both the page name and the URL to load. The options map also goes
        // along serialized as a JSON string for the init data.
        mInstance.renderByUrl(pageUrl, pageUrl, options, JSON.toJSONString(options));
    }

    /**
     * An http(s) page given as a _wx_tpl parameter renders that parameter's url.
     */
    private static String getPageUrl(Uri uri) {
        if (uri == null) {
            // A missing data URI yields an empty URL.
            return "";
        }
        String scheme = uri.getScheme();
        if (("http".equals(scheme) || "https".equals(scheme)) && uri.isHierarchical()) {
            String tpl = uri.getQueryParameter(WXConstants.WEEX_TPL_KEY);
            if (!TextUtils.isEmpty(tpl)) {
                return tpl;
            }
        }
        return uri.toString();
    }

    /**
     * 上一个页面传来的公共参数，导航打开的下一个页面也带上它
     */
    public Object getCommonParams() {
        // Returns the string read from the intent, or null when that extra was absent.
        return commonParams;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInstance.onActivityResume();
        // Page-in is reported on every resume, so returning from another screen counts as a new
        // visit.
        track(WXConstants.WEEX_PAGE_TRACK_PAGE_IN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInstance.onActivityPause();
        track(WXConstants.WEEX_PAGE_TRACK_PAGE_OUT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mInstance.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mInstance.onActivityDestroy();
    }

    private void track(String type) {
        // Tracking is skipped when no user-track adapter is registered with the SDK.
        IWXUserTrackAdapter adapter = WXSDKManager.getInstance().getIWXUserTrackAdapter();
        if (adapter != null) {
            WXPerformance performance = new WXPerformance();
            performance.pageName = pageUrl;
            adapter.commit(this, null, type, performance, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs before the default back handling, which finishes the activity.
        setResultData();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, so the page's modules also see the result.
        mInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Clears any earlier view so the container holds only the latest one.
        container.removeAllViews();
        container.addView(view);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        Logger.e("weex 页面加载失败 " + errCode + ": " + msg);
        // The failure is only logged and toasted; the screen stays open.
        Toast.makeText(this, "页面加载失败", Toast.LENGTH_SHORT).show();
    }
}

/*
 * Handles page navigation requests from Weex scripts, each carrying a JSON string. push opens a
 * WXPageActivity for the given url and can close the current page, pop finishes the current page,
 * and loadRootPage restarts the task with either a native action or a Weex page. push and
 * loadRootPage share createIntent, which builds the page intent with common parameters, the
 * script's JSON and the status bar color. Results reach scripts as WX_SUCCESS or WX_FAILED through
 * the callback.
 */
package com.aldemex.weex.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.navigator.WXNavigatorModule;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;
import com.aldemex.weex.WeexCoreManager;
import com.aldemex.weex.activity.WXBaseActivity;
import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.activity.WeexFragment;

public class VKWXNavigatorModule extends WXNavigatorModule {

    /**
     * Category added to every intent built by createIntent.
     */
    private static final String WEEX = "com.taobao.android.intent.category.WEEX";
    private static final String INSTANCE_ID = "instanceId";
    private static final String URL = "url";

    private final static String TAG = "Navigator";

    @JSMethod(uiThread = true)
    @Override
    public void push(String param, JSCallback callback) {

        if (TextUtils.isEmpty(param)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }

        // A registered nav bar setter that handles the push wins, and no page is opened.
        if (WXSDKEngine.getActivityNavBarSetter() != null && WXSDKEngine.getActivityNavBarSetter().push(param)) {
            if (callback != null) {
                callback.invoke("WX_SUCCESS");
            }
            return;
        }

        try {
            JSONObject json = JSON.parseObject(param);
            String url = json.getString(URL);
            // With no url in the JSON nothing is opened and the callback is not invoked.
            if (!TextUtils.isEmpty(url)) {
                boolean animated = true;
                if (json.containsKey("animated")) {
                    animated = json.getBooleanValue("animated");
                }
                if (mWXSDKInstance.getContext() instanceof Activity) {
                    // In SD card debug mode the url is rewritten by WeexCoreManager before the
                    // page opens.
                    if (SDCardDebugHelper.isSDCardDebug()) {
                        url = WeexCoreManager.getSdCardURL(url);
                    }
                    openJS((Activity) mWXSDKInstance.getContext()
                            , Uri.parse(url)
                            , callback
                            , json, animated);

                    // 若有返回层级参数，则自动设置弹出层级
                    if (json.containsKey("closeLevel")) {
                        // Closes pages after the new one is opened: closeLevel 3 finishes this
                        // page and stores CLOSE_PAGE_COUNT 2 in its result, closeLevel 1 only
                        // finishes this page, and zero or negative closes nothing. Only a
                        // WXPageActivity context is closed.
                        int closeLevel = json.getIntValue("closeLevel");
                        if (closeLevel > 0 && mWXSDKInstance.getContext() instanceof WXPageActivity) {
                            WXPageActivity activity = (WXPageActivity) mWXSDKInstance.getContext();
                            if (closeLevel > 1) {
                                activity.setBackResult("CLOSE_PAGE_COUNT", closeLevel - 1);
                            }
                            activity.setResultData();
                            activity.finish();
                        }
                    }
                } else {
                    // A non-Activity context cannot start the page, so the push fails.
                    if (callback != null) {
                        callback.invoke("WX_FAILED");
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON lands here.
            WXLogUtils.eTag(TAG, e);
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
        }
    }

    @JSMethod(uiThread = true)
    @Override
    public void pop(String param, JSCallback callback) {

        // As in push, a nav bar setter that handles the pop takes precedence.
        if (WXSDKEngine.getActivityNavBarSetter() != null && WXSDKEngine.getActivityNavBarSetter().pop(param)) {
            if (callback != null) {
                callback.invoke("WX_SUCCESS");
            }
            return;
        }

        int closeLevel = 1;
        if (!TextUtils.isEmpty(param)) {
            try {
                // fastjson returns 0 for a missing key and max lifts it to 1, so an absent, zero
                // or negative closeLevel closes just this page; a parse error keeps 1 as well.
                closeLevel = Math.max(closeLevel, JSON.parseObject(param).getIntValue("closeLevel"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mWXSDKInstance.getContext() instanceof Activity) {
            // Success is reported before the page finishes; with a non-Activity context nothing
            // happens and the callback is never invoked.
            if (callback != null) {
                callback.invoke("WX_SUCCESS");
            }
            if (mWXSDKInstance.getContext() instanceof WXBaseActivity) {
                if (closeLevel > 1) {
                    ((WXBaseActivity) mWXSDKInstance.getContext()).setBackResult("CLOSE_PAGE_COUNT",
                            closeLevel - 1);
                }
                ((WXBaseActivity) mWXSDKInstance.getContext()).setResultData();
            }
            ((Activity) mWXSDKInstance.getContext()).finish();
        }
    }

    @JSMethod(uiThread = true)
    public void loadRootPage(String params, JSCallback callback) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(params);
            // When nativeAction is set the intent targets that action and weexPath is ignored;
            // both paths carry the full JSON as WEEX_PAGE_CUSTOM_PARAMS_KEY.
            String action = jsonObject.getString("nativeAction");
            String url = jsonObject.getString("weexPath");
            Intent intent = new Intent();

            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
                intent.putExtra("WEEX_PAGE_CUSTOM_PARAMS_KEY", jsonObject.toString());
            } else if (!TextUtils.isEmpty(url)) {
                if (SDCardDebugHelper.isSDCardDebug()) {
                    url = WeexCoreManager.getSdCardURL(url);
                }
                // createIntent returns null after reporting WX_FAILED. The exception this causes
                // at setFlags is caught below, which answers WX_FAILED as well.
                intent = createIntent((Activity) mWXSDKInstance.getContext()
                        , Uri.parse(url)
                        , callback
                        , jsonObject, false);
            }
            // NEW_TASK with CLEAR_TASK empties the current task so the started page becomes its
            // root; with neither key set, the bare intent is started as is.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mWXSDKInstance.getContext().startActivity(intent);
            if (callback != null) {
                callback.invoke("WX_SUCCESS");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
        }
    }

    private void openJS(Activity activity, Uri uri, JSCallback callback, JSONObject customParams, boolean
            useAnimation) {
        try {
            // Built from the module's context rather than the activity argument; push passes the
            // same object for both.
            Intent intent = createIntent((Activity) mWXSDKInstance.getContext()
                    , uri, callback, customParams, useAnimation);
            // 使用等待结果的方式启动页面
            activity.startActivityForResult(intent, WXBaseActivity.WEEX_INSIDE_REQUEST_CODE);
            // Reports success once startActivityForResult returns, not when the page has loaded.
            if (callback != null) {
                callback.invoke("WX_SUCCESS");
            }
        } catch (Exception e) {
            WXLogUtils.eTag(TAG, e);
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
        }
    }

    private Intent createIntent(Activity activity, Uri uri, JSCallback callback, JSONObject customParams, boolean
            useAnimation) {
        try {
            String scheme = uri.getScheme();
            Uri.Builder builder = uri.buildUpon();
            if (TextUtils.isEmpty(scheme)) {
                builder.scheme("http");
            }
            Intent i = new Intent(mWXSDKInstance.getContext(),
                    WXPageActivity.class);
            i.setData(builder.build());
            i.addCategory(WEEX);
            i.putExtra(INSTANCE_ID, mWXSDKInstance.getInstanceId());

            // 传递公共参数
            Object commonParams = null;
            // Common parameters come from the current WXPageActivity, or otherwise from the static
            // WeexFragment.params.
            if (mWXSDKInstance.getContext() instanceof WXPageActivity) {
                commonParams = ((WXPageActivity) mWXSDKInstance.getContext()).getCommonParams();
            } else {
                commonParams = WeexFragment.params;
            }
            if (commonParams != null) {
                i.putExtra("COMMON_PARAMS_KEY", commonParams.toString());
            }

            // 传递自定义参数
            if (customParams != null) {
                i.putExtra("WEEX_PAGE_CUSTOM_PARAMS_KEY", customParams.toString());
            }

            // A color of 0 counts as unset and adds no extra.
            if (WeexCoreManager.getStatusColor() != 0) {
                i.putExtra("key_status_bar_color", WeexCoreManager.getStatusColor());
            }
            return i;
        } catch (Exception e) {
            WXLogUtils.eTag(TAG, e);
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
        }
        // Reached only after any callback has received WX_FAILED.
        return null;
    }
}

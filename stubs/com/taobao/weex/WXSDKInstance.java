/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 * It renders no page: it loads the bundle text and shows it in a TextView, and its bridge part
 * calls a registered module method the way a page script would.
 */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

/**
 * One page: its bundle, its render listener and its module objects.
 */
public class WXSDKInstance {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Context context;
    private final String instanceId = String.valueOf(nextId.getAndIncrement());
    private final Map<String, WXModule> modules = new HashMap<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private IWXRenderListener renderListener;
    private String bundleUrl;
    private String initData;
    private boolean destroyed;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    /**
     * The JSON data handed to the page at render time.
     */
    public String getInitData() {
        return initData;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        this.renderListener = listener;
    }

    /**
     * Loads the bundle from assets:// (an "assets/" host is dropped), storage:// or a file path on
     * the calling thread, or from http(s) on a background thread, and hands the listener a view
     * showing its text; onException when it can't be loaded.
     */
    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData) {
        // pageName and options are ignored here, while the Weex SDK uses them for the page's name
        // and its render options.
        this.bundleUrl = url;
        this.initData = jsonInitData;
        final Uri uri = Uri.parse(url == null ? "" : url);
        final String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            new Thread() {
                @Override
                public void run() {
                    String text = null;
                    try {
                        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                        if (response.isSuccessful()) {
                            text = response.body().string();
                        }
                        response.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    final String bundle = text;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showBundle(bundle);
                        }
                    });
                }
            }.start();
            return;
        }
        String text = null;
        try {
            InputStream in;
            if ("assets".equals(scheme)) {
                String path = url.substring("assets://".length());
                if (path.startsWith("assets/")) {
                    path = path.substring("assets/".length());
                }
                in = context.getAssets().open(path);
            } else {
                in = new FileInputStream(new File("storage".equals(scheme) ? url.substring("storage://".length()) : url));
            }
            text = Okio.buffer(Okio.source(in)).readUtf8();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        showBundle(text);
    }

    private void showBundle(String bundle) {
        if (destroyed || renderListener == null) {
            return;
        }
        if (bundle == null) {
            renderListener.onException(this, "wx_network_error", "can't load " + bundleUrl);
            return;
        }
        TextView view = new TextView(context);
        view.setText(bundle);
        renderListener.onViewCreated(this, view);
        // Width and height are always 0 here; the Weex SDK reports the measured size of the
        // rendered root view.
        renderListener.onRenderSuccess(this, 0, 0);
    }

    /**
     * The bridge: calls the @JSMethod of a registered module by name for this page, as its script
     * would, with arguments given as the script gives them (numbers, strings or JSON objects,
     * callbacks). The method's return value comes back; an exception is told to the JS exception
     * adapter.
     */
    public Object callModuleMethod(String moduleName, String methodName, Object... args) {
        WXModule module = getModule(moduleName);
        if (module == null) {
            return null;
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getAnnotation(JSMethod.class) != null
                    && method.getParameterTypes().length == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i], types[i]);
                }
                try {
                    return method.invoke(module, values);
                } catch (InvocationTargetException e) {
                    reportException(moduleName + "." + methodName + ": " + e.getCause());
                } catch (IllegalAccessException e) {
                    reportException(moduleName + "." + methodName + ": " + e);
                }
                return null;
            }
        }
        reportException("no method " + moduleName + "." + methodName);
        return null;
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg == null) {
            return null;
        }
        if (arg instanceof Number) {
            Number number = (Number) arg;
            if (type == Float.class || type == float.class) {
                return number.floatValue();
            } else if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Long.class || type == long.class) {
                return number.longValue();
            }
        }
        if (type == String.class && !(arg instanceof String)) {
            return JSON.toJSONString(arg);
        }
        return arg;
    }

    private void reportException(String exception) {
        if (WXSDKManager.getInstance().getIWXJSExceptionAdapter() != null) {
            WXSDKManager.getInstance().getIWXJSExceptionAdapter().onJSException(instanceId, exception);
        }
    }

    private WXModule getModule(String moduleName) {
        WXModule module = modules.get(moduleName);
        if (module == null) {
            Class<? extends WXModule> moduleClass = WXSDKEngine.getModuleClass(moduleName);
            if (moduleClass == null) {
                reportException("no module " + moduleName);
                return null;
            }
            try {
                module = moduleClass.newInstance();
            } catch (Exception e) {
                reportException("can't create module " + moduleName + ": " + e);
                return null;
            }
            module.mWXSDKInstance = this;
            modules.put(moduleName, module);
        }
        return module;
    }

    private List<WXModule> moduleList() {
        return new ArrayList<>(modules.values());
    }

    /**
     * Empty here, as are the three lifecycle methods that follow; the Weex SDK passes these calls
     * on to the page's modules.
     */
    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    /**
     * Only marks the instance and drops its modules, so a bundle that arrives later is not shown;
     * the Weex SDK also tells each module of the destroy and tears down the page.
     */
    public void onActivityDestroy() {
        destroyed = true;
        modules.clear();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : moduleList()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : moduleList()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

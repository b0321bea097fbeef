/*
 * Drives WXPageActivity under Robolectric to check what a page screen does with its intent. It
 * covers the init data and window settings it builds from extras, loading a template from an http
 * URL, and the toast shown for a page that can't load. It also checks that activity results and
 * permission answers reach registered Weex modules, and what the page returns on back. The Weex
 * SDK manager and ProbeModule's static call list are process-wide, so the test that reads the list
 * clears it first. PageTestSupport opens pages, waits for conditions and finds a page's instance.
 */
package com.aldemex.weex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.adapter.WeexTrackAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Weex page screen: bundle sources, params, window, forwarding to modules, tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class WeexPageTest {

    /** Records what a page hands its modules. */
    public static class ProbeModule extends WXModule {
        /**
         * Static because the SDK creates the module instances from the registered class, so the
         * test can't hold a reference to them; the test reads this list after the page has
         * forwarded its callbacks.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the request code is recorded, so the expected string "[result 7, permissions
            // 12]" also checks the order: the result arrives before the permission answer.
            calls.add("result " + requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            calls.add("permissions " + requestCode);
        }

        /**
         * A real method so callModuleMethod has something to resolve, unlike noSuchMethod, which
         * the test calls to get the logged error.
         */
        @com.taobao.weex.annotation.JSMethod
        public void ping() {
        }
    }

    @Test
    public void pageGetsParamsWindowSettingsAndIsTracked() throws Exception {
        // Collects only page transitions; the three event overloads below ignore their calls, so
        // the list holds nothing but pageIn and pageOut entries.
        final List<String> track = new ArrayList<>();
        ((WeexTrackAdapter) WXSDKManager.getInstance().getIWXUserTrackAdapter()).setListener(new TrackWeexListener() {
            public void event(Context context, String eventId) { }
            public void event(Context context, String eventId, String label) { }
            public void event(Context context, String eventId, Map<String, String> params) { }
            public void pageIn(Context context, String pageName) { track.add("in " + pageName); }
            public void pageOut(Context context, String pageName) { track.add("out " + pageName); }
        });
        // The data URI names the bundle to load; two extras feed the page's init data and two set
        // the window: status bar colour and a translucent background.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPageActivity.class)
                .setData(Uri.parse("assets://assets/dist/index.js"))
                .putExtra("COMMON_PARAMS_KEY", "{\"user\":\"u1\"}")
                .putExtra("WEEX_PAGE_CUSTOM_PARAMS_KEY", "{\"id\":7}")
                .putExtra("key_status_bar_color", Color.RED)
                .putExtra("TranslucentBackground", true);
        // setup() runs create, start, resume and visible, so pageIn has already been recorded when
        // the assertions run.
        ActivityController<WXPageActivity> controller = Robolectric.buildActivity(WXPageActivity.class, intent).setup();
        WXPageActivity page = controller.get();

        // Both extras come back in the init data as the same JSON text, under "common" for the
        // common params and under the extra's own key for the custom ones.
        JSONObject data = JSON.parseObject(PageTestSupport.instance(page).getInitData());
        assertEquals("{\"user\":\"u1\"}", data.getString("common"));
        assertEquals("{\"id\":7}", data.getString("WEEX_PAGE_CUSTOM_PARAMS_KEY"));
        assertEquals("{\"user\":\"u1\"}", page.getCommonParams());
        assertEquals(Color.RED, page.getWindow().getStatusBarColor());
        // With TranslucentBackground set, the decor view's background is a ColorDrawable holding
        // Color.TRANSPARENT; the cast would fail for any other drawable kind.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) page.getWindow().getDecorView().getBackground()).getColor());

        // Pausing is what sends pageOut; both events use the bundle URL as the page name, so the
        // list holds exactly one in and one out.
        controller.pause();
        assertEquals("[in assets://assets/dist/index.js, out assets://assets/dist/index.js]", track.toString());
    }

    @Test
    public void httpPageRendersItsTemplateAndAMissingPageIsReported() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the template URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a fixed body that the test can recognise as the page text once the page has
        // fetched and rendered it.
        server.createContext("/page.js", exchange -> {
            byte[] body = "// remote page".getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body; closing the response stream
            // in try-with-resources completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String tpl = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.js";
            // The outer host is under the reserved .invalid domain, so the page can only succeed
            // by taking the bundle from the encoded _wx_tpl parameter, which the bundle URL check
            // below confirms.
            WXPageActivity page = PageTestSupport.openPage("http://example.invalid/x?_wx_tpl=" + Uri.encode(tpl));
            // Loading runs off the test thread, so the test polls until the rendered text equals
            // the served body.
            assertTrue(PageTestSupport.waitFor(() -> "// remote page".equals(PageTestSupport.pageText(page)), 10));
            assertEquals(tpl, PageTestSupport.instance(page).getBundleUrl());
        } finally {
            // Stopping with no delay inside finally frees the port even when an assertion fails.
            server.stop(0);
        }

        // A storage URL to a file that doesn't exist; the page reports it with a toast, checked by
        // its exact text.
        PageTestSupport.openPage("storage:///no/such/page.js");
        assertEquals("页面加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsAndPermissionsReachModulesAndBackReturnsTheStoredResult() throws Exception {
        // Registering under "probe" makes the module reachable by that name through the page
        // instance's callModuleMethod.
        WXSDKEngine.registerModule("probe", ProbeModule.class);
        ProbeModule.calls.clear();
        WXPageActivity page = PageTestSupport.openPage("assets://assets/dist/index.js");
        WXSDKInstance instance = PageTestSupport.instance(page);
        instance.callModuleMethod("probe", "ping");
        // An unknown method doesn't throw into the test; the JS exception adapter logs it, and the
        // log names the module and the method.
        instance.callModuleMethod("probe", "noSuchMethod");
        assertTrue("the JS exception adapter logs it", ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("no method probe.noSuchMethod")));

        // Starting for result and answering through receiveResult makes the page's
        // onActivityResult run with request code 7, which it passes on to its modules.
        Intent request = new Intent(page, WXPageActivity.class);
        page.startActivityForResult(request, 7);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent());
        // Called directly on the page; the page forwards it, so ProbeModule records "permissions
        // 12".
        page.onRequestPermissionsResult(12, new String[]{"p"}, new int[]{0});
        assertEquals("[result 7, permissions 12]", ProbeModule.calls.toString());

        // The stored extra is put into the result intent when back is pressed, and the page
        // finishes with RESULT_OK.
        page.setBackResult("answer", "yes");
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("yes", shadowOf(page).getResultIntent().getStringExtra("answer"));
    }
}

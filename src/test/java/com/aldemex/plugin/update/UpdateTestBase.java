package com.aldemex.plugin.update;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.aldemex.plugin.update.entry.MCCUpdateBuilder;
import com.aldemex.updateserver.UpdateServer;
import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.shell.activity.MccStartActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test glue: the stand-in update server on loopback, named by mcc.update.server; Weex packages;
 * a page calling "mcc_updateModule"; the next start of the app.
 */
public abstract class UpdateTestBase {
    static final String APP = "YOUR_MCC_APP_ID";
    static final String MODULE = "mcc_updateModule";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    UpdateServer server;
    private String setting;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer(folder.getRoot()).start(0);
        setting = System.getProperty(UpdateServer.DOMAIN_PROPERTY);
        System.setProperty(UpdateServer.DOMAIN_PROPERTY, server.getDomain());
        // The builder is a process-wide singleton bound to the first Context; each test has a new app.
        ReflectionHelpers.setStaticField(MCCUpdateBuilder.class, "builder", null);
        MCCUpdateBuilder.newBuilder(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        System.setProperty(UpdateServer.DOMAIN_PROPERTY, setting);
        server.stop();
    }

    /** A Weex package in the server's folder: index.js (the text, padded so the download takes steps). */
    String weexZip(String name, String text) throws Exception {
        StringBuilder js = new StringBuilder(text).append("\n//");
        Random random = new Random(name.hashCode());
        for (int i = 0; i < 120000; i++) {
            js.append((char) ('a' + random.nextInt(26)));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), name)))) {
            zip.putNextEntry(new ZipEntry("index.js"));
            zip.write(js.toString().getBytes("UTF-8"));
        }
        return js.toString();
    }

    /** A page screen's Weex instance. */
    static WXSDKInstance page() {
        return PageTestSupport.instance(PageTestSupport.openPage("assets://assets/dist/index.js"));
    }

    static void initUpdate(WXSDKInstance page, String version, boolean isDefine) {
        page.callModuleMethod(MODULE, "initUpdate", "{\"appId\":\"" + APP + "\",\"version\":\"" + version
                + "\",\"serverType\":\"prod\",\"envType\":\"prod\",\"isDefine\":" + isDefine + "}", null);
    }

    /** The start screen, its splash time, then the page screen it opens. */
    static WXPageActivity nextStart() {
        Robolectric.buildActivity(MccStartActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(WXPageActivity.class.getName()));
        return Robolectric.buildActivity(WXPageActivity.class, next).setup().get();
    }
}

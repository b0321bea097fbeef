/*
 * Exercises the start screen MccStartActivity in the start modes picked by BuildConfig.devDebug,
 * plus the MccProjectManager and WeexCoreManager calls meant for native host apps. startScreen
 * builds the start screen, idles through its delay and returns the next intent it started. Each
 * mode test sets devDebug before calling init on the singleton manager.
 */
package com.aldemex.weex.shell;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;

import com.aldemex.test.debug.BuildConfig;
import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.PageTestSupport.RecordingCallback;
import com.aldemex.weex.WeexCoreManager;
import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.shell.activity.MccStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Start modes read from the parent app's BuildConfig (SD card and remote debug) and the API for
 * native projects.
 */
@RunWith(RobolectricTestRunner.class)
public class StartModesTest {

    /** A native screen of the parent app. */
    public static class NativeHome extends Activity {
    }

    /**
     * Two seconds of main-looper time cover the splash delay, after which the screen has started
     * its next activity, read from the application's list of started intents.
     */
    private static Intent startScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MccStartActivity.class, new Intent(app, MccStartActivity.class)).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sdCardModeNeedsStoragePermissionThenStartsFromTheSdCard() {
        Application app = RuntimeEnvironment.getApplication();
        // Mode "2" is the SD card mode; init is called after setting it.
        BuildConfig.devDebug = "2";
        MccProjectManager.getInstance().init(app, "com.aldemex.test.debug");

        // Without storage permission the start screen asks for it, so the recorded intent is the
        // permission request; it starts nothing else and shows a toast about the SD card mode.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", startScreen().getAction());
        assertNull("launch stops without storage permission", shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SD卡调试"));

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        String sdDist = "storage://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/weex/dist/";
        assertEquals(sdDist + "index.js", startScreen().getDataString());

        WXPageActivity page = PageTestSupport.openPage(sdDist + "index.js");
        // A relative weexPath is resolved against the SD card dist folder, so "home.js" becomes
        // sdDist + "home.js".
        PageTestSupport.instance(page).callModuleMethod("navigator", "loadRootPage", "{\"weexPath\":\"home.js\"}", new RecordingCallback());
        assertEquals(sdDist + "home.js", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void remoteModeStartsTheRemoteUrl() {
        // Mode "3" starts BuildConfig.debugRemotePath directly as the page URL.
        BuildConfig.devDebug = "3";
        MccProjectManager.getInstance().init(RuntimeEnvironment.getApplication(), "com.aldemex.test.debug");
        assertEquals(BuildConfig.debugRemotePath, startScreen().getDataString());
    }

    @Test
    public void nativeProjectApi() {
        Application app = RuntimeEnvironment.getApplication();
        MccProjectManager manager = MccProjectManager.getInstance();
        // In native-project mode, startWeexPageInNativePro finishes the host and goes through the
        // start screen, which then opens the native class it was given.
        manager.initInNativeProject(app, "com.aldemex.weexframe", true, false);
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            manager.startWeexPageInNativePro(host, NativeHome.class);
            assertTrue(host.isFinishing());
            Intent start = shadowOf(app).getNextStartedActivity();
            assertEquals(MccStartActivity.class.getName(), start.getComponent().getClassName());
            assertEquals(NativeHome.class.getName(), startScreen().getComponent().getClassName());
        } finally {
            // The manager is a singleton, so plain init is restored in finally to keep later steps
            // and tests out of native-project mode.
            manager.init(app, "com.aldemex.weexframe", true);
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.toDesignationPage(host, "kazan/app.js");
        assertEquals("assets://assets/dist/kazan/app.js", shadowOf(app).getNextStartedActivity().getDataString());

        // The status colour is global and applies to pages opened afterwards, so it is reset to 0
        // in finally.
        WeexCoreManager.init(app);
        WeexCoreManager.setStatusColor(Color.BLUE);
        try {
            // Starting from the Application context, which is not an activity, requires
            // FLAG_ACTIVITY_NEW_TASK on the intent, and the test checks that it is set.
            WeexCoreManager.startWeexFromContext(app, "assets://assets/dist/index.js");
            Intent page = shadowOf(app).getNextStartedActivity();
            assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            WXPageActivity shown = Robolectric.buildActivity(WXPageActivity.class, page).setup().get();
            assertEquals(Color.BLUE, shown.getWindow().getStatusBarColor());
            assertNotNull(PageTestSupport.pageText(shown));
        } finally {
            WeexCoreManager.setStatusColor(0);
        }
    }
}

package com.aldemex.weexframe;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.shell.activity.MccStartActivity;
import com.aldemex.weex.shell.util.WeexInstallHelper;
import com.aldemex.weex.util.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/**
 * The start as Android runs it: WeexApplication, MainActivity, the start screen, then the start
 * page. This is also the README's start run: it prints each screen and the page it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsAssetsPageThenTheCachedCopy() throws Exception {
        assertEquals("com.aldemex.meetingpad.dis", RuntimeEnvironment.getApplication().getPackageName());

        WXPageActivity first = start();
        assertEquals("assets://assets/dist/index.js", first.getIntent().getDataString());
        assertTrue(PageTestSupport.pageText(first).contains("会议管理"));

        // The copy thread saves the version once the assets are in the cache.
        assertTrue("assets copied to the cache", PageTestSupport.waitFor(
                () -> WeexInstallHelper.getLastVersion(RuntimeEnvironment.getApplication()) != null, 10));
        // LogHelper, started through assets/moduleReflect, lets Logger write outside prod.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("拷贝 Assets")));

        WXPageActivity second = start();
        String cached = second.getIntent().getDataString();
        assertTrue(cached, cached.startsWith("storage://") && cached.endsWith("/app_weex/widget/YOUR_MCC_APP_ID/dist/index.js"));
        assertEquals(PageTestSupport.pageText(first), PageTestSupport.pageText(second));
    }

    @Test
    public void backDuringTheSplashStartsNoPage() {
        ActivityController<MccStartActivity> startScreen = Robolectric.buildActivity(MccStartActivity.class).setup();
        startScreen.get().onBackPressed();
        startScreen.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFailedCopyOfTheAssetsLeavesTheCacheToBeCopiedAgain() throws Exception {
        // A plain file where the app's folder should be: writing the copy fails.
        String dist = FileCache.getWeexFilePath(RuntimeEnvironment.getApplication(), "YOUR_MCC_APP_ID");
        File appDir = new File(dist).getParentFile();
        appDir.getParentFile().mkdirs();
        assertTrue(appDir.createNewFile());

        assertEquals("assets://assets/dist/index.js", start().getIntent().getDataString());
        // The copy thread's last step before init completes lists the (missing) copy.
        assertTrue(PageTestSupport.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("不存在：" + dist)), 10));
        assertNull(WeexInstallHelper.getLastVersion(RuntimeEnvironment.getApplication()));
    }

    /** Launcher, start screen with its splash time, then the page screen it opens. */
    private static WXPageActivity start() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + main.getClass().getSimpleName());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MccStartActivity startScreen = Robolectric.buildActivity(MccStartActivity.class, next).setup().get();
        System.out.println("screen: " + startScreen.getClass().getSimpleName());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(startScreen.isFinishing());
        Intent pageIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WXPageActivity page = Robolectric.buildActivity(WXPageActivity.class, pageIntent).setup().get();
        System.out.println("screen: " + page.getClass().getSimpleName() + " showing " + page.getIntent().getDataString());
        return page;
    }
}

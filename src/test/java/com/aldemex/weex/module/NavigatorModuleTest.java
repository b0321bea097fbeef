/*
 * Calls the "navigator" module through a page's Weex instance and checks what Robolectric records:
 * started intents, finishing state and result intents. The push and pop tests also follow
 * CLOSE_PAGE_COUNT, a result extra by which a closing page asks the pages beneath it to close as
 * well. pageAnsweredWith plays the page underneath receiving that result.
 */
package com.aldemex.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.PageTestSupport.RecordingCallback;
import com.aldemex.weex.activity.WXBaseActivity;
import com.aldemex.weex.activity.WXPageActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The "navigator" module as pages call it, and the CLOSE_PAGE_COUNT chain of WXBaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorModuleTest {

    private static final String PAGE = "assets://assets/dist/index.js";

    @Test
    public void pushOpensAPageAndCloseLevelClosesPagesThroughTheChain() {
        WXPageActivity page = PageTestSupport.openPage(PAGE);
        RecordingCallback callback = new RecordingCallback();
        PageTestSupport.instance(page).callModuleMethod("navigator", "push", "", callback);
        // An empty options string makes push answer WX_FAILED through the callback and open
        // nothing.
        assertEquals("WX_FAILED", callback.last());

        // closeLevel 3 asks for three pages to close: this one, and then two below it through the
        // chain.
        PageTestSupport.instance(page).callModuleMethod("navigator", "push", "{\"url\":\"" + PAGE + "\",\"closeLevel\":3}", callback);
        assertEquals("WX_SUCCESS", callback.last());
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        // The start uses the inside request code, the same code pageAnsweredWith uses, so the
        // result that comes back is handled as part of the close chain.
        assertEquals(WXBaseActivity.WEEX_INSIDE_REQUEST_CODE, opened.requestCode);
        assertEquals(PAGE, opened.intent.getDataString());
        // The push options, closeLevel included, are passed to the new page as its custom params.
        assertTrue(opened.intent.getStringExtra("WEEX_PAGE_CUSTOM_PARAMS_KEY").contains("closeLevel"));
        assertTrue(page.isFinishing());
        // The count in the result is closeLevel minus one, 3 - 1 = 2, because this page has
        // already taken its turn by finishing.
        assertEquals(2, shadowOf(page).getResultIntent().getIntExtra("CLOSE_PAGE_COUNT", 0));

        // The page below gets count 2: it passes 1 on and closes; the next gets 1 and closes with no result.
        WXPageActivity below = pageAnsweredWith(2);
        assertTrue(below.isFinishing());
        assertEquals(1, shadowOf(below).getResultIntent().getIntExtra("CLOSE_PAGE_COUNT", 0));
        WXPageActivity last = pageAnsweredWith(1);
        assertTrue(last.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(last).getResultCode());
    }

    /**
     * Opens a fresh page, starts a sub-page with the inside request code and answers it with the
     * given CLOSE_PAGE_COUNT, as if the page above had closed with that count.
     */
    private static WXPageActivity pageAnsweredWith(int count) {
        WXPageActivity page = PageTestSupport.openPage(PAGE);
        Intent request = new Intent(page, WXPageActivity.class);
        page.startActivityForResult(request, WXBaseActivity.WEEX_INSIDE_REQUEST_CODE);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("CLOSE_PAGE_COUNT", count));
        return page;
    }

    @Test
    public void popClosesWithAndWithoutCloseLevel() {
        WXPageActivity page = PageTestSupport.openPage(PAGE);
        RecordingCallback callback = new RecordingCallback();
        // Pop with null options finishes the page without setting a result, so the code stays
        // RESULT_CANCELED.
        PageTestSupport.instance(page).callModuleMethod("navigator", "pop", null, callback);
        assertEquals("WX_SUCCESS", callback.last());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        WXPageActivity other = PageTestSupport.openPage(PAGE);
        // closeLevel 4 gives count 3 in the result, one less as with push: the popped page is the
        // first of the four.
        PageTestSupport.instance(other).callModuleMethod("navigator", "pop", "{\"closeLevel\":4}", callback);
        assertTrue(other.isFinishing());
        assertEquals(3, shadowOf(other).getResultIntent().getIntExtra("CLOSE_PAGE_COUNT", 0));
    }

    @Test
    public void loadRootPageReplacesTheTaskWithAPageOrANativeScreen() {
        WXPageActivity page = PageTestSupport.openPage(PAGE);
        WXSDKInstance instance = PageTestSupport.instance(page);
        // weexPath opens a page with NEW_TASK and CLEAR_TASK, replacing the task; the start is
        // recorded on the application, not on the page.
        instance.callModuleMethod("navigator", "loadRootPage", "{\"weexPath\":\"" + PAGE + "\"}", new RecordingCallback());
        Intent root = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PAGE, root.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, root.getFlags());

        // nativeAction starts an intent with that action instead and passes the whole options JSON
        // along as custom params.
        instance.callModuleMethod("navigator", "loadRootPage", "{\"nativeAction\":\"com.aldemex.HOME\"}", new RecordingCallback());
        Intent nativeRoot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.aldemex.HOME", nativeRoot.getAction());
        assertEquals("{\"nativeAction\":\"com.aldemex.HOME\"}", nativeRoot.getStringExtra("WEEX_PAGE_CUSTOM_PARAMS_KEY"));
        // Neither call finishes the calling page itself; the task is replaced through the intent
        // flags.
        assertFalse(page.isFinishing());
    }
}

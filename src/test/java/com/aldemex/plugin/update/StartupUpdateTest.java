package com.aldemex.plugin.update;

import static com.aldemex.weex.PageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.aldemex.plugin.update.db.UpdateLocalDao;
import com.aldemex.updateserver.UpdateRelease;
import com.aldemex.weex.PageTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update thread that MccProjectManager.init starts (10 s after the start, once the
 * start page is ready) finds a newer Weex package and downloads it silently; it is to be
 * installed at the next start, and that start shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupUpdateTest extends UpdateTestBase {

    @Test
    public void startUpThreadDownloadsAndTheNextStartInstallsAndShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String v102 = weexZip("a.zip", "v102");
        UpdateRelease release = server.addRelease(APP, "prod", "1.0.2", "1", "a.zip");
        release.method = 1;
        release.completeTrigger = 2;

        assertTrue(PageTestSupport.pageText(nextStart()).contains("会议管理"));
        assertTrue("downloaded by the update thread, not installed",
                waitFor(() -> !new UpdateLocalDao(app).queryInstallableInfo().isEmpty(), 30));
        assertEquals(v102, PageTestSupport.pageText(nextStart()));
    }
}

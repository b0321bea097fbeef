/*
 * These tests drive the update module the way a page script does, through a Weex page instance's
 * callModuleMethod, against the local update server that UpdateTestBase starts. Each test first
 * registers releases on the server by app id, channel, version, type and package file. It then
 * calls initUpdate with a current version and an isDefine flag, and asserts on callback replies,
 * installed files, started intents or the URL the next start opens. Module replies arrive
 * asynchronously, so the helpers poll with waitFor, which turns the main looper between checks.
 * The shared MccProjectManager singleton's isUseDefaultUpdate flag is switched off before each
 * test and back on after it.
 */
package com.aldemex.plugin.update;

import static com.aldemex.weex.PageTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aldemex.plugin.update.download.MccDownloadExecutor;
import com.aldemex.plugin.update.entry.MCCUpdateBuilder;
import com.aldemex.plugin.update.manager.UpdateTools;
import com.aldemex.plugin.update.module.UpdateLocalInfo;
import com.aldemex.plugin.update.net.FileCallback;
import com.aldemex.plugin.update.ui.CheckVersionDialog;
import com.aldemex.plugin.update.util.MCCUpdateUtils;
import com.aldemex.plugin.update.util.UDIDTools;
import com.aldemex.plugin.update.util.UpdateFileCache;
import com.aldemex.updateserver.UpdateServer;
import com.aldemex.updateserver.UpdateRelease;
import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.PageTestSupport.RecordingCallback;
import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.shell.MccProjectManager;
import com.aldemex.weex.shell.util.WeexInstallHelper;
import com.aldemex.weex.util.FileCache;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * The update module as a page calls it, against the stand-in update server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest extends UpdateTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Update threads of earlier tests' apps would take over the shared install callback. */
    @Before
    public void quietStartUpChecks() {
        // The flag is set on the singleton instance, which outlives the test, so the value would
        // carry into later tests without the @After below.
        ReflectionHelpers.setField(MccProjectManager.getInstance(), "isUseDefaultUpdate", false);
    }

    @After
    public void restoreStartUpChecks() {
        // Restoring true matters for StartupUpdateTest, which relies on the update thread that
        // init starts.
        ReflectionHelpers.setField(MccProjectManager.getInstance(), "isUseDefaultUpdate", true);
    }

    /**
     * Uses a fresh callback and waits up to 10 s for the first reply, which it casts to
     * JSResponseInfo; a reply of another type would throw ClassCastException here.
     */
    private static JSResponseInfo check(WXSDKInstance page) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        page.callModuleMethod(MODULE, "checkVersion", callback);
        assertTrue(waitFor(() -> callback.last() != null, 10));
        return (JSResponseInfo) callback.last();
    }

    /**
     * Waits for the reply whose msg equals the expected text, not just any reply, because progress
     * replies come through the same callback first. The caller's callback keeps every reply so
     * that progress can be checked afterwards.
     */
    private static JSResponseInfo upgrade(WXSDKInstance page, RecordingCallback callback, String msg) throws Exception {
        page.callModuleMethod(MODULE, "performVersionUpgrade", callback);
        assertTrue(waitFor(() -> callback.last() != null && msg.equals(((JSResponseInfo) callback.last()).msg), 10));
        return (JSResponseInfo) callback.last();
    }

    /**
     * Files.readAllBytes throws when nothing is installed yet, and waitFor passes that exception
     * on rather than retrying.
     */
    private String installedIndex() throws Exception {
        return new String(Files.readAllBytes(new File(FileCache.getWeexFilePath(app, APP), "index.js").toPath()), "UTF-8");
    }

    @Test
    public void customCheckGivesTheNewestReleaseOrNoUpgrade() throws Exception {
        weexZip("a.zip", "a");
        server.addRelease(APP, "prod", "1.0.2", "1", "a.zip");
        server.addRelease(APP, "prod", "1.0.3", "1", "a.zip").method = 3;
        // The test-channel 1.0.9 and the other app's 2.0.0 are both higher but must be ignored, so
        // getting 1.0.3 shows that the check filters by app and channel.
        server.addRelease(APP, "test", "1.0.9", "1", "a.zip");
        server.addRelease("OTHER", "prod", "2.0.0", "1", "a.zip");
        WXSDKInstance page = page();

        initUpdate(page, "1.0.1", true);
        JSONObject info = check(page).data;
        assertEquals("1.0.3", info.get("version"));
        assertEquals(3, info.get("method"));
        // The MD5 and size are computed from the served file itself, so the reply must describe
        // the actual package.
        assertEquals(MCCUpdateUtils.getFileMD5(new File(folder.getRoot(), "a.zip")), info.get("pkgMD5"));
        assertEquals(new File(folder.getRoot(), "a.zip").length(), info.get("pkgFileSize"));
        assertEquals(server.getDomain() + "packages/a.zip", info.get("appUrl"));

        initUpdate(page, "1.0.3", true);
        // At the newest version the reply carries this message instead of release data.
        assertEquals("无需升级", check(page).msg);
    }

    @Test
    public void defaultCheckPromptsWithTheDialogOrDownloadsSilently() throws Exception {
        String v102 = weexZip("a.zip", "v102");
        server.addRelease(APP, "prod", "1.0.2", "1", "a.zip");
        WXSDKInstance page = page();
        initUpdate(page, "1.0.1", false);
        assertEquals("1.0.2", check(page).data.get("version"));
        // With isDefine false the check still replies with data, but it also starts
        // CheckVersionDialog. Robolectric only records that start, so the intent is taken from the
        // shadow application.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckVersionDialog.class.getName(), prompt.getComponent().getClassName());

        // The dialog activity is built from the recorded intent, since it was never actually
        // launched.
        CheckVersionDialog dialog = Robolectric.buildActivity(CheckVersionDialog.class, prompt).setup().get();
        assertEquals("发现新版本 1.0.2", ((TextView) dialog.findViewById(R.id.update_title_tv)).getText().toString());
        byte[] good = Files.readAllBytes(new File(folder.getRoot(), "a.zip").toPath());
        // The good bytes are kept, and the served package is replaced with 3 bytes so that the
        // first download fails.
        Files.write(new File(folder.getRoot(), "a.zip").toPath(), new byte[]{1, 2, 3});
        dialog.findViewById(R.id.update_now_btn).performClick();
        TextView progress = dialog.findViewById(R.id.update_progress_tv);
        // After the failure the button becomes enabled again and the progress text shows the retry
        // message.
        assertTrue("a failed download lets the user try again",
                waitFor(() -> dialog.findViewById(R.id.update_now_btn).isEnabled(), 10));
        assertEquals("下载失败，请重试", progress.getText().toString());
        Files.write(new File(folder.getRoot(), "a.zip").toPath(), good);
        // The package is restored, so the second click downloads and installs it, and the dialog
        // then finishes itself.
        dialog.findViewById(R.id.update_now_btn).performClick();
        assertTrue(waitFor(dialog::isFinishing, 10));
        assertEquals(v102, installedIndex());

        String v103 = weexZip("b.zip", "v103");
        UpdateRelease silent = server.addRelease(APP, "prod", "1.0.3", "1", "b.zip");
        // With method 1, the check at 1.0.2 installs 1.0.3 without any prompt. The next started
        // activity may be null or some activity other than the dialog.
        silent.method = 1;
        initUpdate(page, "1.0.2", false);
        assertEquals("1.0.3", check(page).data.get("version"));
        assertTrue(waitFor(() -> installedIndex().equals(v103), 10));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("no prompt", next == null || !next.getComponent().getClassName().equals(CheckVersionDialog.class.getName()));
    }

    @Test
    public void versionListsByListRangeAndAfter() throws Exception {
        weexZip("a.zip", "a");
        // 1.0.10 is included to show that versions compare part by part as numbers: it lies above
        // 1.0.3 and below 1.1.0.
        for (String v : new String[]{"1.0.2", "1.1.0", "2.0.0", "1.0.10"}) {
            server.addRelease(APP, "prod", v, "1", "a.zip");
        }
        server.addRelease("OTHER", "prod", "1.5.0", "1", "a.zip");
        WXSDKInstance page = page();
        initUpdate(page, "1.0.1", true);
        // 9.9.9 has no release and the other app's 1.5.0 is excluded, which leaves [1.0.2, 2.0.0].
        assertEquals("[1.0.2, 2.0.0]", versions(page, "getSpecificVersionInfoList", "{\"versions\":[\"1.0.2\",\"2.0.0\",\"9.9.9\"]}"));
        // The range includes the end version 1.1.0 and excludes 1.0.2, which lies below the begin
        // version. Results come back ordered by version value, so 1.0.10 precedes 1.1.0.
        assertEquals("[1.0.10, 1.1.0]", versions(page, "getIntervalVersionInfoList", "{\"beginVersion\":\"1.0.3\",\"endVersion\":\"1.1.0\"}"));
        // The given version, 1.0.10, is not part of the result.
        assertEquals("[1.1.0, 2.0.0]", versions(page, "getAfterVersionInfoList", "{\"version\":\"1.0.10\"}"));
    }

    /**
     * For these methods the reply is a plain JSONObject with code 0 and no "ret" key. The helper
     * returns each data item's version as a list string such as "[1.0.2, 2.0.0]".
     */
    private static String versions(WXSDKInstance page, String method, String query) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        page.callModuleMethod(MODULE, method, query, callback);
        assertTrue(waitFor(() -> callback.last() != null, 10));
        JSONObject reply = (JSONObject) callback.last();
        assertEquals(0, reply.get("code"));
        assertFalse(reply.containsKey("ret"));
        return reply.getJSONArray("data").stream().map(o -> ((JSONObject) o).getString("version")).collect(Collectors.toList()).toString();
    }

    @Test
    public void performVersionUpgradeOfAWeexZipReportsProgressInstallsAndTheNextStartShowsIt() throws Exception {
        String v102 = weexZip("a.zip", "v102");
        server.addRelease(APP, "prod", "1.0.2", "1", "a.zip");
        WXSDKInstance page = page();
        initUpdate(page, "1.0.1", true);
        check(page);

        RecordingCallback callback = new RecordingCallback();
        assertEquals(0, upgrade(page, callback, "安装成功").code);
        // At least one progress reply must reach 100.
        assertTrue("progress reached the page", callback.values.stream()
                .anyMatch(v -> ((JSResponseInfo) v).data.getIntValue("progress") == 100));
        assertEquals(v102, installedIndex());
        assertEquals("1.0.2", WeexInstallHelper.getLastVersion(app));
        // Polled because the zip is removed after the success reply has been sent.
        assertTrue("the installed zip is removed", waitFor(() -> new File(UpdateFileCache.getAppPackageDownloadDir(app))
                .list((dir, name) -> name.endsWith(".zip")).length == 0, 10));

        WXPageActivity next = nextStart();
        // The next start loads the installed bundle from storage instead of from the assets.
        assertEquals("storage://" + FileCache.getWeexFilePath(app, APP) + "/index.js", next.getIntent().getDataString());
        assertEquals(v102, PageTestSupport.pageText(next));
    }

    @Test
    public void aZipThatFailsToUnzipIsReportedAndNotTakenAsInstalled() throws Exception {
        weexZip("c.zip", "v102");
        File zip = new File(folder.getRoot(), "c.zip");
        byte[] whole = Files.readAllBytes(zip.toPath());
        // Cutting the package to half its length makes the unzip fail.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        server.addRelease(APP, "prod", "1.0.2", "1", "c.zip");
        WXSDKInstance page = page();
        initUpdate(page, "1.0.1", true);
        check(page);
        assertEquals(1, upgrade(page, new RecordingCallback(), "下载或MD5校验失败").code);
        // No last version is recorded, so nothing counts as installed.
        assertNull(WeexInstallHelper.getLastVersion(app));

        // The same package waiting for the next start: that start keeps to the assets.
        UpdateLocalInfo waiting = new UpdateLocalInfo();
        waiting.setNewVersion("1.0.2");
        waiting.setLocalPath(zip.getPath());
        waiting.setWidgetInstallPath(FileCache.getWeexFilePath(app, APP));
        waiting.setDownloadStatus(2);
        waiting.setPkgType(2);
        // With this record pointing at the broken zip, the next start must still open the bundled
        // assets page.
        UpdateTools.saveUpdateLocalInfo(app, waiting);
        assertEquals("assets://assets/dist/index.js", nextStart().getIntent().getDataString());
    }

    @Test
    public void aDownloadOfUnknownSizeResumesFromThePartKept() throws Exception {
        weexZip("a.zip", "a");
        byte[] whole = Files.readAllBytes(new File(folder.getRoot(), "a.zip").toPath());
        File part = folder.newFile("part.zip");
        // The target starts with the package's first 1000 bytes. The result must equal the whole
        // package, so those bytes must not be duplicated.
        Files.write(part.toPath(), Arrays.copyOf(whole, 1000));
        // onSuccess may run on another thread, which the AtomicBoolean allows for.
        AtomicBoolean done = new AtomicBoolean();
        MccDownloadExecutor.getInstance().addDownloadFile(true, server.getDomain() + "packages/a.zip", 0, part.getPath(), new FileCallback() {
            public void beforeDownload() { }
            public void onStart() { }
            public void onSuccess(okhttp3.Response response) { done.set(true); }
            public boolean onError(int tag, int retryCount, Exception e) { return false; }
            public void downloadProgress(long currentSize, long totalSize) { }
        });
        assertTrue(waitFor(done::get, 10));
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void releaseServerIsReachedOverHttpsAndVersionsOfOtherLengthsCompareByValue() throws Exception {
        // With the property cleared, the server URL the builder reports must start with https.
        System.clearProperty(UpdateServer.DOMAIN_PROPERTY);
        initUpdate(page(), "1.0.1", true);
        assertTrue(MCCUpdateBuilder.getBuilder().build().getServerUrl().startsWith("https://"));

        // Missing trailing parts weigh nothing: "1.1" is above "1.0.5" because its second part 1
        // exceeds 0, and "1.0" equals "1.0.0".
        assertEquals(1, MCCUpdateUtils.compareVersion("1.1", "1.0.5"));
        assertEquals(-1, MCCUpdateUtils.compareVersion("1.0.5", "1.1"));
        assertEquals(0, MCCUpdateUtils.compareVersion("1.0", "1.0.0"));
    }

    @Test
    public void apkGoesToTheInstallerAndAWrongMd5FailsTheDownload() throws Exception {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath()); // gives getObbDir()
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), new byte[4096]);
        // A 4096-byte file of zeros is served as a type "0" release.
        server.addRelease(APP, "prod", "1.0.5", "0", "app.apk");
        WXSDKInstance page = page();
        initUpdate(page, "1.0.1", true);
        check(page);
        upgrade(page, new RecordingCallback(), "安装成功");
        // The apk is handed off through an ACTION_VIEW intent with the package-archive MIME type
        // and a content URI under update_obb.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().toString(), installer.getData().toString()
                .startsWith("content://com.aldemex.meetingpad.dis.mcc.update.provider/update_obb/"));

        weexZip("b.zip", "v106");
        server.addRelease(APP, "prod", "1.0.6", "1", "b.zip");
        check(page);
        // b.zip is corrupted after the check, so its download fails and the local record for 1.0.6
        // gets download status -1.
        Files.write(new File(folder.getRoot(), "b.zip").toPath(), new byte[]{1, 2, 3});
        JSResponseInfo failed = upgrade(page, new RecordingCallback(), "下载或MD5校验失败");
        assertEquals(1, failed.code);
        assertEquals(-1, UpdateTools.getUpdateLocalInfo(app, "1.0.6").getDownloadStatus());
    }

    @Test
    public void reportAppInfoSendsUdidAliasAndTags() throws Exception {
        WXSDKInstance page = page();
        initUpdate(page, "1.0.1", true);
        RecordingCallback callback = new RecordingCallback();
        // The tags array [1,2] is stored on the server as "1,2", keyed by the device id computed
        // for this app. The reply's data must equal what the server keeps.
        page.callModuleMethod(MODULE, "reportAppInfo", "{\"alias\":\"room-1\",\"tags\":[1,2]}", callback);
        assertTrue(waitFor(() -> callback.last() != null, 10));
        JSONObject reply = (JSONObject) callback.last();
        assertEquals(0, reply.get("code"));
        String udid = UDIDTools.getCustomDevicesId(app, APP);
        JSONObject kept = server.getGrayTags(udid);
        assertEquals("1,2", kept.getString("tags"));
        assertEquals("room-1", kept.getString("alias"));
        assertEquals(kept, reply.getJSONObject("data"));
    }
}

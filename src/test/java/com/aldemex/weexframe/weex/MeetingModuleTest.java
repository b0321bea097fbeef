/*
 * Calls the "meetingModule" module through a page's instance. The device-id test grants storage,
 * deletes the internal copy of the id, and checks that the same id comes back and the internal
 * file is written again. The permission test checks that the module requests
 * PermissionManager.STORAGE_PERMISSIONS only while they are not granted.
 */
package com.aldemex.weexframe.weex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.PageTestSupport.RecordingCallback;
import com.aldemex.weex.activity.WXPageActivity;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solmera.plugin.QR.PermissionManager;

import java.io.File;

/**
 * The "meetingModule" module: the device id kept in two copies, and the storage permission check.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingModuleTest {

    @Test
    public void deviceIdStaysTheSameAndComesBackFromTheExternalCopy() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, so the module can keep and read the copy of the id outside the app's
        // files folder.
        shadowOf(app).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        WXSDKInstance instance = PageTestSupport.instance(PageTestSupport.openPage("assets://assets/dist/index.js"));

        String id = deviceId(instance);
        // 36 characters is the length of a UUID's string form with hyphens.
        assertEquals(36, id.length());
        assertEquals(id, deviceId(instance));

        // The internal copy under the files folder; once it is deleted, the next call gets the id
        // from the other copy and writes this file again.
        File inner = new File(app.getFilesDir(), "data/.device/.73984dab79d545678a3b2cd717db0bea");
        assertTrue(inner.delete());
        assertEquals(id, deviceId(instance));
        assertEquals(id, MeetingModule.readFile2String(inner));
    }

    /**
     * Reads the callback's JSON answer: code 0 means success, and the id sits in data.deviceId.
     */
    private static String deviceId(WXSDKInstance instance) {
        RecordingCallback callback = new RecordingCallback();
        instance.callModuleMethod("meetingModule", "getDeviceId", callback);
        JSONObject result = (JSONObject) callback.last();
        assertEquals(0, result.getIntValue("code"));
        return result.getJSONObject("data").getString("deviceId");
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenMissing() {
        WXPageActivity page = PageTestSupport.openPage("assets://assets/dist/index.js");
        PageTestSupport.instance(page).callModuleMethod("meetingModule", "checkSDCardPermission");
        // With nothing granted, the page records a request for exactly the storage permissions.
        assertArrayEquals(PermissionManager.STORAGE_PERMISSIONS, shadowOf(page).getLastRequestedPermission().requestedPermissions);

        WXPageActivity granted = PageTestSupport.openPage("assets://assets/dist/index.js");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        PageTestSupport.instance(granted).callModuleMethod("meetingModule", "checkSDCardPermission");
        // After the grant, no request is made; a fresh page is used so the earlier page's request
        // can't be mistaken for a new one.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}

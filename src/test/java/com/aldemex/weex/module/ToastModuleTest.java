/*
 * Calls the "toast" module from a page's instance and checks the toasts, dialogs and logs that
 * Robolectric records. On a WXBaseActivity host, typed messages show one dialog at a time, and
 * each new one closes the one before. A timed message closes itself after the given seconds, and
 * close dismisses whichever dialog is current. A host that isn't such an activity gets a plain
 * toast.
 */
package com.aldemex.weex.module;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.activity.WXPageActivity;
import com.aldemex.weex.core.R;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The "toast" module: plain toasts and the typed toast dialog of a WXBaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ToastModuleTest {

    @Test
    public void typedDialogsShowTheirIconCloseThemselvesAndOnClose() {
        WXPageActivity page = PageTestSupport.openPage("assets://assets/dist/index.js");
        WXSDKInstance instance = PageTestSupport.instance(page);

        instance.callModuleMethod("toast", "showToastMessage", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // 1.5 is a time in seconds: idling the main looper for 1600 ms, just past 1500, lets the
        // dialog's delayed close run.
        instance.callModuleMethod("toast", "showSuccessMessage", "saved", 1.5);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        assertEquals("saved", ((TextView) success.findViewById(R.id.dialog_msg)).getText().toString());
        ImageView icon = success.findViewById(R.id.dialog_type);
        // Robolectric records the resource id a drawable was created from, and that id identifies
        // the success icon.
        assertEquals(R.mipmap.weex_core_success, shadowOf(icon.getDrawable()).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse("closes itself after its time", success.isShowing());

        // With a null second argument the message is plain, and the icon view is hidden.
        instance.callModuleMethod("toast", "showMessage", "plain", null);
        Dialog plain = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, plain.findViewById(R.id.dialog_type).getVisibility());

        instance.callModuleMethod("toast", "showLoadingMessage", "wait");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse("a new message closes the one before", plain.isShowing());
        // The loading icon is an AnimationDrawable that is already running once the dialog is
        // showing.
        assertTrue(((AnimationDrawable) ((ImageView) loading.findViewById(R.id.dialog_type)).getDrawable()).isRunning());
        instance.callModuleMethod("toast", "close");
        assertFalse(loading.isShowing());
    }

    @Test
    public void closeAfterAReplacedDialogClosesTheOneShown() {
        WXSDKInstance instance = PageTestSupport.instance(PageTestSupport.openPage("assets://assets/dist/index.js"));
        instance.callModuleMethod("toast", "showLoadingMessage", "加载中");
        shadowOf(getMainLooper()).idle();
        instance.callModuleMethod("toast", "showErrorMessage", "失败", 2);
        Dialog error = ShadowDialog.getLatestDialog();
        // The loading dialog's cancel is delivered here, after the error dialog replaced it.
        shadowOf(getMainLooper()).idle();
        // Even after the replaced loading dialog's cancel has run, close still dismisses the error
        // dialog shown now.
        instance.callModuleMethod("toast", "close");
        assertFalse(error.isShowing());
    }

    @Test
    public void outlogWritesThePageMessage() {
        WXSDKInstance instance = PageTestSupport.instance(PageTestSupport.openPage("assets://assets/dist/index.js"));
        // The tag is matched by its ending, so any prefix the logger adds to it is accepted.
        instance.callModuleMethod("toast", "outlog", "议程已更新");
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.tag.endsWith("weex_dubug") && log.msg.contains("议程已更新")));
    }

    @Test
    public void aHostThatIsNoWeexActivityGetsAToast() {
        // An instance built on the Application has no activity host, so the typed message becomes
        // a toast and no dialog is created.
        WXSDKInstance instance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        instance.callModuleMethod("toast", "showErrorMessage", "failed", 2);
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

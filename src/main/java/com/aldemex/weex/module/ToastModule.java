/*
 * Exposes toast and status-dialog calls to Weex scripts, all run on the UI thread. Dialog variants
 * first close any open dialog, then show a typed one through the hosting WXBaseActivity, falling
 * back to a plain short Toast when the page runs in another context.
 */
package com.aldemex.weex.module;

import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.aldemex.weex.activity.WXBaseActivity;
import com.aldemex.weex.dialog.ToastCustomDialog;

public class ToastModule extends WXModule {

    @JSMethod(uiThread = true)
    public void outlog(String msg) {
        if(msg == null) {
            msg = "msg is null";
        }
        // Logs under a fixed tag; a null message is replaced so the logger always receives text.
        Logger.t("weex_dubug").i(msg);
    }

    @JSMethod(uiThread = true)
    public void showToastMessage(String msg) {
        // Null becomes an empty string before reaching Toast.
        Toast.makeText(mWXSDKInstance.getContext(), msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
    }


    @JSMethod(uiThread = true)
    public void showMessage(String message, Float time) {
        // Each show call closes the current dialog before opening its own.
        clear();
        display(message, ToastCustomDialog.DIALOG_TYPE_NORMAL, initDisplayTime(time));
    }

    @JSMethod(uiThread = true)
    public void showLoadingMessage(String message) {
        clear();
        // Loading dialogs take a fixed 30.0 display time instead of a caller value.
        display(message, ToastCustomDialog.DIALOG_TYPE_LOAD, 30.0F);
    }

    @JSMethod(uiThread = true)
    public void showSuccessMessage(String message, Float time) {
        clear();
        display(message, ToastCustomDialog.DIALOG_TYPE_SUCCESS, initDisplayTime(time));
    }

    @JSMethod(uiThread = true)
    public void showErrorMessage(String message, Float time) {
        clear();
        display(message, ToastCustomDialog.DIALOG_TYPE_ERROR, initDisplayTime(time));
    }

    @JSMethod(uiThread = true)
    public void showAlertMessage(String message, Float time) {
        clear();
        display(message, ToastCustomDialog.DIALOG_TYPE_ALERT, initDisplayTime(time));
    }

    @JSMethod(uiThread = true)
    public void close() {
        clear();
    }

    /**
     * 显示dialog
     */
    private void display(String message, int type, float displayTime) {
        if (mWXSDKInstance.getContext() instanceof WXBaseActivity) {
        	// Errors from the activity's dialog are printed and swallowed, so the script gets no
        	// sign of failure.
        	try{
        		((WXBaseActivity) mWXSDKInstance.getContext()).openToastDialog(message, type, displayTime);
        	}catch (Exception e){
        		e.printStackTrace();
        	}
        } else {
        	
            // Outside WXBaseActivity the dialog type and display time are ignored.
            Toast.makeText(mWXSDKInstance.getContext(), message == null ? "" : message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 关闭Dialog
     */
    private void clear() {
        if (mWXSDKInstance.getContext() instanceof WXBaseActivity) {
            ((WXBaseActivity) mWXSDKInstance.getContext()).closeToastDialog("H5");
        }
    }


    /**
     * 控制显示时间
     */
    private float initDisplayTime(Float time) {
        // Null or zero falls back to 2.0; any other value, negatives included, passes through, so
        // 3.5 stays 3.5.
        if (time == null || time == 0) {
            return 2.0F;
        } else {
            return time;
        }
    }
}

/*
 * Base activity that keeps at most one timed toast dialog open and builds a key/value result for
 * the page that opened it. openToastDialog closes any current toast before it shows a new one, and
 * pause, finish and destroy each close the toast as well. Values from setBackResult, or extras
 * merged in from a child page opened with request code 995, reach the caller only when
 * setResultData runs, because finish does not call it. A close-page count returned by a child lets
 * a chain of pages finish one after another.
 */
package com.aldemex.weex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.aldemex.weex.dialog.ToastCustomDialog;
import com.aldemex.weex.dialog.ToastCustomUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class WXBaseActivity extends AppCompatActivity {

    /**
     * 返回值中表示需要连续关闭的页面数量的key
     */
    public static final String WEEX_INSIDE_CLOSE_PAGE_COUNT = "CLOSE_PAGE_COUNT";

    /**
     * 内部页面跳转使用的请求码
     */
    public static final int WEEX_INSIDE_REQUEST_CODE = 995;

    /**
     * The toast currently shown, or null once it has been closed here or has cancelled itself on
     * its timer.
     */
    private ToastCustomDialog toastCustomDialog;

    /**
     * Created lazily and never cleared, so entries from setBackResult calls and from child results
     * accumulate, and a later value for a key replaces the earlier one.
     */
    private Map<String, Object> backResult;

    public void openToastDialog(final String msg, final int dialogType, final float displayTime) {
        closeToastDialog("openToastDialog");
        toastCustomDialog = ToastCustomUtils.showCustomToast(this, msg, dialogType, displayTime);
        toastCustomDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clears the field when the dialog it holds is cancelled (by its own timer), so a
                // later close does not touch a stale dialog. A replaced dialog's cancel arrives
                // later through the looper and leaves the newer dialog in the field.
                if (toastCustomDialog == dialog) {
                    toastCustomDialog = null;
                }
            }
        });
    }

    public void closeToastDialog(final String type) {
        if (toastCustomDialog != null) {
            toastCustomDialog.cancel();
            toastCustomDialog = null;
        }
    }

    @Override
    protected void onPause() {
        closeToastDialog("onPause");
        super.onPause();
    }

    @Override
    public void finish() {
        // The close must come before super.finish: the dialog's cancel does nothing once the host
        // activity reports it is finishing.
        closeToastDialog("finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        closeToastDialog("onDestroy");
        super.onDestroy();
    }

    /**
     * 设置默认回退的返回值
     *
     * @param value 只支持基本类型和String
     */
    public void setBackResult(String key, Object value) {
        if (null == backResult) {
            backResult = new HashMap<>(1);
        }
        backResult.put(key, value);
    }

    /**
     * Copies only String, Integer, Boolean, Double and BigDecimal values, the last converted to
     * double; null values and other types such as Long are skipped. With no entries, no result is
     * set at all.
     */
    public void setResultData() {
        if (null != backResult && backResult.size() > 0) {
            Intent data = new Intent();
            Set<String> backKeys = backResult.keySet();
            for (String key : backKeys) {
                Object o = backResult.get(key);
                if (null == o) {
                    continue;
                }
                if (o instanceof String) {
                    data.putExtra(key, (String) o);
                } else if (o instanceof Integer) {
                    data.putExtra(key, ((Integer) o).intValue());
                } else if (o instanceof Boolean) {
                    data.putExtra(key, ((Boolean) o).booleanValue());
                } else if (o instanceof Double) {
                    data.putExtra(key, ((Double) o).doubleValue());
                } else if (o instanceof BigDecimal) {
                    data.putExtra(key, ((BigDecimal) o).doubleValue());
                }
            }
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WEEX_INSIDE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null || data.getExtras() == null) {
                return;
            }
            Bundle bundle = data.getExtras();
            Set<String> keys = bundle.keySet();
            // Example with a child returning a count of 3: this page stores 2, sets its result and
            // finishes; its parent receives 2, stores 1 and finishes; the next page receives 1,
            // stores nothing and finishes without setting a result, so three pages close.
            int closePageCount = 0;
            for (String key : keys) {
                if (null == backResult) {
                    backResult = new HashMap<>(keys.size());
                }
                if (WEEX_INSIDE_CLOSE_PAGE_COUNT.equals(key)) {
                    closePageCount = bundle.getInt(key);
                    if (closePageCount > 1) {
                        backResult.put(key, closePageCount - 1);
                    }
                } else {
                    // Other extras are kept so they travel further up the chain whenever
                    // setResultData runs.
                    backResult.put(key, bundle.get(key));
                }
            }
            if (closePageCount > 0) {
                if (closePageCount > 1) {
                    setResultData();
                }
                finish();
            }

        }
    }
}

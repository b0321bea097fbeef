/*
 * Non-cancelable dialog that shows an optional icon and a message, then closes itself after
 * displayTime milliseconds, 2500 by default. showDialog(int, String) picks the icon, starts its
 * animation for the loading type, and shows the dialog only while the host activity is neither
 * finishing nor destroyed. It then schedules a delayed message whose handler calls cancel. The
 * public show() does nothing, so showDialog(int, String) is the only way to display it.
 */
package com.aldemex.weex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldemex.weex.core.R;

import java.lang.ref.WeakReference;

public class ToastCustomDialog extends Dialog {

  public static final int DIALOG_TYPE_NORMAL = 0;

  public static final int DIALOG_TYPE_ALERT = 1;

  public static final int DIALOG_TYPE_SUCCESS = 2;

  public static final int DIALOG_TYPE_ERROR = 3;

  public static final int DIALOG_TYPE_LOAD = 4;

  /**
   * Holds the dialog only weakly, so a pending delayed message does not keep the dialog or its
   * activity reachable; if the dialog has been collected, the message is ignored.
   */
  private static class MyHandler extends Handler {

    private WeakReference<ToastCustomDialog> dialogWeakReference;

    MyHandler(ToastCustomDialog dialog) {
      dialogWeakReference = new WeakReference<>(dialog);
    }

    @Override public void handleMessage(Message msg) {
      ToastCustomDialog dialog = dialogWeakReference.get();
      if (dialog != null) {
        dialog.handleMessage(msg);
      }
    }
  }

  private TextView contentTextView;

  private ImageView imageView;

  private final int DEFAULT_DISPLAY_TIME = 2500;

  private int displayTime = DEFAULT_DISPLAY_TIME;

  private Activity activity;

  private Handler mHandler = null;

  public ToastCustomDialog(@NonNull Activity activity, int themeResId) {
    super(activity, themeResId);
    this.activity = activity;
    initView();
    // Back presses and outside touches do not dismiss the dialog; only the timer or an explicit
    // cancel does.
    setCancelable(false);
    // The no-argument Handler constructor binds to the looper of the constructing thread, so the
    // dialog has to be created on a looper thread.
    mHandler = new MyHandler(this);
  }

  private void initView() {
    setContentView(R.layout.weex_core_toast_dialog);
    imageView = findViewById(R.id.dialog_type);
    contentTextView = findViewById(R.id.dialog_msg);
  }

  /**
   * Example: 1.5 seconds gives 1500 ms. Zero or negative values keep the current time, the 2500 ms
   * default on a new dialog.
   */
  public void setDisplayTime(float timeSecond) {
    if (timeSecond > 0) {
      displayTime = (int) (timeSecond * 1000);
    }
  }

  public void showDialog(int type, String msg) {
    int resId;
    switch (type) {
      case DIALOG_TYPE_NORMAL:
        resId = 0;
        break;
      case DIALOG_TYPE_ALERT:
        resId = R.mipmap.weex_core_alert;
        break;
      case DIALOG_TYPE_SUCCESS:
        resId = R.mipmap.weex_core_success;
        break;
      case DIALOG_TYPE_ERROR:
        resId = R.mipmap.weex_core_error;
        break;
      case DIALOG_TYPE_LOAD:
        resId = R.drawable.weex_core_loading;
        break;
      default:
        resId = 0;
        break;
    }

    // Type NORMAL and any unknown type hide the icon; the other types leave it as laid out.
    if (resId == 0) {
      imageView.setVisibility(View.GONE);
    } else {
      if (type == DIALOG_TYPE_LOAD) {
        imageView.setImageResource(resId);
        final Drawable drawable = imageView.getDrawable();
        Animatable animatable = (Animatable) drawable;
        animatable.start();
      } else {
        imageView.setImageResource(resId);
      }
    }
    contentTextView.setText(msg == null ? "" : msg);
    getWindow().setBackgroundDrawableResource(R.drawable.weex_core_toast_dialog_bg);
    showDialog();
  }

  // Showing goes through showDialog(int, String) only
  @Override @Deprecated public void show() {

  }

  private void showDialog() {
    // A dialog created with a theme wraps its context in a theme wrapper, so the base context is
    // the activity that was passed in.
    final Context context = ((ContextWrapper) getContext()).getBaseContext();
    if (context instanceof Activity) {
      if ((!((Activity) context).isFinishing()) && !((Activity) context).isDestroyed()) {
        super.show();
        mHandler.sendEmptyMessageDelayed(0, displayTime);
      }
    } else {
        super.show();
        mHandler.sendEmptyMessageDelayed(0, displayTime);
    }
  }

  @Override public void cancel() {
    // Returns early for a dialog that was never shown or is already closed, so a timer firing
    // after a manual close has no effect.
    if (!isShowing()) {
      return;
    }
    final Context context = ((ContextWrapper) getContext()).getBaseContext();
    if (context instanceof Activity) {
      if ((!((Activity) context).isFinishing()) && !((Activity) context).isDestroyed()) {
        super.cancel();
      }
    } else {
      super.cancel();
    }
  }

  private void handleMessage(Message msg) {
    cancel();
  }
}

package com.aldemex.weex.dialog;

import android.app.Activity;

import com.aldemex.weex.core.R;

public final class ToastCustomUtils {

  /**
   * 以默认展示时长显示自定义Toast
   *
   * @param activity   必须当前Activity的Context，否则显示不出来
   * @param msg        需要显示的内容
   * @param dialogType 显示的类型
   */
  public static void showSystemToast(Activity activity, String msg, int dialogType) {
    // -1 seconds is ignored by setDisplayTime, so the 2500 ms default applies. The dialog is not
    // returned and cannot be closed early.
    showCustomToast(activity, msg, dialogType, -1f);
  }

  public static ToastCustomDialog showCustomToast(Activity activity, String msg, int dialogType) {
    // This overload shows the toast for one second.
    return showCustomToast(activity, msg, dialogType, 1f);
  }

  /**
   * 显示自定义Toast
   *
   * @param activity    必须当前Activity的Context，否则显示不出来
   * @param msg         需要显示的内容
   * @param displayTime 显示的秒数
   * @param dialogType  显示的类型 {@link ToastCustomDialog#DIALOG_TYPE_NORMAL} {@link
   *                    ToastCustomDialog#DIALOG_TYPE_ALERT} {@link
   *                    ToastCustomDialog#DIALOG_TYPE_SUCCESS} {@link
   *                    ToastCustomDialog#DIALOG_TYPE_ERROR} {@link
   *                    ToastCustomDialog#DIALOG_TYPE_LOAD}
   * @return 一个Dialog对象，有必要可以使用
   */
  public static ToastCustomDialog showCustomToast(Activity activity, String msg,
      int dialogType, float displayTime) {
    // Each call creates a new dialog. Callers close any earlier one themselves.
    ToastCustomDialog dialog = new ToastCustomDialog(activity, R.style.weex_core_toast_dialog_style);
    dialog.setDisplayTime(displayTime);
    dialog.showDialog(dialogType, msg);
    return dialog;
  }
}

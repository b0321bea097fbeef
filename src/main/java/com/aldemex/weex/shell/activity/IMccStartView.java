/*
 * What the presenter needs from the start screen: toasts and its Activity.
 */
package com.aldemex.weex.shell.activity;

import android.app.Activity;

public interface IMccStartView {

    void showToast(String text);

    Activity getActivity();
}

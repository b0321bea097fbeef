/*
 * Activity whose only work at creation is to pass itself to the project manager, which starts the
 * Weex page.
 */
package com.aldemex.weexframe;

import android.app.Activity;
import android.os.Bundle;

import com.aldemex.weex.shell.MccProjectManager;

public class MainActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MccProjectManager.getInstance().startWeexPage(this);
    }

}

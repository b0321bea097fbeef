/*
 * Plain scanner screen that reuses the base scanning activity, supplies its own layout, and on
 * back reports a cancelled result carrying an empty intent.
 */
package org.solmera.plugin.QR.activity;

import android.app.Activity;
import android.content.Intent;

import org.solmera.plugin.QR.R;

public class QRCodeScanActivity extends QRCodeScanBaseActivity {


    @Override
    int getContentViewLayoutId() {
        return R.layout.qr_activity_scanner;
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        super.onBackPressed();
    }
}

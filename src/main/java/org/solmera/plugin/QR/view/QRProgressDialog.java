/*
 * A themed dialog that shows the scan-progress layout and that neither the back key nor a touch
 * outside it can dismiss.
 */
package org.solmera.plugin.QR.view;

import android.app.Dialog;
import android.content.Context;

import org.solmera.plugin.QR.R;

/**
 * 识别相册图片时的“正在扫描”进度框，由调用方关闭
 */
public class QRProgressDialog extends Dialog {

    public QRProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.qr_scan_progress_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}

package org.solmera.plugin.QR.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import org.solmera.plugin.QR.R;

/**
 * A {@link QRNotifySetPermissionsDialog} to ask the user to set permissions.
 */
public class QRNotifySetPermissionsDialog extends Dialog implements View.OnClickListener {
    /**
     * Interface to receive the callback when clicking setting or close button.
     */
    private OnClickSettingPermissionsListener listener;

    /**
     * Notice {@link TextView}.
     */
    private TextView notifyTextView;

    /**
     * {@link View} to open setting permissions.
     */
    private View openSettingView;

    /**
     * {@link View} to close the dialog.
     */
    private View closeDialog;

    /**
     * initView runs in the constructor, so the views exist before setNoticeContent can be called.
     */
    public QRNotifySetPermissionsDialog(@NonNull Context context, int themeResId, OnClickSettingPermissionsListener listener) {
        super(context, themeResId);
        this.listener = listener;

        initView();
    }

    /**
     * Initialize views.
     */
    private void initView() {
        //Initialize UI
        setContentView(R.layout.qr_set_permission_dialog);
        notifyTextView = findViewById(R.id.nofity_textview);
        openSettingView = findViewById(R.id.open_setting);
        closeDialog = findViewById(R.id.close_dialog);

        // The layout must contain both ids, or findViewById returns null and this throws.
        closeDialog.setOnClickListener(this);
        openSettingView.setOnClickListener(this);
    }

    /**
     * Set notice notify content.
     *
     * @param noticeContent text to show, or null for an empty text
     */
    public void setNoticeContent(String noticeContent) {
        notifyTextView.setText(noticeContent == null ? "" : noticeContent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The listener is optional; the dialog is cancelled after the callback whether or not one
        // was given.
        if (id == R.id.open_setting) {
            if (listener != null) {
                listener.onClickSettingPermissions();
            }
            cancel();
        } else if (id == R.id.close_dialog) {
            if (listener != null) {
                listener.onClickCloseButton();
            }
            cancel();
        }
    }

    /**
     * Interface to receive the callback when clicking setting or close button.
     */
    public interface OnClickSettingPermissionsListener {
        /**
         * Callback when clicking setting button.
         */
        void onClickSettingPermissions();

        /**
         * Callback when clicking close button.
         */
        void onClickCloseButton();
    }
}

package org.solmera.plugin.QR.decoding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.orhanobut.logger.Logger;

import java.util.Vector;

import org.solmera.plugin.QR.QRConstant;
import org.solmera.plugin.QR.activity.QRCodeScanBaseActivity;
import org.solmera.plugin.QR.camera.QRCameraManager;
import org.solmera.plugin.QR.view.ViewfinderResultPointCallback;

/**
 * Class to handle messages such as switching between the camera preview and the decoded result.
 */
public final class QRCodeScanActivityHandler extends Handler {

    /**
     * Tag of the class.
     */
    private static final String TAG = QRCodeScanActivityHandler.class.getSimpleName();

    /**
     * The activity associated with this handler.
     */
    private final QRCodeScanBaseActivity activity;

    /**
     * Thread to decode the bar code.
     */
    private final DecodeThread decodeThread;

    /**
     * Sate of the handler.
     */
    private State state;

    /**
     * Enum class for the sate of this handler.
     */
    private enum State {

        /**
         * State is PREVIEW.
         */
        PREVIEW,

        /**
         * State is SUCCESS.
         */
        SUCCESS,

        /**
         * State is DONE.
         */
        DONE
    }

    public QRCodeScanActivityHandler(QRCodeScanBaseActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet, new ViewfinderResultPointCallback(activity.getViewfinderView()));
        decodeThread.start();
        // Starting in SUCCESS is what lets the restartPreviewAndDecode call below run, since it
        // acts only from that state.
        state = State.SUCCESS;

        //Start camera preview.
        QRCameraManager.get().startPreview();

        //Restart autofocus and decode thread.
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == QRConstant.WHAT_AUTO_FOCUS) {
            //Auto focus message, and then request another auto focus.
            if (state == State.PREVIEW) {
                // Keeps the autofocus loop going only while previewing; any other state lets it
                // stop.
                QRCameraManager.get().requestAutoFocus(this, QRConstant.WHAT_AUTO_FOCUS);
            }
        } else if (message.what == QRConstant.WHAT_RESTART_PREVIEW) {
            Logger.d(TAG, "Got restart preview message");
            //Restart autofocus and decode thread.
            restartPreviewAndDecode();
        } else if (message.what == QRConstant.WHAT_DECODE_SUCCEEDED) {
            Logger.d(TAG, "Got decode succeeded message");
            state = State.SUCCESS;
            //Result of the decoding.
            Bundle bundle = message.getData();
            Bitmap bitmap = bundle == null ? null : (Bitmap) bundle.getParcelable(DecodeThread.BARCODE_BITMAP);
            activity.handleDecode((Result) message.obj, bitmap);
            // Wait 1500 ms after a result before scanning again; the restart is skipped if the
            // state has since left SUCCESS or the activity is finishing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Restart autofocus and decode thread.
                    restartPreviewAndDecode();
                }
            }, 1500);
        } else if (message.what == QRConstant.WHAT_DECODE_FAILED) {
            //Decoding failed, request another preview frame.
            state = State.PREVIEW;
            // The next frame goes to the decode thread's handler as WHAT_DECODE, looping until a
            // decode succeeds.
            QRCameraManager.get().requestPreviewFrame(decodeThread.getHandler(), QRConstant.WHAT_DECODE);
        } else if (message.what == QRConstant.WHAT_RETURN_SCAN_RESULT) {
            Logger.d(TAG, "Got return scan result message");
            activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
            activity.finish();
        } else if (message.what == QRConstant.WHAT_LAUNCH_PRODUCT_QUERY) {
            Logger.d(TAG, "Got product query message");
            // message.obj must be a String here; any other type throws ClassCastException.
            String url = (String) message.obj;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            activity.startActivity(intent);
        }
    }

    /**
     * Finish handler manually.
     */
    public void quitSynchronously() {
        // Set DONE first: autofocus is re-requested only in PREVIEW and a restart runs only from
        // SUCCESS, so late callbacks or the delayed restart cannot resume scanning.
        state = State.DONE;
        QRCameraManager.get().stopPreview();
        // WHAT_QUIT goes to the decode thread and join then waits for that thread to end; an
        // interrupted wait is ignored and shutdown continues.
        Message quit = Message.obtain(decodeThread.getHandler(), QRConstant.WHAT_QUIT);
        quit.sendToTarget();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(QRConstant.WHAT_DECODE_SUCCEEDED);
        // These two codes are sent back by decoding, so clearing them stops a result or retry
        // being handled after quitting.
        removeMessages(QRConstant.WHAT_DECODE_FAILED);
    }

    /**
     * Restart autofocus and decode thread.
     */
    private void restartPreviewAndDecode() {
        // Only from SUCCESS, so a WHAT_RESTART_PREVIEW arriving while already in PREVIEW does not
        // request a second frame or autofocus loop.
        if (state == State.SUCCESS) {
            if (activity == null || activity.isFinishing()) {
                return;
            } else {
                state = State.PREVIEW;
                QRCameraManager.get().requestPreviewFrame(decodeThread.getHandler(), QRConstant.WHAT_DECODE);
                QRCameraManager.get().requestAutoFocus(this, QRConstant.WHAT_AUTO_FOCUS);
                activity.drawViewfinder();
            }
        }
    }

}

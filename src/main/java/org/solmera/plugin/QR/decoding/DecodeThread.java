package org.solmera.plugin.QR.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.solmera.plugin.QR.QRConstant;
import org.solmera.plugin.QR.activity.QRCodeScanBaseActivity;
import org.solmera.plugin.QR.camera.QRCameraManager;

/**
 * This thread does all the heavy lifting of decoding the images: its handler decodes each preview
 * frame and tells the activity's handler the outcome.
 */
public class DecodeThread extends Thread {

    /**
     * Key of the frame bitmap in the data of a decode succeeded message.
     */
    public static final String BARCODE_BITMAP = "barcode_bitmap";

    private final QRCodeScanBaseActivity activity;
    private final Hashtable<DecodeHintType, Object> hints;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    /**
     * @param decodeFormats       formats to look for, QR code when null or empty
     * @param characterSet        character set of the content, or null to guess
     * @param resultPointCallback told of the points found while decoding
     */
    public DecodeThread(QRCodeScanBaseActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet, ResultPointCallback resultPointCallback) {
        this.activity = activity;
        hints = new Hashtable<>(3);
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<>(1);
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
    }

    /**
     * The handler of this thread, once its looper runs.
     */
    public Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        final MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == QRConstant.WHAT_DECODE) {
                    decode(multiFormatReader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == QRConstant.WHAT_QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerInitLatch.countDown();
        Looper.loop();
    }

    /**
     * Decode the data within the viewfinder rectangle.
     *
     * @param data   the YUV preview frame
     * @param width  the width of the preview frame
     * @param height the height of the preview frame
     */
    private void decode(MultiFormatReader multiFormatReader, byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = QRCameraManager.get() == null ? null
                : QRCameraManager.get().buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // 本帧没有可读的码
            } finally {
                multiFormatReader.reset();
            }
        }
        Handler activityHandler = activity.getHandler();
        if (activityHandler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(activityHandler, QRConstant.WHAT_DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            bundle.putParcelable(BARCODE_BITMAP, toBitmap(source));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(activityHandler, QRConstant.WHAT_DECODE_FAILED).sendToTarget();
        }
    }

    /**
     * The greyscale thumbnail of the decoded area.
     */
    private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }
}

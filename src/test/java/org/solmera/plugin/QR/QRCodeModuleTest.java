/*
 * Calls the "wxQRCode" module from a page and follows each flow to the answer the page's callback
 * gets. createQRCode writes a PNG and returns its path. scanQRCode and scanGalleryQRCode start a
 * scan screen for result, and answerPage relays that screen's result code and intent back to the
 * page so the module can answer. Camera frames come from frame and gallery picks from pick. In the
 * answer, res is 1 for a success, 0 for createQRCode without content, and -1 for a cancel or a
 * closed permission dialog.
 */
package org.solmera.plugin.QR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.PageTestSupport.RecordingCallback;
import com.aldemex.weex.activity.WXPageActivity;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.solmera.plugin.QR.activity.QRCodeScanActivity;
import org.solmera.plugin.QR.activity.QRCodeScanGalleryActivity;
import org.solmera.plugin.QR.camera.QRCameraManager;
import org.solmera.plugin.QR.widget.QRNotifySetPermissionsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * The "wxQRCode" module as a page calls it: QR image, camera scan, gallery scan, permission denied.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeModuleTest {

    /**
     * Non-ASCII text checks that the content survives the round trip through a QR code as UTF-8.
     */
    private static final String TEXT = "会议室 A-301";

    /**
     * The tests read the latest answer the module gave through last().
     */
    private final RecordingCallback callback = new RecordingCallback();
    private WXPageActivity page;
    private WXSDKInstance instance;

    /**
     * Each test starts from a freshly opened page and its instance, so the requests and results
     * recorded on the page belong to that test alone.
     */
    @Before
    public void openPage() {
        page = PageTestSupport.openPage("assets://assets/dist/index.js");
        instance = PageTestSupport.instance(page);
    }

    @Test
    public void createQRCodeWritesAPngThatReadsBackAndEmptyOptionsAnswerZero() throws Exception {
        instance.callModuleMethod("wxQRCode", "createQRCode", "{\"content\":\"" + TEXT + "\",\"width\":300,\"height\":300}", callback);
        // The PNG is written off the test thread, so the test waits for the callback before
        // reading the answer.
        assertTrue(PageTestSupport.waitFor(() -> callback.last() != null, 10));
        JSONObject result = (JSONObject) callback.last();
        assertEquals(1, result.getIntValue("res"));
        Bitmap png = BitmapFactory.decodeFile(result.getString("path"));
        assertEquals(300, png.getWidth());
        // Copies the ARGB pixels into an array so zxing's RGBLuminanceSource can decode the
        // written image back into text.
        int[] pixels = new int[300 * 300];
        png.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        assertEquals(TEXT, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)))).getText());

        // With no content the answer res 0 is already there when the call returns, since the
        // assertion runs without waiting.
        instance.callModuleMethod("wxQRCode", "createQRCode", "{}", callback);
        assertEquals(0, ((JSONObject) callback.last()).getIntValue("res"));

        // Without width and height the image has the 300 default size.
        RecordingCallback defaults = new RecordingCallback();
        instance.callModuleMethod("wxQRCode", "createQRCode", "{\"content\":\"default size\"}", defaults);
        assertTrue(PageTestSupport.waitFor(() -> defaults.last() != null, 10));
        assertEquals(300, BitmapFactory.decodeFile(((JSONObject) defaults.last()).getString("path")).getWidth());
    }

    @Test
    public void cameraScanDecodesAPreviewFrameAfterAnEmptyOne() throws Exception {
        ShadowActivity.IntentForResult started = startScan("scanQRCode", QRCodeScanActivity.class);
        // The fake surface holder's registered callbacks are called by hand to play the surface
        // becoming ready, which opens the camera and starts the preview.
        ActivityController<QRCodeScanActivity> controller = Robolectric.buildActivity(QRCodeScanActivity.class, started.intent).setup();
        SurfaceView surface = controller.get().findViewById(R.id.qr_preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback surfaceCallback : holder.getCallbacks()) {
            surfaceCallback.surfaceCreated(holder);
        }
        // The manager's camera field is read by reflection so that preview frames can be fed
        // through Robolectric's shadow camera.
        Camera camera = ReflectionHelpers.getField(QRCameraManager.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Frames are built at the camera's preview size, so the decoder reads them with matching
        // dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame without a code is answered by a request for the next frame.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, null));
        // Sending the frame with the code only after previewHandler is set again keeps the two
        // frames in order.
        assertTrue(PageTestSupport.waitFor(() -> ReflectionHelpers.getField(QRCameraManager.get(), "previewHandler") != null, 10));
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, TEXT));
        assertTrue(PageTestSupport.waitFor(() -> controller.get().isFinishing(), 10));
        // Pausing the finished scan screen releases the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        // The scan screen finished with its result; relaying it makes the module answer with res 1
        // and the decoded text.
        answerPage(started, controller.get());
        assertEquals(1, ((JSONObject) callback.last()).getIntValue("res"));
        assertEquals(TEXT, ((JSONObject) callback.last()).getString("result"));
    }

    @Test
    public void backOnTheScanScreenAnswersCancel() {
        ShadowActivity.IntentForResult started = startScan("scanQRCode", QRCodeScanActivity.class);
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class, started.intent).setup().get();
        // Back finishes the scan screen with a result that the module turns into res -1.
        scan.onBackPressed();
        answerPage(started, scan);
        assertEquals(-1, ((JSONObject) callback.last()).getIntValue("res"));
    }

    @Test
    public void galleryImageWithoutCodeShowsDialogAndWithCodeAnswersItsText() throws Exception {
        ShadowActivity.IntentForResult started = startScan("scanGalleryQRCode", QRCodeScanGalleryActivity.class);
        QRCodeScanGalleryActivity gallery = Robolectric.buildActivity(QRCodeScanGalleryActivity.class, started.intent).setup().get();

        // A plain white 200 by 200 PNG holds no code, so decoding it fails.
        File blank = new File(gallery.getCacheDir(), "blank.png");
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xffffffff);
        try (FileOutputStream out = new FileOutputStream(blank)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(gallery, blank);
        assertTrue(PageTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10));
        AlertDialog noCode = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(noCode.isShowing());
        // The no-code dialog's done button only dismisses the dialog; the gallery screen stays
        // open for another pick.
        noCode.findViewById(R.id.btn_done).performClick();
        assertFalse(noCode.isShowing());
        assertFalse(gallery.isFinishing());

        File qr = new File(gallery.getCacheDir(), "qr.png");
        // The module's own util writes a real QR PNG for the second pick.
        assertTrue(QRCodeUtil.createQRCodeSaveFile(TEXT, 240, 240, qr.getPath()));
        pick(gallery, qr);
        assertTrue(PageTestSupport.waitFor(gallery::isFinishing, 10));
        answerPage(started, gallery);
        assertEquals(1, ((JSONObject) callback.last()).getIntValue("res"));
        assertEquals(TEXT, ((JSONObject) callback.last()).getString("result"));
    }

    @Test
    public void deniedCameraShowsTheSettingsDialogWhoseCloseAnswersCancel() {
        // No camera permission is granted in this test, so scanQRCode asks for it instead of
        // opening the scan screen.
        instance.callModuleMethod("wxQRCode", "scanQRCode", callback);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(1001, shadowOf(page).getNextStartedActivityForResult().requestCode); // the system's permission screen
        // Answering DENIED leads to the settings dialog, and no scan screen is started.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QRNotifySetPermissionsDialog && dialog.isShowing());

        // Closing the dialog answers the page with res -1.
        dialog.findViewById(R.id.close_dialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(-1, ((JSONObject) callback.last()).getIntValue("res"));
    }

    /**
     * Grants the camera, calls the method and checks that the module started the expected screen
     * for result, returning that start for answerPage.
     */
    private ShadowActivity.IntentForResult startScan(String method, Class<? extends Activity> screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        instance.callModuleMethod("wxQRCode", method, callback);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * Replays the finished screen's result code and intent on the page, as Android would when
     * returning to it.
     */
    private void answerPage(ShadowActivity.IntentForResult started, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the gallery button and answers the picker with the image file. */
    private static void pick(QRCodeScanGalleryActivity gallery, File image) {
        // The gallery button must start an ACTION_PICK, and the picker is answered with a file URI
        // to the image.
        gallery.findViewById(R.id.open_gallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** A white YUV420sp preview frame, with a 100 px QR code of the text in its middle. */
    private static byte[] frame(int width, int height, String text) throws Exception {
        // The Y plane has width·height bytes and the interleaved chroma half as many, so 3/2 of
        // the pixel count; at 640 by 480 that is 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        // Filling every byte with 0xff makes the Y plane white.
        Arrays.fill(yuv, (byte) 0xff);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 100; x++) {
                    if (matrix.get(x, y)) {
                        // Only Y-plane bytes are written: each dark module blackens the byte at
                        // row height/2-50+y, column width/2-50+x, centring the 100-pixel code; at
                        // 640 by 480 its top-left corner is byte 190·640 + 270 = 121870.
                        yuv[(height / 2 - 50 + y) * width + width / 2 - 50 + x] = 0;
                    }
                }
            }
        }
        return yuv;
    }
}

/*
 * Scanner screen that, besides the base activity's scanning, lets the user pick a photo from the
 * system gallery and decode a QR code from it. The picked image's URI is resolved to a file path,
 * and a background thread then tries YUV420sp decoding with an RGB fallback, keeping the progress
 * dialog up for at least one second. That thread reports back through a Handler on the main
 * thread. Success returns the decoded text under "scan_result" with RESULT_OK, failure shows a
 * reusable no-code dialog, and a last message closes the progress dialog. At creation the screen
 * also computes a top offset from the screen height, counting a shown navigation bar, and moves
 * the light button there.
 */
package org.solmera.plugin.QR.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.zxing.Result;
import com.jaeger.library.StatusBarUtil;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.lang.reflect.Method;

import org.solmera.plugin.QR.R;
import org.solmera.plugin.QR.util.QRUtil;
import org.solmera.plugin.QR.view.QRProgressDialog;

public class QRCodeScanGalleryActivity extends QRCodeScanBaseActivity {

    /**
     * Request code for the gallery pick; onActivityResult handles only results that carry this
     * code.
     */
    private final int REQUEST_TO_SYSTEM_GALLERY = 883;

    /**
     * Top margin in pixels for the light button, set by initNavigationBar just before
     * adjustLightButtonPosition reads it.
     */
    private int lightTop;
    //扫描相册中的图片过程, 2->关闭扫描进度条的message
    private final int WHAT_CLOSE_SCAN_PROGRESS = 2;
    //扫描相册中的图片过程, 3->成功返回扫描结果
    private final int WHAT_SCAN_SUCCESS = 3;
    //扫描相册中的图片过程, 4->没有发现二维码
    private final int WHAT_SCAN_FAIL = 4;

    /**
     * Created lazily on the main thread when the first image arrives, so messages posted from the
     * scan thread run handleMessage on that thread.
     */
    private ScanImageHandler scanImageHandler;
    /**
     * Both dialogs are built on first use and kept, so later scans reuse the same instances.
     */
    private AlertDialog noQRCodeDialog;
    private QRProgressDialog mScanProgress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setLightMode(this);
        StatusBarUtil.setTranslucent(this, 0);

        findViewById(R.id.open_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 扫面相册二维码
                goPhotoAlbum();
            }
        });

        // Runs after the listener setup, once the views exist, because it repositions the button
        // returned by getLightButton.
        initNavigationBar();
    }

    /**
     * Moves the light button from the bottom of its RelativeLayout parent to lightTop pixels from
     * the top; nothing changes if the button is missing or its params are not RelativeLayout
     * params.
     */
    private void adjustLightButtonPosition() {

        View lightButton = getLightButton();
        if (lightButton != null) {
            ViewGroup.LayoutParams layoutParams1 = lightButton.getLayoutParams();
            if (layoutParams1 instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) layoutParams1);
                int oldMarginBottom = layoutParams.bottomMargin;
                Logger.t("marvin").i("lightTop:" + lightTop + " oldMarginBottom:" + oldMarginBottom);

                // The bottom rule is removed and the bottom margin cleared before the top rule is
                // added; otherwise both parent edges would stay pinned.
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = lightTop;
                lightButton.setLayoutParams(layoutParams);
            }
        }

    }

    @Override
    int getContentViewLayoutId() {
        return R.layout.qr_activity_scanner_gallery;
    }

    /**
     * Any app that handles ACTION_PICK for images can answer; the chosen URI comes back in
     * onActivityResult.
     */
    private void goPhotoAlbum() {
        Intent innerIntent = new Intent();
        innerIntent.setAction(Intent.ACTION_PICK);
        innerIntent.setType("image/*");
        startActivityForResult(innerIntent, REQUEST_TO_SYSTEM_GALLERY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored, and the screen stays open.
        if (requestCode == REQUEST_TO_SYSTEM_GALLERY && resultCode == Activity.RESULT_OK) {

            Uri selectedImage = data.getData();
            // If the URI cannot be resolved to a path, or the file does not exist, nothing is
            // scanned and no dialog appears.
            String path = QRUtil.getRealPathFromUri(QRCodeScanGalleryActivity.this, selectedImage);

            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    // Created before the thread starts, because the scan thread posts every
                    // outcome through this handler.
                    if (scanImageHandler == null) {
                        scanImageHandler = new ScanImageHandler();
                    }

                    scanGalleryQRCode(path);
                }
            }
        }
    }


    /**
     * Shows the progress dialog on the calling main thread, then decodes on a new thread so the UI
     * keeps responding.
     */
    private void scanGalleryQRCode(final String photoPath) {

        showScanningProgressBar();
        // Taken before the thread starts, so the minimum display time also covers thread start-up.
        final long startTime = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = QRUtil.scanningQRImageByYUV420sp(photoPath);

                    // Null here means the YUV decoder found no code, so the RGB decoder gets a
                    // second try on the same file.
                    if (result == null) {
                        //YUV方式未识别时, 改用RGB方式再扫描
                        result = QRUtil.scanningQRImageByRGB(photoPath);
                    }

                    //至少要让进度条显示1000毫秒
                    int progressShowMinTime = 1000;
                    long thisTime = System.currentTimeMillis();
                    // Example: if decoding took 300 ms, the thread sleeps another 700 ms before
                    // posting; an interrupt only logs and carries on.
                    if (thisTime - startTime < progressShowMinTime) {
                        try {
                            Thread.sleep(progressShowMinTime - (thisTime - startTime));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the decoded text is sent; the main thread turns it into the activity
                    // result.
                    if (result != null) {
                        Message message = scanImageHandler.obtainMessage();
                        message.what = WHAT_SCAN_SUCCESS;
                        message.obj = result.getText();
                        scanImageHandler.sendMessage(message);
                    } else {
                        scanImageHandler.sendEmptyMessage(WHAT_SCAN_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 识别出错时按未发现二维码处理
                    scanImageHandler.sendEmptyMessage(WHAT_SCAN_FAIL);
                } finally {
                    // The close message joins the same queue after the success or fail message, so
                    // the result is handled before the progress dialog is dismissed.
                    if (scanImageHandler == null) {
                        try {
                            closeScanningProgressBar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        scanImageHandler.sendEmptyMessage(WHAT_CLOSE_SCAN_PROGRESS);
                    }
                }
            }
        }).start();

    }

    /**
     * Runs on the main thread, so the view and dialog calls below are made there; unknown codes
     * are ignored.
     */
    private class ScanImageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CLOSE_SCAN_PROGRESS:
                    //关闭扫描进度条
                    closeScanningProgressBar();
                    break;
                case WHAT_SCAN_SUCCESS:
                    //扫描成功
                    scanGallerySuccess((String) msg.obj);
                    break;
                case WHAT_SCAN_FAIL:
                    //没发现二维码
                    showNoQRCodeDialog();
                    break;
            }
        }
    }

    /**
     * Builds the dialog from a custom layout on first use; show() is skipped when it is already
     * visible, so a repeat failure adds nothing.
     */
    private void showNoQRCodeDialog() {

        if (noQRCodeDialog == null) {
            View inflate = LayoutInflater.from(this).inflate(R.layout.qr_no_qrcode_dialog, null);
            noQRCodeDialog = new AlertDialog.Builder(this).setView(inflate).create();
            inflate.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (noQRCodeDialog != null && noQRCodeDialog.isShowing()) {
                        noQRCodeDialog.cancel();
                    }
                }
            });
        }
        if (!noQRCodeDialog.isShowing()) {
            noQRCodeDialog.show();
        }
    }


    /**
     * Reuses one dialog with the scan-progress style and skips show() while it is already visible.
     */
    private void showScanningProgressBar() {
        if (mScanProgress == null) {
            mScanProgress = new QRProgressDialog(this, R.style.qr_scan_progress_dialog_style);
        }
        if (!mScanProgress.isShowing()) {
            mScanProgress.show();
        }
    }

    private void closeScanningProgressBar() {
        if (mScanProgress != null && mScanProgress.isShowing()) {
            mScanProgress.cancel();
        }
    }

    /**
     * Works out lightTop from the display height and then applies it to the light button.
     */
    private void initNavigationBar() {
        Point point = new Point();
        // getSize can leave out the navigation bar, so the bar's height is added back when a bar
        // exists and is shown.
        getWindowManager().getDefaultDisplay().getSize(point);
        int screenHeight = point.y;
        // 判断设备是否有虚拟导航键
        if (checkDeviceHasNavigationBar(this)) {
            // 获取导航栏的高度
            int navigationBarHeight = this.getNavigationBarHeight();
            // 判断导航键是否显示
            boolean navBarIsOpen = navigationBarIsOpen();
            if (navBarIsOpen) {
                screenHeight += navigationBarHeight;
            }
        } else {
            Logger.t("marvin").i("虚拟键盘----无");
        }

        // Example: a reported height of 1920 plus a shown 126 px bar gives 2046, and 2046 × 0.717
        // truncates to 1466.
        lightTop = (int) (screenHeight * 0.717F);
        Logger.t("marvin").i("虚拟键盘++++有  全屏：" + screenHeight + " lightTop:" + lightTop);

        adjustLightButtonPosition();
    }

    /**
     * 判断一个设备是否有虚拟操作键
     *
     * @return boolean
     */
    private boolean checkDeviceHasNavigationBar(Context context) {
        // Starts from the framework flag config_showNavigationBar, then lets the qemu.hw.mainkeys
        // property override it: "1" means hardware keys and no bar, "0" means a bar. Any lookup or
        // reflection failure keeps the value found so far.
        boolean hasNavigationBar = false;
        // 读取系统配置 config_showNavigationBar, 再以 qemu.hw.mainkeys 属性覆盖
        try {
            Resources rs = context.getResources();
            int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id);
            }
            // SystemProperties is not public API, so it is reached through reflection; for this
            // static get the receiver argument is ignored.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception ignored) {
        }

        return hasNavigationBar;
    }

    /**
     * 底部虚拟模拟键位置，默认是显示在底部，有些是可隐藏，可显示。
     *
     * @return true 表示屏幕已添加虚拟模拟键
     */
    private boolean navigationBarIsOpen() {
        // Reads the setting from System settings before Lollipop and from Global settings
        // afterwards; an absent key defaults to 0, which counts the bar as shown.
        int navigationBarIsMin = 0;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            navigationBarIsMin = Settings.System.getInt(getContentResolver(),
                    "navigationbar_is_min", 0);
        } else {
            navigationBarIsMin = Settings.Global.getInt(getContentResolver(),
                    "navigationbar_is_min", 0);
        }
        return navigationBarIsMin == 0;
    }

    /**
     * 获取虚拟模拟键高度(需判断底部导航是否隐藏)
     *
     * @return int
     */
    private int getNavigationBarHeight() {
        // Looks up the framework dimension by name and converts it to pixels; it is called only
        // after a bar has been detected.
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        Logger.t("marvin").i("虚拟键盘 Height: " + height);
        return height;
    }

    @Override
    public void onBackPressed() {
        // Leaving with back reports RESULT_CANCELED with an empty intent, so the caller can tell
        // it apart from a successful scan.
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        super.onBackPressed();
    }

    /**
     * Returns the decoded text under the "scan_result" extra with RESULT_OK and closes the screen;
     * the caller reads that key.
     */
    public void scanGallerySuccess(String result) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("scan_result", result);
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}

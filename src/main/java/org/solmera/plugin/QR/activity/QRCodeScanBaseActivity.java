package org.solmera.plugin.QR.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.Result;

import java.io.IOException;

import org.solmera.plugin.QR.R;
import org.solmera.plugin.QR.camera.QRCameraManager;
import org.solmera.plugin.QR.decoding.QRCodeScanActivityHandler;
import org.solmera.plugin.QR.view.ViewfinderView;

/**
 * The scan screen: the camera preview on a SurfaceView under the viewfinder, frames decoded by
 * {@link QRCodeScanActivityHandler} while the screen is resumed, the text of a code returned to the
 * caller as "scan_result".
 */
public abstract class QRCodeScanBaseActivity extends Activity implements SurfaceHolder.Callback {

    private QRCodeScanActivityHandler handler;
    private ViewfinderView viewfinderView;
    private View lightButton;
    private boolean hasSurface;

    /**
     * Layout of the screen: holds qr_preview_view, qr_viewfinder_view and qr_light_button.
     */
    abstract int getContentViewLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getContentViewLayoutId());
        QRCameraManager.init(getApplication());
        viewfinderView = findViewById(R.id.qr_viewfinder_view);
        lightButton = findViewById(R.id.qr_light_button);
        if (lightButton != null) {
            lightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 手电筒开关：相机接受后才改变按钮状态
                    boolean on = !v.isSelected();
                    if (QRCameraManager.get().setTorch(on)) {
                        v.setSelected(on);
                    }
                }
            });
        }
        hasSurface = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = findViewById(R.id.qr_preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists.
            initCamera(surfaceHolder);
        } else {
            // Wait for surfaceCreated to init the camera.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        QRCameraManager.get().closeDriver();
        if (lightButton != null) {
            lightButton.setSelected(false);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            QRCameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (RuntimeException e) {
            // 相机被占用或无法连接
            e.printStackTrace();
            return;
        }
        if (handler == null) {
            // 只识别二维码，字符集由解码器判断
            handler = new QRCodeScanActivityHandler(this, null, null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public Handler getHandler() {
        return handler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public void drawViewfinder() {
        if (viewfinderView != null) {
            viewfinderView.drawViewfinder();
        }
    }

    /**
     * The torch button.
     */
    public View getLightButton() {
        return lightButton;
    }

    /**
     * A code was read: its text goes back to the caller under "scan_result" with RESULT_OK.
     *
     * @param result  the decoded code
     * @param barcode the frame it was read from (not used)
     */
    public void handleDecode(Result result, Bitmap barcode) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("scan_result", result.getText());
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}

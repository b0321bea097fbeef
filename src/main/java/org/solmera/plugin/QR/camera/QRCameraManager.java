package org.solmera.plugin.QR.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Wraps the device camera ({@link Camera}): opens it on a preview surface, hands single preview
 * frames and auto focus results to handlers, and knows the framing rectangle where codes are read.
 */
public final class QRCameraManager {

    /**
     * Delay before the next auto focus is requested.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private static QRCameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private boolean useAutoFocus;

    /**
     * Screen size in pixels, and preview frame size as the camera delivers it (sensor orientation).
     */
    private Point screenResolution;
    private Point cameraResolution;

    private Rect framingRect;
    private Rect framingRectInPreview;

    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    /**
     * Sends one frame to the handler that asked for it, then forgets the handler.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            Point resolution = cameraResolution;
            if (handler != null && resolution != null) {
                previewHandler = null;
                handler.obtainMessage(previewMessage, resolution.x, resolution.y, data).sendToTarget();
            }
        }
    };

    /**
     * Tells the handler, after a pause, that focusing ended, so that it can ask again.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Handler handler = autoFocusHandler;
            if (handler != null) {
                autoFocusHandler = null;
                handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
            }
        }
    };

    private QRCameraManager(Context context) {
        this.context = context;
    }

    /**
     * Initializes this static object with the application context.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (cameraManager == null || cameraManager.context != appContext) {
            cameraManager = new QRCameraManager(appContext);
        }
    }

    /**
     * @return the instance made by {@link #init(Context)}, or null before it
     */
    public static QRCameraManager get() {
        return cameraManager;
    }

    /**
     * Opens the camera driver, shows its preview on the surface and sets the preview size.
     *
     * @throws IOException when there is no camera or the surface can't take the preview
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back-facing camera");
            }
            try {
                camera.setPreviewDisplay(holder);
                configure(camera);
            } catch (IOException e) {
                closeDriver();
                throw e;
            } catch (RuntimeException e) {
                closeDriver();
                throw new IOException(e);
            }
        }
    }

    /**
     * Chooses the supported preview size nearest the screen (in sensor orientation), turns on auto
     * focus where the camera has it, and turns the picture upright on a portrait screen.
     */
    private void configure(Camera camera) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        screenResolution = screen;
        boolean portrait = screen.x < screen.y;
        int longSide = Math.max(screen.x, screen.y);
        int shortSide = Math.min(screen.x, screen.y);

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = null;
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        useAutoFocus = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        if (useAutoFocus) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // 个别设备不接受所选参数，沿用相机自己的预览尺寸
            e.printStackTrace();
        }
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        if (portrait) {
            camera.setDisplayOrientation(90);
        }
        framingRect = null;
        framingRectInPreview = null;
    }

    /**
     * Closes the camera driver (the torch goes off with it).
     */
    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        previewing = false;
        previewHandler = null;
        autoFocusHandler = null;
    }

    /**
     * Asks the camera hardware to begin drawing preview frames to the screen.
     */
    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
        previewHandler = null;
        autoFocusHandler = null;
    }

    /**
     * A single preview frame will be returned to the handler supplied, as message what with the
     * frame bytes in obj and its width and height in arg1 and arg2.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Asks the camera to focus; when it is done the handler gets message what (a fixed-focus
     * camera never sends it).
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing && useAutoFocus) {
            autoFocusHandler = handler;
            autoFocusMessage = what;
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                autoFocusHandler = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * The square in the middle of the screen, five eighths of its shorter side, where the user
     * holds the code; null while the camera is closed.
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            if (camera == null || screenResolution == null) {
                return null;
            }
            int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
            int left = (screenResolution.x - side) / 2;
            int top = (screenResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The framing rectangle in preview frame coordinates. On a portrait screen the frame is turned
     * a quarter against the screen, so screen x runs along the frame's y.
     */
    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            if (frame == null || cameraResolution == null) {
                return null;
            }
            Point screen = screenResolution;
            Point preview = cameraResolution;
            Rect rect = new Rect();
            if ((screen.x < screen.y) != (preview.x < preview.y)) {
                rect.left = frame.top * preview.x / screen.y;
                rect.right = frame.bottom * preview.x / screen.y;
                rect.top = frame.left * preview.y / screen.x;
                rect.bottom = frame.right * preview.y / screen.x;
            } else {
                rect.left = frame.left * preview.x / screen.x;
                rect.right = frame.right * preview.x / screen.x;
                rect.top = frame.top * preview.y / screen.y;
                rect.bottom = frame.bottom * preview.y / screen.y;
            }
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /**
     * A luminance source over the framing rectangle of a preview frame (YUV420sp: its first
     * width * height bytes are the luminance).
     *
     * @return null while the camera is closed or for a frame too small for the rectangle
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null || data == null || data.length < width * height
                || rect.right > width || rect.bottom > height) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    /**
     * Turns the torch on or off.
     *
     * @return false when the camera is closed or has no such flash mode
     */
    public boolean setTorch(boolean on) {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes == null || !modes.contains(mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}

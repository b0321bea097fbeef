package org.solmera.plugin.QR.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import org.solmera.plugin.QR.R;
import org.solmera.plugin.QR.camera.QRCameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 50L;
    private static final int MAX_RESULT_POINTS = 20;
    private static final int POINT_SIZE = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int frameColor;
    private final int laserColor;
    private final int resultPointColor;
    private final int cornerLength;
    private final int cornerWidth;
    private final int laserStep;

    /**
     * Top of the laser line; 0 until the first draw.
     */
    private int laserTop;

    private List<ResultPoint> possibleResultPoints = new ArrayList<>(5);
    private List<ResultPoint> lastPossibleResultPoints;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskColor = getResources().getColor(R.color.qr_viewfinder_mask);
        frameColor = getResources().getColor(R.color.qr_viewfinder_frame);
        laserColor = getResources().getColor(R.color.qr_viewfinder_laser);
        resultPointColor = getResources().getColor(R.color.qr_possible_result_points);
        float density = getResources().getDisplayMetrics().density;
        cornerLength = (int) (20 * density);
        cornerWidth = (int) (4 * density);
        laserStep = Math.max(1, (int) (3 * density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        QRCameraManager cameraManager = QRCameraManager.get();
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Draw the four corners of the frame
        paint.setColor(frameColor);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

        // Draw the laser line, moving down the frame and starting again at its top
        if (laserTop < frame.top || laserTop > frame.bottom - cornerWidth) {
            laserTop = frame.top;
        }
        paint.setColor(laserColor);
        canvas.drawRect(frame.left + cornerWidth, laserTop, frame.right - cornerWidth, laserTop + cornerWidth / 2, paint);
        laserTop += laserStep;

        // Draw the points found while decoding, mapped from the preview frame into the framing rect
        Rect previewFrame = cameraManager.getFramingRectInPreview();
        List<ResultPoint> currentPossible;
        List<ResultPoint> currentLast;
        synchronized (this) {
            currentPossible = possibleResultPoints;
            currentLast = lastPossibleResultPoints;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                possibleResultPoints = new ArrayList<>(5);
                lastPossibleResultPoints = currentPossible;
            }
        }
        if (previewFrame != null && previewFrame.width() > 0 && previewFrame.height() > 0) {
            paint.setColor(resultPointColor);
            paint.setAlpha(0xA0);
            drawPoints(canvas, frame, previewFrame, currentPossible, POINT_SIZE);
            paint.setAlpha(0x50);
            drawPoints(canvas, frame, previewFrame, currentLast, POINT_SIZE / 2);
        }

        // Request another update at the animation interval, but only repaint the frame
        postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE,
                frame.right + POINT_SIZE, frame.bottom + POINT_SIZE);
    }

    /**
     * Points are in the cropped preview frame; on a portrait screen that frame is turned a quarter
     * clockwise for display, so its y runs from the right of the screen.
     */
    private void drawPoints(Canvas canvas, Rect frame, Rect previewFrame, List<ResultPoint> points, float radius) {
        if (points == null) {
            return;
        }
        boolean portrait = getHeight() > getWidth();
        for (ResultPoint point : points) {
            float x;
            float y;
            if (portrait) {
                x = frame.left + (previewFrame.height() - point.getY()) * frame.width() / previewFrame.height();
                y = frame.top + point.getX() * frame.height() / previewFrame.width();
            } else {
                x = frame.left + point.getX() * frame.width() / previewFrame.width();
                y = frame.top + point.getY() * frame.height() / previewFrame.height();
            }
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    /**
     * Redraws the viewfinder.
     */
    public void drawViewfinder() {
        invalidate();
    }

    /**
     * Called from the decode thread with a point found in the current frame.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (this) {
            possibleResultPoints.add(point);
            int size = possibleResultPoints.size();
            if (size > MAX_RESULT_POINTS) {
                // trim it
                possibleResultPoints.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }
}

/*
 * Finds the file behind an image Uri and decodes a QR code from it with ZXing. getRealPathFromUri
 * turns the Uri into a path; each scanning method then loads that file, shrunk by a power of two
 * until its longer side is at most 1200 pixels. The YUV method converts the pixels to NV21 and
 * reads the luminance with a hybrid binarizer; the RGB method reads the ARGB pixels with a global
 * histogram binarizer. Both return null when the image can't be loaded or holds no readable code,
 * and each loads and recycles its own bitmap, so trying both decodes the file twice.
 */
package org.solmera.plugin.QR.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 相册图片：取得文件路径，识别其中的二维码
 */
public class QRUtil {

    /** 识别前把图片缩到长边不超过此像素 */
    private static final int MAX_DECODE_SIDE = 1200;

    /**
     * 由相册返回的 Uri 取得图片文件路径：file:// 直接取路径，content:// 从 MediaStore 查 DATA 列
     *
     * @return 文件路径，取不到时为 null
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is taken as a plain file path.
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, such as http, gives no local path.
        if (!"content".equals(scheme)) {
            return null;
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, and only the first row is read.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no such column, leaving the path
                // null.
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // Query errors such as a denied permission arrive as runtime exceptions; they are
            // printed and the method returns null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * 图片转成 YUV420sp 后按亮度识别二维码
     *
     * @return 识别结果，未识别到为 null
     */
    public static Result scanningQRImageByYUV420sp(String path) {
        Bitmap bitmap = loadBitmap(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // readPixels recycles the bitmap, which is why width and height are read from it first.
        byte[] yuv = rgbToYUV420sp(readPixels(bitmap), width, height);
        // The source covers the whole image from offset 0,0 and is not mirrored.
        return decode(new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false),
                false);
    }

    /**
     * 按 RGB 像素识别二维码（全局直方图二值化，对 YUV 方式读不出的图片再试一次）
     *
     * @return 识别结果，未识别到为 null
     */
    public static Result scanningQRImageByRGB(String path) {
        Bitmap bitmap = loadBitmap(path);
        if (bitmap == null) {
            return null;
        }
        // Arguments are evaluated left to right, so the size is read before readPixels recycles
        // the bitmap.
        return decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), readPixels(bitmap)), true);
    }

    /**
     * 读出图片的 ARGB 像素后回收图片
     */
    private static int[] readPixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bitmap can't be used after this call, so callers must take its size before passing
        // it in.
        bitmap.recycle();
        return pixels;
    }

    private static Result decode(LuminanceSource source, boolean globalHistogram) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // TRY_HARDER spends more time searching the image in exchange for better detection.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // HybridBinarizer thresholds each block by local contrast; GlobalHistogramBinarizer uses
        // one threshold for the whole image, which can suit images the local method misreads.
        Binarizer binarizer = globalHistogram ? new GlobalHistogramBinarizer(source) : new HybridBinarizer(source);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(binarizer), hints);
        } catch (ReaderException e) {
            // Not-found, checksum and format failures are all ReaderExceptions and all map to
            // null.
            return null;
        }
    }

    /**
     * 读入图片，大图按 2 的幂缩小
     */
    private static Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For example, a 4000x3000 image: 4000/1 and 4000/2 exceed 1200, 4000/4 = 1000 does not,
        // so sampleSize is 4 and the bitmap loads at about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * ARGB 像素转 YUV420sp (NV21)：先是每像素一个 Y，后面每 2x2 块一对 V、U
     */
    private static byte[] rgbToYUV420sp(int[] argb, int width, int height) {
        int frameSize = width * height;
        // Room for one Y byte per pixel plus a V,U pair for each 2x2 block, rounding odd sizes up;
        // a 5x3 image needs 15 + 2 * 3 * 2 = 27 bytes.
        byte[] yuv = new byte[frameSize + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uvIndex = frameSize;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int r = (argb[index] >> 16) & 0xff;
                int g = (argb[index] >> 8) & 0xff;
                int b = argb[index] & 0xff;
                // Integer BT.601 luma in video range: white (255,255,255) gives (56100 + 128) >> 8
                // = 219, plus 16 = 235, and black gives 16.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // Clamped to 0..255; the byte cast keeps the low eight bits, so values above 127
                // are stored as negative bytes with the same bits.
                yuv[index++] = (byte) Math.max(0, Math.min(255, y));
                // Chroma is taken from the top-left pixel of each 2x2 block rather than averaged,
                // and V is written before U as NV21 requires.
                if (j % 2 == 0 && i % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                }
            }
        }
        return yuv;
    }
}

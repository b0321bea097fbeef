/*
 * Encodes text into a QR code with ZXing, turns the bit matrix into a bitmap and saves it as a
 * PNG, returning whether the file was written. Encoding uses UTF-8, the highest error correction
 * level and a two-module quiet zone. Invalid arguments are rejected before any file is touched,
 * and a failed write deletes the file at filePath.
 */
package org.solmera.plugin.QR;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class QRCodeUtil {

    /**
     * 把内容（UTF-8）编成指定宽高的二维码，以 PNG 写入 filePath
     *
     * @param content   二维码内容
     * @param widthPix  图片宽度
     * @param heightPix 图片高度
     * @param filePath  PNG 文件路径
     * @return 成功写入为 true，否则 false（失败时不留下文件）
     */
    public static boolean createQRCodeSaveFile(String content, int widthPix, int heightPix, String filePath) {
        // Empty content or path, or a width or height of zero or less, returns false before
        // anything is created or deleted.
        if (TextUtils.isEmpty(content) || widthPix <= 0 || heightPix <= 0 || TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        FileOutputStream out = null;
        boolean success = false;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level H lets the code still be read with roughly a third of it damaged or covered.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            // 内容太长时矩阵会大于所请求的尺寸，按矩阵的实际宽高出图
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // The writer has already scaled modules to the requested size, so each matrix cell
            // maps to exactly one pixel, stored row by row: index y * width + x.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is not checked; a directory that could not be made shows up
                // as an IOException when the stream opens.
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            // success is set only here, so any exception thrown earlier leaves it false and leads
            // to the delete below.
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether the write succeeded or not, before the file may be
            // deleted.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            // 调用方以文件是否存在判断是否已生成过，失败时不能留下半个文件
            file.delete();
        }
        return success;
    }
}

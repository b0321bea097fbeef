/*
 * File helpers for the update package: path checks, creating a writable target file, and copying
 * an InputStream into a file through Okio. writeInputStream can resume: with skip set, bytes
 * already in the target are kept and new bytes are appended after them. Progress reported to a
 * FileCallback counts both the kept and the new bytes. createWritableFile and deleteFileSafely
 * prepare the target, and getCurrentDateAsString names the temporary file used while resuming.
 */
package com.aldemex.plugin.update.util;

import com.aldemex.plugin.update.net.FileCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * <pre>
 *     desc  : 文件操作工具类
 * </pre>
 */
public final class FileIOUtils {

    /**
     * The class is static-only, and the constructor throws, so even a reflective call cannot
     * create an instance.
     */
    private FileIOUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    private static File getFileByPath(final String filePath) {
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * 判断目录是否存在，不存在则判断是否创建成功
     *
     * @param dirPath 目录路径
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    public static boolean createOrExistsDir(final String dirPath) {
        // A null, empty or all-whitespace path maps to a null File, so this returns false.
        return createOrExistsDir(getFileByPath(dirPath));
    }

    /**
     * 判断目录是否存在，不存在则判断是否创建成功
     *
     * @param file 目录
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    public static boolean createOrExistsDir(final File file) {
        // An existing path counts only if it is a directory; an existing plain file gives false
        // and is left in place.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    private static boolean isSpace(final String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * A new SimpleDateFormat is built on each call. The value has one-second resolution, so two
     * calls within the same second return the same string.
     */
    public static synchronized String getCurrentDateAsString(String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Creates missing parent directories. An existing file is kept as it is unless deleteExist is
     * set, in which case it is removed and recreated empty.
     */
    public static File createWritableFile(boolean deleteExist, String path) throws IOException {
        File file = new File(path);
        File director = file.getParentFile();

        if (!director.exists()) {
            director.mkdirs();
        }

        if (file.exists()) {
            if (deleteExist) {
                deleteFileSafely(file);
                file.createNewFile();
            }
        } else {
            file.createNewFile();
        }
        return file;
    }

    /**
     * The file is first renamed to a sibling named by the current millisecond time, and that new
     * name is deleted. If the rename fails, the new path does not exist, delete returns false and
     * the original file stays.
     */
    public static boolean deleteFileSafely(File file) {
        if (file != null) {
            String tmpPath = file.getParent() + File.separator + System.currentTimeMillis();
            File tmp = new File(tmpPath);
            file.renameTo(tmp);
            return tmp.delete();
        }
        return false;
    }

    /**
     * Plain overwrite copy: no resume, a source size of 0 and no progress listener. IOExceptions
     * are printed and then rethrown.
     */
    public static void writeInputStream(boolean closeInputStream, InputStream inputStream, String descFilePath) throws IOException {
        try {
            writeInputStream(false, closeInputStream, 0L, inputStream, descFilePath, null);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This overload always closes the input stream when it is done.
     */
    public static void writeInputStream(boolean skip, long srcFileSize, InputStream inputStream, String descFilePath, FileCallback listener) throws IOException {
        writeInputStream(skip, true, srcFileSize, inputStream, descFilePath, listener);
    }

    public static void writeInputStream(boolean skip, boolean closeInputStream, long srcFileSize, InputStream inputStream, String descFilePath, FileCallback listener) throws IOException {
        if (descFilePath == null) {
            throw new IOException("filePath is invalid");
        }
        BufferedSource inputSource = null;
        BufferedSink outBufferedSink = null;

        String tempPath = FileIOUtils.getCurrentDateAsString("yyyy-MM-dd_HH-mm-ss");

        // When not resuming, an existing target is deleted and recreated empty, so its length
        // below is 0. When resuming, the target is kept.
        File descFile = FileIOUtils.createWritableFile(!skip, descFilePath);

        File tempFile = new File(descFile.getParent(), tempPath);

        try {
            inputSource = Okio.buffer(Okio.source(inputStream));
            // The length is read before any write, so it counts the bytes already present, and it
            // also offsets every progress report.
            long descExistLength = descFile.length();
            // Okio.sink truncates the file, so the old bytes are moved to the temp file and copied
            // back into the fresh sink before new data is appended. For example, 1000 existing
            // bytes are rewritten first, and the first 8192-byte read then reports 9192.
            if (skip && descExistLength > 0) {
                descFile.renameTo(tempFile);
                outBufferedSink = Okio.buffer(Okio.sink(descFile));
                Source tempSource = Okio.source(tempFile);
                try {
                    outBufferedSink.writeAll(tempSource);
                } finally {
                    tempSource.close();
                    tempFile.delete();
                }
            } else {
                outBufferedSink = Okio.buffer(Okio.sink(descFile));
            }

            long totalBytesRead = 0;

            byte[] readByte = new byte[8192];
            for (int readCount; (readCount = inputSource.read(readByte)) != -1; ) {
                totalBytesRead += readCount;
                outBufferedSink.write(readByte, 0, readCount);

                if (listener != null) {
                    listener.downloadProgress(totalBytesRead + descExistLength, srcFileSize);
                }
            }
        } finally {
            if (outBufferedSink != null) {
                outBufferedSink.close();
            }

            // The input is closed only on request, which lets a caller such as the unzip loop keep
            // reading the same stream.
            if (closeInputStream) {
                if (inputSource != null) {
                    inputSource.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }
}

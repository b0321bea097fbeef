/*
 * Static file helpers used to unpack bundled resources into the cache and inspect the result.
 * Writing goes through createWritableFile, which prepares parent directories and an emptied
 * target, and then copies a stream in 8 KB chunks and closes every stream, including the caller's.
 * writeFileFromIS builds its target with the private create-or-exists helpers instead.
 * deleteFileSafely and printFilePath work on existing paths; closeIO is the shared null-tolerant
 * closer.
 */
package com.aldemex.weex.shell.util;

import com.orhanobut.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 文件操作辅助类
 */
public final class FileIOUtils {

    private FileIOUtils() {
        // Throws even when the constructor is reached by reflection.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 根据文件路径获取文件
     *
     * @param filePath 文件路径
     * @return 文件
     */
    private static File getFileByPath(final String filePath) {
        // Null or blank paths give null, which createOrExistsFile turns into false.
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * 判断文件是否存在，不存在则判断是否创建成功
     *
     * @param filePath 文件路径
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    private static boolean createOrExistsFile(final String filePath) {
        return createOrExistsFile(getFileByPath(filePath));
    }

    /**
     * 判断文件是否存在，不存在则判断是否创建成功
     *
     * @param file 文件
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    private static boolean createOrExistsFile(final File file) {
        if (file == null) return false;
        // 如果存在，是文件则返回true，是目录则返回false
        if (file.exists()) return file.isFile();
        // Parent directories come first, because createNewFile fails without them.
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            // False if the file appeared in between, since createNewFile only creates a missing
            // file.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断目录是否存在，不存在则判断是否创建成功
     *
     * @param file 文件
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    private static boolean createOrExistsDir(final File file) {
        // 如果存在，是目录则返回true，是文件则返回false，不存在则返回是否创建成功
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }


    /**
     * 判断字符串是否为null或全为空格
     *
     * @param s 待校验字符串
     * @return {@code true}: null或全空格<br> {@code false}: 不为null且不全空格
     */
    private static boolean isSpace(final String s) {
        if (s == null) return true;
        // An empty string skips the loop and counts as blank.
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a File for filePath; with deleteExist an existing file is replaced by an empty one,
     * otherwise it is left as is.
     */
    public static File createWritableFile(boolean deleteExist, String filePath) throws IOException {
        File file = new File(filePath);
        File director = file.getParentFile();
        if (!director.exists()) {
            director.mkdirs();
        }
        if (file.exists()) {
            if (deleteExist) {
                deleteFileSafely(file);
                file.createNewFile();
            }
        } else { // file not exists, create it
            file.createNewFile();
        }
        return file;
    }

    /**
     * 先将文件重命名为临时文件，再删除该临时文件
     *
     * @param file 目标文件
     * @return {@link Boolean}
     */
    public static boolean deleteFileSafely(File file) {
        if (file != null && file.exists()) {
            try {
                // Renamed to a sibling named by the current time in milliseconds, then that name
                // is deleted; if the rename fails, deleting the missing temporary file returns
                // false.
                String tmpPath = file.getParent() + File.separator + System.currentTimeMillis();
                File tmp = new File(tmpPath);
                file.renameTo(tmp);
                return tmp.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null or missing files give false.
        return false;
    }

    /**
     * 关闭IO流
     * @param closeables 可关闭的IO 流
     */
    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        // Each closeable is tried even if an earlier one fails, since close errors are only
        // logged.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将输入流写入文件
     *
     * @param descFilePath 目标文件路径
     * @throws IOException {@link IOException}
     */
    public static void writeInputStream(InputStream inputStream, String descFilePath) throws IOException {
        BufferedSource inputSource = null;
        BufferedSink outBufferedSink = null;
        try {
            // A null path fails before any stream is opened, but the finally block still closes
            // the caller's stream.
            if (descFilePath == null) {
                throw new IOException("filePath is invalid");
            }
            // Creates missing parent directories and replaces an existing file.
            File descFile = createWritableFile(true, descFilePath);

            inputSource = Okio.buffer(Okio.source(inputStream));
            outBufferedSink = Okio.buffer(Okio.sink(descFile));
            // Copies in 8 KB chunks; read returns -1 only at the end of the source.
            byte[] readByte = new byte[8192];
            int readCount;
            while ((readCount = inputSource.read(readByte)) != -1) {
                outBufferedSink.write(readByte, 0, readCount);
            }
        } finally {
            // The sink is closed first so buffered bytes reach the file before the inputs close;
            // the caller's stream is closed too, so callers must not reuse it.
            if (outBufferedSink != null) {
                outBufferedSink.close();
            }
            if (inputSource != null) {
                inputSource.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }


    /**
     * 将输入流写入文件
     *
     * @param file   文件
     * @param is     输入流
     * @param append 是否追加在文件末
     * @return {@code true}: 写入成功<br>{@code false}: 写入失败
     */
    public static boolean writeFileFromIS(final File file, final InputStream is, final boolean append) {
        // False when the file cannot be made, when the path is a directory, or when is is null.
        if (!createOrExistsFile(file) || is == null) return false;
        OutputStream os = null;
        try {
            // append true adds to the end of the file; false overwrites it from the start.
            os = new BufferedOutputStream(new FileOutputStream(file, append));
            byte data[] = new byte[8192];
            int len;
            while ((len = is.read(data, 0, 8192)) != -1) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the caller's stream as well as the output, on success and on failure.
            FileIOUtils.closeIO(is, os);
        }
    }


    /**
     * 打印文件路径
     *
     * @param filePath 待打印的文件路径
     */
    public static void printFilePath(String filePath) {
        File file = new File(filePath);
        // A missing path is logged, and then neither branch below matches, so nothing more prints.
        if (!file.exists()) {
            Logger.i("-- 不存在：" + filePath);
        }
        if (file.isFile()) {
            Logger.i("++ 文件 size：" + file.length() + " path:" + filePath);
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null for unreadable directories, which are skipped.
            if (files != null) {
                for (File f : files) {
                    printFilePath(f.getAbsolutePath());
                }
            }
        }
    }


}

/*
 * Version comparison and hashing helpers for the update module. compareVersion splits a version at
 * "-" into a dotted main part and numeric suffix parts. compareMainVersion compares the main part
 * segment by segment, and the suffix parts are compared as longs. getFileMD5 streams a file into
 * an MD5 digest, and bytesToHexString turns the digest into lowercase hex.
 */
package com.aldemex.plugin.update.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * <p/>
 * 功  能 : 工具类
 */
public class MCCUpdateUtils {

    /**
     * 比较两个版本的大小
     *
     * @param versionCompareTo 比较版本
     * @param versionBeCompare 被比较版本
     * @return 3.1.8-1 > 3.1.7-2 则返回1，反之 返回-1，等于返回0
     */
    public static int compareVersion(String versionCompareTo, String versionBeCompare) {

        // A null first version ranks lower and a null second one higher; when both are null the
        // first check applies and -1 is returned.
        if (versionCompareTo == null) {
            return -1;
        }
        if (versionBeCompare == null) {
            return 1;
        }

        // 判断主版本号
        String compareVersions[] = versionCompareTo.split("-");
        String beCompareVersions[] = versionBeCompare.split("-");

        int ret = compareMainVersion(compareVersions[0], beCompareVersions[0]);
        if (ret != 0) {
            return ret;
        }

        // 判断小版本号
        if (compareVersions.length > beCompareVersions.length) {
            return 1;
        } else if (compareVersions.length < beCompareVersions.length) {
            return -1;
        }

        long compareSmallVersion;
        long beCompareSmallVersion;
        for (int i = 1; i < compareVersions.length; i++) {
            // A non-numeric suffix on the first version gives -1 before the second is parsed, so
            // two non-numeric suffixes also give -1.
            try {
                compareSmallVersion = Long.parseLong(compareVersions[i]);
            } catch (NumberFormatException err) {
                err.printStackTrace();
                return -1;
            }

            try {
                beCompareSmallVersion = Long.parseLong(beCompareVersions[i]);
            } catch (NumberFormatException err) {
                err.printStackTrace();
                return 1;
            }

            if (compareSmallVersion > beCompareSmallVersion) {
                return 1;
            } else if (compareSmallVersion < beCompareSmallVersion) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Parse failures follow compareVersion: a bad segment in the first version gives -1, and a bad
     * segment in the second gives 1.
     */
    private static int compareMainVersion(String versionCompareTo, String versionBeCompare) {
        String beCompareVersions[] = versionBeCompare.split("\\.");
        String compareVersions[] = versionCompareTo.split("\\.");

        // 段数不同时，缺少的段按 0 比较，如 1.1 与 1.0.5
        int length = Math.max(compareVersions.length, beCompareVersions.length);

        // Both arrays take the longer length and start at zeros. For example, 1.1 vs 1.0.5 becomes
        // [1,1,0] vs [1,0,5] and returns 1 at the second segment.
        int[] iCompares = new int[length];
        try {
            for (int i = 0; i < compareVersions.length; i++) {
                iCompares[i] = Integer.parseInt(compareVersions[i]);
            }
        } catch (Exception err) {
            err.printStackTrace();
            return -1;
        }

        int[] iBeComparess = new int[length];
        try {
            for (int i = 0; i < beCompareVersions.length; i++) {
                iBeComparess[i] = Integer.parseInt(beCompareVersions[i]);
            }
        } catch (Exception err) {
            err.printStackTrace();
            return 1;
        }

        for (int i = 0; i < iCompares.length; i++) {
            if (iCompares[i] > iBeComparess[i])
                return 1;
            if (iCompares[i] < iBeComparess[i])
                return -1;
        }

        return 0;
    }

    /**
     * 获取文件MD5
     *
     * @param file 文件
     * @return MD5
     */
    public static String getFileMD5(File file) {
        // Returns null for a missing path or a directory, and also when creating the digest or
        // reading the file throws.
        if (!file.isFile()) {
            return null;
        }
        String value = null;
        MessageDigest digest;
        FileInputStream inputStream;
        try {
            // Reads in 1024-byte chunks, so a large file is hashed without loading it whole.
            byte[] buffer = new byte[1024];
            int len;
            digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
            try {
                while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                inputStream.close();
            }
            return bytesToHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 字节数组转换辅助函数
     *
     * @param src 字节数组
     * @return 字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input gives null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte into 0-255, so -1 becomes ff. Values under 16
            // get a leading 0, so 10 becomes 0a.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    public static String getStringMD5(String content) {
        return TextUtils.isEmpty(content) ? "" : bytesToHexString(content.getBytes(Charset.forName("UTF-8")));
    }
}

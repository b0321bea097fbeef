/*
 * Defines eight distinct int codes, 1001 through 1008, each labelled by its trailing comment for
 * one scan or decode event, so code using them can tell these events apart by number.
 */
package org.solmera.plugin.QR;

/**
 * description：QR通用常量
 * <p>
 *
 */
public class QRConstant {
    public static final int WHAT_DECODE_FAILED = 1001;//解码失败

    public static final int WHAT_AUTO_FOCUS = 1002;//自动聚焦

    public static final int WHAT_RESTART_PREVIEW = 1003;//重新开始

    public static final int WHAT_DECODE_SUCCEEDED = 1004;//解码成功

    public static final int WHAT_DECODE = 1005;//解码

    public static final int WHAT_RETURN_SCAN_RESULT = 1006;//返回扫码结果

    public static final int WHAT_LAUNCH_PRODUCT_QUERY = 1007;//查库

    public static final int WHAT_QUIT = 1008;//退出
}

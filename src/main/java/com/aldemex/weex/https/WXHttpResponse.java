/*
 * Holds an HTTP status code and the raw response body bytes.
 */
package com.aldemex.weex.https;

public class WXHttpResponse {
    /** http状态值 */
    public int code;
    /** http返回的结果 */
    public byte[] data;
}

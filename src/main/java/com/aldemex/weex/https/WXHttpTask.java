/*
 * Groups a request URL, its response, and the listener told when it finishes.
 */
package com.aldemex.weex.https;

public class WXHttpTask {
    /** 请求完成后的回调接口 */
    public WXRequestListener requestListener;
    /** 当前请求的URL */
    public String url;
    /** http response实体类 */
    public WXHttpResponse response;
}

/*
 * Callback with one method for success and one for error, each receiving the task.
 */
package com.aldemex.weex.https;

public interface WXRequestListener {
    void onSuccess(WXHttpTask task);
    void onError(WXHttpTask task);
}

package com.aldemex.plugin.update.net;

import okhttp3.Response;

/**
 * 文件下载回调，在下载线程上调用
 */
public interface FileCallback {

    /**
     * 请求发出之前
     */
    void beforeDownload();

    /**
     * 服务器已响应，开始写文件
     */
    void onStart();

    /**
     * 文件已写完
     */
    void onSuccess(Response response);

    /**
     * 下载失败
     *
     * @param tag        失败的位置
     * @param retryCount 已重试的次数
     * @param e          失败原因
     * @return 是否重试
     */
    boolean onError(int tag, int retryCount, Exception e);

    /**
     * 下载进度
     *
     * @param currentSize 已写入的大小
     * @param totalSize   文件总大小
     */
    void downloadProgress(long currentSize, long totalSize);
}

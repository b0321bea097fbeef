/*
 * Queues file downloads and runs them through one shared OkHttp client. A caller's request becomes
 * a prepared Call, with a Range header when resuming, and is put on a shared queue. A consumer
 * thread, started with the singleton, takes each entry and enqueues its call asynchronously. The
 * response callback checks the status and, for resumed downloads, the expected byte count, then
 * streams the body to the local path through FileIOUtils and reports to the FileCallback. After a
 * failure, onError's return value decides whether to wait one second, bump the retry count and
 * resubmit the same entry, which rebuilds its Call.
 */
package com.aldemex.plugin.update.download;

import com.orhanobut.logger.Logger;
import com.aldemex.plugin.update.net.FileCallback;
import com.aldemex.plugin.update.util.FileIOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MccDownloadExecutor {


    /**
     * Pending downloads, and also the monitor that producers notify and the consumer waits on, so
     * every add and poll runs inside synchronized(waitQueue).
     */
    private Queue<DownFileInfo> waitQueue = new ConcurrentLinkedQueue<>();
    private OkHttpClient okHttpClient;

    private MccDownloadExecutor() {
        okHttpClient = new OkHttpClient.Builder()
                .build();
        // Starts the one consumer thread; it runs for the life of the process because expenseTask
        // never returns.
        new Thread() {
            @Override
            public void run() {
                expenseTask();
            }
        }.start();
    }

    public static MccDownloadExecutor getInstance() {
        return DownloadHolder.holder;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the client and consumer thread
     * are created once, lazily, under the JVM's class-initialisation locking.
     */
    private static class DownloadHolder {
        private static MccDownloadExecutor holder = new MccDownloadExecutor();
    }

    /**
     * Blocks while the queue is empty, then hands each polled entry on; downloadFileAsynchronous
     * only enqueues the call, so this loop does not wait for one download to finish before taking
     * the next.
     */
    private void expenseTask() {
        while (true) {
            DownFileInfo downFileInfo;
            synchronized (waitQueue) {
                try {
                    // A loop rather than an if, so a wakeup that finds the queue still empty goes
                    // back to waiting.
                    while (waitQueue.isEmpty()) {
                        waitQueue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                downFileInfo = waitQueue.poll();
            }
            downloadFileAsynchronous(downFileInfo);
        }
    }

    /**
     * Each call builds a fresh entry, and the queue does not check for duplicates, so adding the
     * same URL twice downloads it twice; remoteSize 0 means the size is unknown.
     */
    public void addDownloadFile(boolean isUseResume, String remoteUrl, long remoteSize, String localPath, FileCallback fileCallback) {
        DownFileInfo downFileInfo = new DownFileInfo();
        downFileInfo.fileCallback = fileCallback;
        downFileInfo.localPath = localPath;
        downFileInfo.remoteUrl = remoteUrl;
        downFileInfo.remoteFileSize = remoteSize;
        downFileInfo.useResume = isUseResume;
        Logger.i("远程地址:" + remoteUrl + " 本地路径：" + localPath);
        addDownloadFile(downFileInfo);

    }

    /**
     * Also the retry path: an OkHttp Call can run only once, so any previous Call is cancelled and
     * replaced, and the Range is rebuilt from the file's current length.
     */
    private void addDownloadFile(DownFileInfo downFileInfo) {
        if (null != downFileInfo) {
            if (null != downFileInfo.call) {
                downFileInfo.call.cancel();
                downFileInfo.call = null;
            }
            //构造 Request对象
            Request.Builder requestBuilder = new Request.Builder()
                    .url(downFileInfo.remoteUrl);
            if (downFileInfo.useResume) {
                File file = new File(downFileInfo.localPath);
                // Only an existing non-empty file gets a Range; with 400 bytes on disk and
                // remoteSize 1000 the header is "bytes=400-1000", with remoteSize 0 it is
                // "bytes=400-".
                if (file.exists() && file.length() > 0) {
                    downFileInfo.lacalFileSize = file.length();
                    // 远程大小为 0（未知）时只给起点，取到文件末尾
                    requestBuilder.addHeader("Range", "bytes=" + downFileInfo.lacalFileSize
                            + "-" + (downFileInfo.remoteFileSize > 0 ? downFileInfo.remoteFileSize : ""));
                }
            }
            Request sourceRequest = requestBuilder.build();
            downFileInfo.call = okHttpClient.newCall(sourceRequest);
            synchronized (waitQueue) {
                waitQueue.add(downFileInfo);
                // Wakes the consumer thread if it is waiting on the empty queue.
                waitQueue.notify();
            }
        }
    }

    /**
     * beforeDownload runs on the consumer thread; everything in the Callback below runs on
     * OkHttp's dispatcher threads.
     */
    private void downloadFileAsynchronous(DownFileInfo downFileInfo) {
        if (null != downFileInfo.fileCallback) {
            downFileInfo.fileCallback.beforeDownload();
        }
        //执行 Call
        downFileInfo.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                boolean shouldRetry = false;
                if (null != downFileInfo.fileCallback) {
                    // Code 4 marks a transport failure; the current retryCount is passed so the
                    // callback can decide when to stop returning true.
                    shouldRetry = downFileInfo.fileCallback.onError(
                            4,
                            downFileInfo.retryCount,
                            e);
                }
                //  失败重试
                if (shouldRetry) {
                    downFileInfo.retryCount++;
                    try {
                        // Sleeping here blocks this OkHttp callback thread for a second before the
                        // entry is requeued.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    addDownloadFile(downFileInfo);
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = null;
                boolean shouldRetry = false;
                try {
                    responseBody = response.body();
                    //  响应成功
                    if (response.code() == 200 || response.code() == 206) {
                        // Any 200 or 206 resets the counter, so later failures start counting
                        // again from zero.
                        downFileInfo.retryCount = 0;
                        boolean contentLengthIsCorrect = true;
                        // Resumed downloads with known sizes must get exactly the remainder:
                        // remote 1000 and local 400 require a body length of 600; an unknown
                        // length of -1 also fails this check.
                        if (downFileInfo.useResume && downFileInfo.lacalFileSize > 0 && downFileInfo.remoteFileSize > 0 &&
                                (responseBody.contentLength() != (downFileInfo.remoteFileSize - downFileInfo.lacalFileSize))) {
                            contentLengthIsCorrect = false;
                        }

                        if (!contentLengthIsCorrect) {
                            if (null != downFileInfo.fileCallback) {
                                shouldRetry = downFileInfo.fileCallback.onError(
                                        1,
                                        downFileInfo.retryCount,
                                        new Exception("要读取的文件大小和实际大小不一致"
                                                + " 读取的大小：" + (downFileInfo.remoteFileSize - downFileInfo.lacalFileSize)
                                                + " 实际大小：" + responseBody.contentLength()
                                                + "\n" + responseBody.string()));
                            }
                        } else {
                            // Fills an unknown size from Content-Length; if the header is missing
                            // or not a number, the exception is printed and the size stays 0.
                            if (downFileInfo.remoteFileSize == 0) {
                                try {
                                    downFileInfo.remoteFileSize = Long.parseLong(response.headers().get("Content-Length"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (null != downFileInfo.fileCallback) {
                                downFileInfo.fileCallback.onStart();
                            }

                            // Streams the body to localPath on this callback thread; onSuccess
                            // follows only if this returns normally, otherwise the catch below
                            // reports code 3.
                            FileIOUtils.writeInputStream(downFileInfo.useResume, downFileInfo.remoteFileSize,
                                    responseBody.byteStream(), downFileInfo.localPath, downFileInfo.fileCallback);
                            if (null != downFileInfo.fileCallback) {
                                downFileInfo.fileCallback.onSuccess(response);
                            }
                        }
                    } else {
                        // Code 2 covers every status other than 200 and 206.
                        if (null != downFileInfo.fileCallback) {
                            shouldRetry = downFileInfo.fileCallback.onError(
                                    2,
                                    downFileInfo.retryCount,
                                    new Exception("响应失败 responseCode:" + response.code()));
                        }
                    }
                } catch (Exception e) {
                    if (null != downFileInfo.fileCallback) {
                        shouldRetry = downFileInfo.fileCallback.onError(
                                3,
                                downFileInfo.retryCount,
                                e);
                    }
                } finally {
                    // The body is closed before the retry sleep so its connection is released
                    // before the entry is resubmitted.
                    if (null != responseBody)
                        responseBody.close();
                    if (shouldRetry) {
                        downFileInfo.retryCount++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        addDownloadFile(downFileInfo);
                    }
                }

            }
        });
    }

    /**
     * 下载文件信息
     */
    private class DownFileInfo {
        private FileCallback fileCallback;
        private String localPath;
        private boolean useResume;
        /**
         * Bytes already on disk when the Range header was last built; used to work out the
         * expected remainder.
         */
        private long lacalFileSize;
        /**
         * 0 means unknown until it is filled from the response's Content-Length.
         */
        private long remoteFileSize;
        private String remoteUrl;
        /**
         * Incremented once per retry and reset to 0 on a 200 or 206 response.
         */
        private int retryCount = 0;
        /**
         * The Call for the current attempt, replaced each time the entry is resubmitted.
         */
        private Call call;

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof DownFileInfo)) {
                return false;
            }
            // Entries compare equal by URL alone, whatever their paths, sizes or retry state.
            return this.remoteUrl.equals(((DownFileInfo) o).remoteUrl);
        }
    }
}

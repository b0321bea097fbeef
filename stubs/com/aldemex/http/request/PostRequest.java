/*
 * Stand-in for the maker's HTTP library (com.aldemex.http, not served): a small working
 * replacement on okhttp, only the members this app calls.
 */
package com.aldemex.http.request;

import android.os.Handler;
import android.os.Looper;

import com.aldemex.http.VKHttp;
import com.aldemex.http.callback.Callback;
import com.aldemex.http.model.Response;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A POST with the shared client; on a failed exchange it is sent again up to the retry count.
 */
public class PostRequest {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private RequestBody requestBody;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    /**
     * Sends the request on a background thread and hands the outcome to the callback on the main
     * thread.
     */
    public <T> void execute(final Callback<T> callback) {
        new Thread() {
            @Override
            public void run() {
                deliver(callback, send(callback));
            }
        }.start();
    }

    private <T> Response<T> send(Callback<T> callback) {
        Request request = new Request.Builder().url(url)
                .post(requestBody == null ? RequestBody.create(null, new byte[0]) : requestBody)
                .build();
        Throwable failure = null;
        int code = -1;
        for (int attempt = 0; attempt <= VKHttp.getInstance().getRetryCount(); attempt++) {
            try (okhttp3.Response response = VKHttp.getInstance().getOkHttpClient().newCall(request).execute()) {
                code = response.code();
                if (!response.isSuccessful()) {
                    return Response.error(new IOException("HTTP " + code + " " + url), code);
                }
                return Response.success(callback.convertResponse(response), code);
            } catch (IOException e) {
                failure = e;
            } catch (Throwable e) {
                return Response.error(e, code);
            }
        }
        return Response.error(failure, code);
    }

    private static <T> void deliver(final Callback<T> callback, final Response<T> response) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}

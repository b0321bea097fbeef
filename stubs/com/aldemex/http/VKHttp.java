/*
 * Stand-in for the maker's HTTP library (com.aldemex.http, not served): a small working
 * replacement on okhttp, only the members this app calls.
 */
package com.aldemex.http;

import com.aldemex.http.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The shared client and retry count that every request uses.
 */
public class VKHttp {
    private static final VKHttp instance = new VKHttp();

    private OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private int retryCount = 3;

    public static VKHttp getInstance() {
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public VKHttp setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public VKHttp setRetryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public PostRequest post(String url) {
        return new PostRequest(url);
    }
}

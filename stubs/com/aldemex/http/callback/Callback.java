/*
 * Stand-in for the maker's HTTP library (com.aldemex.http, not served): a small working
 * replacement on okhttp, only the members this app calls.
 */
package com.aldemex.http.callback;

import com.aldemex.http.model.Response;

/**
 * Told of a request's outcome on the main thread; convertResponse runs on the request thread.
 */
public interface Callback<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}

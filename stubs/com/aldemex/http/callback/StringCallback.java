/*
 * Stand-in for the maker's HTTP library (com.aldemex.http, not served): a small working
 * replacement on okhttp, only the members this app calls.
 */
package com.aldemex.http.callback;

import com.aldemex.http.model.Response;

/**
 * A callback that gets the body as a string.
 */
public abstract class StringCallback implements Callback<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        return response.body() == null ? null : response.body().string();
    }

    @Override
    public void onError(Response<String> response) {
    }
}

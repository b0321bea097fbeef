/*
 * Stand-in for the maker's HTTP library (com.aldemex.http, not served): a small working
 * replacement on okhttp, only the members this app calls.
 */
package com.aldemex.http.model;

/**
 * The outcome of one request: the converted body, or the exception.
 */
public class Response<T> {
    private T body;
    private int code;
    private Throwable exception;

    public static <T> Response<T> success(T body, int code) {
        Response<T> response = new Response<>();
        response.body = body;
        response.code = code;
        return response;
    }

    public static <T> Response<T> error(Throwable exception, int code) {
        Response<T> response = new Response<>();
        response.exception = exception;
        response.code = code;
        return response;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }
}

/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 */
package com.taobao.weex.adapter;

/**
 * Told of an error that a page's script ran into (here: a module call that threw).
 */
public interface IWXJSExceptionAdapter {
    void onJSException(String instanceId, String exception);
}

/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 */
package com.taobao.weex.appfram.navigator;

/**
 * An app-wide hook that may take over push and pop; true means it handled the call.
 */
public interface IActivityNavBarSetter {
    boolean push(String param);

    boolean pop(String param);
}

/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 */
package com.taobao.weex.appfram.navigator;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public abstract class WXNavigatorModule extends WXModule {
    public abstract void push(String param, JSCallback callback);

    public abstract void pop(String param, JSCallback callback);
}

package com.aldemex.weex.adapter;

import com.orhanobut.logger.Logger;
import com.taobao.weex.adapter.IWXJSExceptionAdapter;

/**
 * Logs the errors a page's script runs into.
 */
public class JSExceptionAdapter implements IWXJSExceptionAdapter {

    @Override
    public void onJSException(String instanceId, String exception) {
        Logger.e("weex js exception, instance " + instanceId + ": " + exception);
    }
}

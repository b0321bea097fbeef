/*
 * Result handed back to a page: a status code, a message and a JSON data object, none of them null
 * by default.
 */
package com.aldemex.plugin.update;

import com.alibaba.fastjson.JSONObject;

/**
 * 回给页面的结果
 */
public class JSResponseInfo {
    /**
     * 0 成功，1 失败
     */
    public int code = 0;

    public String msg = "";

    public JSONObject data = new JSONObject();
}

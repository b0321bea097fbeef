package com.aldemex.weex.adapter;

import com.taobao.weex.adapter.IWXAccessibilityRoleAdapter;

/**
 * Reads each accessibility role out as the page gives it.
 */
public class DefaultAccessibilityRoleAdapter implements IWXAccessibilityRoleAdapter {

    @Override
    public String getRole(String key) {
        return key;
    }
}

/*
 * Stand-in for the Weex SDK (not served by any registry): only the members this app calls.
 */
package com.taobao.weex.adapter;

public interface IWXAccessibilityRoleAdapter {
    String getRole(String key);
}

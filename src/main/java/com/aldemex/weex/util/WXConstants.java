/*
 * String constants shared across the Weex layer: two scheme names for where a page file is loaded
 * from, parameter keys, tracking keys, a page file path key, a template key, status bar and
 * background keys, and a back-press action name.
 */
package com.aldemex.weex.util;

public class WXConstants {
    /**
     * 协议中scheme 文件从assets中直接渲染
     */
    public static final String SCHEME_ASSETS = "assets";

    /**
     * 协议中scheme 文件从sd卡上读取
     */
    public static final String SCHEME_SD_CARD = "storage";

    /**
     * 从openWeex方法中传递的参数包含在这个key中
     */
    public static final String OPEN_WEEX_PARAMS_KEY = "common";

    /**
     * 组件的自定义参数 key
     */
    public static final String WEEX_PAGE_CUSTOM_PARAMS_KEY = "WEEX_PAGE_CUSTOM_PARAMS_KEY";

    /**
     * 组件的上下文参数 key
     */
    public static final String WEEX_PAGE_COMMON_PARAMS_KEY = "COMMON_PARAMS_KEY";

    /**
     * Each of the three tracking keys has its own name as its value, so the key and value read the
     * same.
     */
    public static final String WEEX_PAGE_TRACK_PAGE_IN = "WEEX_PAGE_TRACK_PAGE_IN";
    public static final String WEEX_PAGE_TRACK_PAGE_OUT= "WEEX_PAGE_TRACK_PAGE_OUT";
    public static final String WEEX_PAGE_TRACK_EVENT = "WEEX_PAGE_TRACK_EVENT";

    public static final String KEY_WEEX_PAGE_FILE_PATH = "KEY_WEEX_PAGE_FILE_PATH";

    public static final String WEEX_TPL_KEY = "_wx_tpl";

    public static final String KEY_STATUS_BAR_COLOR = "key_status_bar_color";

    public static final String KEY_TRANSLUCENT_BACKGROUND = "TranslucentBackground";
    /**
     * 侧滑返回通知
     */
    public static final String ACTION_WEEX_PAGE_ON_BACK_PRESS = "WEEX_PAGE_ON_BACK_PRESS";

}

package com.aldemex.weex.activity;

import android.support.v4.app.Fragment;

/**
 * A Weex page hosted in a native screen. Its common params are handed on by the navigator to the
 * pages it opens when the host is not a WXPageActivity.
 */
public class WeexFragment extends Fragment {

    public static Object params;
}

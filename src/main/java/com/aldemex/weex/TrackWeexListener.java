/*
 * Callback contract for analytics: custom events with an optional label or string params, plus
 * page enter and leave notices, each given a Context.
 */
package com.aldemex.weex;

import android.content.Context;

import java.util.Map;

public interface TrackWeexListener {
    public void event(Context context, String eventId);

    public void event(Context context, String eventId, String label);

    public void event(Context context, String eventId, Map<String, String> params);

    public void pageIn(Context context, String pageName);

    public void pageOut(Context context, String pageName);
}

/*
 * Forwards Weex user-tracking commits to a TrackWeexListener. commit dispatches on the type string
 * to page-in, page-out or event handling. Nothing is reported until setListener has supplied a
 * listener, and types other than the three page-track strings are dropped. Page events fall back
 * to the name "wxUnknown", and event parameters are reduced to their String values.
 */
package com.aldemex.weex.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.weex.adapter.IWXUserTrackAdapter;
import com.taobao.weex.common.WXPerformance;
import com.aldemex.weex.TrackWeexListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WeexTrackAdapter implements IWXUserTrackAdapter {

    private TrackWeexListener listener;

    public void setListener(TrackWeexListener listener) {
        this.listener = listener;
    }

    @Override
    public void commit(Context context, String eventId, String type, WXPerformance performance,
                       Map<String, Serializable> params) {
        // A null listener means every commit is ignored rather than queued for later.
        if (type == null || listener == null) {
            return;
        }
        if ("WEEX_PAGE_TRACK_PAGE_IN".equals(type)) {
            trackPageIn(context, performance);
        } else if ("WEEX_PAGE_TRACK_PAGE_OUT".equals(type)) {
            trackPageOut(context, performance);
        } else if ("WEEX_PAGE_TRACK_EVENT".equals(type)) {
            event(context, eventId, params);
        }
    }

    private void event(Context context, String eventId, Map<String, Serializable> params) {
        // Null params send a bare event, while an empty map goes to the map branch and sends an
        // empty map.
        if (params == null) {
            listener.event(context, eventId);
        } else {
            int size = params.size();
            // Example: {"eventWeexTrackLabel": "buy"} sends a labelled event "buy", and a
            // non-String label sends nothing. {"eventWeexTrackLabel": "buy", "n": 3} sends a map
            // holding only the label, because the Integer 3 is skipped.
            if (size == 1 && params.containsKey("eventWeexTrackLabel")) {
                Object label = params.get("eventWeexTrackLabel");
                if (null != label && label instanceof String) {
                    listener.event(context, eventId, (String) label);
                }
            } else {
                Map<String, String> maps = new HashMap<>(size);
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    Object o = params.get(key);
                    if (null != o && o instanceof String) {
                        maps.put(key, (String) o);
                    }
                }
                listener.event(context, eventId, maps);
            }
        }
    }

    private void trackPageIn(Context context, WXPerformance performance) {
        String pageName = null;
        if (performance != null) {
            pageName = performance.pageName;
        }
        // Covers both a missing performance record and an empty page name; trackPageOut applies
        // the same fallback.
        if (TextUtils.isEmpty(pageName)) {
            pageName = "wxUnknown";
        }
        listener.pageIn(context, pageName);
    }

    private void trackPageOut(Context context, WXPerformance performance) {
        String pageName = null;
        if (performance != null) {
            pageName = performance.pageName;
        }
        if (TextUtils.isEmpty(pageName)) {
            pageName = "wxUnknown";
        }
        listener.pageOut(context, pageName);
    }
}

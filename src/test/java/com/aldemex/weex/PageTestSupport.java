package com.aldemex.weex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldemex.weex.activity.WXPageActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test glue: a page screen as the app opens it, its Weex instance, and a callback that records
 * what a module answers.
 */
public final class PageTestSupport {

    /** Opens (created, started, resumed, visible) a page screen showing the given url. */
    public static WXPageActivity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPageActivity.class);
        intent.setData(Uri.parse(url));
        return Robolectric.buildActivity(WXPageActivity.class, intent).setup().get();
    }

    /** The page's Weex instance, through which a test calls modules as the page script does. */
    public static WXSDKInstance instance(WXPageActivity activity) {
        return ReflectionHelpers.getField(activity, "mInstance");
    }

    /** The text the page shows (the bundle, as the Weex stand-in shows it), or null. */
    public static String pageText(WXPageActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View container = content.getChildAt(0);
        if (container instanceof ViewGroup && ((ViewGroup) container).getChildAt(0) instanceof TextView) {
            return ((TextView) ((ViewGroup) container).getChildAt(0)).getText().toString();
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds or the seconds run out; returns the condition.
     */
    public static boolean waitFor(Callable<Boolean> condition, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Records every value a module hands back to the page. */
    public static class RecordingCallback implements JSCallback {
        public final List<Object> values = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }

        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }
}

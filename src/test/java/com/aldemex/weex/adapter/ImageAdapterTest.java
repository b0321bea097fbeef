/*
 * Checks the image loader adapter installed in WXSDKManager with assets, storage and http URLs,
 * and the generated GlideRequests class used directly. The load helper makes one setImage call and
 * waits for the strategy's listener to report. Results from successive calls pile up in finished,
 * so the order of loads in a test fixes the expected list.
 */
package com.aldemex.weex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldemex.weex.PageTestSupport;
import com.aldemex.weex.glide.GlideRequests;
import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Weex image adapter the app configures, and typed Glide requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {

    /**
     * Each entry is the listener's success flag followed by the image URL; a fresh list exists per
     * test instance.
     */
    private final List<String> finished = new ArrayList<>();

    private ImageView load(String url) throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The layout params give the view a fixed 48 by 48 size before it is handed to the loader.
        view.setLayoutParams(new ViewGroup.LayoutParams(48, 48));
        WXImageStrategy strategy = new WXImageStrategy();
        // The placeholder is an assets URL; in the http case it is the drawable left on the view
        // after the load fails.
        strategy.placeHolder = "assets://assets/dist/logo.png";
        strategy.setImageListener((imageUrl, imageView, result, extra) -> finished.add(result + " " + imageUrl));
        WXSDKManager.getInstance().getIWXImgLoaderAdapter().setImage(url, view, WXImageQuality.AUTO, strategy);
        // The count is taken before waiting, so the wait ends on this call's listener entry and
        // not on one from an earlier load.
        int count = finished.size();
        assertTrue(PageTestSupport.waitFor(() -> finished.size() > count, 10));
        return view;
    }

    @Test
    public void assetsStorageAndHttpUrlsLoadWithThePlaceholderOnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(load("assets://assets/dist/logo.png").getDrawable());

        File file = new File(app.getCacheDir(), "red.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(load("storage://" + file.getAbsolutePath()).getDrawable());

        // Nothing is expected to listen on loopback port 9, so this load fails, reports false and
        // leaves the placeholder.
        ImageView failed = load("http://127.0.0.1:9/missing.png");
        assertNotNull("placeholder shown on error", failed.getDrawable());
        assertEquals("[true assets://assets/dist/logo.png, true storage://" + file.getAbsolutePath()
                + ", false http://127.0.0.1:9/missing.png]", finished.toString());
    }

    @Test
    public void glideRequestsLoadIntoAnImageView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A no-op Lifecycle and an empty request-manager tree are enough to build GlideRequests
        // without an activity or fragment.
        GlideRequests requests = new GlideRequests(Glide.get(app), new Lifecycle() {
            public void addListener(LifecycleListener listener) { }
            public void removeListener(LifecycleListener listener) { }
        }, Collections::emptySet, app);
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(48, 48));
        requests.load("file:///android_asset/dist/logo.png").into(view);
        assertTrue(PageTestSupport.waitFor(() -> view.getDrawable() != null, 10));
    }
}

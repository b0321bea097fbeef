/*
 * Weex image loader that hands each request to Glide on the UI thread. setImage rewrites the Weex
 * URL into a form Glide can load with switchUrl. It turns an optional assets placeholder into a
 * path with getPlaceHolder, decodes that path into a drawable used both while loading and on
 * failure, and reports the outcome to the strategy's image listener. Views without layout params,
 * or with a width or height of zero or less, are left untouched.
 */
package com.aldemex.weex.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import java.io.InputStream;

public class ImageAdapter implements IWXImgLoaderAdapter {

  @Override public void setImage(final String url, final ImageView imageView,
      WXImageQuality quality, final WXImageStrategy strategy) {

    // Posted with no delay because the view checks and Glide's into call must run on the main
    // thread.
    WXSDKManager.getInstance().postOnUiThread(new Runnable() {

      @Override public void run() {
        if (imageView == null || imageView.getLayoutParams() == null) {
          return;
        }

        String temp = switchUrl(url);
        //get Place-holder
        String placeHolder = null;
        if (strategy != null) {
          placeHolder = getPlaceHolder(strategy.placeHolder);
        }
        //If no size set, forbid load image
        if (imageView.getLayoutParams().width <= 0 || imageView.getLayoutParams().height <= 0) {
          return;
        }
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.priority(Priority.HIGH);
        try {
          if (!TextUtils.isEmpty(placeHolder)) {
            // The path is relative to the assets root. A missing file or a decode failure is
            // caught and printed, and the load goes on with no placeholder.
            InputStream ims = imageView.getContext().getResources().getAssets().open(placeHolder);
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            Drawable iconDrawable = new BitmapDrawable(bitmap);
            requestOptions.error(iconDrawable).placeholder(iconDrawable);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Using the application context ties the request to the application's lifetime rather than
        // to an activity.
        Glide.with(WXEnvironment.getApplication())
            .load(temp)
            .apply(requestOptions)
            .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(@Nullable GlideException e, Object model,
                  Target<Drawable> target, boolean isFirstResource) {
                if (strategy != null && strategy.getImageListener() != null) {
                  strategy.getImageListener().onImageFinish(url, imageView, false, null);
                }
                // Returning false lets Glide still apply the error drawable to the view; the
                // success callback below does the same for the loaded image.
                return false;
              }

              @Override
              public boolean onResourceReady(Drawable resource, Object model,
                  Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (strategy != null && strategy.getImageListener() != null) {
                  strategy.getImageListener().onImageFinish(url, imageView, true, null);
                }
                return false;
              }
            })
            .into(imageView);
      }
    }, 0);

  }

  private String switchUrl(String url) {
    String temp = null;
    try {
      if (!TextUtils.isEmpty(url)) {
        String STORAGE_PREFIX = "storage://";
        String STORAGE_PREFIX2 = "storage:///";
        String ASSETS_PREFIX = "assets://assets/";
        String ASSETS_PREFIX2 = "assets://";
        if (url.startsWith("//")) {
          temp = "http:" + url;
        } else if (url.startsWith(STORAGE_PREFIX2)) {
          temp = url.replace(STORAGE_PREFIX2, "/");
        } else if (url.startsWith(STORAGE_PREFIX)) {
          temp = url.replace(STORAGE_PREFIX, "");
        } else if (url.startsWith(ASSETS_PREFIX)) {
          temp = "file:///android_asset/" + url.replace(ASSETS_PREFIX, "");
        } else if (url.startsWith(ASSETS_PREFIX2)) {
          temp = "file:///android_asset/" + url.replace(ASSETS_PREFIX2, "");
        } else {
          temp = url;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return temp;
  }

  private String getPlaceHolder(String placeHolder) {
    String temp = null;
    try {
      if (!TextUtils.isEmpty(placeHolder)) {
        String ASSETS_PREFIX = "assets://";
        if (placeHolder.startsWith(ASSETS_PREFIX + "assets/")) {
          temp = placeHolder.replace(ASSETS_PREFIX + "assets/", "");
        } else if (placeHolder.startsWith(ASSETS_PREFIX)) {
          temp = placeHolder.replace(ASSETS_PREFIX, "");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return temp;
  }
}

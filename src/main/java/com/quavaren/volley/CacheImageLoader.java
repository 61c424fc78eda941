package com.quavaren.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Image loader whose requests are CacheImageRequests: redirects are followed, and an image that
 * only the disk cache still has is delivered as a success.
 */
public class CacheImageLoader extends ImageLoader {

    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               ImageView.ScaleType scaleType, final String cacheKey) {
        return new CacheImageRequest(requestUrl, response -> onGetImageSuccess(cacheKey, response),
                maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, error -> {
                    if (error instanceof CacheImageVolleyError) {
                        onGetImageSuccess(cacheKey, ((CacheImageVolleyError) error)._bitmap);
                    } else {
                        onGetImageError(cacheKey, error);
                    }
                });
    }
}

/*
 * Static helpers that build started Volley request queues, all sharing one lazily created disk
 * cache, and lazily create a shared in-memory bitmap cache. Queues use OkHttp3Stack, or HurlStack
 * when no stack is given.
 */
package com.quavaren.volley;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import okhttp3.OkHttpClient;

public class QuavaRenVolley {

    public static LruBitmapCache _imageCache;
    public static DiskBasedCache _diskCache;

    // Convenience method to create cache key for an image.
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return new StringBuilder().append("#W").append(maxWidth).append("#H").append(maxHeight).append("#S")
                .append(scaleType.ordinal()).append(url)
                .toString();
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        final File cacheDir;
        // External cache storage is chosen when it is mounted or cannot be removed; otherwise the
        // app's internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }

    public static Cache getSharedDiskCache(Context context) {
        // Built once from the first context passed in; later calls return the same instance and
        // ignore their context. 10485760 bytes is 10 MiB.
        if (_diskCache == null) {
            File diskCacheDir = getDiskCacheDir(context, "volley");
            _diskCache = new DiskBasedCache(diskCacheDir, 10485760);
        }
        return _diskCache;
    }

    public static ImageLoader.ImageCache getSharedImageCache() {
        if (_imageCache == null) {
            // A quarter of the VM's maximum heap in bytes, so 268435456 gives 67108864.
            int cacheSize = Math.round(Runtime.getRuntime().maxMemory() * 0.25f);
            _imageCache = new LruBitmapCache(cacheSize);
        }
        return _imageCache;
    }

    @NonNull
    public static RequestQueue newOkHttpRequestQueue(Context context, @Nullable OkHttpClient okHttpClient) {
        // A null client yields an OkHttp3Stack built with its no-argument constructor.
        BaseHttpStack stack = (okHttpClient != null ? new OkHttp3Stack(okHttpClient) :
                new OkHttp3Stack());
        return newRequestQueue(context, stack);
    }

    @NonNull
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        return newOkHttpRequestQueue(context, null);
    }

    @NonNull
    public static RequestQueue newRequestQueue(Context context, @Nullable BaseHttpStack stack) {

        BasicNetwork network;
        if (stack == null) {
            // A null stack falls back to HurlStack.
            network = new BasicNetwork(new HurlStack());
        }
        else {
            network = new BasicNetwork(stack);
        }

        // Every queue made here shares the same disk cache instance.
        RequestQueue requestQueue = new RequestQueue(getSharedDiskCache(context), network);
        // Started before returning, so callers can add requests at once.
        requestQueue.start();

        return requestQueue;
    }

}

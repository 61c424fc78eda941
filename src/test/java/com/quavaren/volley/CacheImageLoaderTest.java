/*
 * Checks CacheImageLoader against a MockWebServer in two cases. In the first, a redirected image
 * is decoded and stored in the shared in-memory image cache under the key that
 * QuavaRenVolley.getCacheKey gives for the originally requested URL. In the second, the host
 * refuses connections and the loader decodes the entry already held in the shared disk cache.
 * load() builds a fresh loader on a new queue for each call and waits through Await for the
 * listener's bitmap; error responses are ignored, so a failure appears as a null result after the
 * wait.
 */
package com.quavaren.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheImageLoaderTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Encodes a blank 3 by 2 RGB PNG through javax.imageio, so a width of 3 and a height of 2 in
     * the assertions identify this image.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    Bitmap load(String url) throws InterruptedException {
        ImageLoader loader = new CacheImageLoader(QuavaRenVolley.newOkHttpRequestQueue(context),
                QuavaRenVolley.getSharedImageCache());
        AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The listener can be called with a null bitmap on the immediate callback; Await
                // keeps polling until a non-null bitmap is set.
                bitmap.set(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        return Await.value(bitmap::get);
    }

    @Test
    public void followsRedirectToTheImageAndCachesItUnderTheSharedKey() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The first request gets a 302 pointing at /real.png and the second gets the PNG, so a
            // bitmap can only arrive by following the redirect.
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", server.url("/real.png")));
            server.enqueue(new MockResponse().setBody(new Buffer().write(png())));
            String url = server.url("/moved.png").toString();
            Bitmap bitmap = load(url);
            assertEquals(3, bitmap.getWidth());
            // Both requests reach the server, the moved path first.
            assertEquals("/moved.png", server.takeRequest().getPath());
            assertEquals("/real.png", server.takeRequest().getPath());
            assertSame(QuavaRenVolley.getSharedImageCache(), QuavaRenVolley.getSharedImageCache());
            // The bitmap is cached under the requested URL with zero maximum sizes and
            // CENTER_INSIDE, which are the values this lookup must match.
            assertSame(bitmap, QuavaRenVolley.getSharedImageCache().getBitmap(
                    QuavaRenVolley.getCacheKey(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE)));
        }
    }

    @Test
    public void connectionFailureFallsBackToTheDiskCache() throws Exception {
        int port;
        // Binding a server socket to port 0 and closing it yields a free local port, so the load
        // below most likely fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/gone.png";
        QuavaRenVolley._diskCache = null; // the last test's cache folder is gone
        Cache.Entry entry = new Cache.Entry();
        entry.data = png();
        entry.responseHeaders = Collections.emptyMap();
        // The cache is initialized before put so the entry is written into a ready cache. The
        // entry holds the PNG with no headers, keyed by the plain URL.
        QuavaRenVolley.getSharedDiskCache(context).initialize();
        QuavaRenVolley.getSharedDiskCache(context).put(url, entry);
        // Repeated calls return the same instance, so the loader's fallback reads the entry stored
        // above.
        assertSame(QuavaRenVolley.getSharedDiskCache(context), QuavaRenVolley.getSharedDiskCache(context));
        Bitmap bitmap = load(url);
        assertNotNull(bitmap);
        // A height of 2 shows that the bitmap was decoded from the stored PNG.
        assertEquals(2, bitmap.getHeight());
    }
}

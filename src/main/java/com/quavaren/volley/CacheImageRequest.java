package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

public class CacheImageRequest extends ImageRequest {

    @Nullable
    public final Response.Listener<Bitmap> _listener;

    public final int _maxWidth;

    public final int _maxHeight;

    @Nullable
    public final ImageView.ScaleType _scaleType;

    @Nullable
    public final Bitmap.Config _decodeConfig;

    /**
     * Set by setRequestQueue; deliverError and parseNetworkError read it to re-queue and to reach
     * the cache.
     */
    @Nullable
    public RequestQueue _requestQueue;

    public CacheImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                             ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                             Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        _listener = listener;
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
        _scaleType = scaleType;
        _decodeConfig = decodeConfig;
    }

    @Override
    public void deliverError(VolleyError error) {
        // Handle redirects
        boolean isRedirect = false;
        // Only a ServerError carrying a response whose status is 301, 302 or 303 counts as a
        // redirect; any other error takes the normal path.
        if (error instanceof ServerError) {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                if (networkResponse.statusCode == 301 || networkResponse.statusCode == 302 ||
                        networkResponse.statusCode == 303) {
                    isRedirect = true;
                }
            }
        }
        if (isRedirect) {
            // The original error is not delivered; the new request reports success or failure
            // through the same listeners instead.
            String newUrl = error.networkResponse.headers.get("Location");
            Log.d("CacheImageRequest", "Redirected from " + getUrl() + " to " + newUrl);
            CacheImageRequest newRequest = new CacheImageRequest(newUrl, _listener, _maxWidth, _maxHeight,
                    _scaleType, _decodeConfig, getErrorListener());
            // Copying the tag lets cancelAll by tag still cancel the redirected request.
            newRequest.setTag(getTag());
            _requestQueue.add(newRequest);
        }
        else {
            // Non-redirect errors, including any CacheImageVolleyError from parseNetworkError,
            // reach the error listener here.
            super.deliverError(error);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // Add image accept header.
        Map<String, String> superHeaders = super.getHeaders();
        Map<String, String> headers;
        if (superHeaders != null) {
            // Copies the parent's headers into a map one larger, leaving room for Accept.
            headers = new ArrayMap<>(superHeaders.size() + 1);
            headers.putAll(superHeaders);
        }
        else {
            headers = new ArrayMap<>(1);
        }
        // Put last, so it replaces any Accept value the parent supplied.
        headers.put("Accept", "image/*");

        return headers;
    }

    @Override
    public final VolleyError parseNetworkError(VolleyError volleyError) {
        // On connection errors or timeouts, fall back to a cached image.
        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError) {
            // The cache is looked up under the request's plain URL.
            Cache.Entry entry = _requestQueue.getCache().get(getUrl());
            if (entry != null && entry.data != null) {
                // Cached bytes are wrapped as a fresh 200 response with the stored headers, so the
                // normal decoder can run on them.
                NetworkResponse response = new NetworkResponse(200, entry.data,
                        false, 0, entry.allResponseHeaders);
                // Decodes with the same width, height, scale and config limits as a live response.
                Response<Bitmap> bitmapResponse = parseNetworkResponse(response);
                if (bitmapResponse.result != null) {
                    // The decoded bitmap travels inside the error together with the original
                    // failure.
                    return new CacheImageVolleyError(volleyError, bitmapResponse.result);
                }
            }
        }
        // Returned unchanged when the error is of another kind, nothing is cached, or decoding
        // gives no bitmap.
        return volleyError;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

}

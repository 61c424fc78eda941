/*
 * Abstract Volley request base that sends an optional string body as UTF-8 JSON and signs every
 * request it sends. getHeaders builds a User-Agent from AuthInfo and the device build, hashes the
 * body with SHA-1, then computes an HMAC-SHA1 keyed by the client secret over a newline-joined
 * string of client key, device id, verb, path and query, lowercased host, port and body hash. Both
 * the hash and the MAC go into a custom Authorization header. Response parsing is left to
 * subclasses, whose results reach the listener given at construction.
 */
package com.quavaren.volley;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * T is the type a subclass parses the network response into before it reaches _listener.
 */
public abstract class AuthRequest<T> extends Request<T> {

    /**
     * Charset for creating the POST body.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Content type for request.
     */
    public static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * Authentication Token Data
     */
    @NonNull
    public final AuthInfo _authInfo;

    /**
     * Listener interface for a response
     */
    public final Response.Listener<T> _listener;

    /**
     * Request body
     */
    @Nullable
    public final String _requestBody;

    /**
     * Null until Volley calls setRequestQueue when the request is added to a queue.
     */
    @Nullable
    public RequestQueue _requestQueue;

    /**
     * Creates a new request with the given method.
     *
     * @param authInfo    Authentication Data
     * @param method      the request {@link Method} to use
     * @param url         URL to fetch the string at
     * @param requestBody Request Body
     * @param listener    Listener to receive the response
     * @param errorListener Error listener, or null to ignore errors
     */
    public AuthRequest(@NonNull AuthInfo authInfo, int method, @NonNull String url, @Nullable String requestBody,
                           Response.Listener<T> listener, @Nullable Response.ErrorListener errorListener) {
        // errorListener may be null, in which case Volley has no one to report failures to.
        super(method, url, errorListener);
        _authInfo = authInfo;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    public final void deliverResponse(T response) {
        // Final, so every subclass hands its parsed result to the constructor's listener.
        _listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // Null is returned when there is no body or when encoding fails, and Volley then sends no
        // body.
        byte[] data = null;
        if (_requestBody != null) {
            try {
                data = _requestBody.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException e) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                        _requestBody, PROTOCOL_CHARSET);
            }
        }
        return data;
    }

    @Override
    public String getBodyContentType() {
        // Reported as JSON even when the body is null.
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Sized for the two headers put below.
        Map<String, String> headers = new HashMap<>(2);

        // Produces, for example, "MyApp/1.2 net/3.4 (Android <release>; <model> Build/<build
        // id>)".
        headers.put("User-Agent", String.format(Locale.US, "%s/%s %s/%s (Android %s; %s Build/%s)",
                _authInfo.appName, _authInfo.appVersion, _authInfo.libraryName, _authInfo.libraryVersion,
                Build.VERSION.RELEASE, Build.MODEL, Build.ID));

        MessageDigest digest;
        byte[] bodyDigest = null;
        String bodyHash;
        // A null body is hashed as the empty string, so the bodyhash field is always filled.
        String body = (_requestBody != null ? _requestBody : "");
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            bodyDigest = digest.digest(body.getBytes());
        } catch (NoSuchAlgorithmException e) {
            VolleyLog.wtf("No Such Algorithm while trying to create digest using %s", "SHA-1");
        }
        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
        bodyHash = Base64.encodeToString(bodyDigest, Base64.NO_WRAP);


        Uri uri = Uri.parse(this.getUrl());
        String method;
        // Translates Volley's integer method into the verb that is signed; any unlisted value,
        // including the deprecated GET-or-POST constant, signs as GET.
        switch (this.getMethod()) {
            case Method.POST: method = "POST"; break;
            case Method.PUT: method = "PUT"; break;
            case Method.DELETE: method = "DELETE"; break;
            case Method.HEAD: method = "HEAD"; break;
            case Method.OPTIONS: method = "OPTIONS"; break;
            case Method.TRACE: method = "TRACE"; break;
            case Method.PATCH: method = "PATCH"; break;
            case Method.GET:
            default: method = "GET"; break;
        }

        String query = uri.getEncodedQuery();
        String pathQuery = uri.getEncodedPath() + (query != null ? "?" + uri.getEncodedQuery() : "");
        String host = uri.getHost().toLowerCase(Locale.US);

        // getPort returns -1 when the URL has no explicit port, so the scheme default is signed:
        // 443 for https and 80 for any other scheme.
        int port = uri.getPort();
        if (port == -1) {
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                port = 443;
            }
            else {
                port = 80;
            }
        }

        // Every field, the last included, ends in a newline, and the order is fixed; the verifying
        // side must build an identical string, so reordering or reformatting any field changes the
        // MAC.
        String macInput = new StringBuilder()
                .append(_authInfo.clientKey).append("\n")
                .append(_authInfo.deviceId).append("\n")
                .append(method).append("\n")
                .append(pathQuery).append("\n")
                .append(host).append("\n")
                .append(port).append("\n")
                .append(bodyHash).append("\n")
                .toString();

        // The raw bytes of the client secret are the HMAC key.
        SecretKeySpec signingKey = new SecretKeySpec(_authInfo.clientSecret.getBytes(), "HmacSHA1");
        Mac mac = null;
        byte[] macDigest = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            VolleyLog.wtf("No Such Algorithm while trying to create mac using %s", "HmacSHA1");
            // On either failure mac stays null, so no doFinal runs and macDigest stays null.
            mac = null;
        } catch (InvalidKeyException e) {
            VolleyLog.wtf("Invalid Key Specification while initializing mac");
            mac = null;
        }

        if (mac != null) {
            macDigest = mac.doFinal(macInput.getBytes());
        }
        String encodedMac = Base64.encodeToString(macDigest, Base64.NO_WRAP);

        String authorizationString =
                String.format(Locale.US,
                        "JAAuth client_id=\"%s\",  device_id=\"%s\", bodyhash=\"%s\", mac=\"%s\"",
                        _authInfo.clientKey, _authInfo.deviceId, bodyHash, encodedMac);
        // Carries the client key, device id, body hash and Base64 MAC computed above.
        headers.put("Authorization", authorizationString);

        return headers;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Stored before delegating so this request can reach its queue later.
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    /**
     * Immutable holder of the credentials used for signing and the name and version strings shown
     * in the User-Agent.
     */
    public static class AuthInfo {

        public final String clientKey;

        public final String clientSecret;

        public final String deviceId;

        public final String appName;

        public final String appVersion;

        public final String libraryName;

        public final String libraryVersion;

        public AuthInfo(String clientKey, String clientSecret, String deviceId,
                        String appName, String appVersion,
                        String libraryName, String libraryVersion) {
            this.clientKey = clientKey;
            this.clientSecret = clientSecret;
            this.deviceId = deviceId;
            this.appName = appName;
            this.appVersion = appVersion;
            this.libraryName = libraryName;
            this.libraryVersion = libraryVersion;
        }

    }

}

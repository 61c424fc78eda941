/*
 * Carries out Volley requests with an OkHttpClient: executeRequest copies the URL, headers, method
 * and body into an OkHttp request, runs it synchronously on the calling thread, and turns the
 * response code, headers and body stream into Volley's HttpResponse.
 */
package com.quavaren.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

/**
 * Volley HTTP stack over OkHttp. The default client follows no redirects, so a 3xx reaches the
 * request (CacheImageRequest follows them itself).
 */
public class OkHttp3Stack extends BaseHttpStack {

    private final OkHttpClient _client;

    public OkHttp3Stack() {
        this(new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build());
    }

    public OkHttp3Stack(OkHttpClient client) {
        _client = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // header replaces any earlier value, so an additional header overrides a request header of
        // the same name.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        byte[] body = request.getBody();
        String method = methodName(request.getMethod(), body != null);
        RequestBody requestBody = null;
        // GET and HEAD never carry a body; a POST, PUT or PATCH with no body gets an empty one,
        // since OkHttp requires a body for those methods.
        if (HttpMethod.permitsRequestBody(method) && (body != null || HttpMethod.requiresRequestBody(method))) {
            // The body is sent with the request's own content type.
            requestBody = RequestBody.create(body != null ? body : new byte[0],
                    MediaType.parse(request.getBodyContentType()));
        }
        builder.method(method, requestBody);

        Response response = _client.newCall(builder.build()).execute();
        List<Header> headers = new ArrayList<>(response.headers().size());
        for (int i = 0; i < response.headers().size(); i++) {
            // Copied by index so repeated header names are all kept, in order.
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            // No body object gives a headers-only response.
            return new HttpResponse(response.code(), headers);
        }
        return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(),
                responseBody.byteStream());
    }

    private static String methodName(int method, boolean hasBody) {
        switch (method) {
            // The legacy method picks POST when there is a body and GET otherwise; any unknown
            // value also becomes GET.
            case Request.Method.DEPRECATED_GET_OR_POST: return hasBody ? "POST" : "GET";
            case Request.Method.POST: return "POST";
            case Request.Method.PUT: return "PUT";
            case Request.Method.DELETE: return "DELETE";
            case Request.Method.HEAD: return "HEAD";
            case Request.Method.OPTIONS: return "OPTIONS";
            case Request.Method.TRACE: return "TRACE";
            case Request.Method.PATCH: return "PATCH";
            default: return "GET";
        }
    }
}

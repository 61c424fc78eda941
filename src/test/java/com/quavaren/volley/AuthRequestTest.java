/*
 * Checks that AuthRequest signs each request with an HMAC-SHA1 Authorization header by rebuilding
 * the expected signature independently in mac() and comparing it with the header that was sent.
 * One test sends a GET and then a POST through an OkHttp-backed Volley queue to a MockWebServer
 * and inspects what the server received. The other test reads getHeaders() directly to show how
 * default ports and host case enter the signature. TextRequest is the minimal concrete subclass
 * that both tests use, and Await pumps the main looper until Volley's delivery sets the listener's
 * value.
 */
package com.quavaren.volley;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {
    /**
     * These are the shared credentials for every request in this test. mac() hard-codes the
     * matching client id, device id and secret, so changing any of these values means changing
     * mac() too.
     */
    static final AuthRequest.AuthInfo INFO =
            new AuthRequest.AuthInfo("key", "secret", "dev", "App", "1.2", "Lib", "3.0");

    /** The one subclass an app writes: it parses the body as text. */
    static class TextRequest extends AuthRequest<String> {
        /**
         * No error listener is passed, so a failed request surfaces only as Await returning null
         * after its 10 s limit.
         */
        TextRequest(int method, String url, String body, Response.Listener<String> listener) {
            super(INFO, method, url, body, listener, null);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Decodes the body with the platform default charset and keeps Volley's parsed cache
            // headers; every body served in these tests is ASCII.
            return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * Builds the expected signature fragment. The body hash is the Base64 SHA-1 of the body. The
     * MAC is HMAC-SHA1 over key, device id, method, path with query, host, port and body hash,
     * each followed by a newline, so both the order and the trailing newline matter.
     */
    static String mac(String method, String pathQuery, String host, int port, String body) throws Exception {
        String bodyHash = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(body.getBytes()), Base64.NO_WRAP);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA1"));
        String input = "key\ndev\n" + method + "\n" + pathQuery + "\n" + host + "\n" + port + "\n" + bodyHash + "\n";
        return "bodyhash=\"" + bodyHash + "\", mac=\"" + Base64.encodeToString(mac.doFinal(input.getBytes()), Base64.NO_WRAP) + "\"";
    }

    @Test
    public void signsGetAndPostSentThroughTheQueue() throws Exception {
        // The server answers in enqueue order, so the GET receives "got" and the POST receives
        // "posted".
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("got"));
            server.enqueue(new MockResponse().setBody("posted"));
            RequestQueue queue = QuavaRenVolley.newOkHttpRequestQueue(RuntimeEnvironment.getApplication());
            int port = server.getPort();
            AtomicReference<String> got = new AtomicReference<>();
            queue.add(new TextRequest(Request.Method.GET, server.url("/a?b=1").toString(), null, got::set));
            assertEquals("got", Await.value(got::get));
            RecordedRequest get = server.takeRequest();
            // The GET has a null body, so its signature hashes an empty string; it covers the path
            // together with its query and the server's actual port.
            assertEquals("JAAuth client_id=\"key\",  device_id=\"dev\", " + mac("GET", "/a?b=1", server.getHostName(), port, ""),
                    get.getHeader("Authorization"));

            AtomicReference<String> posted = new AtomicReference<>();
            queue.add(new TextRequest(Request.Method.POST, server.url("/p").toString(), "{\"x\":1}", posted::set));
            assertEquals("posted", Await.value(posted::get));
            RecordedRequest post = server.takeRequest();
            // The JSON body arrives unchanged and is labelled with a JSON UTF-8 content type.
            assertEquals("{\"x\":1}", post.getBody().readUtf8());
            assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));
            // Only the suffix is compared here, so the body hash and MAC are checked without
            // depending on the header's client and device prefix.
            assertEquals(true, post.getHeader("Authorization").endsWith(
                    mac("POST", "/p", server.getHostName(), port, "{\"x\":1}")));
            // The user agent starts with the app and library names and versions from INFO,
            // followed by an Android part whose remainder varies by host.
            assertEquals(true, post.getHeader("User-Agent").startsWith("App/1.2 Lib/3.0 (Android "));
        }
    }

    @Test
    public void defaultPortsAndHostCase() throws Exception {
        // getHeaders() is called without a queue, so no network is involved. An https URL with no
        // explicit port is signed with 443, and its mixed-case host is lowercased.
        String https = new TextRequest(Request.Method.GET, "https://API.Example.com/v1", null, r -> { })
                .getHeaders().get("Authorization");
        assertEquals(true, https.endsWith(mac("GET", "/v1", "api.example.com", 443, "")));
        // For http the default port is 80, and the percent-encoded query stays encoded in the
        // signed path.
        String http = new TextRequest(Request.Method.DELETE, "http://Example.com/d?q=%20", null, r -> { })
                .getHeaders().get("Authorization");
        assertEquals(true, http.endsWith(mac("DELETE", "/d?q=%20", "example.com", 80, "")));
    }
}

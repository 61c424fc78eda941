/*
 * Hosts the YouTube IFrame player inside a WebView. load builds a player options object, fills it
 * into the PAGE template and loads it, and the page script creates the global player once the
 * IFrame API is ready. Playback calls and queries run as JavaScript against that player, with
 * query results parsed from the JSON text that evaluateJavascript returns. Player events reach
 * Bridge through the YTBridge interface and are reposted to the main thread, where the current
 * listener gets them.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays YouTube videos in the YouTube IFrame player page, driven through JavaScript; the page's
 * events come back through a JavaScript interface to the listener, on the main thread.
 */
public class YTPlayerView extends WebView {

    public enum PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED }

    public enum PlaybackQuality { SMALL, MEDIUM, LARGE, HD720, HD1080, HIGHRES, DEFAULT, UNKNOWN }

    public enum PlayerError { INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN }

    public interface YTPlayerViewListener {
        void onReady(YTPlayerView view);

        void onStateChanged(YTPlayerView view, PlayerState state);

        void onQualityChanged(YTPlayerView view, PlaybackQuality quality);

        void onError(YTPlayerView view, PlayerError error);

        void onTouch(YTPlayerView view);
    }

    /**
     * The %s takes the options object from load; the API script calls onYouTubeIframeAPIReady, the
     * only place player is assigned, so the control methods below need the page loaded, which
     * onReady signals.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
            + "<style>body{margin:0;background:#000}</style></head><body><div id=\"player\"></div>"
            + "<script src=\"https://www.youtube.com/iframe_api\"></script><script>var player;"
            + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',%s);}</script></body></html>";

    private static final String EVENTS = "{'onReady':function(){YTBridge.onReady();},"
            + "'onStateChange':function(e){YTBridge.onStateChange(e.data);},"
            + "'onPlaybackQualityChange':function(e){YTBridge.onQualityChange(e.data);},"
            + "'onError':function(e){YTBridge.onError(e.data);}}";

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private YTPlayerViewListener _listener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Lets playVideo start playback from code without a tap on the page.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        addJavascriptInterface(new Bridge(), "YTBridge");
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    public void loadVideoWithId(String videoId, Map<String, String> playerVars) {
        // Gson writes the id as a quoted, escaped string literal, and the trailing comma lets load
        // append the remaining options.
        load("'videoId':" + new Gson().toJson(videoId) + ",", playerVars);
    }

    /** A video url; the player takes its "v" parameter as the video. */
    public void loadVideoWithUrl(String url, Map<String, String> playerVars) {
        String id = android.net.Uri.parse(url).getQueryParameter("v");
        // With no "v" query parameter the last path segment is used, so a short link ending in
        // /abc gives "abc", as does a watch link with ?v=abc.
        load("'videoId':" + new Gson().toJson(id != null ? id : android.net.Uri.parse(url).getLastPathSegment()) + ",",
                playerVars);
    }

    private void load(String video, Map<String, String> playerVars) {
        String options = "{" + video + "'width':'100%','height':'100%','playerVars':"
                + new Gson().toJson(playerVars != null ? playerVars : new HashMap<>()) + ",'events':" + EVENTS + "}";
        // The youtube.com base URL gives the inline page that origin for the API script.
        loadDataWithBaseURL("https://www.youtube.com", String.format(PAGE, options), "text/html", "utf-8", null);
    }

    public void playVideo() {
        evaluateJavascript("player.playVideo();", null);
    }

    public void pauseVideo() {
        evaluateJavascript("player.pauseVideo();", null);
    }

    public void stopVideo() {
        evaluateJavascript("player.stopVideo();", null);
    }

    public void seekTo(int ms, boolean allowSeekAhead) {
        // Milliseconds become seconds for the player, for example 90500 becomes 90.5.
        evaluateJavascript("player.seekTo(" + (ms / 1000f) + "," + allowSeekAhead + ");", null);
    }

    /** The position in ms. */
    public void getCurrentPosition(ValueCallback<Integer> callback) {
        // The callback gets the JSON text of the result, such as "12.345", which toMs turns into
        // 12345.
        evaluateJavascript("player.getCurrentTime();", value -> callback.onReceiveValue(toMs(value)));
    }

    /** The duration in ms. */
    public void getDuration(ValueCallback<Integer> callback) {
        evaluateJavascript("player.getDuration();", value -> callback.onReceiveValue(toMs(value)));
    }

    /** {duration, position} in ms, or null when the player can't tell. */
    public void getDurationAndPosition(ValueCallback<Integer[]> callback) {
        evaluateJavascript("[player.getDuration(),player.getCurrentTime()];", value -> {
            try {
                // A result such as "[120.5,3.2]" gives {120500, 3200}; a null or non-array result
                // throws here and the callback receives null instead.
                JsonArray values = JsonParser.parseString(value).getAsJsonArray();
                callback.onReceiveValue(new Integer[]{toMs(values.get(0).getAsString()), toMs(values.get(1).getAsString())});
            } catch (RuntimeException e) {
                callback.onReceiveValue(null);
            }
        });
    }

    private static int toMs(String seconds) {
        try {
            // Truncates, so "1.9999" gives 1999; text that is not a number, such as "null", or a
            // null string gives 0.
            return (int) (Double.parseDouble(seconds) * 1000);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Reported only on ACTION_DOWN, once per gesture, and the event still goes to the WebView
        // so the page gets the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN && _listener != null) {
            _listener.onTouch(this);
        }
        return super.onTouchEvent(event);
    }

    static PlayerState state(int code) {
        switch (code) {
            case -1: return PlayerState.UNSTARTED;
            case 0: return PlayerState.ENDED;
            case 1: return PlayerState.PLAYING;
            case 2: return PlayerState.PAUSED;
            case 3: return PlayerState.BUFFERING;
            case 5: return PlayerState.CUED;
            // Any code not listed, 4 included, becomes UNKNOWN.
            default: return PlayerState.UNKNOWN;
        }
    }

    static PlayerError error(int code) {
        switch (code) {
            case 2: return PlayerError.INVALID_PARAM;
            case 5: return PlayerError.HTML5_ERROR;
            case 100: return PlayerError.VIDEO_NOT_FOUND;
            case 101:
            case 150: return PlayerError.NOT_EMBEDDABLE;
            default: return PlayerError.UNKNOWN;
        }
    }

    /** Called by the page, on a background thread. */
    class Bridge {
        private void post(java.util.function.Consumer<YTPlayerViewListener> event) {
            _mainHandler.post(() -> {
                // The listener is read when the posted message runs, not when the page called, so
                // one cleared in between receives nothing.
                if (_listener != null) event.accept(_listener);
            });
        }

        @JavascriptInterface
        public void onReady() {
            post(l -> l.onReady(YTPlayerView.this));
        }

        @JavascriptInterface
        public void onStateChange(int code) {
            post(l -> l.onStateChanged(YTPlayerView.this, state(code)));
        }

        @JavascriptInterface
        public void onQualityChange(String quality) {
            PlaybackQuality value;
            try {
                // A name such as "hd720" maps to HD720; null or a name with no matching constant
                // becomes UNKNOWN.
                value = PlaybackQuality.valueOf(quality.toUpperCase(java.util.Locale.US));
            } catch (RuntimeException e) {
                value = PlaybackQuality.UNKNOWN;
            }
            // Copied into an effectively final local so the lambda can capture it.
            PlaybackQuality result = value;
            post(l -> l.onQualityChanged(YTPlayerView.this, result));
        }

        @JavascriptInterface
        public void onError(int code) {
            post(l -> l.onError(YTPlayerView.this, error(code)));
        }
    }
}

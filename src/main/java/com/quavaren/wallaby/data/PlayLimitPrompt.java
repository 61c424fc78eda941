package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A stream feature's play limit: after "limit" minutes of playing, the stream stops and "message" is
 * shown. Cancelling that prompt plays again only when "allow_play" is true.
 */
public class PlayLimitPrompt {

    public final int _limit;
    public final String _message;
    public final boolean _isPlayAllowed;

    public PlayLimitPrompt(JsonObject json) {
        JsonElement jLimit = json.get("limit");
        _limit = (jLimit == null ? 0 : jLimit.getAsInt());

        JsonElement jMessage = json.get("message");
        _message = (jMessage == null ? "" : jMessage.getAsString());

        JsonElement jAllow = json.get("allow_play");
        _isPlayAllowed = (jAllow == null ? false : jAllow.getAsBoolean());
    }

    /** Minutes of play before the prompt. */
    public int getLimit() {
        return _limit;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isPlayAllowed() {
        return _isPlayAllowed;
    }
}

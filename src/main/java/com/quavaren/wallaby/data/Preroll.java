package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Audio played before a stream; its confirmation link is requested once it has played.
 * A type of 0 means no preroll.
 */
public class Preroll {

    public final int _id;
    public final int _type;
    public final String _mediaLink;
    public final String _confirmationLink;

    public Preroll(JsonObject json) {
        JsonElement jId = json.get("id");
        _id = (jId == null ? 0 : jId.getAsInt());

        JsonElement jType = json.get("type");
        _type = (jType == null ? 0 : jType.getAsInt());

        _mediaLink = Stream.getJsonStringEmptyIsNull(json, "media");
        _confirmationLink = Stream.getJsonStringEmptyIsNull(json, "confirmation");
    }
}

/*
 * Builds an immutable description of one audio stream from a Gson JsonObject, all inside the
 * constructor; the getters only return the stored fields. Every key is optional. An absent key
 * falls back to a default (0, "", null or false), while a present value goes through the matching
 * getAs* call, which throws if it can't convert. Empty stream URLs become null through
 * getJsonStringEmptyIsNull. The nested preroll and triton objects are kept only when they pass
 * their checks, so callers test for null rather than for partial data.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

@SuppressWarnings("WeakerAccess")
public class Stream {

    public final int _id;
    public final String _name;
    public final String _imageLink;
    public final boolean _isImageScaleFill;
    public final String _url;
    public final String _urlLowBandwidth;
    public final String _aacUrl;
    public final String _aacUrlLowBandwidth;
    public final boolean _hasAlbumArt;
    public final String _playingDisplayText;
    public final String _stoppedDisplayText;
    public final String _metadataDelimiter;
    public final boolean _isArtistFirst;
    public final String _alternateShareLink;
    public final String _tuneGenieLink;
    public final boolean _excludeFromAuto;
    public final Preroll _preroll;
    public final TritonValues _tritonValues;

    public final boolean promptForLocation;
    public final String latParam;
    public final String lonParam;
    public final boolean isLocationEnabled;


    /**
     * Reads every field in one pass. Because the fields are final, each branch below must assign
     * every one of them exactly once, which is why the location branches repeat the same
     * assignments.
     */
    public Stream(JsonObject json) {
        JsonElement jId = json.get("id");
        _id = (jId == null ? 0 : jId.getAsInt());

        JsonElement jName = json.get("name");
        _name = (jName == null ? "" : jName.getAsString());

        JsonElement jImage = json.get("image");
        _imageLink = (jImage == null ? null : jImage.getAsString());

        JsonElement jFit = json.get("image_scale");
        String strFit = jFit == null ? null : jFit.getAsString();
        // Only the exact, case-sensitive string "fill" sets this; "Fill", any other value or an
        // absent key give false.
        _isImageScaleFill = "fill".equals(strFit);

        // The four stream URLs treat "" the same as a missing key, so a null check is enough to
        // tell whether a quality or codec variant exists.
        _url = getJsonStringEmptyIsNull(json, "stream_hq");
        _urlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_lq");

        _aacUrl = getJsonStringEmptyIsNull(json, "stream_aac_hq");
        _aacUrlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_aac_lq");

        JsonElement jPull = json.get("pull_art");
        _hasAlbumArt = (jPull == null ? false : jPull.getAsBoolean());

        JsonElement jPlay = json.get("play_display");
        _playingDisplayText = (jPlay == null ? "" : jPlay.getAsString());

        JsonElement jStop = json.get("stop_display");
        _stoppedDisplayText = (jStop == null ? "" : jStop.getAsString());

        JsonElement jDelim = json.get("meta_delimiter");
        _metadataDelimiter = (jDelim == null ? "" : jDelim.getAsString());

        JsonElement jOrder = json.get("meta_order");
        // Artist first is the default: an absent key or the value 1 gives true, and any other
        // number, such as 0 or 2, gives false.
        _isArtistFirst = ((jOrder == null) || (1 == jOrder.getAsInt()));

        JsonElement jAltShare = json.get("share_link");
        _alternateShareLink = (jAltShare == null ? null : jAltShare.getAsString());

        JsonElement jTuneGenie = json.get("tune_genie");
        _tuneGenieLink = (jTuneGenie == null ? null : jTuneGenie.getAsString());

        JsonElement jExcludeFromAuto = json.get("exclude_from_auto");
        _excludeFromAuto = (jExcludeFromAuto == null ? false : jExcludeFromAuto.getAsBoolean());

        JsonElement jPreroll = json.get("preroll");
        // getAsJsonObject throws if "preroll" holds something other than an object.
        JsonObject preroll = jPreroll == null ? null : jPreroll.getAsJsonObject();
        if (preroll != null) {
            Preroll pr = new Preroll(preroll);
            // A preroll whose _id or _type parsed as 0 is dropped, so _preroll is either null or
            // has both set; e.g. id 7 with type 0 yields null.
            _preroll = (pr._id == 0 || pr._type == 0 ? null : pr);
        }
        else _preroll = null;

        JsonElement jTriton = json.get("triton_values");
        JsonObject triton = jTriton == null ? null : jTriton.getAsJsonObject();
        if (triton != null) {
            TritonValues tv = new TritonValues(triton);
            // Triton data is kept only when station, broadcaster and call sign are all present,
            // and isTritonStream relies on this null check.
            _tritonValues = (tv.isValid() ? tv : null);
        }
        else _tritonValues = null;


        JsonElement jLocPass = json.get("location_pass");
        String locPass = jLocPass == null ? null : jLocPass.getAsString();
        // The location mode decides both whether to prompt and whether the lat/lon parameter names
        // are read at all.
        if (locPass != null) {
            // "prompt" and "passive" read the same two keys and differ only in promptForLocation.
            if ("prompt".equals(locPass)) {
                promptForLocation = true;

                JsonElement jLat = json.get("location_latitude");
                latParam = jLat == null ? null : jLat.getAsString();

                JsonElement jLon = json.get("location_longitude");
                lonParam = jLon == null? null :jLon.getAsString();

                // Location counts as enabled only when both parameter names are present; e.g. a
                // latitude key without a longitude key leaves it false even in prompt mode.
                isLocationEnabled = latParam != null && lonParam != null;
            }
            else if ("passive".equals(locPass)) {
                promptForLocation = false;

                JsonElement jLat = json.get("location_latitude");
                latParam = jLat == null ? null : jLat.getAsString();

                JsonElement jLon = json.get("location_longitude");
                lonParam = jLon == null? null :jLon.getAsString();

                isLocationEnabled = latParam != null && lonParam != null;
            }
            else {
                // Any other mode string turns location off and clears both parameter names.
                promptForLocation = false;
                isLocationEnabled = false;
                latParam = null;
                lonParam = null;
            }
        }
        else {
            // No location_pass key gives the same all-off state as an unknown mode.
            promptForLocation = false;
            isLocationEnabled = false;
            latParam = null;
            lonParam = null;
        }
    }

    /**
     * Returns the string at key, or null when the key is absent or its value is the empty string;
     * e.g. "" gives null while "a" is returned as is.
     */
    public static String getJsonStringEmptyIsNull(JsonObject json, String key) {
        JsonElement jElement = json.get(key);
        String str = jElement == null ? null : jElement.getAsString();
        return ((str == null || ! str.isEmpty()) ? str : null);
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    public String getAacUrl() {
        return _aacUrl;
    }

    public String getAacUrlLowBandwidth() {
        return _aacUrlLowBandwidth;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public int getId() {
        return _id;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLatParam() {
        return latParam;
    }

    public String getLonParam() {
        return lonParam;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public String getName() {
        return _name;
    }

    public String getPlayingDisplayText() {
        return _playingDisplayText;
    }

    public Preroll getPreroll() {
        return _preroll;
    }

    public String getStoppedDisplayText() {
        return _stoppedDisplayText;
    }

    public TritonValues getTritonValues() {
        return _tritonValues;
    }

    public String getTuneGenieLink() {
        return _tuneGenieLink;
    }

    public String getUrl() {
        return _url;
    }

    public String getUrlLowBandwidth() {
        return _urlLowBandwidth;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public boolean isHasAlbumArt() {
        return _hasAlbumArt;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public boolean isLocationEnabled() {
        return isLocationEnabled;
    }

    public boolean isPromptForLocation() {
        return promptForLocation;
    }

    /**
     * True only when the constructor kept a TritonValues that passed isValid.
     */
    public boolean isTritonStream() {
        return _tritonValues != null;
    }

    /**
     * Holds the Triton identifiers read from the "triton_values" object; the outer constructor
     * checks isValid before storing it.
     */
    public static class TritonValues {

        public final String stationId;
        public final String broadcasterId;
        public final String callSign;
        public final String tapId;
        public final String cmodDomain;
        public final String syncSize;

        public TritonValues(JsonObject json) {
            JsonElement jStationId = json.get("station_id_key");
            stationId = (jStationId == null ? null : jStationId.getAsString());

            JsonElement jAppId = json.get("app_id_key");
            String appId = (jAppId == null ? null : jAppId.getAsString());

            JsonElement jBroadcasterId = json.get("broadcaster_id_key");
            broadcasterId = (jBroadcasterId == null ? null : jBroadcasterId.getAsString());

            JsonElement jCallSign = json.get("call_sign_key");
            callSign = (jCallSign == null ? null : jCallSign.getAsString());

            JsonElement jTapId = json.get("tap_id");
            tapId = (jTapId == null ? null : jTapId.getAsString());

            JsonElement jCmod = json.get("cmod_domain");
            cmodDomain = (jCmod == null ? null : jCmod.getAsString());

            JsonElement jAdSync = json.get("ad_sync");
            boolean adSync = (jAdSync == null ? false : jAdSync.getAsBoolean());

            JsonElement jSyncSize = json.get("sync_size");
            syncSize = (jSyncSize == null ? null : jSyncSize.getAsString());
        }

        /**
         * These three identifiers are the ones required; tapId, cmodDomain and syncSize may still
         * be null on a valid instance.
         */
        public boolean isValid() {
            return (stationId != null && broadcasterId != null && callSign != null);
        }

        /**
         * A syncSize of "both" makes this and isRectangleSize true at once; null or any other
         * value makes both false.
         */
        public boolean isBannerSize() {
            return "banner".equals(syncSize) || "both".equals(syncSize);
        }

        public boolean isRectangleSize() {
            return "rectangle".equals(syncSize) || "both".equals(syncSize);
        }
    }
}

/*
 * Represents a timed item with title, subtitle, content, image and link, plus optional start and
 * stop times, which can be shared and sorted by start time. toJson and the JSONObject constructor
 * are a matching pair. They use the same short keys and store dates as epoch milliseconds, so an
 * item written by one reads back through the other.
 */
package com.quavaren.wallaby.data;

import com.quavaren.wallaby.ext.JSONObjectKt;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeItem implements Shareable, Comparable<TimeItem> {

    public final String _id;
    public final String _title;
    public final String _subtitle;
    public final String _content;
    public final String _imageLink;
    public final String _link;
    public final Date _startTime;
    public final Date _stopTime;

    public TimeItem(String id, String title, String subtitle, String content, String imageLink, String link, Date startTime, Date stopTime) {
        _id = id;
        _title = title;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _link = link;
        _startTime = startTime;
        _stopTime = stopTime;
    }

    @Override
    public String getFullMessage() {
        // The share message is only the title; subtitle, content and link are not folded in, and
        // getSubject returns null.
        return _title;
    }

    public String getId() {
        return _id;
    }

    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getStopTime() {
        return _stopTime;
    }

    @Override
    public String getSubject() {
        return null;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Null text fields are left out because putOpt skips null values, and dates are written as
     * getTime() milliseconds.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", _id);
            jsonObject.putOpt("t", _title);
            jsonObject.putOpt("s", _subtitle);
            jsonObject.putOpt("c", _content);
            jsonObject.putOpt("i", _imageLink);
            jsonObject.putOpt("l", _link);
            if (_startTime != null) jsonObject.put("dt", _startTime.getTime());
            if (_stopTime != null) jsonObject.put("dp", _stopTime.getTime());

            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * id is required, and getString throws JSONException when it is missing; a "dt" or "dp" key
     * that is present but not a number also throws.
     */
    public TimeItem(JSONObject json) throws JSONException {
        _id = json.getString("id");

        _title = JSONObjectKt.optStringNull(json, "t");
        _subtitle = JSONObjectKt.optStringNull(json, "s");
        _content = JSONObjectKt.optStringNull(json, "c");
        _imageLink = JSONObjectKt.optStringNull(json, "i");
        _link = JSONObjectKt.optStringNull(json, "l");

        _startTime = json.has("dt") ? new Date(json.getLong("dt")) : null;
        _stopTime = json.has("dp") ? new Date(json.getLong("dp")) : null;
    }

    @Override
    public int compareTo(TimeItem timeItem) {
        // Items are ordered by start time, and both items need a non-null start time. Ties are
        // broken by title, except when this start time is epoch 0 or either title is null; the
        // tie then stays 0.
        int result = _startTime.compareTo(timeItem._startTime);
        // E.g. two items starting at the same nonzero time and titled "A" and "B" compare negative
        // through String.compareTo, which is case-sensitive.
        if (result != 0 || _startTime.getTime() == 0 || _title == null || timeItem._title == null) return result;
        else return _title.compareTo(timeItem._title);
    }
}

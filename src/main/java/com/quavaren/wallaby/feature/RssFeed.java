/*
 * Reads an RSS feed's config and parses the feed's bytes into FeedItem objects. parseItems walks
 * the XML with a pull parser. For each item it collects the text of every tag into a map keyed by
 * the tag's prefixed name. At the item's end tag, itemFromFields maps those entries onto FeedItem
 * fields: it uses the tags set in the XmlTagSettings where they are given and the standard RSS tag
 * names otherwise. Dates are read by parseDate, using the date tag's input format when there is
 * one.
 */
package com.quavaren.wallaby.feature;

import android.util.Xml;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A feed of items read from an RSS document; its tag settings say which tags fill which fields.
 */
public class RssFeed extends Feature {

    public final String _feedUrl;
    public final XmlTagSettings _titleTag;
    public final XmlTagSettings _subtitleTag;
    public final XmlTagSettings _dateTag;
    public final XmlTagSettings _authorTag;
    public final boolean _hasFavorite;
    public final boolean _hasShare;
    public final int _mediaType;

    public RssFeed(JsonObject json) {
        super(json);
        // "url" is required: without it, get returns null and this line throws
        // NullPointerException.
        _feedUrl = json.get("url").getAsString();
        _titleTag = XmlTagSettings.fromJson(json, "title");
        _subtitleTag = XmlTagSettings.fromJson(json, "subtitle");
        _dateTag = XmlTagSettings.fromJson(json, "date");
        _authorTag = XmlTagSettings.fromJson(json, "author");

        JsonElement jFavorite = json.get("favorite");
        _hasFavorite = (jFavorite == null ? false : jFavorite.getAsBoolean());

        JsonElement jShare = json.get("share");
        _hasShare = (jShare == null ? false : jShare.getAsBoolean());

        JsonElement jMediaType = json.get("media_type");
        _mediaType = (jMediaType == null ? 0 : jMediaType.getAsInt());
    }

    @Override
    public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support,
                                         boolean inScroller) {
        return RssFeedFragment.newInstance(this, inScroller);
    }

    /** The feed's items, parsed from the document that the feed url gave. */
    public List<FeedItem> parseItems(byte[] data) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser work out the encoding from the document itself.
        parser.setInput(new ByteArrayInputStream(data), null);
        List<FeedItem> items = new ArrayList<>();
        // fields stays null outside an item, so channel-level tags such as the feed's own title
        // are never collected.
        Map<String, String> fields = null;
        String current = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Keys keep the namespace prefix, so the content tag is stored as
                // "content:encoded" and the media tag as "media:content".
                current = (parser.getPrefix() != null ? parser.getPrefix() + ":" : "") + parser.getName();
                String url = parser.getAttributeValue(null, "url");
                if ("item".equals(current)) {
                    fields = new HashMap<>();
                } else if (fields != null && url != null
                        && ("enclosure".equals(current) || "media:content".equals(current))) {
                    // The media URL comes from the "url" attribute of enclosure or media:content.
                    // If an item has several of these, the last one wins.
                    fields.put("media", url);
                }
            } else if (event == XmlPullParser.TEXT && fields != null && current != null) {
                // merge appends instead of overwriting. Text the parser splits into several events
                // is joined, and a tag repeated in one item, such as two category tags "a" and
                // "b", is stored as "ab".
                fields.merge(current, parser.getText(), String::concat);
            } else if (event == XmlPullParser.END_TAG) {
                // Only an unprefixed item end tag closes the item and adds it to the list.
                if ("item".equals(parser.getName()) && parser.getPrefix() == null && fields != null) {
                    items.add(itemFromFields(fields));
                    fields = null;
                }
                // current is cleared so that whitespace after a closing tag is not added to that
                // tag's text.
                current = null;
            }
        }
        return items;
    }

    private FeedItem itemFromFields(Map<String, String> fields) {
        // The item's body is content:encoded when present, otherwise description.
        String content = fields.get("content:encoded");
        // Without tag settings, the title comes from "title", the subtitle from "description", the
        // author from "author" and the date from "pubDate".
        return new FeedItem(field(fields, _titleTag, "title"), field(fields, _subtitleTag, "description"),
                field(fields, _authorTag, "author"), parseDate(field(fields, _dateTag, "pubDate"), "EEE, dd MMM yyyy HH:mm:ss Z"),
                trim(fields.get("link")), content != null ? content : fields.get("description"),
                fields.get("media"));
    }

    private static String field(Map<String, String> fields, XmlTagSettings tag, String defaultTag) {
        // A setting with no "tag" falls back to the default tag name, the same as having no
        // setting at all.
        return trim(fields.get(tag != null && tag.tag != null ? tag.tag : defaultTag));
    }

    private static String trim(String text) {
        return (text == null ? null : text.trim());
    }

    /** The date in the date tag's input format (defaultFormat without one), or null. */
    protected Date parseDate(String text, String defaultFormat) {
        if (text == null) return null;
        // When a date tag is configured, its inputFormat replaces defaultFormat. This also applies
        // to the JSON path in VideoRssFeed.
        String format = (_dateTag != null ? _dateTag.inputFormat : defaultFormat);
        try {
            // Locale.US lets English day and month names parse whatever the device's locale is.
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            // An unparsable date gives a null date for that one item rather than failing the whole
            // feed.
            return null;
        }
    }

    public String getFeedUrl() {
        return _feedUrl;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    /** 0 for plain items; 1 when the items' media are YouTube videos. */
    public int getMediaType() {
        return _mediaType;
    }
}

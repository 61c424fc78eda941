/*
 * Holds one feed item's fields, all final, and passes them between screens as a Parcelable. As a
 * Shareable it offers its title as both the message and the subject, and its link as the link.
 * Parceling writes the fields in one fixed order, with the date sent as milliseconds, and reading
 * must follow that same order.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One item of a feed.
 */
public class FeedItem implements Parcelable, Shareable {

    public final String _title;
    public final String _subtitle;
    public final String _author;
    public final Date _date;
    public final String _link;
    public final String _content;
    public final String _mediaLink;

    public FeedItem(String title, String subtitle, String author, Date date, String link, String content,
                    String mediaLink) {
        _title = title;
        _subtitle = subtitle;
        _author = author;
        _date = date;
        _link = link;
        _content = content;
        _mediaLink = mediaLink;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getAuthor() {
        return _author;
    }

    public Date getDate() {
        return _date;
    }

    /** The date in the given format, or "" when the item has none. */
    public String getDateString(SimpleDateFormat format) {
        return (_date == null ? "" : format.format(_date));
    }

    public String getContent() {
        return _content;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public String getSubject() {
        return _title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_title);
        dest.writeString(_subtitle);
        dest.writeString(_author);
        // A null date is written as Long.MIN_VALUE, which createFromParcel turns back into null;
        // any other date keeps its millisecond value.
        dest.writeLong(_date == null ? Long.MIN_VALUE : _date.getTime());
        dest.writeString(_link);
        dest.writeString(_content);
        dest.writeString(_mediaLink);
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            // Reads follow writeToParcel's order exactly; another order would put values into the
            // wrong fields.
            String title = in.readString();
            String subtitle = in.readString();
            String author = in.readString();
            long date = in.readLong();
            // The last three reads sit in the argument list. Java evaluates arguments left to
            // right, so they fill link, content and media link in the order they were written.
            return new FeedItem(title, subtitle, author, date == Long.MIN_VALUE ? null : new Date(date),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}

/*
 * Keeps a SQLite table of downloaded podcast episodes and hands each file's transfer to
 * DownloadService. newDownload writes a row keyed by a file name derived from the media link,
 * stores the whole episode as Gson JSON, then starts the service with the URL and the target path
 * in getFolder(). Reads go through query, which rebuilds each FeedItem from its JSON and sets
 * percent from whether the file is on disk. deleteDownload removes the row and the file, then
 * broadcasts the file name within the app.
 */
package com.quavaren.wallaby;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast episodes downloaded to this device: a row each in SQLite, and the file itself,
 * fetched by DownloadService.
 */
public class DownloadManager extends SQLiteOpenHelper {

    public static class Download {
        public FeedItem episode;
        public String episodeName;
        public String fileName;
        /** 0 to 100; negative when unknown. */
        public int percent;
    }

    private static final Gson GSON = new Gson();

    private final Context _context;

    private DownloadManager(Context context) {
        // The database file is downloads.db at schema version 1, and onUpgrade does nothing.
        super(context, "downloads.db", null, 1);
        _context = context;
    }

    public static DownloadManager getInstance(Context context) {
        // Each call builds a new helper on the application context, so holding one does not keep
        // an activity alive.
        return new DownloadManager(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file_name is the primary key, so a second insert with the same name fails and
        // newDownload returns null.
        db.execSQL("CREATE TABLE downloads (file_name TEXT PRIMARY KEY, podcast_id INTEGER, media_link TEXT, episode TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The folder that holds the downloaded files. */
    public File getFolder() {
        // getExternalFilesDir returns null when shared storage is unavailable; isStorageAvailable
        // checks for that.
        return _context.getExternalFilesDir("podcasts");
    }

    /** Records the episode and starts its transfer; null when it has no media or is already here. */
    public Download newDownload(AudioRssFeed podcast, FeedItem episode, EventTrackerInterface tracker) {
        // An episode is found by its media link, so one already recorded is not inserted again
        // here.
        if (episode.getMediaLink() == null || getDownload(episode) != null) {
            return null;
        }
        // The name is the link's hashCode in hex plus .mp3; for example, a hash of 255 gives
        // ff.mp3.
        String fileName = Integer.toHexString(episode.getMediaLink().hashCode()) + ".mp3";
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("podcast_id", podcast.getId());
        values.put("media_link", episode.getMediaLink());
        values.put("episode", GSON.toJson(episode));
        // insert returns -1 on failure, such as a duplicate file_name, and then nothing is tracked
        // or started.
        if (getWritableDatabase().insert("downloads", null, values) == -1) {
            return null;
        }
        tracker.trackEvent("Podcast", "Download", episode.getTitle());
        // The service keys progress and cancel by the file name of this path, which matches
        // Download.fileName.
        _context.startService(new Intent(_context, DownloadService.class)
                .putExtra(DownloadService.EXTRA_URL, episode.getMediaLink())
                .putExtra(DownloadService.EXTRA_FILE, new File(getFolder(), fileName).getPath()));
        Download d = toDownload(fileName, episode);
        d.percent = 0;
        return d;
    }

    public Download getDownload(FeedItem episode) {
        List<Download> downloads = query("media_link = ?", episode.getMediaLink() == null ? "" : episode.getMediaLink());
        return (downloads.isEmpty() ? null : downloads.get(0));
    }

    public List<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        return query("podcast_id = ?", String.valueOf(podcast.getId()));
    }

    private List<Download> query(String selection, String arg) {
        List<Download> downloads = new ArrayList<>();
        // Both lookups use this: one selection argument, the file_name and episode columns,
        // ordered by rowid (insertion order).
        try (Cursor c = getReadableDatabase().query("downloads", new String[]{"file_name", "episode"},
                selection, new String[]{arg}, null, null, "rowid")) {
            while (c.moveToNext()) {
                downloads.add(toDownload(c.getString(0), GSON.fromJson(c.getString(1), FeedItem.class)));
            }
        }
        return downloads;
    }

    private Download toDownload(String fileName, FeedItem episode) {
        Download d = new Download();
        d.fileName = fileName;
        d.episode = episode;
        d.episodeName = episode.getTitle();
        // Gives 100 once the final file exists; while DownloadService is still writing the .part
        // file, or after a failed transfer, it gives -1.
        d.percent = (new File(getFolder(), fileName).exists() ? 100 : -1);
        return d;
    }

    /** Removes the row and the file, and tells the app's screens. */
    public void deleteDownload(String fileName) {
        // File.delete returns false rather than throwing when the file is absent, so rows whose
        // transfer never finished are removed too.
        getWritableDatabase().delete("downloads", "file_name = ?", new String[]{fileName});
        new File(getFolder(), fileName).delete();
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED")
                .putExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME", fileName));
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isStorageAvailable() {
        // Both conditions are needed, because getFolder can return null even when the check on the
        // storage state passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getFolder() != null;
    }
}

/*
 * Runs each requested transfer on one worker thread, so downloads queue and proceed one at a time.
 * onStartCommand marks the file active at 0 percent and queues fetch. fetch streams the body into
 * a .part file, updates _active, posts progress and renames the file when it is whole. _active is
 * the state shared by the worker, bound callers and cancelDownload: removing a name makes fetch
 * stop at its next check. Each listener call is posted to the main thread.
 */
package com.quavaren.wallaby;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches podcast files over HTTP, one after another, and tells its listeners on the main thread.
 * A file is written beside its final name and renamed once whole.
 */
public class DownloadService extends Service {

    public static final String EXTRA_URL = "com.quavaren.wallaby.DOWNLOAD_URL";
    public static final String EXTRA_FILE = "com.quavaren.wallaby.DOWNLOAD_FILE";

    public interface DownloadServiceListener {
        void onFileDownloadStarted(String fileName);

        void onFileProgressUpdate(String fileName, int percent);

        void onFileDownloadComplete(String fileName);

        void onFileDownloadCanceled(String fileName);
    }

    /**
     * Bound clients in this process get the service object itself through this binder.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder _binder = new LocalBinder();
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient _client = new OkHttpClient();
    /**
     * Read only inside runnables posted to the main thread, so callers that add and remove
     * listeners on the main thread do not race with notify.
     */
    private final List<DownloadServiceListener> _listeners = new ArrayList<>();
    /** Active downloads by file name, with their percent. */
    private final Map<String, Integer> _active = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_URL)) {
            File file = new File(intent.getStringExtra(EXTRA_FILE));
            // The file is marked active before its job is queued, so getActiveDownloads and
            // cancelDownload see it while it waits behind earlier transfers.
            _active.put(file.getName(), 0);
            notify(l -> l.onFileDownloadStarted(file.getName()));
            _executor.execute(() -> fetch(intent.getStringExtra(EXTRA_URL), file, startId));
        }
        // With START_NOT_STICKY, a service killed by the system is not restarted with these
        // intents.
        return START_NOT_STICKY;
    }

    private void fetch(String url, File file, int startId) {
        String name = file.getName();
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        // A download canceled while still queued skips the request and is reported as canceled
        // below.
        if (_active.containsKey(name)) {
            try (Response response = _client.newCall(new Request.Builder().url(url).build()).execute()) {
                // contentLength is -1 when the server sends no length, and then percent stays 0
                // for the whole transfer.
                long length = response.body().contentLength();
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = 0;
                    // The active check comes first, so a cancel takes effect before the next read
                    // of up to 8192 bytes.
                    for (int n; _active.containsKey(name) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // For example, 3,000,000 of 12,000,000 bytes gives 25. Only a change in
                        // whole percent is published, so there are at most about 100 progress
                        // posts.
                        int percent = (length > 0 ? (int) (done * 100 / length) : 0);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            _active.replace(name, percent);
                            notify(l -> l.onFileProgressUpdate(name, percent));
                        }
                    }
                }
                // A non-2xx response still has its body written to .part but counts as canceled;
                // the rename happens only if the name is still active.
                complete = response.isSuccessful() && _active.containsKey(name) && part.renameTo(file);
            } catch (Exception e) {
                complete = false;
            }
        }
        // This runs on every path. After a rename the .part file is already gone; otherwise the
        // partial file is removed.
        part.delete();
        _active.remove(name);
        // Copied into an effectively final local so the lambda can capture it.
        boolean completed = complete;
        notify(l -> {
            if (completed) l.onFileDownloadComplete(name);
            else l.onFileDownloadCanceled(name);
        });
        // stopSelfResult stops only if startId is the latest start request, so a download queued
        // later keeps the service running.
        _mainHandler.post(() -> stopSelfResult(startId));
    }

    private void notify(java.util.function.Consumer<DownloadServiceListener> event) {
        _mainHandler.post(() -> {
            // The loop walks a copy, so a listener may remove itself during the callback.
            for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                event.accept(listener);
            }
        });
    }

    public void addDownloadServiceListener(DownloadServiceListener listener) {
        _listeners.add(listener);
    }

    public void removeDownloadServiceListener(DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    public List<String> getActiveDownloads() {
        return new ArrayList<>(_active.keySet());
    }

    public int getPercentForDownload(String fileName) {
        Integer percent = _active.get(fileName);
        // -1 means not active, the same convention as Download.percent for unknown.
        return (percent != null ? percent : -1);
    }

    /** Stops the transfer; its listeners hear onFileDownloadCanceled. */
    public void cancelDownload(String fileName) {
        // Only the map entry is removed. fetch notices at its next check and posts the canceled
        // notice from there.
        _active.remove(fileName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued fetches, which then send no notice, and interrupts the worker
        // thread.
        _executor.shutdownNow();
    }
}

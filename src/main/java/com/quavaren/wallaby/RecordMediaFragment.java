/*
 * Records microphone audio into files in the app's recordings folder, lists them through loader 0,
 * and uploads one when it is tapped. onRecordClick toggles between states: with a recorder running
 * it stops; otherwise it records at once if RECORD_AUDIO is granted, or asks first and starts on
 * grant. Recording writes through a FileOutputStream that this fragment owns, and releaseRecorder
 * closes both the stream and the recorder. After each stop the loader restarts so the new file is
 * listed. A successful upload removes the item from the list but leaves the file on disk.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.RecordMediaFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records audio messages into filePath, lists them (loader 0) and sends a picked one to the
 * feature's upload link.
 */
public class RecordMediaFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>> {

    /** Ends a send: true when the station took the file. */
    public interface TaskCompleteListener {
        void onTaskComplete(boolean success);
    }

    /** A recording, shared through the app's FileProvider. */
    public static class RecordMediaItem {
        /**
         * A content URI from FileProvider under _contentAuthority, which sendItem reads through
         * the ContentResolver.
         */
        public final Uri uri;
        public final String name;

        public RecordMediaItem(Uri uri, String name) {
            this.uri = uri;
            this.name = name;
        }

        @Override
        public String toString() {
            // ArrayAdapter displays this string, so the list shows file names.
            return name;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe; here it is used only in startRecording, which runs from
     * a click or the permission callback.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    public RecordMediaFeature _feature;
    public File filePath;
    public String _contentAuthority;
    public FeatureSupportInterface _volleyProvider;
    public MediaRecorder _recorder;
    public ArrayAdapter<RecordMediaItem> _adapter;
    private FileOutputStream _recording;
    private Button _recordButton;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. A refusal does nothing.
     */
    private final ActivityResultLauncher<String> _audioPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) startRecording();
            });

    public static RecordMediaFragment newInstance(RecordMediaFeature feature) {
        RecordMediaFragment fragment = new RecordMediaFragment();
        Bundle b = new Bundle(1);
        b.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement FeatureSupportInterface, or this cast throws ClassCastException.
        _volleyProvider = (FeatureSupportInterface) context;
        filePath = new File(context.getFilesDir(), "recordings");
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority covers the recordings folder.
        _contentAuthority = context.getPackageName() + ".fileprovider";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _feature = requireArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        View view = inflater.inflate(R.layout.fragment_record_media, container, false);
        _recordButton = view.findViewById(R.id.record_media_button);
        _recordButton.setOnClickListener(v -> onRecordClick());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        setListAdapter(_adapter);
        // initLoader reuses an existing loader 0 and its data after a configuration change;
        // stopRecording calls restartLoader to rescan.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void onRecordClick() {
        // A non-null recorder means a recording is in progress.
        if (_recorder != null) {
            stopRecording();
        } else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            _audioPermission.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    /** Records from the microphone into a new file that this fragment opens and the recorder fills. */
    public void startRecording() {
        filePath.mkdirs();
        // File names follow message_yyyyMMdd_HHmmss.m4a.
        File file = new File(filePath, "message_" + FILE_DATE_FORMAT.format(new Date()) + ".m4a");
        try {
            // The recorder gets only this stream's descriptor, so the stream must stay open until
            // releaseRecorder closes it.
            _recording = new FileOutputStream(file);
            _recorder = new MediaRecorder();
            _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            _recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            _recorder.setOutputFile(_recording.getFD());
            // MediaRecorder's state machine requires this order: source, format, encoder, output,
            // prepare, start. A wrong order throws IllegalStateException, which is caught below.
            _recorder.prepare();
            _recorder.start();
            _recordButton.setText(R.string.record_stop);
        } catch (IOException | RuntimeException e) {
            Log.e("RecordMediaFragment", "cannot record", e);
            // On failure the partly set-up recorder and stream are released and the file removed,
            // which leaves _recorder null so the next click tries again.
            releaseRecorder();
            file.delete();
        }
    }

    public void stopRecording() {
        try {
            // stop throws RuntimeException when no valid audio was received, for example when it
            // is called right after start. The file is then kept and still listed.
            _recorder.stop();
        } catch (RuntimeException e) {
            Log.e("RecordMediaFragment", "recording failed", e);
        }
        releaseRecorder();
        // restartLoader, not initLoader, so the folder is scanned again and the new file appears.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void releaseRecorder() {
        if (_recorder != null) {
            _recorder.release();
            _recorder = null;
        }
        try {
            if (_recording != null) _recording.close();
        } catch (IOException e) {
            Log.e("RecordMediaFragment", "cannot close the recording", e);
        }
        _recording = null;
        // The button is null after onDestroyView, which clears it before calling this.
        if (_recordButton != null) _recordButton.setText(R.string.record_start);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        sendItem(_adapter.getItem(position));
    }

    /** POSTs the recording to the upload link; the send ends in the item's TaskCompleteListener. */
    public void sendItem(RecordMediaItem item) {
        TaskCompleteListener listener = new AudioPlayerTaskListener(this, item, 0);
        ContentResolver resolver = requireContext().getContentResolver();
        // Volley delivers both callbacks on the main thread, so the response callback may change
        // _adapter.
        _volleyProvider.getRequestQueue().add(new StringRequest(Request.Method.POST, _feature.getUploadUrl(), response -> {
            listener.onTaskComplete(true);
            _adapter.remove(item);
        }, error -> listener.onTaskComplete(false)) {
            @Override
            public String getBodyContentType() {
                return "audio/mp4";
            }

            @Override
            public byte[] getBody() {
                // Volley asks for the body when it sends the request, and the whole file is read
                // into memory. A read failure is rethrown as IllegalStateException.
                try (InputStream in = resolver.openInputStream(item.uri)) {
                    return in.readAllBytes();
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + item.uri, e);
                }
            }
        });
    }

    @NonNull
    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args) {
        // filePath and _contentAuthority are set in onAttach, which runs before onViewCreated
        // calls initLoader.
        return new RecordingsLoader(requireContext(), filePath, _contentAuthority);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> items) {
        _adapter.clear();
        _adapter.addAll(items);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RecordMediaItem>> loader) {
        _adapter.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so releaseRecorder does not set text on a view that is going away. Leaving
        // the screen ends any recording in progress.
        _recordButton = null;
        releaseRecorder();
    }

    /** The recordings in a folder, newest first. */
    static class RecordingsLoader extends AsyncTaskLoader<List<RecordMediaItem>> {
        private final File _folder;
        private final String _authority;

        RecordingsLoader(Context context, File folder, String authority) {
            super(context);
            _folder = folder;
            _authority = authority;
        }

        @Override
        protected void onStartLoading() {
            // Results are not cached: every start, including one from restartLoader, rescans the
            // folder.
            forceLoad();
        }

        @Override
        public List<RecordMediaItem> loadInBackground() {
            // listFiles returns null when the folder does not exist yet, before the first
            // recording, and the list is then empty.
            File[] files = _folder.listFiles();
            List<RecordMediaItem> items = new ArrayList<>();
            if (files != null) {
                // Sorts descending by name; names embed yyyyMMdd_HHmmss, so a larger name is a
                // later recording.
                Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
                for (File file : files) {
                    items.add(new RecordMediaItem(FileProvider.getUriForFile(getContext(), _authority, file), file.getName()));
                }
            }
            return items;
        }
    }
}

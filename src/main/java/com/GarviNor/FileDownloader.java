package com.GarviNor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its worker thread, writing to TO_PATH
 * plus TEMP_SUFFIX until the file is whole. Each step is broadcast with the request's extras:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). A CANCEL
 * request stops the queued or running downloads of its URI requested before it.
 */
public class FileDownloader extends IntentService {
    static final String TEMP_SUFFIX = ".part";
    private static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.player.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.player.extra.";

    /** The time of the latest cancel request for each URI. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel must act here: the worker thread only reaches a queued intent once the running
     * download is over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledAt.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File temp = new File(target.getPath() + TEMP_SUFFIX);
        if (isCancelled(intent)) {
            broadcastManager.sendBroadcast(report("CANCELLED", intent));
            return;
        }
        try {
            if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                throw new IOException(target + " already exists");
            }
            URLConnection connection = new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("unacceptable MIME type " + type);
            }
            long total = connection.getContentLengthLong();
            broadcastManager.sendBroadcast(report("DOWNLOADING", intent));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                long read = 0;
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(intent); ) {
                    out.write(buffer, 0, n);
                    read += n;
                    broadcastManager.sendBroadcast(report("PROGRESS", intent)
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", read)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            if (isCancelled(intent)) {
                temp.delete();
                broadcastManager.sendBroadcast(report("CANCELLED", intent));
            } else if (temp.renameTo(target)) {
                broadcastManager.sendBroadcast(report("DOWNLOADED", intent));
            } else {
                throw new IOException("unable to write " + target);
            }
        } catch (IOException e) {
            temp.delete();
            broadcastManager.sendBroadcast(report("ERROR", intent)
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancelledAt.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
    }

    private static Intent report(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }
}

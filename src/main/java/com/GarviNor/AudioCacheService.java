/*
 * Keeps a map from audio URIs to locally cached files for the current cache file, starts downloads
 * into it and writes or reads that map through separate saver, loader and updater services.
 * Commands arrive as onStartCommand actions or as calls to the public methods reached through the
 * binder. Results come back as local broadcasts, which the four inner receivers turn into changes
 * to the current AudioCacheMap and into AudioCache broadcasts of their own. The static cacheMaps
 * registry holds maps by file name; startSaver registers a map under a name before starting the
 * saver with only that name. savingFileName, loadingFileName and pendingDownloads track the save,
 * load and downloads in flight, and each started download keeps the service in the foreground
 * until activeTaskCount falls back to zero, when the map is saved if it changed.
 */
package com.GarviNor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods below act on whichever map cache currently holds; each returns an empty
 * string, false or CacheItem.empty(), or does nothing, when cache is null, as it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile sets it; it is
     * the fallback name for SAVE_CACHE and LOAD_CACHE and is sent with every download so replies
     * can be matched back to this map.
     */
    private String currentFileName = "";
    /**
     * Prefix of keys in the private "AudioCacheService" preferences; prefix plus a file name set
     * to true marks that file as merged or missing, and mergeAndDelete then skips it.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Given to every map this service creates or adopts, so a deletion the map performs reports
     * DELETED on success, or an ERROR broadcast carrying the unable_to_delete_file message on
     * failure.
     */
    private AudioCacheMap.OnDeleteListener deleteCallback = new AudioCacheMap.OnDeleteListener() {
        @Override
        public final void onDeleted(String path, String fullPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(path, fullPath);
            } else {
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };
    /**
     * Replaced in onCreate only when null or the shared EMPTY map; its status listener is attached
     * in onCreate and switchCache, not here.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
    /**
     * Static registry of maps by cache file name, created on the first registration; being static
     * it persists across service instances in the same process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * hasUnsavedChanges compares these two: every status change stamps lastChangeTime, and a
     * confirmed save copies savingStartTime into lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in progress was started; its SAVED reply makes this the lastSaveTime. */
    private long savingStartTime;
    /**
     * Name of the file being saved, empty when none; a second save for the same name is ignored
     * until a SAVED, CANCELLED or ERROR reply clears it.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, empty when none; loadCache refuses to start the same name
     * twice while it is set.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end; the saver receiver starts it on any of its three
     * replies, and loadCache clears it when it starts that same name itself.
     */
    private String pendingFileName = "";
    /**
     * Optional second listener, called after the local broadcast for every status change of the
     * current map.
     */
    private CacheManager.StatusCallback externalListener;
    /**
     * Attached to the current map; every status change becomes a STATUS_CHANGE local broadcast
     * with the status name and item path, and stamps lastChangeTime so the next
     * persistCurrentCache writes the map.
     */
    private CacheManager.StatusCallback mapStatusListener = new CacheManager.StatusCallback() {
        @Override
        public final void onStatusChanged(String path, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent local = new Intent();
            local.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra("com.example.player.extra.STATUS", status.name());
            local.putExtra("com.example.player.extra.FILE", path);
            localBroadcastManager.sendBroadcast(local);
            if (externalListener != null) {
                externalListener.onStatusChanged(path, status);
            }
        }
    };
    private Set<String> pendingDownloads; // not thread-safe
    /**
     * Downloads still holding the foreground notification; raised by startForegroundNotification
     * and lowered, never below zero, by each final reply for a download counted as ours.
     */
    private int activeTaskCount;
    /**
     * Built once and reused for the queued notice and every progress update, so they all appear
     * under the one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; every event into and out of this service goes through it, so the broadcasts
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;

    /**
     * Creates the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers one receiver for each helper service's reply actions; a registration
     * is skipped when that receiver already exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the "audio_cache" id must match the one
        // getNotificationBuilder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and makes no badge, light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY placeholder is replaced too, so the service always works on a map of
        // its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        cache.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            // Download events are matched to this cache by the AUDIO_CACHE_FILENAME extra or by
            // the URI already being in the current map.
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            // An incoming intent matches only if each of its categories is listed in the filter,
            // so this lets broadcasts tagged with CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as in flight for a fresh receiver, so the first startSaver for
                // any name goes ahead.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load counts as in flight, so the first loadCache for any name goes
                // ahead.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater events report a download recorded into a cache file other than the current
            // one; their receiver matches them by KEY against pendingDownloads.
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * FILENAME is missing or empty, and a name still empty makes them do nothing. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();
        // START only ensures the service is running and set up by onCreate; SET_ITEM likewise
        // changes nothing.
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String inFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (inFileName == null || inFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    inFileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED true the save runs only if a status changed after the last
            // confirmed save began, e.g. lastChangeTime 5000 and lastSaveTime 4000 saves, while
            // equal times skip it.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(inFileName);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String inFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (inFileName == null || inFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    inFileName = currentFileName;
                }
            }
            loadCache(inFileName);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            // The optional PendingIntent goes to the downloader and is fired from the DOWNLOADED
            // reply when AUTOPLAY is set.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            queueDownload(fromURI, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.example.player.extra.FROM_URI");
            // A URI that is not marked cached makes this do nothing.
            deleteCachedFile(fromURI);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call counts one more task, and all use the same notification id, so the system shows
     * one notification that later calls replace.
     */
    private void startForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when something changed since the last confirmed save;
     * startSaver ignores an empty name, so before setCurrentFile nothing is written.
     */
    private void persistCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The intent carries only the file name, so the map is registered under that name first. A
     * save for the name already being saved is dropped, not queued. savingStartTime is stamped
     * just before the start so the SAVED reply can date the save, and startForegroundService is
     * used on API 26 and later.
     */
    private void startSaver(String forName, AudioCacheMap usingCache) {
        if (forName != null && forName.length() > 0 && usingCache != null) {
            if (!forName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(forName, usingCache);
                intent.putExtra("com.example.player.extra.FILENAME", forName);
                savingFileName = forName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading; the map
     * arrives later through the LOADED broadcast. A matching pendingFileName is cleared so the
     * saver receiver does not start the same load again.
     */
    final void loadCache(String inFileName) {
        if (inFileName != null && inFileName.length() > 0) {
            if (!inFileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", inFileName);
                loadingFileName = inFileName;
                startService(intent);
                if (inFileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Stores a map under a non-empty name, or removes the entry when cache is null; a null or
     * empty name is ignored. Static, so it works without a service instance.
     */
    public static void registerCacheMap(String forName, AudioCacheMap cache) {
        if (forName != null && forName.length() > 0) {
            // The concurrent map lets other threads register and look up maps without extra
            // locking.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(forName, cache);
                } else {
                    cacheMaps.remove(forName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getRegisteredCacheMap(String forName) {
        AudioCacheMap cache = null;
        if (forName != null && forName.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(forName);
            }
        }
        return cache;
    }

    /**
     * Records in private preferences that a cache file needs no further merge; apply writes to
     * disk in the background but updates the in-memory preferences at once, so a following read
     * sees the mark.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs == null) {
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor == null) {
                } else {
                    editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges the current map into that one and deletes the file. Skipped for the
     * current file and for files already marked in preferences; an empty name does nothing and
     * fileName must not be null.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean(NOT_FOUND_PREFIX + fileName, false);
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", fileName);
                intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered under filename, an empty one is created, registered and filled by an
     * asynchronous load; otherwise the registered map is adopted and rewired to this service's
     * listeners. transferOnly merges the outgoing map's entries into the new or adopted one.
     */
    private void switchCache(String filename, boolean transferOnly) {
        AudioCacheMap newCache = getRegisteredCacheMap(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = cache;
            // The load below runs later; meanwhile this empty map collects status changes for the
            // new file.
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cache.statusListener = mapStatusListener;
            if (transferOnly && oldCache != null) {
                cache.mergeFrom(oldCache);
            }
            registerCacheMap(filename, cache);

            // Its LOADED reply for the current name calls switchCache again with transferOnly
            // true, adopting whatever map is then registered under the name and merging this map
            // into it if it is a different one.
            loadCache(filename);
        } else {
            // onDestroy clears both listeners of the map it held, so an adopted map may have none
            // or point elsewhere until rewired here.
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = mapStatusListener;

            // A map is never merged into itself.
            boolean transferFrom = transferOnly && cache != null && newCache != cache;
            AudioCacheMap oldCache = cache;

            cache = newCache;

            if (transferFrom) {
                newCache.mergeFrom(oldCache);
            }
        }
        // Set last; loadCache above does not read currentFileName.
        currentFileName = filename;
    }

    /**
     * Same name returns at once and an empty name is ignored. Switching from a named file
     * re-registers and saves the outgoing map, then switches without carrying entries over, e.g.
     * from "a" to "b": "a" saved, then "b" adopted from the registry or loaded. With no current
     * name yet, entries gathered so far move into the new file's map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                    switchCache(filename, false);
                } else {
                    switchCache(filename, true);
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * Strictly greater, so a change in the same millisecond as the save start counts as saved;
     * both start at zero, so a fresh service has nothing to save until a status changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps one entry however often a URI is added.
     */
    private void addPendingDownload(String fileURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileURI);
    }

    /**
     * False when the set is null, which it is whenever empty, and for a null URI.
     */
    final boolean isPendingDownload(String fileURI) {
        boolean isPending = false;
        if (pendingDownloads != null) {
            if (fileURI != null) {
                if (pendingDownloads.contains(fileURI)) {
                    isPending = true;
                }
            }
        }
        return isPending;
    }

    /**
     * True means already cached, already pending or newly queued; false means no network, no map
     * or no usable URI.
     */
    public final boolean download(String fromURI) {
        return queueDownload(fromURI, false, false, null);
    }

    /**
     * Built once on the "audio_cache" channel as an ongoing notice that alerts only once; callers
     * change only its text and progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued; false for a null or empty URI, a null map or no network. A new download marks the
     * item QUEUED, names its file, starts FileDownloader, counts one foreground task and records
     * the URI as pending.
     */
    public final boolean queueDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent postDownloadIntent) {
        if (!isPendingDownload(fromURI)) {
            if (cache != null) {
                if (fromURI != null) {
                    if (fromURI.length() > 0) {
                        if (!overwrite) {
                            if (cache.isCached(fromURI)) {
                                String path = cache.getPath(fromURI);
                                // The map may say cached while the file is gone; only an existing
                                // file short-circuits, with its status reset to READY, and a
                                // vanished one is downloaded again.
                                if (new File(path).exists()) {
                                    cache.setStatus(fromURI, CacheItem.Status.READY);
                                    broadcastAlreadyInCache(fromURI, path);
                                    return true;
                                }
                            }
                        }
                        // Without network the map is left untouched.
                        if (NetworkChecker.isAvailable()) {
                            cache.setStatus(fromURI, CacheItem.Status.QUEUED);

                            File cacheDir = new File(cache.getDirectory());
                            // The result of mkdirs is not checked; it is false when the directory
                            // already exists.
                            cacheDir.mkdirs();
                            // The file name is set before getPath is read, so TO_PATH below points
                            // at the new file.
                            String tempFile = cache.generateFileName(fromURI);
                            cache.setFileName(fromURI, tempFile);

                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", fromURI);
                            intent.putExtra("com.example.player.extra.TO_PATH", cache.getPath(fromURI));
                            intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.example.player.extra.AUTOPLAY", autoPlay);
                            // The current file name comes back in every downloader broadcast; the
                            // receiver compares it with currentFileName to decide whether the
                            // reply belongs to the current map.
                            intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                            if (postDownloadIntent != null) {
                                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", postDownloadIntent);
                            }

                            intent.putExtra("com.example.player.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableTypes = new ArrayList<>();
                            unacceptableTypes.add("text/html");
                            intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                            Notification notification = getNotificationBuilder()
                                    .setContentText("")
                                    .build();
                            // The URI is recorded as pending last, after which a repeat call for
                            // it returns true at once.
                            startForegroundNotification(notification);
                            startService(intent);
                            addPendingDownload(fromURI);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL sent to FileDownloader; the status becomes
     * CANCELLED later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromURI);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.player.extra.FROM_URI", fromURI);
                cancelIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any cached URI, even when the path is empty or the delete is still running.
     * A file already missing just clears the cached flag.
     */
    public final boolean deleteCachedFile(String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            if (cache.isCached(fromURI)) {
                String filePath = cache.getPath(fromURI);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // The delete runs through FileDeleter; the map is updated and DELETED sent
                        // only in its callback, and a failed delete leaves the item cached and
                        // sends ERROR with the path.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cache.setCached(fromURI, false);
                                    cache.setStatus(fromURI, CacheItem.Status.READY);
                                    broadcastDeleted(fromURI, filePath);
                                } else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleter.execute(new String[]{filePath});
                    } else {
                        // Status is reset to READY as well, and no DELETED broadcast is sent.
                        cache.setCached(fromURI, false);
                        cache.setStatus(fromURI, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Empty after onDestroy, when no map is held.
     */
    public final String getCurrentCacheDir() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    /**
     * With no map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String fromURI) {
        if (cache != null) {
            return cache.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    /**
     * Reports whether the map has an item for the URI, not whether its file is cached; isCached
     * checks that flag.
     */
    public final boolean isReady(String fromURI) {
        if (cache != null) {
            return cache.hasItem(fromURI);
        }
        return false;
    }

    public final boolean isCached(String fromURI) {
        if (cache != null) {
            return cache.isCached(fromURI);
        }
        return false;
    }

    /**
     * Pinning sets the same cached flag that a finished download sets and deletion clears.
     */
    public final void setPinned(String fromURI, boolean pinned) {
        if (cache != null) {
            cache.setCached(fromURI, pinned);
        }
    }

    public final void setProgress(String fromURI, int progress) {
        if (cache != null) {
            cache.setProgress(fromURI, progress);
        }
    }

    public final void setStatus(String fromURI, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromURI, status);
        }
    }

    public final void setProgressAndStatus(String fromURI, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromURI, progress, status);
        }
    }

    public final String getCachePath(String fromURI) {
        if (cache != null) {
            return cache.getPath(fromURI);
        }
        return "";
    }
    public final String getTempPath(String fromURI) {
        if (cache != null) {
            return cache.getTempPath(fromURI);
        }
        return "";
    }

    /**
     * Each broadcast below carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so
     * only receivers in this process with a matching filter get it.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.example.player.extra.FROM_URI", fromURI);
        downloaded.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("com.example.player.extra.FROM_URI", fromURI);
        alreadyInCache.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alreadyInCache);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.example.player.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.example.player.extra.FROM_URI", fromURI);
        deleted.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries the item key or file name in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent errorMessage = new Intent();
        errorMessage.setAction("com.example.player.AudioCache.broadcast.ERROR");
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
        errorMessage.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        errorMessage.putExtra("com.example.player.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(errorMessage);
    }

    /**
     * Every bind returns a new LocalBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters every receiver before the final save, so replies arriving afterwards, including
     * that save's SAVED, are not seen by this instance. persistCurrentCache registers the map
     * under currentFileName when it starts a save; the map's listeners are then cleared so it no
     * longer reports to this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the downloader's five events. A reply is ours when its AUDIO_CACHE_FILENAME equals
     * currentFileName; another file's reply still updates the current map when the URI is already
     * in it. Final replies for downloads counted as ours lower activeTaskCount and, at zero, save
     * the map if changed and leave the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            String broadcastFileName = broadcast.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra never counts as ours, even while currentFileName is empty.
            boolean isOurBroadcast = (broadcastFileName != null)
                    && broadcastFileName.equals(currentFileName);
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = broadcast.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromURI != null) {
                    if (fromURI.length() > 0) {
                        // Adding the URI to pendingDownloads makes a download started elsewhere,
                        // for a URI in this map, count as ours when it ends.
                        if (isOurBroadcast || cache.hasItem(fromURI)) {
                            String toPath = broadcast.getStringExtra("com.example.player.extra.TO_PATH");
                            cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                            addPendingDownload(fromURI);
                            Intent downloading = new Intent();
                            downloading.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                            downloading.addCategory(Intent.CATEGORY_DEFAULT);
                            downloading.putExtra("com.example.player.extra.FROM_URI", fromURI);
                            downloading.putExtra("com.example.player.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(downloading);
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = broadcast.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromURI != null) {
                    if (fromURI.length() > 0) {
                        if (isOurBroadcast || cache.hasItem(fromURI)) {
                            String toPath = broadcast.getStringExtra("com.example.player.extra.TO_PATH");
                            // The file is marked cached before its status becomes DOWNLOADED.
                            cache.setCached(fromURI, true);
                            cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                            boolean autoPlay = broadcast.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                            // Autoplay fires here only for our reply or a URI in the current map;
                            // a cancelled PendingIntent is ignored.
                            if (autoPlay) {
                                PendingIntent autoPlayIntent = broadcast.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                                if (autoPlayIntent != null) {
                                    try {
                                        autoPlayIntent.send();
                                    } catch (PendingIntent.CanceledException ignored) {
                                    }
                                }
                            }
                            // Pending state is read before the URI is removed below, so a download
                            // queued under an earlier cache file still counts as ours.
                            boolean wasMyDownload = isOurBroadcast || isPendingDownload(fromURI);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromURI, toPath);
                            if (wasMyDownload) {
                                // The count never drops below zero; e.g. with two downloads at 2,
                                // the first DOWNLOADED leaves 1 and the notification stays, the
                                // second reaches 0, saves the map if changed and removes the
                                // notification.
                                if (activeTaskCount > 0) {
                                    activeTaskCount--;
                                }
                                if (activeTaskCount <= 0) {
                                    activeTaskCount = 0;
                                    persistCurrentCache();
                                    stopForeground(true);
                                }
                            }
                        }
                        // This runs even when the URI was also handled above. A result tagged with
                        // another cache file is passed to the updater so that file records it too;
                        // the full downloader extras are copied first so the autoplay flag and
                        // intent travel along (the flag is cleared when autoplay already started
                        // above), then name, key and path are set explicitly.
                        if (!isOurBroadcast) {
                            // Downloaded for another cache file: let the updater record it there
                            String postFileName = broadcastFileName;
                            String postKey = fromURI;
                            String postPath = broadcast.getStringExtra("com.example.player.extra.TO_PATH");
                            // The updater starts only when file name, key and path are all
                            // non-empty; a reply without AUDIO_CACHE_FILENAME ends here.
                            if (postFileName != null) {
                                if (!postFileName.isEmpty()) {
                                    if (postKey != null) {
                                        if (!postKey.isEmpty()) {
                                            if (postPath != null) {
                                                if (!postPath.isEmpty()) {
                                                    Intent updaterIntent =
                                                            new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                                    null, getApplicationContext(), AudioCacheUpdater.class);
                                                    if (broadcast != null) {
                                                        updaterIntent.putExtras(broadcast.getExtras());
                                                    }
                                                    if (cache.hasItem(fromURI)) {
                                                        // autoplay was already started above
                                                        updaterIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                                                    }
                                                    updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                                                            postFileName);
                                                    updaterIntent.putExtra("com.example.player.extra.KEY", postKey);
                                                    updaterIntent.putExtra("com.example.player.extra.PATH", postPath);
                                                    // Started as a foreground service; its SAVED,
                                                    // CANCELLED or ERROR reply is handled by
                                                    // AudioCacheUpdaterReceiver.
                                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = broadcast.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromURI != null) {
                    if (fromURI.length() > 0) {
                        if (isOurBroadcast || cache.hasItem(fromURI)) {
                            long bytesRead = broadcast.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                            long totalBytes = broadcast.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                            String toPath = broadcast.getStringExtra("com.example.player.extra.TO_PATH");
                            String displayPath = toPath;
                            if (displayPath != null) {
                                // Only the last path segment is shown; a backslash is tried only
                                // when no '/' exists, e.g. "/data/cache/a1.mp3" shows "a1.mp3".
                                int sepIndex = displayPath.lastIndexOf('/');
                                if (sepIndex < 0) {
                                    sepIndex = displayPath.lastIndexOf('\\');
                                }
                                if (sepIndex >= 0) {
                                    displayPath = displayPath.substring(sepIndex + 1);
                                }
                            } else {
                                displayPath = "";
                            }

                            int total = (int) totalBytes;
                            int progress = (int) bytesRead;
                            Notification notification = getNotificationBuilder()
                                    .setContentText(displayPath)
                                    .setProgress(total, progress, false)
                                    .build();
                            // Using the startForeground id updates the foreground notification in
                            // place instead of adding a second one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = broadcast.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromURI != null) {
                    if (fromURI.length() > 0) {
                        // The status changes only for our reply or a URI the current map already
                        // holds.
                        if (isOurBroadcast || cache.hasItem(fromURI)) {
                            cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        }
                        // A download queued under a cache file left since then is still this
                        // service's to end, though its result is not applied to the current map.
                        boolean wasMyDownload = false;
                        if (isOurBroadcast || isPendingDownload(fromURI)) {
                            wasMyDownload = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (wasMyDownload) {
                            if (activeTaskCount > 0) {
                                activeTaskCount--;
                            }
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = broadcast.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromURI != null) {
                    if (fromURI.length() > 0) {
                        if (isOurBroadcast || cache.hasItem(fromURI)) {
                            cache.setStatus(fromURI, CacheItem.Status.ERROR);
                            String message = broadcast.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                            // The downloader's message is forwarded when present, with FILE set to
                            // the URI; otherwise a generic ERROR with an empty FILE is sent.
                            if (message != null && message.length() > 0) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
                                errorIntent.putExtra("com.example.player.extra.FILE", fromURI);
                                localBroadcastManager.sendBroadcast(errorIntent);
                            } else {
                                broadcastError();
                            }
                        }
                        // A download queued under a cache file left since then is still this
                        // service's to end, though its result is not applied to the current map.
                        boolean wasMyDownload = false;
                        if (isOurBroadcast || isPendingDownload(fromURI)) {
                            wasMyDownload = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (wasMyDownload) {
                            if (activeTaskCount > 0) {
                                activeTaskCount--;
                            }
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                persistCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies naming a file other than savingFileName are ignored. Each of the three outcomes
     * clears savingFileName so another save of that name can start, then starts any load waiting
     * in pendingFileName; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = broadcast.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks the cache saved as of the save's start; a status change after that,
                    // even one made while the save ran, makes it unsaved again.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.player.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when the names match; the clear
                        // after it covers a load it refused.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = broadcast.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = broadcast.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left as it was, so the map still counts as unsaved and the
                    // next persistCurrentCache tries again.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either completes a merge-and-delete or, for the current file, adopts the loaded map;
     * LOADED for another name without the merge flag is dropped. CANCELLED, FILE_NOT_FOUND and
     * ERROR clear loadingFileName only when they name the load in progress, and merge replies
     * never touch it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = broadcast.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = broadcast.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                // Without a map registered under fileName nothing is merged,
                                // nothing is deleted and no LOADED is sent.
                                AudioCacheMap mergeCache = getRegisteredCacheMap(fileName);
                                if (mergeCache != null) {
                                    if (mergeCache != null) {
                                        mergeCache.deleteListener = deleteCallback;
                                        mergeCache.statusListener = mapStatusListener;
                                        // The current map's entries go into the other file's map,
                                        // which becomes the current map and is registered under
                                        // currentFileName, e.g. current "a" holding x and y plus
                                        // loaded "b" holding z leaves "a" holding x, y and z.
                                        if (mergeCache != cache && cache != null) {
                                            mergeCache.mergeFrom(cache);
                                        }
                                        cache = mergeCache;
                                        registerCacheMap(currentFileName, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete runs in the background and its
                                    // outcome is not checked.
                                    File mergedCacheFile = getFileStreamPath(fileName);
                                    String otherCachePath = mergedCacheFile.getAbsolutePath();
                                    if (mergedCacheFile.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean deleted) {
                                            }
                                        });
                                        deleter.execute(new String[]{otherCachePath});
                                    }
                                    // Marked so a later mergeAndDelete for this name is skipped,
                                    // and its registry entry is dropped.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(fileName);
                                        }
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next persistCurrentCache writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // transferOnly true merges entries the placeholder map collected during
                        // the load into the loaded map, when they differ.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = broadcast.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge a missing file is marked so it is not requested again; otherwise it
                // ends the load with a generic ERROR.
                String fileName = broadcast.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = broadcast.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = broadcast.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = broadcast.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // Errors of a merge load are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater after it recorded a download into another cache file. They
     * are matched by KEY against pendingDownloads, not by file name, and a pending key ends one
     * foreground task as a downloader reply does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = broadcast.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = broadcast.getStringExtra("com.example.player.extra.PATH");
                    // The flag arrives cleared when the downloader receiver already fired autoplay
                    // for a URI in the current map, so it fires once.
                    boolean autoPlay = broadcast.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = broadcast.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; only a pending key also ends a
                        // task.
                        broadcastDownloaded(key, path);
                        if (activeTaskCount > 0) {
                            activeTaskCount--;
                        }
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = broadcast.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key not pending here leaves the count alone; no broadcast is sent for a
                    // cancelled update.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeTaskCount > 0) {
                            activeTaskCount--;
                        }
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = broadcast.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeTaskCount > 0) {
                            activeTaskCount--;
                        }
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to each new AudioCacheMap, including the one built by the field initializer
     * before onCreate.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

}

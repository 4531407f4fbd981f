package com.GarviNor;

import static com.GarviNor.Host.app;
import static com.GarviNor.Host.record;
import static com.GarviNor.Host.serve;
import static com.GarviNor.Host.startNext;
import static com.GarviNor.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService, bound or started, and the helper services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        Host.reset();
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        service = ((LocalBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        broadcasts = record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws IOException {
        String uri = serve("/song.mp3", "audio/mpeg", "tune".getBytes());
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        startNext();
        assertEquals(BROADCAST + "DOWNLOADED", last().getAction());
        assertTrue(service.isCached(uri));
        assertEquals("tune", new String(Files.readAllBytes(new File(service.getCachePath(uri)).toPath())));
        assertEquals("test.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.download(uri));
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", last().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(service.download(""));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100000]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        service.download(uri);
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        Host.idle(downloader.get());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        server.stop(0);
    }

    @Test
    public void anUnacceptableTypeEndsInError() throws IOException {
        String uri = serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes());
        service.download(uri);
        startNext();
        assertEquals(BROADCAST + "ERROR", last().getAction());
        assertEquals(uri, last().getStringExtra(EXTRA + "FILE"));
        assertTrue(last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));

        // one queued under a cache file left since then still ends its foreground
        service.setCurrentFile("left.cache");
        startNext();
        service.download(uri);
        Intent download = shadowOf(app()).getNextStartedService();
        service.setCurrentFile("chosen.cache");
        startNext();
        startNext();
        Host.start(download);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String uri = serve("/gone.mp3", "audio/mpeg", "x".getBytes());
        service.download(uri);
        startNext();
        String path = service.getCachePath(uri);
        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        waitFor(() -> last().getAction().equals(BROADCAST + "DELETED"));
        assertEquals(path, last().getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackEveryField() {
        service.setCurrentFile("saved.cache");
        startNext(); // nothing saved yet
        assertEquals(BROADCAST + "ERROR", last().getAction());
        service.setPinned("k", true);
        service.setProgressAndStatus("k", 42, CacheItem.Status.DOWNLOADED);

        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 1);
        AudioCacheSaver saver = startNext();
        assertEquals(R.id.audio_cache_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertEquals(BROADCAST + "SAVED", last().getAction());

        service.setPinned("k", false);
        service.setProgressAndStatus("k", 7, CacheItem.Status.ERROR);
        service.onStartCommand(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 2);
        startNext();
        assertEquals(BROADCAST + "LOADED", last().getAction());
        CacheItem item = service.getCacheItem("k");
        assertEquals("k true DOWNLOADED 42", item.key + " " + item.cached + " " + item.status + " " + item.progress);
    }

    @Test
    public void switchingFilesSavesTheOldMapAndLoadsOrAdoptsTheNew() {
        service.setPinned("early", true);
        service.setCurrentFile("first.cache");
        startNext();
        assertTrue(service.isCached("early")); // kept from before any file was chosen
        service.setPinned("a", true);
        service.setCurrentFile("second.cache");
        startNext(); // the saver of first.cache
        assertTrue(app().getFileStreamPath("first.cache").exists());
        startNext(); // the loader of second.cache: none saved
        assertFalse(service.isCached("a"));

        service.setCurrentFile("first.cache");
        assertTrue(service.isCached("a"));
        startNext(); // the saver of second.cache
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteAbsorbsTheOtherFile() throws IOException {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("o", true);
        other.save(app(), "other.cache");
        service.setCurrentFile("main.cache");
        startNext();
        service.setPinned("m", true);

        service.mergeAndDelete("other.cache");
        startNext();
        assertEquals("other.cache", last().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("o"));
        assertTrue(service.isCached("m"));
        waitFor(() -> !app().getFileStreamPath("other.cache").exists());
        service.mergeAndDelete("other.cache");
        assertNull(shadowOf(app()).getNextStartedService());

        int before = broadcasts.size();
        service.mergeAndDelete("never.cache");
        startNext();
        assertEquals(before, broadcasts.size());
        assertTrue(app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_never.cache", false));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = serve("/elsewhere.mp3", "audio/mpeg", "e".getBytes());
        service.setCurrentFile("then.cache");
        startNext();
        service.download(uri);
        Intent download = shadowOf(app()).getNextStartedService();
        service.setCurrentFile("now.cache");
        startNext();
        startNext();
        Host.start(download);
        Host.startNext(); // the updater
        assertEquals(BROADCAST + "DOWNLOADED", last().getAction());
        assertEquals(uri, last().getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheService.getRegisteredCacheMap("then.cache").isCached(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileIsDeleted() throws IOException {
        AudioCacheService.registerCacheMap("small.cache", new AudioCacheMap(1, null));
        service.setCurrentFile("small.cache");
        String first = serve("/first.mp3", "audio/mpeg", "1".getBytes());
        String second = serve("/second.mp3", "audio/mpeg", "2".getBytes());
        String third = serve("/third.mp3", "audio/mpeg", "3".getBytes());
        service.download(first);
        startNext();
        startNext(); // the saver of small.cache
        String firstPath = service.getCachePath(first);
        service.download(second);
        startNext();
        startNext();
        assertEquals(firstPath, find("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(firstPath).exists());
        assertFalse(service.isReady(first));

        // a file that can't be deleted is reported
        File secondFile = new File(service.getCachePath(second));
        secondFile.delete();
        new File(secondFile, "inside").mkdirs();
        service.download(third);
        startNext();
        assertEquals(app().getString(R.string.unable_to_delete_file, secondFile.getPath()),
                find("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(third));
    }

    @Test
    public void boundSettersChangeTheItemAndBroadcastItsStatus() {
        List<Intent> changes = record(BROADCAST + "STATUS_CHANGE");
        assertEquals("", service.getCacheItem("u").key);
        service.setProgressAndStatus("u", 5, CacheItem.Status.QUEUED);
        service.setProgress("u", 6);
        service.setStatus("u", CacheItem.Status.DOWNLOADING);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("u", changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(6, service.getCacheItem("u").progress);
        assertTrue(service.isReady("u"));
        assertFalse(service.isCached("u"));
        service.setPinned("u", true);
        assertTrue(service.isCached("u"));
        assertEquals("", service.getCachePath("u"));
        assertTrue(service.getCurrentCacheDir().startsWith(System.getProperty("java.io.tmpdir")));
    }

    private Intent command(String action) {
        return new Intent("com.example.player.AudioCache.action." + action);
    }

    /** The last broadcast of that name. */
    private Intent find(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + name)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    private Intent last() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }
}

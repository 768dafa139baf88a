/*
 * Runs AudioCacheService under Robolectric against a loopback HTTP server that serves a WAV body,
 * an HTML page, a 404 and a slow WAV held back by a latch. Intents go through Host, and the tests
 * block on its await helpers for the service's broadcasts or state. The service started in setup
 * is also called directly. The tests cover downloading, cache hits and refusals, errors,
 * cancelling, deleting, saving and reloading cache files, merging, switching caches during a
 * download, and eviction past capacity.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = Host.P;
    private static final String EXTRA = P + "extra.";
    /**
     * Filled with 7s in setUp and compared byte for byte with the downloaded file; its length is
     * also the Content-Length of /slow and so the progress maximum checked in
     * cancelStopsADownloadUnderWay.
     */
    private static final byte[] SOUND = new byte[20000];

    /**
     * Holds /slow after its first 100 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(SOUND, (byte) 7);
        // Clears the service's static registry by reflection so that caches registered in an
        // earlier test, as by registerCache, do not carry over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "registry", null);
        host = new Host(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.STATUS_CHANGE");

        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the other paths served while a /slow handler waits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.wav", exchange -> reply(exchange, 200, "audio/wav", SOUND));
        server.createContext("/page", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing", exchange -> reply(exchange, 404, "text/plain", "gone".getBytes()));
        server.createContext("/slow", exchange -> {
            // Sends 100 bytes, then the rest once the test lets it.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SOUND.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SOUND, 0, 100);
            out.flush();
            try {
                release.await();
                out.write(SOUND, 100, SOUND.length - 100);
            } catch (InterruptedException | IOException e) {
                // The client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The START intent brings the service up, and the returned instance is the one the tests
        // call directly.
        service = host.start(action("START"));
    }

    @After
    public void tearDown() {
        // Lets a /slow handler that is still waiting finish its reply before the server stops
        // without delay.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name).setClass(app, AudioCacheService.class);
    }

    /**
     * Starts a DOWNLOAD of key, waits for a DOWNLOADED broadcast and returns where the service
     * caches that key.
     */
    private String download(String key) {
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key));
        host.await(() -> host.last("AudioCache.broadcast.DOWNLOADED") != null);
        return service.getFilePath(key);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadFetchesTheUrlIntoTheCache() throws IOException {
        String key = base + "/tone.wav";
        // Sent with AUTOPLAY, so the finished download is expected to open Player; that is checked
        // at the end of the test.
        PendingIntent autoPlay = PendingIntent.getActivity(app, 0, new Intent(app, Player.class), 0);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay));
        Intent downloaded = host.awaitBroadcast("AudioCache.broadcast.DOWNLOADED");

        // Reaches the service through onBind and its ServiceBinder, as a bound client does.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String path = bound.getFilePath(key);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(bound.getCacheDirectory()));
        // The temp path is expected to be the cache path plus ".tmp".
        assertEquals(path + ".tmp", bound.getTempPath(key));
        assertTrue(bound.contains(key) && bound.isCached(key) && bound.getCacheItem(key).flag);
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getCacheItem(key).status);

        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                assertEquals(key, intent.getStringExtra(EXTRA + "FILE"));
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Exactly these three status changes, in this order, are expected for one fresh download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(Player.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadAnswersFromTheCacheAndRefusesAnEmptyKeyOrNoNetwork() {
        // Choosing a cache name that has no saved file yet is expected to end in an ERROR
        // broadcast, which is awaited before the downloads start.
        service.setCurrent("hits");
        host.awaitBroadcast("AudioCache.broadcast.ERROR");
        String key = base + "/tone.wav";
        String path = download(key);
        host.awaitBroadcast("AudioCache.broadcast.SAVED");

        // A key that is already cached is answered with ALREADY_IN_CACHE and true, and no service
        // start is queued for it.
        assertTrue(service.download(key));
        assertEquals(path, host.awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // A later download still ends with the save and the foreground stopped.
        host.broadcasts.clear();
        download(base + "/tone.wav?later");
        host.awaitBroadcast("AudioCache.broadcast.SAVED");
        assertTrue(shadowOf(service).isForegroundStopped());

        assertFalse(service.download(""));

        // With its file gone and no active network the key can't be fetched, so download returns
        // false.
        new File(path).delete();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(key));
    }

    @Test
    public void htmlAnswersAndHttpErrorsEndInError() {
        // Each row pairs a path with text the error message must contain: the content type for the
        // HTML page and the status code for the 404.
        String[][] cases = {{"/page", "text/html"}, {"/missing", "404"}};
        for (String[] page : cases) {
            host.broadcasts.clear();
            service.download(base + page[0]);
            Intent error = host.awaitBroadcast("AudioCache.broadcast.ERROR");
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(page[1]));
            assertEquals(base + page[0], error.getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + page[0]).status);
            assertFalse(new File(service.getFilePath(base + page[0])).exists());
        }
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        String key = base + "/slow";
        service.download(key);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 100 is the number of bytes /slow sends before blocking, so this waits until the
        // notification shows that partial progress.
        host.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 100;
        });
        assertEquals(SOUND.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Cancel, let the started service handle it, then release the rest of the body; the item
        // must end CANCELLED with neither the file nor the temp file left.
        service.cancelDownload(key);
        host.runStartedServices();
        release.countDown();

        host.await(() -> service.getCacheItem(key).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(new File(service.getTempPath(key)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String key = base + "/tone.wav";
        String path = download(key);

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", key));

        assertEquals(path, host.awaitBroadcast("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        // Deleting keeps the key known, with status READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);
    }

    @Test
    public void savedCacheLoadsBackWhenChosenAndIsSavedAgainOnlyIfChanged() throws InterruptedException {
        String key = base + "/tone.wav";
        String path = download(key);

        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs"));
        assertEquals("songs", host.awaitBroadcast("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Nothing changed since the save, so ONLY_IF_CHANGED starts no service.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // A change made after the saver wrote the file, before its SAVED arrives, is still unsaved.
        File file = app.getFileStreamPath("songs");
        file.delete();
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs"));
        host.runStartedServices();
        // Polls until the saver's file parses, then sleeps a little more so that the download
        // below falls after the write.
        while (!readable(file)) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // The download of a cached key returns true and counts as that change, so the
        // ONLY_IF_CHANGED save below is expected to broadcast SAVED.
        assertTrue(service.download(key));
        host.awaitBroadcast("AudioCache.broadcast.SAVED");
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.awaitBroadcast("AudioCache.broadcast.SAVED");

        // As after a restart: no maps in memory, a new service.
        service.onDestroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "registry", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // The new service has only the file, so selecting it must load the key back with its path
        // and status READY.
        restarted.setCurrent("songs");

        assertEquals("songs", host.awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isCached(key));
        assertEquals(path, restarted.getFilePath(key));
        assertEquals(CacheItem.Status.READY, restarted.getCacheItem(key).status);
    }

    /**
     * True once AudioCacheMap.read gets through the file without an IOException.
     */
    private static boolean readable(File file) {
        try {
            AudioCacheMap.read(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void loadIfNeededMergesAnotherCacheFileAndDeletesIt() throws IOException {
        service.setCurrent("current");
        host.awaitBroadcast("AudioCache.broadcast.ERROR");
        // Written straight to the other file, outside the service, with one entry given a path and
        // the flag.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFilePath("http://other/a.wav", "/a.wav");
        other.setFlag("http://other/a.wav", true);
        other.write(app.getFileStreamPath("other"));

        // loadIfNeeded is expected to merge the file's entries, broadcast LOADED and delete the
        // file, and to start nothing when called again.
        service.loadIfNeeded("other");

        assertEquals("other", host.awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://other/a.wav"));
        host.await(() -> !app.getFileStreamPath("other").exists());
        service.loadIfNeeded("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void firstCacheNameTakesInWhatWasDownloadedBeforeAndIsStillDownloading() throws IOException {
        String key = base + "/tone.wav";
        download(key);
        String slow = base + "/slow";
        service.download(slow);
        host.await(() -> service.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);

        // The slow download is held partway while the first cache name is chosen, and released
        // only afterwards.
        service.setCurrent("alpha");
        release.countDown();

        host.await(() -> service.isCached(slow));
        host.awaitBroadcast("AudioCache.broadcast.SAVED");
        AudioCacheMap alpha = AudioCacheMap.read(app.getFileStreamPath("alpha"));
        // Both the finished download and the one that was running end up in alpha's saved file.
        assertTrue(alpha.isCached(key) && alpha.isCached(slow));
        assertFalse(service.isPending(slow));
    }

    @Test
    public void downloadEndingAfterItsCacheWasLeftIsWrittenToThatCacheFile() throws IOException {
        service.setCurrent("first");
        host.awaitBroadcast("AudioCache.broadcast.ERROR");
        String key = base + "/tone.wav";
        service.download(key);
        // Switching caches while the download runs; its result must land in first's file, not in
        // the current cache.
        service.setCurrent("second");

        host.awaitBroadcast("AudioCache.broadcast.DOWNLOADED");

        AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first"));
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(key));
        assertTrue(new File(first.getFilePath(key)).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void mapPastItsCapacityDeletesItsLeastRecentlyUsedFile() {
        // With 1 as the map's first argument, caching a second key evicts the first.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        service.setCurrent("small");
        String key = base + "/tone.wav";
        String path = download(key);

        service.download(base + "/tone.wav?again");

        Intent deleted = host.awaitBroadcast("AudioCache.broadcast.DELETED");
        // The DELETED broadcast names the evicted key, and its file is gone from disk and from the
        // map.
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.contains(key));
    }
}

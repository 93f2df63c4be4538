/*
 * Drives the download cache service end to end under Robolectric. A loopback HTTP server serves
 * four routes: a whole track, a track that stalls halfway, an HTML page and a 404. Each test
 * starts service intents through ServiceHost and waits on the broadcasts it records. setUp starts
 * the server, registers the broadcast actions to capture and binds the service, so each test gets
 * its own port, host and bound instance. Tests then check the cached file on disk, the item in the
 * cache map and the saved cache file. tearDown releases the stalled response before stopping the
 * server.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name; each suffix is appended to it so the strings match
     * the app's package-qualified names.
     */
    private static final String P = "com.VALLELIA.JennieSoloMp3.";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes. The slow route sends it twice, so it declares 6,291,456
     * bytes, which the cancel test reads back as the notification's progress maximum.
     */
    private static final byte[] SONG = new byte[3 * 1024 * 1024];

    static {
        // Byte i is the low 8 bits of i * 31; for example i = 9 gives 279, stored as 23. The
        // content is therefore not uniform, so a copy with dropped or shifted bytes fails
        // assertArrayEquals.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 31);
    }

    private HttpServer server;
    private String base;
    /**
     * Starts at count 1. The /slow.mp3 handler blocks on it after the first half; the cancel test
     * and tearDown count it down, and a second countDown leaves it at zero.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {

        // Port 0 lets the system pick a free port, which is read back when the base URL is built,
        // so no fixed port has to be free.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is exactly SONG.length, which the first test expects to see as
            // TOTAL_BYTES in the progress broadcast.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            // Half the song, then the rest once the test lets it go on.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares two copies but writes one, and flush pushes it out so the client reports
            // progress while the response stays open. The wait is capped at 10 s. An IOException
            // from a client that has closed the connection is swallowed, so the handler ends
            // quietly.
            exchange.sendResponseHeaders(200, 2L * SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
                out.flush();
                resume.await(10, TimeUnit.SECONDS);
                out.write(SONG);
            }
            catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 answer with an HTML body on an .mp3 path; the error test expects it to end in
            // ERROR, so a success status alone does not make a download succeed.
            byte[] page = "<html>Sign in</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Lists the broadcast actions the host records and the tests await; the PROGRESS action
        // comes from the downloader rather than the cache.
        host = new ServiceHost(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.STATUS_CHANGE",
                P + "AudioCache.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS");
        cache = bind();
    }

    @After
    public void tearDown() {

        // Counting down before stop releases a /slow.mp3 handler still waiting, instead of leaving
        // a server thread blocked for up to 10 s.
        resume.countDown();
        server.stop(0);
    }

    /** Binds to the cache service as the screens do and switches it to a cache file of its own. */
    private AudioCacheService bind() {

        // The host supplies the service instance, and onBind returns the binder whose serviceRef
        // reaches that same instance.
        AudioCacheService service = host.service(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        return binder.serviceRef.get();
    }

    private Intent download(String uri) {

        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    private Intent status(String uri, CacheItem.Status status) {

        // Matches STATUS_CHANGE on both FILE and STATUS; the status extra carries the enum's name
        // as a string, so it is compared with name().
        return host.await(intent -> (P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
                && uri.equals(intent.getStringExtra(P + "extra.FILE"))
                && status.name().equals(intent.getStringExtra(P + "extra.STATUS")));
    }

    @Test
    public void aDownloadIsFetchedRecordedSavedAndHandsOnTheAutoplayIntent() throws Exception {

        // A file of its own keeps the saved cache checked below limited to this test's entries.
        cache.switchFile("download_test.dat");
        String uri = base + "/song.mp3";
        // An immutable pending broadcast with action "autoplay". Finding that action among the
        // sent broadcasts at the end proves the service fired the intent after the download.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        Intent downloaded = host.await(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The track lands in the "audio" folder under the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());

        Intent progress = host.await(P + "FileDownloader.broadcast.PROGRESS");
        // TOTAL_BYTES equals the Content-Length the server declared, 3,145,728.
        assertEquals(SONG.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        CacheItem item = cache.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(file.getName(), item.fileName);
        assertEquals("download_test.dat", host.await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // The saved cache file's text must contain the URI, so the item was written out.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("download_test.dat").toPath())).contains(uri));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "autoplay".equals(intent.getAction())));
    }

    @Test
    public void aSecondDownloadOfTheSameTrackIsAlreadyInTheCacheAndLeavesTheForegroundAsItWas() {

        cache.switchFile("again_test.dat");
        String uri = base + "/song.mp3";
        host.start(download(uri));
        String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        host.start(download(uri));
        Intent already = host.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        // Even the short path that finds the track already cached takes the service out of the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The next download ends with the service out of the foreground and the cache saved.
        host.broadcasts.clear();
        // The "?next" query gives the same route a new URI, so this is a fresh download rather
        // than a cache hit.
        host.start(download(base + "/song.mp3?next"));
        host.await(P + "AudioCache.broadcast.DOWNLOADED");
        host.await(P + "AudioCache.broadcast.SAVED");
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInAnErrorWithAMessageAndNoFile() {

        // Clearing the broadcasts each pass makes await find this pass's ERROR, not the previous
        // one.
        for (String name : Arrays.asList("/page.mp3", "/missing.mp3")) {
            String uri = base + name;
            host.broadcasts.clear();
            host.start(download(uri));
            Intent error = host.await(P + "AudioCache.broadcast.ERROR");
            // The cache service puts the downloader's message in the FILE extra.
            assertTrue(error.getStringExtra(P + "extra.FILE"), error.getStringExtra(P + "extra.FILE").contains(name));
            status(uri, CacheItem.Status.ERROR);
            // getPath gives the path the file would have had; nothing may exist there after a
            // failure.
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(cache.contains(uri));
        }
    }

    @Test
    public void cancelDuringADownloadStopsItAndReportsCancelledWhileTheOneQueuedBehindItRuns() {

        String uri = base + "/slow.mp3";
        String queued = base + "/song.mp3";
        host.start(download(uri));
        host.start(download(queued));
        // Waiting for the first progress step ensures the slow transfer is mid-stream when the
        // cancel is issued.
        host.await(P + "FileDownloader.broadcast.PROGRESS");
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's maximum is 2 * 3,145,728 = 6,291,456, the slow route's declared
        // length.
        assertEquals(2 * SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        cache.cancelDownload(uri);
        status(uri, CacheItem.Status.CANCELLED);

        // The transfer goes on until its next progress step, where the downloader stops it.
        host.broadcasts.clear();
        // Releasing the handler lets the second half flow. The broadcasts were cleared first, so
        // the next CANCELLED awaited is a new broadcast sent when the downloader stops the
        // transfer.
        resume.countDown();
        status(uri, CacheItem.Status.CANCELLED);
        assertFalse(cache.contains(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        // Neither the final file nor its ".part" partial file may remain.
        assertFalse(new File(cache.getPath(uri) + ".part").exists());

        status(queued, CacheItem.Status.DOWNLOADED);
        // After a 200 ms settle no ERROR may have been sent, and the item must still read
        // CANCELLED rather than being overwritten by a later status.
        host.settle(200);
        assertFalse(host.broadcasts.stream().anyMatch(intent -> (P + "AudioCache.broadcast.ERROR").equals(intent.getAction())));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() {

        String uri = base + "/song.mp3";
        host.start(download(uri));
        File file = new File(host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        host.start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        Intent deleted = host.await(P + "AudioCache.broadcast.DELETED");
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.contains(uri));

        // A delete that ends after the service is gone still clears the track in the map it started on.
        host.broadcasts.clear();
        host.start(download(uri));
        host.await(P + "AudioCache.broadcast.DOWNLOADED");
        // Keeps the current map before the service is stopped, to check it after the delete
        // finishes.
        AudioCacheMap map = cache.cache;
        List<Runnable> held = new ArrayList<>();
        // AsyncTask runnables are collected instead of run, so the delete task only runs after the
        // service has been stopped.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        host.stop(AudioCacheService.class);
        for (Runnable task : held) task.run();
        host.await(P + "AudioCache.broadcast.DELETED");
        assertFalse(map.contains(uri));
    }

    @Test
    public void aSavedCacheLoadsBackInANewServiceInstance() {

        String uri = base + "/song.mp3";
        cache.switchFile("save_test.dat");
        cache.setSaved(uri, true);
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        host.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "save_test.dat"));
        host.await(P + "AudioCache.broadcast.SAVED");

        // A new process: a new service instance and no map in memory.
        host.stop(AudioCacheService.class);
        // Clearing the static registry entry leaves the new instance with no map in memory, as in
        // a fresh process.
        AudioCacheService.putCacheMap("save_test.dat", null);
        AudioCacheService second = bind();
        assertFalse(second.isTracked(uri));
        // A load of a file that is not the current one registers its map, and it can be loaded again.
        for (int i = 0; i < 2; i++) {
            // Each pass clears the entry again, so the wait below only succeeds if this load
            // registered the map anew.
            AudioCacheService.putCacheMap("save_test.dat", null);
            host.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FILENAME", "save_test.dat"));
            host.until(() -> AudioCacheService.getCacheMap("save_test.dat") != null, "the loaded map");
        }

        // The first switch merges what the service held before into the loaded file's items.
        AudioCacheService.putCacheMap("save_test.dat", null);
        // Set on the second instance before the switch; the last assertion shows this item
        // survives the merge with the loaded file.
        String earlier = base + "/song.mp3?earlier";
        second.setStatus(earlier, CacheItem.Status.DOWNLOADED);
        second.switchFile("save_test.dat");
        host.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "save_test.dat"));
        host.await(P + "AudioCache.broadcast.LOADED");
        assertTrue(second.getItem(uri).saved);
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(uri).status);
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(earlier).status);
    }
}

/*
 * Robolectric tests driving AudioCacheService, FileDownloader and AudioCacheUpdater through
 * intents and direct calls, against a local HTTP server that serves files from a temporary folder.
 * Results are observed through broadcasts recorded by Services.Heard, cache item states and files
 * on disk. Because downloads and saves run on other threads, tests poll with services.waitFor
 * instead of asserting right away. setUp writes two tracks and an HTML page. tearDown stops the
 * services and the server and clears the maps registered under the three cache file names the
 * tests use, so none carries into the next test.
 */
package com.welnerex.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for intent actions and extras; each use appends the short name.
     */
    static final String ACTION = "com.welnerex.family.AudioCache.action.";
    static final String EXTRA = "com.welnerex.family.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Services services = new Services();
    private TrackServer server;
    private Services.Heard heard;
    private byte[] trackA;
    private byte[] trackB;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(folder.getRoot(), 0);
        // Different sizes and fill bytes, so a file holding the wrong track, or a cut-off one,
        // fails assertArrayEquals.
        trackA = new byte[3000];
        trackB = new byte[5000];
        Arrays.fill(trackA, (byte) 'a');
        Arrays.fill(trackB, (byte) 'b');
        Files.write(new File(folder.getRoot(), "a.mp3").toPath(), trackA);
        Files.write(new File(folder.getRoot(), "b.mp3").toPath(), trackB);
        Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
        // Records every cache service broadcast, plus FileDownloader's CANCELLED, which the cancel
        // test reads.
        heard = new Services.Heard(services.app,
                "com.welnerex.family.AudioCache.broadcast.STATUS_CHANGE",
                "com.welnerex.family.AudioCache.broadcast.DOWNLOADING",
                "com.welnerex.family.AudioCache.broadcast.DOWNLOADED",
                "com.welnerex.family.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.welnerex.family.AudioCache.broadcast.DELETED",
                "com.welnerex.family.AudioCache.broadcast.ERROR",
                "com.welnerex.family.AudioCache.broadcast.SAVED",
                "com.welnerex.family.AudioCache.broadcast.LOADED",
                "com.welnerex.family.FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        services.close();
        server.stop();
        // Drops any map kept under these file names so the next test starts without it.
        for (String name : new String[]{"audio_cache.dat", "second_cache.dat", "other_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
    }

    private AudioCacheService startService(String action) {
        return services.start(new Intent(services.app, AudioCacheService.class).setAction(ACTION + action));
    }

    /**
     * Collects, in order, the STATUS extras of STATUS_CHANGE broadcasts whose FILE extra equals
     * key; a clean download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : heard.intents)
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE")))
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
        return states;
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        List<Intent> autoplayed = new ArrayList<>();
        // Counts broadcasts sent through the autoplay PendingIntent; the test expects exactly one.
        services.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("com.welnerex.family.test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        // setPackage makes the broadcast explicit, so the receiver registered as not exported
        // still gets it.
        PendingIntent autoplay = PendingIntent.getBroadcast(services.app, 0,
                new Intent("com.welnerex.family.test.AUTOPLAY").setPackage(services.app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        String a = server.url("a.mp3");
        String b = server.url("b.mp3");

        // The first track is queued by a DOWNLOAD intent that asks for autoplay; the second goes
        // through the controller taken from onBind.
        AudioCacheService service = services.start(new Intent(services.app, AudioCacheService.class)
                .setAction(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        @SuppressWarnings("unchecked")
        AudioCacheController controller = ((ServiceBinder<AudioCacheService>) service.onBind(null)).serviceRef.get();
        assertTrue(controller.download(b));
        // While a downloads, b waits as QUEUED and the service keeps a foreground notification.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(b).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        services.waitFor(() -> service.getCacheItem(a).cached && service.getCacheItem(b).cached);
        assertArrayEquals(trackA, read(service.getFilePath(a)));
        assertArrayEquals(trackB, read(service.getFilePath(b)));
        // Cached files are expected directly inside the controller's cache folder.
        assertEquals(new File(controller.getCacheFolder()), new File(service.getFilePath(a)).getParentFile());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(b));
        assertEquals(b, heard.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(heard.actions().contains("DOWNLOADING"));
        assertEquals(1, autoplayed.size());
        // Once the queue is empty, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A repeat DOWNLOAD of a cached URL with OVERWRITE false must answer ALREADY_IN_CACHE with
        // the existing path, set the state to READY and start no other service.
        services.start(new Intent(services.app, AudioCacheService.class).setAction(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", a).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(service.getFilePath(a), heard.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(a).state);
        assertNull(shadowOf(services.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesErrorsAndWebPages() {
        AudioCacheService service = startService("START");
        // A 404 and an HTML page must both end in ERROR, with a message naming the cause (the
        // status code or the content type), no file left behind and no DOWNLOADED broadcast.
        for (String url : new String[]{server.url("missing.mp3"), server.url("page.html")}) {
            // Cleared each round so that heard.last sees only this URL's broadcasts.
            heard.intents.clear();
            service.download(url);
            services.waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);
            String message = heard.last("ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(url.endsWith(".html") ? "text/html" : "404"));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertNull(heard.last("DOWNLOADED"));
        }
    }

    /** A host that sends the first 3 MiB of a 6 MiB file, then waits for the test before the rest. */
    private static final class SlowHost {
        /**
         * The test counts this down to let the handler send the second half; until then the
         * response stalls at 3 MiB.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * The Accept header of each request, so the test can check what the client asked for.
         */
        final List<String> accepted = new ArrayList<>();
        final HttpServer server;

        SlowHost() throws Exception {
            // Binds to the loopback address on a port the system picks, with a backlog of four.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
            server.createContext("/", exchange -> {
                accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length is 6 << 20 = 6,291,456 bytes, so the client knows the full
                // size before any body arrives.
                exchange.sendResponseHeaders(200, 6 << 20);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[3 << 20]);
                    out.flush();
                    // Blocks this handler thread until released, which keeps the download in
                    // progress.
                    release.await();
                    out.write(new byte[3 << 20]);
                } catch (Exception e) {
                    // the client hung up
                }
            });
            server.start();
        }

        String url() {
            // The bound port is read back here, and the path ends in .mp3.
            return "http://localhost:" + server.getAddress().getPort() + "/long.mp3";
        }
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        SlowHost host = new SlowHost();
        try {
            AudioCacheService service = startService("START");
            String url = host.url();
            service.download(url);
            // Progress is told once per block: 5% of the size, at least 2 MiB.
            NotificationManager notifications = (NotificationManager) services.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits until the download notification shows a non-zero maximum, meaning the first
            // progress report has arrived.
            services.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                    && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0);
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            assertEquals(6 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // Traced: 5% of 6 MiB is about 0.3 MiB, below the 2 MiB floor, so a block is 2 MiB;
            // after the 3 MiB sent so far, one whole block has been counted, giving 2 MiB.
            assertEquals(2 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(url).state);
            // Only audio types are requested from the host.
            assertEquals(Arrays.asList("audio/*"), host.accepted);

            // Cancels while the handler is blocked, then frees it so the stream can end.
            service.cancelDownload(url);
            host.release.countDown();
            // Expected result: the state becomes CANCELLED, a CANCELLED broadcast names the URL,
            // and the partial file goes away, possibly later, hence the second wait.
            services.waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
            assertEquals(url, heard.last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
            services.waitFor(() -> !new File(service.getFilePath(url)).exists());
            assertFalse(service.getCacheItem(url).cached);
        } finally {
            // stop(0) closes the server without waiting for running exchanges.
            host.server.stop(0);
        }
    }

    @Test
    public void cancelCommandsFollowTheirRules() throws Exception {
        SlowHost host = new SlowHost();
        try {
            String url = host.url();
            // Started directly with a TIMESTAMP of 2000, which the cancel commands below are
            // compared against.
            FileDownloader downloader = services.start(new Intent(services.app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", folder.newFile().getPath())
                    .putExtra(EXTRA + "TIMESTAMP", 2000L));
            // listener is set once the download has begun.
            services.waitFor(() -> downloader.listener != null);
            Intent cancel = new Intent("com.welnerex.family.FileDownloader.action.CANCEL", null, services.app, FileDownloader.class);

            // Neither cancel may apply: the first is stamped 1000, earlier than the download's
            // 2000, and the second names a different URL.
            services.start(new Intent(cancel).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", 1000L));
            services.start(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("other.mp3")));
            assertFalse(downloader.listener.cancelled);
            assertNull(heard.last("CANCELLED"));

            // A cancel with no URL but stamped 3000, later than 2000, is expected to stop the
            // running download.
            services.start(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 3000L));
            assertTrue(downloader.listener.cancelled);
            assertEquals(url, heard.last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
            // Lets the stalled handler finish.
            host.release.countDown();
        } finally {
            host.server.stop(0);
        }
    }

    @Test
    public void ignoresACancelCommandOnceItIsTaken() throws Exception {
        // A CANCEL for b arrives while nothing is downloading; the later download of a must finish
        // with DOWNLOADED only, and no ERROR.
        Services.Heard downloader = new Services.Heard(services.app, "com.welnerex.family.FileDownloader.broadcast.ERROR",
                "com.welnerex.family.FileDownloader.broadcast.DOWNLOADED");
        services.start(new Intent("com.welnerex.family.FileDownloader.action.CANCEL", null, services.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("b.mp3")));
        services.start(new Intent(services.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url("a.mp3"))
                .putExtra(EXTRA + "TO_PATH", folder.newFile().getPath()));
        services.waitFor(() -> downloader.last("DOWNLOADED") != null);
        assertEquals(Arrays.asList("DOWNLOADED"), downloader.actions());
    }

    @Test
    public void namesAFileInAFolderAfterItsSource() throws Exception {
        File downloads = folder.newFolder("downloads");
        Services.Heard downloaded = new Services.Heard(services.app, "com.welnerex.family.FileDownloader.broadcast.DOWNLOADED");
        // TO_PATH is a folder here, so the file is expected to take the last part of the source
        // URL, a.mp3, as its name.
        services.start(new Intent(services.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url("a.mp3"))
                .putExtra(EXTRA + "TO_PATH", downloads.getPath()));
        services.waitFor(() -> !downloaded.intents.isEmpty());
        assertEquals(new File(downloads, "a.mp3").getPath(), downloaded.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(trackA, read(new File(downloads, "a.mp3").getPath()));
    }

    @Test
    public void keepsAnExistingFileWhenNotOverwriting() throws Exception {
        File kept = folder.newFile("kept.mp3");
        Files.write(kept.toPath(), "old".getBytes());
        Services.Heard downloaded = new Services.Heard(services.app, "com.welnerex.family.FileDownloader.broadcast.DOWNLOADED");
        // With OVERWRITE false the existing file must keep its contents, yet DOWNLOADED is still
        // broadcast.
        services.start(new Intent(services.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url("a.mp3"))
                .putExtra(EXTRA + "TO_PATH", kept.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        services.waitFor(() -> !downloaded.intents.isEmpty());
        assertArrayEquals("old".getBytes(), read(kept.getPath()));
    }

    @Test
    public void deletesDownloads() throws Exception {
        AudioCacheService service = startService("START");
        String a = server.url("a.mp3");
        String b = server.url("b.mp3");
        service.download(a);
        service.download(b);
        services.waitFor(() -> service.getCacheItem(a).cached && service.getCacheItem(b).cached);
        String pathA = service.getFilePath(a);

        // DELETE must remove the file, broadcast DELETED with its path, and leave the item known
        // but no longer cached, in READY state.
        services.start(new Intent(services.app, AudioCacheService.class).setAction(ACTION + "DELETE")
                .putExtra(EXTRA + "FROM_URI", a));
        services.waitFor(() -> heard.last("DELETED") != null);
        assertEquals(pathA, heard.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(pathA).exists());
        assertFalse(service.getCacheItem(a).cached);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(a).state);

        heard.intents.clear();
        // b's file is removed by hand first; deleteCachedFile still returns true and resets the
        // item, but sends no DELETED. For a URL never seen it returns false.
        assertTrue(new File(service.getFilePath(b)).delete());
        assertTrue(service.deleteCachedFile(b));
        assertFalse(service.getCacheItem(b).cached);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(b).state);
        assertNull(heard.last("DELETED"));
        assertFalse(service.deleteCachedFile(server.url("never.mp3")));
    }

    @Test
    public void keepsTheCacheAcrossRuns() throws Exception {
        String a = server.url("a.mp3");
        String b = server.url("b.mp3");
        AudioCacheService first = startService("START");
        // With a cache file named, the service saves after the download, and SAVED marks that the
        // save is done.
        first.setCurrentFile("audio_cache.dat");
        first.download(a);
        services.waitFor(() -> heard.last("SAVED") != null);
        // Destroying the service and dropping its in-memory map forces the next run to read the
        // file.
        services.destroy(AudioCacheService.class);
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // A second cache file, written by a plain AudioCacheMap, records b as complete under the
        // name b.mp3.
        AudioCacheMap other = new AudioCacheMap();
        other.setFileName(b, "b.mp3");
        other.setComplete(b, true);
        other.save(services.app, "other_cache.dat", null);

        // Started with LOAD_CACHE and the same file name, the service must get a back with its
        // file intact.
        AudioCacheService second = startService("LOAD_CACHE");
        second.setCurrentFile("audio_cache.dat");
        services.waitFor(() -> second.getCacheItem(a).cached);
        assertArrayEquals(trackA, read(second.getFilePath(a)));

        // loadAndMerge must add b and delete other_cache.dat; calling it again once the file is
        // gone must start no service.
        second.loadAndMerge("other_cache.dat");
        services.waitFor(() -> second.containsItem(b) && !services.app.getFileStreamPath("other_cache.dat").exists());
        assertTrue(second.getCacheItem(b).cached);
        second.loadAndMerge("other_cache.dat");
        assertNull(shadowOf(services.app).getNextStartedService());

        heard.intents.clear();
        // A SAVE_CACHE intent must write both items, which reading the file into a fresh map
        // confirms.
        services.start(new Intent(services.app, AudioCacheService.class).setAction(ACTION + "SAVE_CACHE"));
        services.waitFor(() -> heard.last("SAVED") != null);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(services.app, "audio_cache.dat", new CancelSignal());
        assertTrue(saved.getItem(a).cached);
        assertTrue(saved.getItem(b).cached);
    }

    @Test
    public void keepsDownloadsMadeBeforeACacheFileIsSet() {
        AudioCacheService service = startService("START");
        String a = server.url("a.mp3");
        service.download(a);
        services.waitFor(() -> service.getCacheItem(a).cached);
        // a is downloaded before any cache file is set. audio_cache.dat has not been written in
        // this test, so the test waits for ERROR, then checks that a is still cached.
        service.setCurrentFile("audio_cache.dat");
        services.waitFor(() -> heard.last("ERROR") != null);
        assertTrue(service.getCacheItem(a).cached);
    }

    @Test
    public void savesAChangeMadeWhileASaveRuns() throws Exception {
        String a = server.url("a.mp3");
        String b = server.url("b.mp3");
        AudioCacheService service = startService("START");
        service.setCurrentFile("audio_cache.dat");
        services.waitFor(() -> heard.last("ERROR") != null);
        // a changes before the save starts; b changes after the saver has written the file but
        // before SAVED is heard.
        service.setItemState(a, CacheItem.CacheState.READY);
        services.start(new Intent(services.app, AudioCacheService.class).setAction(ACTION + "SAVE_CACHE"));
        // The saver writes on its own thread; b changes after it has read the map, before it reports.
        services.start(shadowOf(services.app).getNextStartedService());
        File saved = services.app.getFileStreamPath("audio_cache.dat");
        // Polls until the file exists, then waits 2 ms more before changing b.
        while (!saved.exists())
            Thread.sleep(1);
        Thread.sleep(2);
        service.setItemState(b, CacheItem.CacheState.READY);
        services.waitFor(() -> heard.last("SAVED") != null);

        heard.intents.clear();
        // Since b changed after the earlier save read the map, ONLY_IF_CHANGED must still start a
        // saver, and the file must then show b as READY.
        services.start(new Intent(services.app, AudioCacheService.class).setAction(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNotNull(shadowOf(services.app).peekNextStartedService());
        services.waitFor(() -> heard.last("SAVED") != null);
        AudioCacheMap map = new AudioCacheMap();
        map.load(services.app, "audio_cache.dat", new CancelSignal());
        assertEquals(CacheItem.CacheState.READY, map.getState(b));
    }

    /** An updater that is told to cancel, and stopped, while it writes the map. */
    static final class StoppedWhileSaving extends AudioCacheUpdater {
        /**
         * Both events run from inside openFileOutput, so they land between the updater's choice to
         * save and the write itself; the real method is still called afterwards.
         */
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onStartCommand(new Intent("com.welnerex.family.AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void theUpdaterReportsACancelDuringItsSave() {
        Services.Heard updater = new Services.Heard(services.app, "com.welnerex.family.AudioCacheUpdater.broadcast.CANCELLED");
        AudioCacheUpdater service = Robolectric.buildService(StoppedWhileSaving.class).create().get();
        // Called directly on the test thread, so the overridden openFileOutput runs during this
        // call.
        service.onHandleIntent(new Intent("com.welnerex.family.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat").putExtra(EXTRA + "KEY", server.url("a.mp3"))
                .putExtra(EXTRA + "PATH", "/cache/a.mp3"));
        services.waitFor(() -> true);
        // Exactly one CANCELLED broadcast is expected from the updater.
        assertEquals(1, updater.intents.size());
    }

    @Test
    public void recordsADownloadForTheCacheFileThatQueuedIt() throws Exception {
        String a = server.url("a.mp3");
        AudioCacheService service = startService("START");
        service.setCurrentFile("audio_cache.dat");
        services.waitFor(() -> heard.last("ERROR") != null);
        // a is queued while audio_cache.dat is current, then the current file changes before a
        // finishes; the download must be recorded in audio_cache.dat, not in the map now in use.
        service.download(a);
        service.setCurrentFile("second_cache.dat");
        services.waitFor(() -> heard.last("DOWNLOADED") != null);

        // The second map must not hold a at all.
        assertFalse(service.containsItem(a));
        AudioCacheMap queuedIn = new AudioCacheMap();
        queuedIn.load(services.app, "audio_cache.dat", new CancelSignal());
        assertTrue(queuedIn.getItem(a).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, queuedIn.getState(a));
        assertArrayEquals(trackA, read(queuedIn.getFilePath(a)));
    }
}

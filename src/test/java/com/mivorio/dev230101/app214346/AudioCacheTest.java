/*
 * Drives the audio cache as the soundboard does: each test sends intents straight to
 * AudioCacheService's onStartCommand, takes the service intents it started off the application's
 * queue with nextStarted, and runs them through run(), while a loopback HTTP server serves SOUND.
 * Broadcasts land in the broadcasts list only after the main looper is idled, so every step that
 * sends one idles before the assertions read it through received or last. setUp registers the
 * receiver, starts the server and creates the service; tearDown undoes all of it, including the
 * process-wide cache maps.
 */
package com.mivorio.dev230101.app214346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as the app drives it: AudioCacheService started with the app's intents, and the
 * services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) run
 * from the intents it started, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; command, cancel, received and last all prepend it, so
     * received takes names such as "AudioCache.broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev230101.app214346.";
    private static final byte[] SOUND = new byte[3000];

    static {
        // Bytes i*7 cut to a byte, e.g. i = 40 gives 280, stored as 24; the values change from
        // byte to byte, so a dropped or shifted chunk fails assertArrayEquals.
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) (i * 7);
        }
    }

    /**
     * Filled on the main looper by the receiver; read by received only after an idle.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * slowStarted opens once the slow handler has flushed its first 100 bytes; slowRelease lets it
     * send the rest, and tearDown counts it down so the handler thread does not sit out its 10 s
     * wait.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile; holds the Accept
     * header of the latest request only.
     */
    private volatile String acceptHeader;
    private ExecutorService serverThreads;
    private HttpServer server;
    private Context context;
    private BroadcastReceiver receiver;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One action for each cache broadcast the tests read, plus the downloader's CANCELLED;
        // CATEGORY_DEFAULT is added because an intent matches a filter only when the filter holds
        // every category the intent carries.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // "/page..." answers an HTML page; "/slow..." stops after 100 bytes until released.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets status 200 and a declared length of 3000 bytes, even "/slow", whose body
        // arrives in two parts.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            OutputStream body = exchange.getResponseBody();
            int start = 0;
            // The flush makes the first 100 bytes reach the client, so the download can be seen as
            // DOWNLOADING while the handler blocks.
            if (path.startsWith("/slow")) {
                body.write(SOUND, 0, 100);
                body.flush();
                start = 100;
                slowStarted.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            body.write(SOUND, start, SOUND.length - start);
            body.close();
        });
        // Two threads, so one request blocked in the slow handler still leaves a thread for
        // another request.
        serverThreads = Executors.newFixedThreadPool(2);
        server.setExecutor(serverThreads);
        server.start();

        // The service is only created here; no command reaches it until a test calls startCommand.
        startCacheService();
    }

    /**
     * The receivers stay with the process-wide LocalBroadcastManager until unregistered, so every
     * test ends its service and its receiver.
     */
    @After
    public void tearDown() {
        // The service is destroyed before the receiver goes, so broadcasts it sends while ending
        // still find a receiver.
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        slowRelease.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
        // Clears the maps registered under both cache file names, which outlive a test since
        // registerMap is static.
        AudioCacheService.registerMap("a.dat", null);
        AudioCacheService.registerMap("b.dat", null);
    }

    @Test
    public void downloadStoresTheFileInTheCacheFolder() throws Exception {
        String uri = url("/bell.mp3");
        download(uri);

        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        // The server records this header, so the downloader is expected to ask for audio only.
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).state);
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadAgainWithoutOverwriteAnswersAlreadyInCache() throws Exception {
        String uri = url("/bell.mp3");
        download(uri);

        // A second DOWNLOAD without the OVERWRITE extra must start no downloader and must leave
        // the foreground state.
        startCommand(command("DOWNLOAD", uri));

        assertNull(shadowOf((Application) context).getNextStartedService());
        assertNotNull(last("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        // "/page" paths get text/html, which the download must reject, keeping no file and no
        // cache entry.
        String uri = url("/page.mp3");
        download(uri);

        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertEquals("Unacceptable content type text/html for " + uri,
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadWithOverwriteReplacesTheCachedFile() throws Exception {
        String uri = url("/bell.mp3");
        download(uri);
        File file = new File(service.getFilePath(uri));
        // Three junk bytes, so only a real second download brings back the 3000 bytes of SOUND.
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        startCommand(command("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true));
        run(FileDownloader.class, nextStarted(FileDownloader.class));

        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
    }

    /**
     * A cancel that matched no running download stays queued and reaches the downloader after the
     * download it named has finished.
     */
    @Test
    public void queuedCancelLeavesAFinishedDownloadAlone() throws Exception {
        String uri = url("/bell.mp3");
        download(uri);

        // The cancel is run after the download has finished; the state must stay DOWNLOADED and no
        // ERROR may follow.
        run(FileDownloader.class, cancel(uri));

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).state);
        assertNull(last("ERROR"));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String uri = url("/bell.mp3");
        download(uri);

        startCommand(command("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "a.dat"));
        Service saver = run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertNotNull(last("SAVED"));
        String path = service.getFilePath(uri);

        // A new process: no map is registered, the cache comes from the file.
        controller.destroy();
        // With the map cleared, as in a new process, LOAD_CACHE has to rebuild the cache from the
        // saved a.dat alone, and the file path recorded before must come back unchanged.
        AudioCacheService.registerMap("a.dat", null);
        startCacheService();
        startCommand(command("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "a.dat"));
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));

        assertTrue(AudioCacheService.getCacheMap("a.dat").isCached(uri));
        service.openCache("a.dat", false);
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = url("/bell.mp3");
        // The loader for a.dat runs first, so a.dat is the current cache when the DOWNLOAD is
        // sent.
        service.openCache("a.dat", false);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        startCommand(command("DOWNLOAD", uri));
        Intent downloadIntent = nextStarted(FileDownloader.class);
        // The app opens another cache while the download runs.
        service.openCache("b.dat", false);
        // The loader for b.dat is only taken off the queue and never run; the downloader's intent
        // was built while a.dat was current.
        nextStarted(AudioCacheLoader.class);
        run(FileDownloader.class, downloadIntent);

        Service updater = run(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class));

        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertTrue(context.getFileStreamPath("a.dat").exists());
        assertTrue(AudioCacheService.getCacheMap("a.dat").isCached(uri));
        // The finished download is written to a.dat by the updater and not tracked in the now
        // current b.dat.
        assertFalse(service.isTracked(uri));
        assertNotNull(last("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/bell.mp3");
        download(uri);
        File file = new File(service.getFilePath(uri));
        // AsyncTask work started by DELETE waits on this executor until runAll; the idle after it
        // delivers the results posted to the main looper.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        startCommand(command("DELETE", uri));
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        String uri = url("/slow.mp3");
        startCommand(command("DOWNLOAD", uri));
        // The downloader works on its own thread, as the system runs it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // The state changes through broadcasts delivered on the main looper, so the looper is
        // idled until DOWNLOADING shows.
        idleUntil(() -> service.getItem(uri).state == CacheItem.Status.DOWNLOADING);

        // The cancel reaches the same downloader under start id 2 while the first download is
        // still blocked.
        downloader.withIntent(cancel(uri)).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Released only after destroy, so the blocked read finishes after the cancel has taken
        // effect.
        slowRelease.countDown();
        idleUntil(() -> received("FileDownloader.broadcast.CANCELLED").size() == 1);

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadNeedsANetworkAndWifiIsToldApart() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: DOWNLOAD must start nothing and leave the uri untracked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String uri = url("/bell.mp3");

        startCommand(command("DOWNLOAD", uri));

        assertNull(shadowOf((Application) context).getNextStartedService());
        assertFalse(service.isTracked(uri));
        assertFalse(ConnectivityChecker.isWifiConnected());
        // A connected network of TYPE_WIFI.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectivityChecker.isAvailable());
        assertTrue(ConnectivityChecker.isWifiConnected());
    }

    @Test
    public void entryPastTheCapacityIsDroppedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 1; the listener records each drop as "key success".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        map.setFileName("u1", "one.mp3");
        map.setCached("u1", true);
        File file = new File(map.getFilePath("u1"));
        // The map's cache folder may not exist yet, so it is made before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);

        // Adding u2 to a map full with u1 pushes u1 out, and its file goes with it.
        map.setState("u2", CacheItem.Status.QUEUED);

        assertFalse(map.isTracked("u1"));
        assertTrue(map.isTracked("u2"));
        assertFalse(file.exists());
        assertEquals("[u1 true]", deleted.toString());
    }

    private void startCacheService() {
        // create() only; no onStartCommand, so each test sends its own intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The intent the soundboard sends to the cache service for action, as Audio20757 builds it.
     */
    private Intent command(String action, String uri) {
        // An explicit intent for AudioCacheService; uri is left out for actions such as SAVE_CACHE
        // that name no sound.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class);
        if (uri != null) {
            intent.putExtra(P + "extra.FROM_URI", uri);
        }
        return intent;
    }

    /**
     * The cancel request the soundboard sends for a queued or downloading item.
     */
    private Intent cancel(String uri) {
        // The timestamp is the time of sending, and the cache file name is the one the service has
        // open when the cancel is built.
        return new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFile);
    }

    private void startCommand(Intent intent) {
        // Calls onStartCommand directly with start id 1, then idles so its broadcasts and posted
        // work are delivered before the test reads them.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends DOWNLOAD and runs the FileDownloader the service started.
     */
    private void download(String uri) {
        startCommand(command("DOWNLOAD", uri));
        run(FileDownloader.class, nextStarted(FileDownloader.class));
    }

    private Intent nextStarted(Class<?> serviceClass) {
        // Started intents come off the queue in the order they were started; each call takes one
        // and checks its class.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs one intent through a new IntentService of the class on this thread, then delivers the
     * broadcasts it sent.
     */
    private <T extends IntentService> T run(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        T intentService = controller.get();
        try {
            // Reflection because onHandleIntent is protected and T is only known as an
            // IntentService; getDeclaredMethod finds it only when serviceClass itself declares it.
            // It runs on the test thread, so the work is done on return.
            serviceClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(intentService, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return intentService;
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String audioCacheBroadcast) {
        List<Intent> found = received("AudioCache.broadcast." + audioCacheBroadcast);
        // null when none arrived, which lets assertNull(last("ERROR")) check that no error was
        // sent.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Delivers the main thread's messages until the condition holds, for at most 10 s.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled once before the loop, so a condition that already holds passes
        // without sleeping; on timeout the final assert fails the test.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

/*
 * Tests AudioCacheService against a local HTTP server: downloading, repeated downloads, failed
 * downloads, deleting, saving and loading a cache file, and keeping items apart per cache file.
 * Each test starts from Host.reset and a service already switched to "a.cache". The actions are
 * sent straight to onStartCommand and the queued work is then run with Host.runStartedServices.
 * The broadcasts the service sends are gathered in answers and filtered by action with received().
 */
package com.zalrivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action the service broadcasts; received() matches the full action built from
     * it.
     */
    private static final String BROADCAST = "com.zalrivio.AudioCache.broadcast.";

    private static final String FROM_URI = "com.zalrivio.extra.FROM_URI";

    /**
     * The body the server returns for every path, and the exact bytes a downloaded file must hold.
     */
    private final byte[] song = {4, 8, 15, 16, 23, 42};

    private HttpServer server;

    private List<Intent> answers;

    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        Host.reset();
        service = newService("a.cache");
        // Port 0 lets the system pick any free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths that start with /missing get 404 and all others get 200, both with the same
            // body, so only the status code tells a failed download apart.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        answers = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "ERROR");
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static AudioCacheService newService(final String filename) throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Host.runStartedServices is run right after the switch so the work it starts is done
        // before a test uses the service.
        service.switchTo(filename);
        Host.runStartedServices();
        return service;
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(final String action, final String uri) throws Exception {
        // Flags 0 and start id 1 for every command; the work is queued and only runs in the
        // Host.runStartedServices call that follows.
        service.onStartCommand(new Intent("com.zalrivio.AudioCache.action." + action).putExtra(FROM_URI, uri), 0, 1);
        Host.runStartedServices();
    }

    /**
     * @return the extra of each broadcast of the action, in order
     */
    private List<String> received(final String action, final String extra) {
        List<String> received = new ArrayList<>();
        for (Intent answer : answers) {
            if (answer.getAction().equals(BROADCAST + action)) {
                received.add(answer.getStringExtra(extra));
            }
        }
        return received;
    }

    @Test
    public void aDownloadLandsInTheCacheOnceAndItsFileCanBeDeleted() throws Exception {
        String uri = url("/songs/one.mp3");
        send("DOWNLOAD", uri);
        // A fresh download passes through QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "com.zalrivio.extra.STATUS"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertArrayEquals(song, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertEquals(List.of(uri), received("DOWNLOADED", FROM_URI));

        // A second download of the same URI is answered with ALREADY_IN_CACHE, and the service
        // leaves the foreground again.
        send("DOWNLOAD", uri);
        assertEquals(List.of(uri), received("ALREADY_IN_CACHE", FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", uri);
        // The delete finishes in the background, so the test waits for its DELETED broadcast
        // before checking the file.
        Host.await(() -> !received("DELETED", FROM_URI).isEmpty());
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void aFailedDownloadIsAnErrorWithItsMessage() throws Exception {
        String uri = url("/missing.mp3");
        send("DOWNLOAD", uri);
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        // The 404 from the server shows up in the ERROR broadcast's message.
        assertTrue(received("ERROR", "com.zalrivio.extra.ERROR_MESSAGE").get(0).contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatCannotStartLeavesTheServiceOutOfTheForeground() throws Exception {
        // With no active network, and with an empty URI, download returns false; a last foreground
        // notification id of 0 means the service was never put in the foreground.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/songs/one.mp3")));
        assertFalse(service.download(""));
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void aSavedCacheIsLoadedBackByANewService() throws Exception {
        String uri = url("/songs/one.mp3");
        send("DOWNLOAD", uri);
        // SAVE_CACHE writes the current "a.cache" map, holding the downloaded item, to storage.
        service.onStartCommand(new Intent("com.zalrivio.AudioCache.action.SAVE_CACHE"), 0, 1);
        Host.runStartedServices();

        Host.reset();
        // The second service is built after Host.reset and loads "a.cache" through LOAD_CACHE,
        // then switches to it so hasFile and getItem read that map.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent("com.zalrivio.AudioCache.action.LOAD_CACHE")
            .putExtra("com.zalrivio.extra.FILENAME", "a.cache"), 0, 1);
        Host.runStartedServices();
        service.switchTo("a.cache");
        assertTrue(service.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void eachCacheFileKeepsItsOwnItems() throws Exception {
        // The item set while "a.cache" is current must not show in "b.cache", and the other way
        // round.
        service.setStatus("a.mp3", CacheItem.Status.READY);
        service.switchTo("b.cache");
        Host.runStartedServices();
        service.setStatus("b.mp3", CacheItem.Status.READY);

        service.switchTo("a.cache");
        assertTrue(service.containsItem("a.mp3"));
        assertFalse(service.containsItem("b.mp3"));
        service.switchTo("b.cache");
        assertTrue(service.containsItem("b.mp3"));
        assertFalse(service.containsItem("a.mp3"));
    }

    @Test
    public void aDeleteThatEndsAfterASwitchReachesTheMapOfItsOwnFile() throws Exception {
        String uri = url("/songs/one.mp3");
        send("DOWNLOAD", uri);
        // The delete is queued on "a.cache" and the switch to "b.cache" comes before it ends.
        service.onStartCommand(new Intent("com.zalrivio.AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 1);
        service.switchTo("b.cache");
        Host.await(() -> !received("DELETED", FROM_URI).isEmpty());

        // The finished delete marks the URI READY in the map of "a.cache", which is fetched
        // directly, and adds nothing to "b.cache".
        assertEquals(CacheItem.Status.READY, AudioCacheService.getCacheMap("a.cache").getStatus(uri));
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchReachesTheMapOfItsOwnFile() throws Exception {
        String uri = url("/songs/two.mp3");
        // The download is queued while "a.cache" is current, but it only runs in the
        // Host.runStartedServices call after the switch.
        service.onStartCommand(new Intent("com.zalrivio.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri), 0, 1);
        service.switchTo("b.cache");
        Host.runStartedServices();

        assertEquals(List.of(uri), received("DOWNLOADED", FROM_URI));
        assertFalse(service.containsItem(uri));
        assertTrue(AudioCacheService.getCacheMap("a.cache").hasFile(uri));
        // Reading "a.cache" back from storage shows DOWNLOADED, so the finished download also
        // reached that cache's saved file.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.read(Host.app(), "a.cache").getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}

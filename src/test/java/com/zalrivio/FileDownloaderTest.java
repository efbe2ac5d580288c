/*
 * Drives FileDownloader against a local HTTP server and checks the local broadcasts it sends and
 * the files it leaves. Each test builds intents and calls onHandleIntent directly on a service
 * instance, then idles the main looper so the queued broadcasts reach the list in answers. That
 * list is never cleared within a test, so later runs are found at higher indexes. The server
 * answers by path: a 404 for /missing, and for /slow a pause partway through the body until the
 * test releases it.
 */
package com.zalrivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * actions() cuts this prefix off, so an action ending in ".PROGRESS" is listed as "PROGRESS".
     */
    private static final String BROADCAST = "com.zalrivio.FileDownloader.broadcast.";

    /**
     * Filled from Random seeded with 7 in serve(), so every run serves the same 3000 bytes.
     */
    private final byte[] song = new byte[3000];

    /**
     * Counts the requests that reach the handler, so a test can show that no request was made.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Opened once a /slow answer has flushed its first 1000 bytes, so the download is known to be
     * mid-transfer.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);

    /**
     * Holds a /slow answer until the test or stop() counts it down. The handler gives up after 10
     * seconds.
     */
    private final CountDownLatch slowGoOn = new CountDownLatch(1);

    private HttpServer server;

    private List<Intent> answers;

    private File dir;

    @Before
    public void serve() throws Exception {
        // Drops the shared LocalBroadcastManager, so receivers registered by earlier tests see
        // none of this test's broadcasts.
        Host.reset();
        new Random(7).nextBytes(song);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only .html paths are text/html. The refused-answer test blocks that type, and every
            // other path is served as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Declares all 3000 bytes up front; the first test expects this as TOTAL_BYTES.
                // The body then goes out as 1000 bytes and then the remaining 2000.
                exchange.sendResponseHeaders(200, song.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(song, 0, 1000);
                    // Pushes the first 1000 bytes to the client before any /slow pause.
                    out.flush();
                    if (path.startsWith("/slow")) {
                        slowStarted.countDown();
                        slowGoOn.await(10, TimeUnit.SECONDS);
                    }
                    out.write(song, 1000, song.length - 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        answers = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
            BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        dir = Host.app().getFilesDir();
    }

    @After
    public void stop() {
        // Releases a /slow handler that may still be waiting, so it does not hold its thread for
        // up to 10 seconds.
        slowGoOn.countDown();
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(final String url, final File to) {
        return new Intent(Host.app(), FileDownloader.class)
            .putExtra("com.zalrivio.extra.FROM_URI", url)
            .putExtra("com.zalrivio.extra.TO_PATH", to.getPath())
            .putExtra("com.zalrivio.extra.TIMESTAMP", 1000L);
    }

    private static FileDownloader newDownloader() {
        // Only create() runs. Callers invoke onHandleIntent themselves on their own thread instead
        // of through the service's queue.
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    private List<String> run(final Intent intent) {
        newDownloader().onHandleIntent(intent);
        return actions();
    }

    private List<String> actions() {
        Host.idle();
        List<String> actions = new ArrayList<>();
        for (Intent answer : answers) {
            actions.add(answer.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private Intent last() {
        return answers.get(answers.size() - 1);
    }

    @Test
    public void aDownloadReportsItsProgressAndLeavesTheSameBytesAtThePath() throws Exception {
        File to = new File(dir, "song.mp3");
        // Downloading to a file path gives three broadcasts. The one at index 1 is PROGRESS, which
        // carries the total of 3000 bytes.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(download(url("/a/song.mp3"), to)));
        assertEquals(to.getPath(), last().getStringExtra("com.zalrivio.extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(to.toPath()));
        assertEquals(3000L, answers.get(1).getLongExtra("com.zalrivio.extra.TOTAL_BYTES", 0));

        File folder = new File(dir, "music");
        folder.mkdir();
        // When the target is an existing folder, the file takes the last segment of the URL path:
        // /b/tune.mp3 becomes music/tune.mp3.
        run(download(url("/b/tune.mp3"), folder));
        assertEquals(new File(folder, "tune.mp3").getPath(), last().getStringExtra("com.zalrivio.extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(folder, "tune.mp3").toPath()));
    }

    @Test
    public void refusedAnswersAreErrorsAndLeaveNoFile() {
        File page = new File(dir, "page");
        ArrayList<String> html = new ArrayList<>(List.of("text/html"));
        // The server labels page.html as text/html, which this request lists as unacceptable.
        run(download(url("/page.html"), page).putStringArrayListExtra("com.zalrivio.extra.UNACCEPTABLE_MIME_TYPES", html));
        assertEquals("ERROR", actions().get(1));
        assertFalse(page.exists());

        File missing = new File(dir, "missing.mp3");
        run(download(url("/missing.mp3"), missing));
        // Index 3, because the first run's two broadcasts come before this run's ERROR.
        assertEquals("ERROR", actions().get(3));
        assertFalse(missing.exists());
        // No partial ".part" file is left behind by either failed run.
        assertEquals(List.of(), List.of(dir.list((folder, name) -> name.endsWith(".part"))));
    }

    @Test
    public void aRequestWithoutAUrlIsAnError() {
        Intent noUrl = download(null, new File(dir, "x.mp3"));
        assertEquals(List.of("ERROR"), run(noUrl));
        assertEquals(Host.app().getString(R.string.error_invalid_parameters),
            last().getStringExtra("com.zalrivio.extra.ERROR_MESSAGE"));
    }

    @Test
    public void anExistingFileIsKeptWithoutARequestWhenNotOverwriting() throws Exception {
        File to = new File(dir, "kept.mp3");
        Files.write(to.toPath(), new byte[] {1, 2, 3});
        // With overwrite off and a file already at the path, only DOWNLOADED is sent and the old
        // bytes stay.
        assertEquals(List.of("DOWNLOADED"), run(download(url("/kept.mp3"), to).putExtra("com.zalrivio.extra.OVERWRITE", false)));
        assertEquals(0, requests.get());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aCancelStopsTheRunningDownloadButNotWhenItIsOlderThanTheRequest() throws Exception {
        // One instance takes both the download and the cancels, so onStartCommand can reach the
        // running download.
        FileDownloader downloader = newDownloader();
        File to = new File(dir, "slow.mp3");
        // Runs on its own thread because the download blocks until slowGoOn opens.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download(url("/slow.mp3"), to)));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // Its timestamp of 999 is earlier than the download's 1000, so the download must go on.
        // Only DOWNLOADING has been sent so far.
        Intent older = new Intent("com.zalrivio.FileDownloader.action.CANCEL")
            .putExtra("com.zalrivio.extra.FROM_URI", url("/slow.mp3"))
            .putExtra("com.zalrivio.extra.TIMESTAMP", 999L);
        downloader.onStartCommand(older, 0, 2);
        assertEquals(List.of("DOWNLOADING"), actions());

        // Same URI with a timestamp equal to the download's 1000, so this cancel applies.
        Intent cancel = new Intent(older).putExtra("com.zalrivio.extra.TIMESTAMP", 1000L);
        downloader.onStartCommand(cancel, 0, 3);
        // Lets the server send the remaining 2000 bytes, so the worker can see the cancel and
        // finish.
        slowGoOn.countDown();
        worker.join(10000);
        // The host then hands the queued cancel to onHandleIntent as well
        downloader.onHandleIntent(cancel);

        List<String> actions = actions();
        // CANCELLED comes straight after DOWNLOADING. Handling the cancel intent afterwards adds
        // no ERROR, and the partial download is removed.
        assertEquals("CANCELLED", actions.get(1));
        assertFalse(actions.contains("ERROR"));
        assertFalse(to.exists());
    }
}

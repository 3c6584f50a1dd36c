package nl.privolin.apps;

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
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nl.privolin.apps.CacheItem.CacheStatus;

// Downloads through the service against a server on 127.0.0.1; a path under /slow/ holds its body back
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Counted down once, it frees every held /slow/ response at the same time; stop counts it down
     * too, so no handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private ShadowNotificationManager notifications;

    private static byte[] body(String path) {
        return ("served bytes of " + path).getBytes(StandardCharsets.UTF_8);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void startServerAndService() throws Exception {
        // Port 0 picks a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sending and flushing one byte first gives the client a body in progress before
                // any hold.
                out.write(body, 0, 1);
                out.flush();
                if (path.startsWith("/slow/")) {
                    release.await(5, TimeUnit.SECONDS);
                }
                // Writing fails here when a cancelled download has disconnected, and the catch
                // below swallows it.
                out.write(body, 1, body.length - 1);
            } catch (Exception e) {
                // The client went away
            }
        });
        // A cached thread pool keeps a held /slow/ handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        host = new ServiceHost();
        host.start("START");
        host.runUntil(() -> true);
        service = ((LocalBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
        notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
    }

    @After
    public void stop() {
        // Released before stopping, so a held handler does not keep waiting.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    @Test
    public void downloadsIntoCacheAndSendsAutoplayIntent() throws Exception {
        String first = url("/one/first.mp3");
        String second = url("/two/second.mp3");
        // Only the first download asks for autoplay; its PendingIntent broadcasts the action play
        // when sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start("DOWNLOAD", "FROM_URI", first, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        host.start("DOWNLOAD", "FROM_URI", second);

        // Both requests were sent before either finished, so this shows that a queued download
        // also ends in the cache with the served bytes.
        for (String uri : new String[] {first, second}) {
            Intent downloaded = host.await("DOWNLOADED", uri);
            assertNotNull(host.find("DOWNLOADING", uri));
            String path = downloaded.getStringExtra("nl.privolin.apps.extra.TO_PATH");
            assertEquals(service.getFilePath(uri), path);
            assertArrayEquals(body(new java.net.URL(uri).getPath()), Files.readAllBytes(new File(path).toPath()));
            assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
            assertTrue(service.isCached(uri));
        }
        // The autoplay intent is the first broadcast sent through the application.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once all downloads are done, the service has left the foreground and no notification
        // remains.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, notifications.size());
    }

    @Test
    public void cachedKeyOrEmptyKeyStartsNoDownload() {
        String uri = url("/cached.mp3");
        host.start("DOWNLOAD", "FROM_URI", uri);
        host.await("DOWNLOADED", uri);

        host.start("DOWNLOAD", "FROM_URI", uri);
        // A key already cached answers ALREADY_IN_CACHE; an empty key makes download return false
        // and starts no service at all.
        host.await("ALREADY_IN_CACHE", uri);
        assertFalse(service.download(""));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(0, notifications.size());
    }

    @Test
    public void htmlAnswerEndsInErrorAndCachesNothing() {
        String uri = url("/error.html");
        host.start("DOWNLOAD", "FROM_URI", uri);
        Intent error = host.await("ERROR", uri);
        // The service rejects the text/html answer, so the error message names the type and no
        // file is left at the key's path.
        assertTrue(error.getStringExtra("nl.privolin.apps.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() {
        String uri = url("/slow/held.mp3");
        // download is called directly; the /slow/ path holds the body after one byte, so the
        // cancel lands mid-transfer.
        service.download(uri);
        host.await("DOWNLOADING", uri);
        // The progress notification shows the file's name
        String name = new File(service.getFilePath(uri)).getName();
        host.runUntil(() -> notifications.size() > 0 && name.equals(notifications.getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Taken while the download runs, not queued behind it
        service.cancelDownload(uri);
        host.runUntil(() -> true);
        // The cancel goes in before the held body is released, so the transfer is cut off rather
        // than finishing.
        release.countDown();
        // A cancelled download leaves no file, no cached flag and no notification.
        host.runUntil(() -> service.getItem(uri).status == CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertEquals(0, notifications.size());
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = url("/deleted.mp3");
        host.start("DOWNLOAD", "FROM_URI", uri);
        host.await("DOWNLOADED", uri);
        String path = service.getFilePath(uri);

        host.start("DELETE", "FROM_URI", uri);
        // DELETED carries the removed file's path as TO_PATH; deleting a key that was never
        // downloaded returns false.
        assertEquals(path, host.await("DELETED", uri).getStringExtra("nl.privolin.apps.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertFalse(service.deleteCachedFile(url("/never.mp3")));
    }

    @Test
    public void openFileSavesCurrentMapAndSwitches() throws Exception {
        String uri = url("/opened.mp3");
        // open-a is saved when another file is opened, with the download done meanwhile in it;
        // open-b starts without the key, and reopening open-a brings it back.
        service.openFile("open-a");
        service.download(uri);
        host.await("DOWNLOADED", uri);
        host.await("SAVED", "open-a");
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("open-a")).isCached(uri));

        service.openFile("open-b");
        assertFalse(service.isTracked(uri));
        service.openFile("open-a");
        assertTrue(service.isCached(uri));
    }

    /**
     * A download that ends after its map's file was switched away is written into that file, not
     * into the map now open.
     */
    @Test
    public void downloadEndingAfterItsFileClosedIsRecordedThere() throws Exception {
        String uri = url("/slow/late.mp3");
        service.openFile("late-a");
        service.download(uri);
        host.await("DOWNLOADING", uri);
        // Switching to late-b while the body is held saves late-a first.
        service.openFile("late-b");
        host.await("SAVED", "late-a");

        release.countDown();
        String path = host.await("DOWNLOADED", uri).getStringExtra("nl.privolin.apps.extra.TO_PATH");
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("late-a"));
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertFalse(service.isTracked(uri));
    }
}

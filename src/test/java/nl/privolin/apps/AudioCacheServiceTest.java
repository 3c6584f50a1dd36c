/*
 * Robolectric tests of AudioCacheService driven through ServiceHost. Each test starts the service
 * with START and binds to it, then checks map access, saving and loading through the helper
 * services, and merging other map files. Results are awaited as local broadcasts by name and by
 * filename or key, and files are checked through the app's file stream paths.
 */
package nl.privolin.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.privolin.apps.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only a map key here; none of these tests makes a request to it.
     */
    private static final String KEY = "http://127.0.0.1/audio/a.mp3";

    private ServiceHost host;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() {
        host = new ServiceHost();
        host.start("START");
        host.runUntil(() -> true);
        service = ((LocalBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startCreatesChannelAndBinderHandsBackService() {
        NotificationManager notificationManager = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        // The binder hands back the very instance the host started.
        assertSame(host.service(AudioCacheService.class), service);
    }

    @Test
    public void cacheMapAccess() {
        assertFalse(service.isTracked(KEY));
        service.setStatus(KEY, CacheStatus.QUEUED);
        // A status change is broadcast as STATUS_CHANGE with the status's name as text.
        assertEquals("QUEUED", host.await("STATUS_CHANGE", KEY).getStringExtra("nl.privolin.apps.extra.STATUS"));
        // Pinning alone makes the key count as cached, with no file downloaded.
        service.setPinned(KEY, true);
        service.setSize(KEY, 1234);
        assertTrue(service.isTracked(KEY));
        assertTrue(service.isCached(KEY));
        assertEquals(1234, service.getItem(KEY).size);
        assertEquals(CacheStatus.QUEUED, service.getItem(KEY).status);
    }

    @Test
    public void saveCacheWritesMapFileAndOnlyIfChangedWhenAsked() throws Exception {
        service.setStatus(KEY, CacheStatus.QUEUED);
        host.start("SAVE_CACHE", "FILENAME", "saved");
        host.await("SAVED", "saved");
        // Read straight from the file to show that the save wrote the queued status.
        assertEquals(CacheStatus.QUEUED, AudioCacheMap.read(host.app.getFileStreamPath("saved")).getStatus(KEY));

        // Nothing changed since: the first is not written, the second is
        host.start("SAVE_CACHE", "FILENAME", "unchanged", "ONLY_IF_CHANGED", true);
        host.start("SAVE_CACHE", "FILENAME", "always");
        host.await("SAVED", "always");
        // Checked only once the later request has been reported SAVED, so the earlier one had its
        // turn first.
        assertFalse(host.app.getFileStreamPath("unchanged").exists());
    }

    @Test
    public void loadCacheBringsItemsBackAndMissingFileIsError() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(KEY, "/music/a.mp3");
        map.setCached(KEY, true);
        // Written with AudioCacheMap directly, so loading is tested against a file the service
        // never saved.
        map.write(host.app.getFileStreamPath("loaded"));

        host.start("LOAD_CACHE", "FILENAME", "loaded");
        host.await("LOADED", "loaded");
        assertTrue(service.isCached(KEY));
        assertEquals("/music/a.mp3", service.getFilePath(KEY));

        host.start("LOAD_CACHE", "FILENAME", "missing");
        // A name with no file ends in ERROR rather than LOADED.
        host.await("ERROR", null);
    }

    @Test
    public void mergeAndDeleteTakesItemsAndDeletesFile() throws Exception {
        service.setPinned("current", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("other", true);
        File otherFile = host.app.getFileStreamPath("other");
        other.write(otherFile);

        // Loads the other file, merges its items into the current map and deletes the file; the
        // deletion is waited for below because it happens later.
        service.mergeAndDelete("other");
        host.await("LOADED", "other");
        assertTrue(service.isCached("current"));
        assertTrue(service.isCached("other"));
        host.runUntil(() -> !otherFile.exists());

        // A file that does not exist is remembered: a second call starts no loader
        service.mergeAndDelete("none");
        // The missing name is kept in the AudioCacheService shared preferences as notfound_none,
        // which is what lets the second call start no loader.
        host.runUntil(() -> host.app.getSharedPreferences("AudioCacheService", 0).contains("notfound_none"));
        service.mergeAndDelete("none");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void mergeLetsOtherWinAndReportsReplacedFile() throws Exception {
        // The old file must really exist, since merge deletes only files still on disk.
        File old = new File(host.app.getFilesDir(), "old.mp3");
        assertTrue(old.createNewFile());
        List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
        map.setFilePath("replaced", old.getPath());
        map.setCached("replaced", true);
        map.setCached("kept", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("replaced", "/music/new.mp3");
        other.setCached("replaced", true);

        map.merge(other);
        assertEquals("/music/new.mp3", map.getFilePath("replaced"));
        assertTrue(map.isCached("kept"));
        // The delete result arrives through a background task, so the test waits for it before
        // checking the single report.
        host.runUntil(() -> !reports.isEmpty());
        assertEquals(Collections.singletonList("replaced " + old.getPath() + " true"), reports);
        assertFalse(old.exists());
    }
}

package nl.privolin.apps;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs the service as a user's app would, on Robolectric as the Android host.
 * mvn -q test -Dtest=AudioCacheExample -Dcache=NAME -Duris=URI,URI
 * Opens the cache file NAME, downloads each URI, saves the cache, and prints each broadcast and each cached path.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() {
        String cache = System.getProperty("cache", "example");
        // An empty property splits into one empty URI, which is still started as a download.
        String[] uris = System.getProperty("uris", "").split(",");
        ServiceHost host = new ServiceHost();
        host.start("START");
        host.runUntil(() -> true);
        AudioCacheService service = ((LocalBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();

        service.openFile(cache);
        for (String uri : uris) {
            host.start("DOWNLOAD", "FROM_URI", uri);
        }
        for (String uri : uris) {
            // Each URI must reach one of these four ends before the cache is saved.
            host.runUntil(() -> host.find("DOWNLOADED", uri) != null || host.find("ERROR", uri) != null
                    || host.find("ALREADY_IN_CACHE", uri) != null || host.find("CANCELLED", uri) != null);
        }
        // Broadcasts up to this index come before the save, so an earlier SAVED cannot end the
        // next wait.
        int ended = host.received.size();
        // No FILENAME is given.
        host.start("SAVE_CACHE");
        host.runUntil(() -> host.received.subList(ended, host.received.size()).stream()
                .anyMatch(intent -> intent.getAction().endsWith(".SAVED")));

        for (Intent intent : host.received) {
            // Only actions with this prefix are shortened. Others are printed whole.
            StringBuilder line = new StringBuilder(intent.getAction().replace("nl.privolin.apps.AudioCache.broadcast.", ""));
            for (String extra : intent.getExtras().keySet()) {
                line.append(' ').append(extra.replace("nl.privolin.apps.extra.", "")).append('=')
                        .append(intent.getExtras().get(extra));
            }
            System.out.println(line);
        }
        for (String uri : uris) {
            String path = service.getFilePath(uri);
            System.out.println(uri + " -> " + path + " (" + new File(path).length() + " bytes)");
        }
        host.stop();
    }
}

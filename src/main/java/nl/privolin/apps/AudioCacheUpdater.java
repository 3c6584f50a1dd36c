/*
 * Handles SET_DOWNLOADED requests one at a time on a worker thread: it marks KEY as cached and
 * DOWNLOADED at PATH in the map named by AUDIO_CACHE_FILENAME, then writes that map to its file.
 * The map registered in AudioCacheService is used when there is one, so the live map changes too.
 * Otherwise the file is read, or a new map is started when the file is absent. The outcome goes
 * out as a local SAVED or ERROR broadcast.
 */
package nl.privolin.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import nl.privolin.apps.CacheItem.CacheStatus;

// Records a finished download in the cache map file that it belongs to
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Notification id 2 on the audio_cache channel, apart from the id 1 that AudioCacheSaver uses.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, but it still leaves the foreground below.
        if ("nl.privolin.apps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String file = intent.getStringExtra("nl.privolin.apps.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("nl.privolin.apps.extra.KEY");
            String result = "SAVED";
            try {
                File cacheFile = getFileStreamPath(file);
                AudioCacheMap map = AudioCacheService.getCacheMap(file);
                if (map == null) {
                    map = cacheFile.exists() ? AudioCacheMap.read(cacheFile) : new AudioCacheMap(null);
                }
                map.setFilePath(key, intent.getStringExtra("nl.privolin.apps.extra.PATH"));
                map.setCached(key, true);
                // Status comes last, so a status listener already sees the new path and cached
                // flag.
                map.setStatus(key, CacheStatus.DOWNLOADED);
                map.write(cacheFile);
            } catch (Exception e) {
                result = "ERROR";
            }
            // Extras KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came
            Intent resultIntent = new Intent("nl.privolin.apps.AudioCacheUpdater.broadcast." + result);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        stopForeground(true);
    }
}

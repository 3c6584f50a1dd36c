/*
 * Writes the AudioCacheMap registered in AudioCacheService under the FILENAME extra to the
 * app-private file of that name. It then reports SAVED, CANCELLED when no map is registered, or
 * ERROR as a local broadcast that carries all of the request's extras back.
 */
package nl.privolin.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

// Writes the cache map of a name to the app's file of that name
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Notification id 1 on the audio_cache channel; AudioCacheUpdater uses id 2, so the two can be
     * in the foreground side by side.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(file));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("nl.privolin.apps.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Leaves the foreground after each request and removes the notification with it.
        stopForeground(true);
    }
}

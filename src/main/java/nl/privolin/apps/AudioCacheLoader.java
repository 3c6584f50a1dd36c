package nl.privolin.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

// Reads the app's cache map file of a name and puts its map under that name
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra names a file in the app's private files dir; getFileStreamPath throws on a
        // name with a path separator, and that ends as ERROR.
        String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
        String result = "LOADED";
        try {
            File cacheFile = getFileStreamPath(file);
            if (cacheFile.exists()) {
                // The map read from the file is put under the file's own name.
                AudioCacheService.putCacheMap(file, AudioCacheMap.read(cacheFile));
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        // Extras FILENAME and MERGE_AND_DELETE go back as they came
        Intent resultIntent = new Intent("nl.privolin.apps.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell which file and request the
        // result is for.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}

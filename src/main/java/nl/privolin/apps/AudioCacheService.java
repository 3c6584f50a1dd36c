/*
 * Keeps one current audio cache map for the named cache file in currentFileName, starts background
 * services that load, save, update and download for it, and reports their results to the rest of
 * the app as local broadcasts. The maps are handed to those services through the static registry
 * read by getCacheMap, so a map is registered under a file name before a saver or loader is
 * started for it. Status changes stamp lastChangeTime, and saves reported back stamp lastSaveTime;
 * isDirty compares the two to decide whether saveCurrentMap writes anything. Each download started
 * here raises activeDownloads and holds a foreground progress notification, and the receivers
 * lower the count as downloads finish, save a dirty map and drop the notification when it reaches
 * zero. pendingDownloads tracks keys in flight so a repeated request for one of them returns
 * early.
 */
package nl.privolin.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.privolin.apps.AudioCacheMap.CacheMapListener;
import nl.privolin.apps.CacheItem.CacheStatus;
import nl.privolin.apps.FileDeleteTask.FileDeleteCallback;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file the saver is writing, or "" when idle; startSaver drops a request for
     * this same name, and the saver receiver resets it on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFile;
    /**
     * Name of the cache file the loader is reading, or "" when idle; startLoader drops a repeat
     * request for it and the loader receiver clears it when the load ends or fails.
     */
    private String loadingFile;
    /**
     * Cache file whose map is cacheMap; "" until a file is selected, which openFile and the LOADED
     * handler treat as no file chosen yet.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts loading this file once the current save ends;
     * startLoader and the LOADED handler reset it to "" when this file is loaded.
     */
    private String pendingFileName = "";
    /**
     * Time of the last status change or merge; isDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Time at which the saver last reported SAVED for savingFile.
     */
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra observer; statusListener forwards each status change to it when it is not
     * null.
     */
    private StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; raised in startDownload, lowered by
     * the receivers, clamped back to 0 when it drops below one, at which point the map is saved
     * and the notification removed.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight; set to null whenever the last key is removed and recreated on
     * demand by addPendingDownload, so every check must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Process-wide registry of cache maps by cache file name, shared with the saver, loader and
     * updater through putCacheMap and getCacheMap; created lazily on first put.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Turns the result of a map-driven file deletion into a DELETED broadcast or an ERROR
     * broadcast that carries the path that could not be removed.
     */
    private CacheMapListener mapListener = new CacheMapListener() {
        @Override
        public final void onDeleted(String fileName, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Starts as a fresh map; onCreate replaces it only when it is null or the shared EMPTY map,
     * and selectFile swaps it for the map of the chosen file.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached to every map that becomes current; each status change stamps lastChangeTime, which
     * makes isDirty true, then sends STATUS_CHANGE with the status name and key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus status) {
            // This stamp is what lets saveCurrentMap and ONLY_IF_CHANGED saves see that the map
            // needs writing.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast message
            Intent intent = new Intent();
            intent.setAction("nl.privolin.apps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.privolin.apps.extra.STATUS", status.name());
            intent.putExtra("nl.privolin.apps.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Built once and reused, so every build carries the same channel, icon and flags and each
     * notify under the same id replaces the shown notification; values set by one caller, such as
     * progress, stay on the builder for the next build.
     */
    private NotificationCompat.Builder buildProgressNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Used by onCreate for the channel and by the PROGRESS handler to update the ongoing
     * notification.
     */
    private NotificationManager notificationManager;

    /**
     * All status and result messages, and all receivers, go through this in-process broadcaster;
     * it must be set in onCreate before any broadcast method runs.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null; a null
     * or empty name is ignored so the registry never holds an empty key.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                // Ok to use ConcurrentHashMap on Android
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(file, cacheMap);
            } else {
                cacheMaps.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name or before anything was registered, as well as for an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Writes the current map under currentFileName only when a change came after the last save;
     * clean maps are skipped.
     */
    private void saveCurrentMap() {
        if (isDirty()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file is missing, under the key "notfound_" plus
     * the name, so mergeAndDelete skips that file later; apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + file, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map; a request for the name already being saved is dropped
     * until the saver reports back.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0 && cacheMap != null) {
            if (!file.equals(savingFile)) {
                // Start file saver
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver gets only the file name in the intent, so the map must be in the
                // registry under that name before the saver starts.
                putCacheMap(file, cacheMap);
                intent.putExtra("nl.privolin.apps.extra.FILENAME", file);
                savingFile = file;
                // On Android versions that need it, this starts the saver as a foreground service.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered under the name, an empty map becomes current at once and the loader
     * is started; when LOADED arrives the receiver calls this again with merge true and the
     * registered map becomes current. If a map is registered, it gets both listeners and, when
     * merge is set and it differs from the current map, the current map is passed to its merge
     * before the swap.
     */
    private void selectFile(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            // Create new cache
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(file, cacheMap);
            // Start file loader
            startLoader(file);
        } else {
            // Registered maps may come from other services without listeners, so they are attached
            // here before the map becomes current.
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null) {
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFileName = file;
    }

    /**
     * True when a change is newer than the last save; for example a change at 5000 ms with a save
     * at 4000 ms gives true.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /* Services */

    // Add key to pending downloads
    private void addPendingDownload(String key) {
        // Create key set if necessary
        if (pendingDownloads == null) {
            // Ok to use ArraySet on Android
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    // Is key a pending download?
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key);
    }

    // Save file
    private void saveFile(String file) {
        startSaver(file, cacheMap);
    }

    // Broadcast deleted file
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("nl.privolin.apps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.privolin.apps.extra.FROM_URI", key);
        intent.putExtra("nl.privolin.apps.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast error
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("nl.privolin.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.privolin.apps.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast error with message
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("nl.privolin.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.privolin.apps.extra.ERROR_MESSAGE", message);
        intent.putExtra("nl.privolin.apps.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    // Start downloader
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    // Start downloader
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Is this a pending download?
        if (isPendingDownload(key)) {
            return true;
        }

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // With overwrite set the cached check is skipped; a key marked cached whose file
                // is gone also falls through to a fresh download.
                if (!overwrite && cacheMap.isCached(key)) {
                    // Already cached
                    String toPath = cacheMap.getFilePath(key);
                    File file = new File(toPath);
                    if (file.exists()) {
                        // READY plus ALREADY_IN_CACHE tells listeners they can play the stored
                        // file without waiting for a download.
                        cacheMap.setStatus(key, CacheStatus.READY);
                        // Dispatch intent with manual broadcast
                        Intent intent = new Intent();
                        intent.setAction("nl.privolin.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("nl.privolin.apps.extra.FROM_URI", key);
                        intent.putExtra("nl.privolin.apps.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
                if (ConnectivityUtil.isAvailable()) {
                    cacheMap.setStatus(key, CacheStatus.QUEUED);

                    // Create cache dir if necessary
                    File dir = new File(cacheMap.getCacheDir());
                    // The result of mkdirs is not checked; an existing directory needs no action
                    // here.
                    dir.mkdirs();

                    // A new path is assigned before starting, and the extra below reads it back
                    // from the map, so the downloader and the map agree on the target file.
                    final String toPath = cacheMap.createFilePath(key);
                    cacheMap.setFilePath(key, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("nl.privolin.apps.extra.FROM_URI", key);
                    intent.putExtra("nl.privolin.apps.extra.TO_PATH", cacheMap.getFilePath(key));
                    intent.putExtra("nl.privolin.apps.extra.ACCEPT_HEADER", "audio/*");
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cached check above is skipped.
                    intent.putExtra("nl.privolin.apps.extra.OVERWRITE", false);
                    intent.putExtra("nl.privolin.apps.extra.AUTOPLAY", autoplay);
                    // The receivers compare this name with currentFileName to tell a download for
                    // the current map from one for another cache file.
                    intent.putExtra("nl.privolin.apps.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("nl.privolin.apps.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("nl.privolin.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // Prevent storing html download errors
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    // An HTML reply is treated as unacceptable so that an error page is not stored
                    // as an audio file.
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("nl.privolin.apps.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    Notification notification = buildProgressNotification().setContentText("").build();
                    // The count goes up before startForeground, and every receiver branch that
                    // ends a pending download brings it down again.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    // The downloader reports back through the FileDownloader broadcasts handled by
                    // FileDownloaderReceiver.
                    startService(intent);

                    // Add to active download set
                    addPendingDownload(key);

                    return true;
                }
            }
        }
        return false;
    }

    // Cancel downloader
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("nl.privolin.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("nl.privolin.apps.extra.FROM_URI", key);
                intent.putExtra("nl.privolin.apps.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("nl.privolin.apps.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    // Open file
    public final void openFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(file, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            selectFile(file, false);
        }
    }

    // Merge another cache file into the current one and delete it
    public final void mergeAndDelete(String file) {
        if (file.length() > 0) {
            boolean ok = true;
            // Check if file is not marked as 'notfound'
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                ok = !sp.getBoolean("notfound_" + file, false);
            }
            // Start the merge/delete task
            if (ok && !file.equals(currentFileName)) {
                // The loader is started directly, not through startLoader, so loadingFile is left
                // alone and the merge case of the loader receiver does not check it.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("nl.privolin.apps.extra.FILENAME", file);
                intent.putExtra("nl.privolin.apps.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Load cache
    final void startLoader(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("nl.privolin.apps.extra.FILENAME", file);
                loadingFile = file;
                startService(intent);
                // Starting the load of the waiting file fulfils the pending request, so it is
                // cleared to stop the saver receiver from starting it again.
                if (file.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    // Broadcast loaded
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("nl.privolin.apps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.privolin.apps.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast cancelled
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("nl.privolin.apps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.privolin.apps.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast downloaded
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("nl.privolin.apps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.privolin.apps.extra.FROM_URI", fromURI);
        intent.putExtra("nl.privolin.apps.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /* Cache map access */

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * CacheItem.empty() stands in when there is no map, so callers need not handle null.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final void setSize(String key, int fileSize) {
        if (cacheMap != null) {
            cacheMap.setSize(key, fileSize);
        }
    }

    /**
     * Pinning is stored as the map's cached flag.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(key, pinned);
        }
    }

    public final boolean isTracked(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    /**
     * Returns true when the key is marked cached: an existing file is deleted in the background
     * and the callback later clears the flag, sets READY and broadcasts DELETED or an error; a
     * missing file has its flag cleared and READY set at once; an empty path changes nothing.
     * Returns false for a null or empty key, no map, or a key not marked cached.
     */
    public final boolean deleteCachedFile(final String key) {
        // Check that the key is valid
        if (cacheMap != null && key != null && key.length() > 0) {
            // Check if file is actually in cache
            if (cacheMap.isCached(key)) {
                final String filePath = cacheMap.getFilePath(key);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Runs when the background delete finishes and acts on whatever map is
                        // current at that moment.
                        FileDeleteCallback callback = new FileDeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheStatus.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(filePath);
                        return true;
                    }
                    // Mark file as non-existent
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheStatus.READY);
                }
                // Assume the delete task will succeed
                return true;
            }
        }
        return false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /* Receiver classes*/

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader results; each branch needs a non-empty FROM_URI and acts only
         * when the download belongs to the current cache file or the key is tracked in the current
         * map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is this a key/file of the current cache or is it a background task?
            String file = intent.getStringExtra("nl.privolin.apps.extra.AUDIO_CACHE_FILENAME");
            // False for downloads started under another cache file name, including downloads
            // started before a file switch.
            boolean isActiveDownload = file != null && file.equals(currentFileName);

            if ("nl.privolin.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Ignore for keys that are not in our cache
                    if (isActiveDownload || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("nl.privolin.apps.extra.TO_PATH");
                        // Downloads reported here may have been started elsewhere, so the key is
                        // also added to the pending set to make later requests return early.
                        cacheMap.setStatus(fromURI, CacheStatus.DOWNLOADING);

                        // Track as pending download
                        addPendingDownload(fromURI);

                        // Dispatch downloading intent with manual broadcast
                        Intent newIntent = new Intent();
                        newIntent.setAction("nl.privolin.apps.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("nl.privolin.apps.extra.FROM_URI", fromURI);
                        newIntent.putExtra("nl.privolin.apps.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(newIntent);
                    }
                }
            }
            if ("nl.privolin.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Ignore for keys that are not in our cache
                    if (isActiveDownload || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("nl.privolin.apps.extra.TO_PATH");
                        // Update cache map
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheStatus.DOWNLOADED);

                        // Autoplay fires only when the downloader echoes the flag and the pending
                        // intent; a cancelled pending intent is ignored.
                        if (intent.getBooleanExtra("nl.privolin.apps.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("nl.privolin.apps.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Record if this was a pending download
                        boolean isPending = isActiveDownload || isPendingDownload(fromURI);

                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Dispatch intent with manual broadcast
                        broadcastDownloaded(fromURI, toPath);

                        // Only downloads counted as pending lower activeDownloads; when none
                        // remain the map is saved and the foreground notification removed. For
                        // example with two downloads active, the first completion leaves 1 and the
                        // notification stays.
                        if (isPending) {
                            activeDownloads--;

                            // Stop pending notification?
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentMap();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download made for another cache file is passed to the updater with the
                    // original extras, so that file records it; the updater answers through
                    // AudioCacheUpdaterReceiver.
                    if (!isActiveDownload) {
                        // Let the updater record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("nl.privolin.apps.extra.TO_PATH");
                        if (file != null && !file.isEmpty()) {
                            if (toPath != null && !toPath.isEmpty()) {
                                Intent updateIntent = new Intent("nl.privolin.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                updateIntent.putExtras(intent.getExtras());
                                updateIntent.putExtra("nl.privolin.apps.extra.AUDIO_CACHE_FILENAME", file);
                                updateIntent.putExtra("nl.privolin.apps.extra.KEY", fromURI);
                                updateIntent.putExtra("nl.privolin.apps.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            }
            if ("nl.privolin.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Ignore for keys that are not in our cache
                    if (isActiveDownload || cacheMap.contains(fromURI)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("nl.privolin.apps.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("nl.privolin.apps.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("nl.privolin.apps.extra.TO_PATH");
                        // Shows only the last path segment; for example "/data/cache/track.mp3"
                        // becomes "track.mp3", and backslashes are tried when there is no slash.
                        String filename = "";
                        if (toPath != null) {
                            // Get filename from path
                            filename = toPath;
                            int i = filename.lastIndexOf('/');
                            if (i < 0) {
                                i = filename.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = filename.substring(i + 1);
                            }
                        }

                        // Update notification
                        Notification notification = buildProgressNotification()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("nl.privolin.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Ignore for keys that are not in our cache
                    if (isActiveDownload || cacheMap.contains(fromURI)) {
                        // Cancelled downloads clear their pending entry and count the same way as
                        // completed ones, but nothing is broadcast here besides the status change.
                        cacheMap.setStatus(fromURI, CacheStatus.CANCELLED);

                        boolean isPending = isActiveDownload || isPendingDownload(fromURI);
                        if (isPending) {
                            // Remove from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            // Stop pending notification?
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentMap();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("nl.privolin.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Ignore for keys that are not in our cache
                    if (isActiveDownload || cacheMap.contains(fromURI)) {
                        // The downloader's message is passed on when present; otherwise a generic
                        // error without a key is sent.
                        cacheMap.setStatus(fromURI, CacheStatus.ERROR);
                        String message = intent.getStringExtra("nl.privolin.apps.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // Dispatch intent with error message
                            broadcastErrorMessage(fromURI, message);
                        } else {
                            broadcastError();
                        }

                        boolean isPending = isActiveDownload || isPendingDownload(fromURI);
                        if (isPending) {
                            // Remove from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            // Stop persistent notification?
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentMap();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, acting only when the reported name equals savingFile so reports for
     * other saves are ignored; every outcome resets savingFile and starts any load that was
     * waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.privolin.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only SAVED clears the dirty state; for example changes at 5000 ms and a save
                    // at 6000 ms make isDirty false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast
                    Intent newIntent = new Intent();
                    newIntent.setAction("nl.privolin.apps.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("nl.privolin.apps.extra.FILENAME", file);
                    broadcaster.sendBroadcast(newIntent);

                    // Cleared before starting the waiting load so a new save can start for the
                    // same name.
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("nl.privolin.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Broadcast
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("nl.privolin.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Broadcast
                    broadcastError();
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results, identified by KEY rather than FROM_URI; the autoplay extras arrive
     * here because the SET_DOWNLOADED request copied all the downloader extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.privolin.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("nl.privolin.apps.extra.PATH");

                    if (intent.getBooleanExtra("nl.privolin.apps.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("nl.privolin.apps.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // A pending key has its entry and count released as in the downloader
                    // receiver; any other key only gets the DOWNLOADED broadcast.
                    if (isPendingDownload(fromURI)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Dispatch intent with manual broadcast
                        broadcastDownloaded(fromURI, toPath);

                        activeDownloads--;

                        // Stop pending notification?
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }
            if ("nl.privolin.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPendingDownload(fromURI)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        // Stop pending notification?
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("nl.privolin.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("nl.privolin.apps.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPendingDownload(fromURI)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        // Stop persistent notification?
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results: a merge-and-delete load is folded into the current map, a plain load
     * makes its map current when it is for the current file or no file is current, and failures
     * are reported only when they match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.privolin.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
                if (file != null && file.length() > 0) {

                    if (intent.getBooleanExtra("nl.privolin.apps.extra.MERGE_AND_DELETE", false)) {
                        // Cache should be deleted
                        if (!file.equals(currentFileName)) {
                            // The loader is expected to have registered the file's map; when none
                            // is registered the whole merge is skipped.
                            AudioCacheMap map = getCacheMap(file);
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.statusListener = statusListener;
                                // The loaded map receives the current map through merge and then
                                // becomes current.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Replace cache in cache maps
                                putCacheMap(currentFileName, cacheMap);
                                // Files of the loaded cache live in the app's private files
                                // directory, found through getFileStreamPath.
                                File oldFile = getFileStreamPath(file);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteCallback callback = new FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                            // Ignore
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(callback);
                                    task.execute(oldPath);
                                }
                                // Marked not found so later mergeAndDelete calls for this name do
                                // nothing.
                                markNotFound(AudioCacheService.this, file);

                                // Remove from cache maps
                                putCacheMap(file, null);
                                // Stamped as a change so saveCurrentMap writes the merged map
                                // under currentFileName.
                                lastChangeTime = System.currentTimeMillis();

                                // Broadcast
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // Loads for a file that is no longer current are ignored, so a late result
                        // cannot replace the map of the file now in use.
                        if (file.equals(currentFileName) || currentFileName.length() <= 0) {
                            selectFile(file, true);

                            if (file.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Merging may have added entries, so the map counts as changed and
                            // will be saved.
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast
                            broadcastLoaded(file);

                            loadingFile = "";
                        }
                    }
                }
            }
            if ("nl.privolin.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    // Broadcast
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            if ("nl.privolin.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");

                // A missing file in a merge-and-delete load is only remembered, with no error
                // broadcast, since there is nothing to merge.
                if (intent.getBooleanExtra("nl.privolin.apps.extra.MERGE_AND_DELETE", false)) {
                    // Remember that this cache file does not exist
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        // Broadcast
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("nl.privolin.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");

                // Loader errors during merge-and-delete are silent; only a failed load of
                // loadingFile is reported.
                if (!intent.getBooleanExtra("nl.privolin.apps.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        // Broadcast
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /* Service overrides*/

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get this instance through LocalBinder and call its public methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Registration order matters: the broadcaster must exist before any receiver is registered
        // or any broadcast is sent.
        super.onCreate();

        // Get a broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the ongoing download notification stays quiet; created only on Android versions that
            // have channels.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create new audioCacheMap if necessary
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Receiver for FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("nl.privolin.apps.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("nl.privolin.apps.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("nl.privolin.apps.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("nl.privolin.apps.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("nl.privolin.apps.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Receiver for AudioCacheSaver.java
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("nl.privolin.apps.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("nl.privolin.apps.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("nl.privolin.apps.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            // No save or load can be in progress at creation, so the in-progress names start
            // empty.
            savingFile = "";
        }

        // Receiver for AudioCacheLoader.java
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("nl.privolin.apps.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("nl.privolin.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("nl.privolin.apps.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("nl.privolin.apps.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        // Receiver for AudioCacheUpdater.java
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("nl.privolin.apps.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("nl.privolin.apps.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("nl.privolin.apps.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result arrives while the service is torn down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map if it changed since the last save.
        saveCurrentMap();

        // Listeners are detached because the map may stay in the static registry after the service
        // is gone; clearing cacheMap makes the accessors return their defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only passes the call to the superclass.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("nl.privolin.apps.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("nl.privolin.apps.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                file = currentFileName;
            }
            if (intent.getBooleanExtra("nl.privolin.apps.extra.ONLY_IF_CHANGED", false)) {
                if (isDirty()) {
                    // Save the current cache map only when dirty
                    saveFile(file);
                }
            } else {
                // Save the current cache map in any case
                saveFile(file);
            }
        } else if (action.equals("nl.privolin.apps.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("nl.privolin.apps.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                file = currentFileName;
            }
            startLoader(file);
        } else if (action.equals("nl.privolin.apps.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("nl.privolin.apps.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("nl.privolin.apps.extra.FROM_URI"),
                    intent.getBooleanExtra("nl.privolin.apps.extra.OVERWRITE", false),
                    intent.getBooleanExtra("nl.privolin.apps.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("nl.privolin.apps.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("nl.privolin.apps.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("nl.privolin.apps.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start requests are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }
}

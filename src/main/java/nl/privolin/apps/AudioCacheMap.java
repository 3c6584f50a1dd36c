/*
 * Keeps, per key (a URI string), where its audio file lives, its size, whether it counts as cached
 * and its download status, in a ConcurrentHashMap that other threads may read and write. Setters
 * go through edit, which creates an empty item on first use. Getters fall back to a detached empty
 * item, so reading never adds a key. setStatus reports real changes to statusListener, and merge
 * hands the results of deleting replaced files to mapListener. write and read turn the map into a
 * JSON object of key to item and back, and createFilePath picks a free file name under the
 * external AudioCache directory.
 */
package nl.privolin.apps;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.privolin.apps.CacheItem.CacheStatus;
import nl.privolin.apps.FileDeleteTask.FileDeleteCallback;

// Which URI is cached where, with what status
public class AudioCacheMap {

    public interface CacheMapListener {
        void onDeleted(String fileName, String filePath, boolean deleted);
    }

    /**
     * One shared instance with no map listener; its setters still add items, since nothing here
     * makes it read-only.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public CacheMapListener mapListener;

    // Ok to use ConcurrentHashMap on Android: the service and its workers share maps
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem find(String key) {
        // ConcurrentHashMap throws on a null key, so here a null key reads as absent; edit has no
        // such guard and would throw.
        return key != null ? items.get(key) : null;
    }

    // Item of key, created if necessary
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    /**
     * For an unknown key a fresh empty item comes back that is not stored, so changing its fields
     * changes nothing in the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        edit(key).cached = cached;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String filePath) {
        edit(key).filePath = filePath;
    }

    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheStatus status) {
        CacheItem item = edit(key);
        // Setting the same status again neither stores nor notifies; the listener is read once
        // into a local so a concurrent reset to null cannot land between the check and the call.
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setSize(String key, int size) {
        edit(key).size = size;
    }

    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    // New path in the cache dir, named after the key's last path segment
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDir(), name);
        for (int i = 1; file.exists() || isUsed(file.getAbsolutePath()); i++) {
            file = new File(getCacheDir(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Linear scan over every item, so each try in createFilePath costs one pass over the map.
     */
    private boolean isUsed(String filePath) {
        for (CacheItem item : items.values()) {
            if (filePath.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    // Take the other map's items; they win for a key that both hold
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem old = items.put(key, item);
            // The old file is deleted only when it was cached, differs from the new path and still
            // exists on disk; the callback comes later on the main thread, after merge has
            // returned.
            if (old != null && old.cached && !old.filePath.equals(item.filePath) && new File(old.filePath).exists()) {
                // Delete the file that the winning item no longer points to
                final String filePath = old.filePath;
                FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (mapListener != null) {
                            mapListener.onDeleted(key, filePath, deleted);
                        }
                    }
                });
                task.execute(filePath);
            }
        }
    }

    /* File form: a JSON object of key -> item */

    public void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("filePath", item.filePath);
            value.put("size", item.size);
            value.put("cached", item.cached);
            value.put("status", item.status.name());
            json.put(entry.getKey(), value);
        }
        // UTF-8 matches what read decodes with; the file is replaced, not appended to.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(json.toString());
        }
    }

    public static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read at once into a buffer sized by its length.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            // Missing fields fall back to an empty path, size 0, not cached and READY; a status
            // name that is not a CacheStatus constant makes valueOf throw, which fails the whole
            // read.
            item.filePath = value.optString("filePath");
            item.size = value.optInt("size");
            item.cached = value.optBoolean("cached");
            item.status = CacheStatus.valueOf(value.optString("status", CacheStatus.READY.name()));
            map.items.put(key, item);
        }
        return map;
    }
}

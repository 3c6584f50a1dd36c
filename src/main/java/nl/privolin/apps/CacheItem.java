package nl.privolin.apps;

// What a cache map keeps per key
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * These defaults are what getItem gives for an unknown key.
     */
    public String filePath = "";
    public int size;
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

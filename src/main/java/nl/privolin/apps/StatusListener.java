/*
 * Told by AudioCacheMap.setStatus of a key whose status has changed.
 */
package nl.privolin.apps;

import nl.privolin.apps.CacheItem.CacheStatus;

public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}

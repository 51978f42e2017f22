/*
 * Called by AudioCacheMap.setStatus with the item's uri, after the new status is stored.
 */
package com.briravia.mignon2019;

public interface AudioCacheListener {
    void onStatusChange(String uri, CacheStatus status);
}

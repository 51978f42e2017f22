package com.briravia.mignon2019;

/**
 * One cached item. cached is the flag that setItemFlag sets once its file is downloaded.
 */
public class CacheItem {
    public String uri = "";
    public String name = "";
    public int size;
    public CacheStatus status = CacheStatus.NONE;
    public String filePath = "";
    public boolean cached;

    /** The neutral item, for a uri that no map holds. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

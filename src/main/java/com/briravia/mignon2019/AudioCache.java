package com.briravia.mignon2019;

/**
 * The cache calls that AudioCacheService forwards to its current map. Items are kept by uri.
 */
public interface AudioCache {
    CacheItem getItem(String name);

    String getCachePath();

    void setListener(AudioCacheListener listener);

    void setItemSize(String name, int size);

    void setItemSizeAndStatus(String name, int size, CacheStatus status);

    void setStatus(String name, CacheStatus status);

    void setFilePath(String name, String path);

    String getFilePath(String name);

    String getTempPath(String name);

    CacheStatus getStatus(String name);

    void setItemFlag(String name, boolean cached);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getItemName(String uri);
}

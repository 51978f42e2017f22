/*
 * Holds the service's cache state. Writes go through item(), which adds an entry the first time a
 * uri is set. Reads go through getItem, which falls back to a fresh neutral CacheItem and adds
 * nothing. Of the setters, only setStatus notifies the listener. writeToParcel and CREATOR carry
 * the items through a Parcel: AudioCacheSaver stores the marshalled bytes, and AudioCacheLoader
 * rebuilds them into a new map that has no listener set.
 */
package com.briravia.mignon2019;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items kept by uri. A setter for a uri the map does not hold adds the item; a getter
 * gives the neutral value. Every item and field is parcelled, the listener is not.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /** A shared empty map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writeToParcel emits items in the order they were
     * first added, and a load rebuilds them in that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter comes through here, so setting anything on an unknown uri adds an item for it,
     * named by getItemName.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            item.name = getItemName(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String name) {
        CacheItem item = items.get(name);
        // The fallback is a new object on each call, so changes made to it are never kept in the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.briravia.mignon2019/cache").getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemSize(String name, int size) {
        item(name).size = size;
    }

    @Override
    public void setItemSizeAndStatus(String name, int size, CacheStatus status) {
        // Size is stored before setStatus runs, so a listener that reads the item when notified
        // already sees the new size.
        setItemSize(name, size);
        setStatus(name, status);
    }

    @Override
    public void setStatus(String name, CacheStatus status) {
        item(name).status = status;
        // With no listener set, the status is still stored and simply not reported.
        if (listener != null)
            listener.onStatusChange(name, status);
    }

    @Override
    public void setFilePath(String name, String path) {
        item(name).filePath = path;
    }

    @Override
    public String getFilePath(String name) {
        return getItem(name).filePath;
    }

    /** One file a uri in the cache folder: the uri's hash keeps two uris of one name apart. */
    @Override
    public String getTempPath(String name) {
        return new File(getCachePath(),
                Integer.toHexString(name.hashCode()) + "_" + getItemName(name)).getPath();
    }

    @Override
    public CacheStatus getStatus(String name) {
        return getItem(name).status;
    }

    @Override
    public void setItemFlag(String name, boolean cached) {
        item(name).cached = cached;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public String getItemName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so createFromParcel knows how many items to read; the field order
        // below must match the reader exactly.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.name);
            out.writeInt(item.size);
            // The status is stored by constant name and read back with valueOf.
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                item.uri = in.readString();
                item.name = in.readString();
                item.size = in.readInt();
                // valueOf throws on a name that is no CacheStatus constant; AudioCacheLoader
                // catches this and replies ERROR.
                item.status = CacheStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.cached = in.readInt() != 0;
                // Keyed by the parcelled uri, so a later item with the same uri replaces the
                // earlier one.
                map.items.put(item.uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

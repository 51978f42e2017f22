package com.briravia.mignon2019;

/**
 * The outcome of a FileDeleteTask for one item: a deleted file leaves the item not cached and
 * READY, and is broadcast as DELETED; a failure is broadcast as an error naming the file.
 */
public class FileDeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String toPath;

    public FileDeleteCallback(AudioCacheService service, String uri, String toPath) {
        this.service = service;
        this.uri = uri;
        this.toPath = toPath;
    }

    void onDeleteComplete(boolean deleted) {
        if (deleted) {
            service.setItemFlag(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, toPath);
        }
        else
            service.broadcastErrorMessage(uri, "Unable to delete " + toPath);
    }
}

package com.briravia.mignon2019;

/**
 * Passes each status change of the service's map on as a STATUS_CHANGE broadcast, and to the
 * listener that a bound client set, when there is one.
 */
public class CacheChangeListener implements AudioCacheListener {
    final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if (service.listener != null)
            service.listener.onStatusChange(uri, status);
    }
}

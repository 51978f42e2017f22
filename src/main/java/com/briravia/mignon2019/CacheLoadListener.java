package com.briravia.mignon2019;

/**
 * The listener of a map that the loader receiver put in place; it reaches the service through
 * the receiver.
 */
public class CacheLoadListener extends CacheChangeListener {
    public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}

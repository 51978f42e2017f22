/*
 * Returned by AudioCacheService.onBind, so a client in the same process calls that one service
 * instance directly.
 */
package com.briravia.mignon2019;

import android.os.Binder;

/** Hands a bound client the AudioCacheService. */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}

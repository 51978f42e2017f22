package com.briravia.mignon2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader replies. Only a reply naming service.loadingFile is acted on, so
 * replies from a superseded load are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheLoaderReceiver(
            AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.briravia.mignon2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.currentFile = fileName;
                // The loaded map replaces the service's map, so the listener is set on the new map
                // here. The loading state is cleared only after the LOADED broadcast is sent.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.briravia.mignon2019.extra.AUDIO_CACHE");
                if (fileName.equals(service.pendingFile))
                    service.pendingFile = "";
                service.cache.setListener(new CacheLoadListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.briravia.mignon2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.briravia.mignon2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastGenericError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}

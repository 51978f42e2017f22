package com.briravia.mignon2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into item status changes. A reply with an empty uri, or a uri
 * the map does not hold, is ignored. onDestroy unregisters this receiver before it clears
 * service.cache.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver{
    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.briravia.mignon2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                String toPath = intent.getStringExtra("com.briravia.mignon2019.extra.TO_PATH");
                service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(uri, toPath);
            }
        }
        if ("com.briravia.mignon2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String toPath;
            boolean autoPlay;
            String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                toPath = intent.getStringExtra("com.briravia.mignon2019.extra.TO_PATH");
                // A finished download sets the item flag and then the status DOWNLOADED. The
                // app-level broadcast passes on the downloader's TO_PATH and AUTOPLAY.
                service.cache.setItemFlag(uri, true);
                service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                autoPlay = intent.getBooleanExtra("com.briravia.mignon2019.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, toPath, autoPlay);
            }
        } else if ("com.briravia.mignon2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
            // A cancel only updates the status. No app-level broadcast is sent.
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri))
                service.cache.setStatus(uri, CacheStatus.CANCELLED);
        } else if ("com.briravia.mignon2019.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                // The status becomes ERROR before any error broadcast goes out. A non-empty
                // message selects broadcastFileError, and otherwise the generic error is sent.
                service.cache.setStatus(uri, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.briravia.mignon2019.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    service.broadcastFileError(errorMessage);
                else
                    service.broadcastGenericError();
            }
        }
    }
}

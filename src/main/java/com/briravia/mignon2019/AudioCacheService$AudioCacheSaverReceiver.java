package com.briravia.mignon2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver replies that name service.savingFile. Every outcome, whether saved,
 * cancelled or error, clears the saving state and then loads any pending file. This way a file
 * switch started by requestFile still finishes when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheSaverReceiver(
            AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.briravia.mignon2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFile = "";
                // The pending file is loaded only after the save of the old file has ended, so the
                // map is not replaced while it is still being written.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
        else if ("com.briravia.mignon2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
        else if ("com.briravia.mignon2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastGenericError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}

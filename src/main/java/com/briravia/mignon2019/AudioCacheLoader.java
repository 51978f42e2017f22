package com.briravia.mignon2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the map that AudioCacheSaver wrote into the app's private file FILENAME, off the main
 * thread, and replies LOADED with FILENAME and the map (AUDIO_CACHE). A file not there yet loads
 * an empty map; a file it cannot read replies ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
        Intent reply = new Intent("com.briravia.mignon2019.AudioCacheLoader.broadcast.LOADED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.briravia.mignon2019.extra.FILENAME", fileName);
        Parcel parcel = Parcel.obtain();
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = new AudioCacheMap();
            if (file.exists()) {
                byte[] data = Files.readAllBytes(file.toPath());
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            reply.putExtra("com.briravia.mignon2019.extra.AUDIO_CACHE", map);
        } catch (Throwable e) {
            // A Parcel may throw an Error for bytes it did not write. Whatever the read throws,
            // the reply goes out, so the service does not wait on this file for good.
            reply.setAction("com.briravia.mignon2019.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(reply);
    }
}

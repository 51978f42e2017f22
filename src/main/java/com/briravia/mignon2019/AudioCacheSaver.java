/*
 * Runs on the IntentService worker thread. The map is flattened into a Parcel, and its marshalled
 * bytes are written to the file in one call. The reply is built only after the try, so its action
 * shows whether writing succeeded.
 */
package com.briravia.mignon2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the map (extra AUDIO_CACHE) in its Parcelable form into the app's private file
 * FILENAME, off the main thread, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.briravia.mignon2019.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.briravia.mignon2019.extra.AUDIO_CACHE");
        String action = "com.briravia.mignon2019.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Any exception turns the reply into ERROR. This includes a missing map extra, and a
            // file name with a path separator, which openFileOutput rejects.
            action = "com.briravia.mignon2019.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // The parcel is recycled on both paths, whether the bytes were written or the write
            // failed.
            parcel.recycle();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.briravia.mignon2019.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}

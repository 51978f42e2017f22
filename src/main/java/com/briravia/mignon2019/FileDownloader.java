/*
 * onStartCommand runs on the main thread. A CANCEL intent only records its uri in cancelled; any
 * other intent queues download on a single worker, so downloads run one after another. download
 * checks OVERWRITE and any existing file, calls transfer, then renames the part file into place.
 * transfer sends DOWNLOADING only once the response has passed its status and content type checks.
 */
package com.briravia.mignon2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time off the main thread, and replies with
 * the FileDownloader broadcasts. The transfer goes to TO_PATH.part first, so a failed or
 * cancelled download leaves no file at TO_PATH. A CANCEL start is handled on the main thread at
 * once, and the running download stops at its next read.
 */
public class FileDownloader extends Service {

    /**
     * With one worker thread, a second download waits until the first finishes, and onDestroy's
     * shutdownNow drops any that are still queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds uris with a pending cancel. It is a concurrent set because the main thread adds to it
     * while the worker thread removes from it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A cancel for a uri that is not downloading stays in the set until a download of that uri
        // starts and clears it.
        if ("com.briravia.mignon2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI"));
        }
        else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
    }

    private void download(Intent intent) {
        String from = intent.getStringExtra("com.briravia.mignon2019.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.briravia.mignon2019.extra.TO_PATH");
        File to = new File(toPath);
        // Without OVERWRITE, an existing file at TO_PATH is not fetched again, and the code goes
        // straight to DOWNLOADED with that path.
        if (intent.getBooleanExtra("com.briravia.mignon2019.extra.OVERWRITE", false) || !to.exists()) {
            // A cancel left from an earlier download of this uri does not stop this one.
            cancelled.remove(from);
            File part = new File(toPath + ".part");
            try {
                // False means a cancel was seen mid-transfer: the partial file is removed and only
                // CANCELLED is sent, with no ERROR.
                if (!transfer(intent, from, toPath, part)) {
                    part.delete();
                    sendBroadcast(reply("CANCELLED", from));
                    return;
                }
                // A failed rename is handled like a failed transfer: the catch removes the part
                // file and sends ERROR with this message.
                if (!part.renameTo(to))
                    throw new IOException("Unable to write " + toPath);
            } catch (Exception e) {
                part.delete();
                Intent error = reply("ERROR", from);
                // getMessage may be null; String.valueOf turns that into the text null, so the
                // extra is always present.
                error.putExtra("com.briravia.mignon2019.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
                sendBroadcast(error);
                return;
            }
        }
        Intent downloaded = reply("DOWNLOADED", from);
        downloaded.putExtra("com.briravia.mignon2019.extra.TO_PATH", toPath);
        // AUTOPLAY from the request is echoed back, or false when the request did not set it.
        downloaded.putExtra("com.briravia.mignon2019.extra.AUTOPLAY",
                intent.getBooleanExtra("com.briravia.mignon2019.extra.AUTOPLAY", false));
        sendBroadcast(downloaded);
    }

    /** Writes the reply's body into part. Returns false when the download was cancelled. */
    private boolean transfer(Intent intent, String from, String toPath, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            // The Accept header is taken from ACCEPT_HEADER, as the caller set it.
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.briravia.mignon2019.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails the download; a 404, for example, gives the
            // message HTTP 404 for the uri.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + from);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.briravia.mignon2019.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html before
            // the lookup, so list entries must be lowercase and without parameters. A missing
            // content type or list skips the check.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + " for " + from);
            Intent downloading = reply("DOWNLOADING", from);
            downloading.putExtra("com.briravia.mignon2019.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked after each read and before the write, so the chunk just
                // read is dropped; remove both tests for the cancel and consumes it.
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled.remove(from))
                        return false;
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams close whether the loop ends, returns false or throws.
                out.close();
                in.close();
            }
            return true;
        } finally {
            // The connection is released on every path, including the throws that happen before
            // the body is read.
            connection.disconnect();
        }
    }

    private Intent reply(String broadcast, String from) {
        // The name becomes the last part of the action; ERROR, for example, gives
        // FileDownloader.broadcast.ERROR. Every reply carries FROM_URI so the receiver can match
        // it to an item.
        Intent intent = new Intent("com.briravia.mignon2019.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.mignon2019.extra.FROM_URI", from);
        return intent;
    }
}

/*
 * Each test gets a fresh AndroidHost, starts the service and binds to it, then drives it by
 * host.send and direct calls, waiting on broadcasts with host.await. Saving and loading go through
 * the real saver and loader services, which write the app's private files. Nothing is downloaded,
 * and nothing serves URI.
 */
package com.briravia.mignon2019;

import static com.briravia.mignon2019.AndroidHost.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service, its item state, and saving, loading and switching files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Its last path segment, song.mp3, is the expected item name.
     */
    private static final String URI = "http://127.0.0.1/a/song.mp3";
    private static final String FILENAME = APP + "extra.FILENAME";
    private final AndroidHost host = new AndroidHost(false);

    /**
     * The START intent must be handled before bind, which calls onBind on the created instance.
     */
    private AudioCacheService start() {
        host.send("START");
        return host.bind();
    }

    /**
     * A receiver for the sender's ERROR action stands in for that sender's whole receiver.
     */
    private boolean hasReceiverFor(String sender) {
        return shadowOf(host.app).hasReceiverForIntent(new Intent(APP + sender + ".broadcast.ERROR"));
    }

    @Test
    public void startRegistersTheReceiversAndBindingHandsOverTheService() {
        AudioCacheService service = start();
        assertSame(host.service(), service);
        assertTrue(hasReceiverFor("FileDownloader"));
        assertTrue(hasReceiverFor("AudioCacheSaver"));
        assertTrue(hasReceiverFor("AudioCacheLoader"));
    }

    @Test
    public void itemStateIsKeptAndEachStatusIsBroadcastAndHeardAlsoAfterALoad() {
        AudioCacheService service = start();
        List<String> heard = new ArrayList<>();
        // Set once, before the load, and the same listener is expected to hear statuses after it
        // too.
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        service.setItemSize(URI, 10);
        service.setFilePath(URI, "/x/song.mp3");
        service.setItemFlag(URI, true);
        service.setStatus(URI, CacheStatus.READY);
        Intent change = host.await("STATUS_CHANGE");
        assertEquals(URI, change.getStringExtra(APP + "extra.FILE"));
        assertEquals("READY", change.getStringExtra(APP + "extra.STATUS"));
        CacheItem item = service.getItem(URI);
        assertEquals(10, item.size);
        assertEquals("/x/song.mp3", service.getFilePath(URI));
        assertTrue(service.isCached(URI));
        assertEquals("song.mp3", service.getItemName(URI));

        // new.dat does not exist, so the loader replies LOADED with an empty map, and the item is
        // gone.
        host.send("LOAD_CACHE", "FILENAME", "new.dat");
        host.await("LOADED");
        assertFalse(service.hasItem(URI));
        service.setItemSizeAndStatus(URI, 20, CacheStatus.QUEUED);
        assertEquals("QUEUED", host.await("STATUS_CHANGE").getStringExtra(APP + "extra.STATUS"));
        assertEquals(20, service.getItem(URI).size);
        // Only the two setStatus calls are heard; the size, path and flag setters notify no one.
        assertEquals(Arrays.asList(URI + " READY", URI + " QUEUED"), heard);
    }

    @Test
    public void destroyUnregistersTheReceiversSavesTheCurrentFileAndEmptiesTheGetters() {
        AudioCacheService service = start();
        host.send("LOAD_CACHE", "FILENAME", "a.dat");
        host.await("LOADED");
        service.setItemFlag(URI, true);
        // Called directly, outside the host, so the receivers must be gone and the getters must
        // return neutral values straight after.
        service.onDestroy();
        assertFalse(hasReceiverFor("FileDownloader"));
        assertFalse(hasReceiverFor("AudioCacheSaver"));
        assertFalse(hasReceiverFor("AudioCacheLoader"));
        assertFalse(service.isCached(URI));
        assertEquals(CacheStatus.NONE, service.getStatus(URI));
        // The save of a.dat runs on the saver's worker thread, so the test waits for the file to
        // appear.
        host.until(() -> host.app.getFileStreamPath("a.dat").exists());
    }

    @Test
    public void saveThenLoadBringsBackEveryItemAndField() {
        AudioCacheService service = start();
        service.setItemSizeAndStatus(URI, 7, CacheStatus.DOWNLOADED);
        service.setFilePath(URI, "/x/song.mp3");
        service.setItemFlag(URI, true);
        host.send("SAVE_CACHE");
        // With no FILENAME given, the save goes to this default file.
        assertEquals("com.briravia.mignon2019_cache.dat", host.await("SAVED").getStringExtra(FILENAME));
        // These changes are not saved, so the load is expected to restore the saved values.
        service.setStatus(URI, CacheStatus.ERROR);
        service.setItemFlag(URI, false);
        host.send("LOAD_CACHE");
        host.await("LOADED");
        CacheItem item = service.getItem(URI);
        assertEquals(URI, item.uri);
        assertEquals("song.mp3", item.name);
        assertEquals(7, item.size);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals("/x/song.mp3", item.filePath);
        assertTrue(item.cached);
    }

    @Test
    public void failedSavesAndLoadsBroadcastErrorAndKeepTheMap() throws Exception {
        AudioCacheService service = start();
        service.setStatus(URI, CacheStatus.READY);
        // A name with a path separator is rejected by openFileOutput, so the saver replies ERROR.
        host.send("SAVE_CACHE", "FILENAME", "no/such/dir.dat");
        host.await("ERROR");
        // These bytes were not written by a Parcel, so the loader replies ERROR and the map in use
        // stays as it was.
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
        host.send("LOAD_CACHE", "FILENAME", "bad.dat");
        host.await("ERROR");
        assertEquals(CacheStatus.READY, service.getStatus(URI));
        // A missing file loads as an empty map and replaces the current one.
        host.send("LOAD_CACHE", "FILENAME", "missing.dat");
        host.await("LOADED");
        assertFalse(service.hasItem(URI));
    }

    @Test
    public void requestFileSavesTheCurrentFileThenLoadsTheNewOne() {
        AudioCacheService service = start();
        service.requestFile("a.dat");
        host.await("LOADED");
        service.setStatus(URI, CacheStatus.READY);
        // Switching files first saves a.dat with the READY item, then loads b.dat, in that order.
        service.requestFile("b.dat");
        assertEquals("a.dat", host.await("SAVED").getStringExtra(FILENAME));
        assertEquals("b.dat", host.await("LOADED").getStringExtra(FILENAME));
        assertFalse(service.hasItem(URI));

        // Asking for a.dat and then b.dat again before the save ends is expected to leave no file
        // pending, so b.dat stays current.
        service.requestFile("a.dat");
        service.requestFile("b.dat");
        assertEquals("", service.pendingFile);
        host.await("SAVED");
        // a.dat still holds the item saved earlier, so loading it brings URI back.
        service.requestFile("a.dat");
        assertEquals("a.dat", host.await("LOADED").getStringExtra(FILENAME));
        assertTrue(service.hasItem(URI));
    }
}

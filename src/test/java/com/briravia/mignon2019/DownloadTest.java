/*
 * Runs the audio cache service against a real HTTP server on the loopback address and checks
 * downloading, cancelling and deleting. Each test starts the server, starts and binds the service,
 * and registers a listener that records every status change in order. Requests go in as action
 * intents through the host, and replies are awaited by action name. Paths on the server give a
 * good file, an error, an HTML page and a slow reply.
 */
package com.briravia.mignon2019;

import static com.briravia.mignon2019.AndroidHost.APP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download, cancel and delete, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final AndroidHost host = new AndroidHost(false);
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<CacheStatus> statuses = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The server must run before any download, since request URIs are built from its address.
        server = AndroidHost.serve();
        // The service is started by intent, then bound so tests can call it and read its state
        // directly.
        host.send("START");
        service = host.bind();
        // Set before any request, so the first QUEUED status is captured too.
        service.setListener((uri, status) -> statuses.add(status));
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Sends with AUTOPLAY true and returns the full URI, which keys every status and path lookup.
     */
    private String download(String path) {
        String uri = AndroidHost.uri(server, path);
        host.send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true);
        return uri;
    }

    @Test
    public void downloadCachesTheFileAndASecondOneFindsItInCache() throws Exception {
        String uri = download("/tone.wav");
        assertEquals(uri, host.await("DOWNLOADING").getStringExtra(APP + "extra.FROM_URI"));
        assertTrue(host.await("DOWNLOADED").getBooleanExtra(APP + "extra.AUTOPLAY", false));
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCachePath(), file.getParent());
        assertArrayEquals(AndroidHost.tone(), Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // A clean download must pass through exactly these three statuses in this order.
        assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), statuses);

        // The second request carries no AUTOPLAY; the file is found already cached, so the reply
        // holds the same path and the status becomes READY.
        host.send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(file.getPath(), host.await("ALREADY_IN_CACHE").getStringExtra(APP + "extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void anHttpErrorOrAnHtmlReplyIsAnErrorAndLeavesNoFile() {
        // An empty URI must not start the FileDownloader service at all.
        host.send("DOWNLOAD", "FROM_URI", "");
        assertFalse(host.services.containsKey(FileDownloader.class));
        // Both replies must end in ERROR with no file left behind.
        for (String path : new String[] { "/missing.wav", "/page.html" }) {
            String uri = download(path);
            host.await("ERROR");
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        String uri = download("/slow.wav");
        host.await("DOWNLOADING");
        service.cancelDownload(uri);
        // Cancelling completes asynchronously, so this polls for CANCELLED; afterwards neither the
        // final file nor its ".part" file may exist.
        host.until(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesADownloadedFile() {
        String uri = download("/tone.wav");
        host.await("DOWNLOADED");
        String path = service.getFilePath(uri);
        host.send("DELETE", "FROM_URI", uri);
        Intent deleted = host.await("DELETED");
        assertEquals(uri, deleted.getStringExtra(APP + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(APP + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void deleteOfAGoneFileOnlyUnflagsItAndOfAnUncachedItemChangesNothing() {
        String gone = "http://127.0.0.1/gone.wav";
        String other = "http://127.0.0.1/other.wav";
        // Flags the item as cached while pointing it at the temp path, where this test writes no
        // file.
        service.setFilePath(gone, service.getTempPath(gone));
        service.setItemFlag(gone, true);
        service.setStatus(other, CacheStatus.ERROR);
        host.send("DELETE", "FROM_URI", gone);
        host.send("DELETE", "FROM_URI", other);
        host.until(() -> true);
        assertFalse(service.isCached(gone));
        assertEquals(CacheStatus.READY, service.getStatus(gone));
        assertEquals(CacheStatus.ERROR, service.getStatus(other));
        // Neither delete may broadcast DELETED.
        for (Intent intent : host.received)
            assertFalse(intent.getAction().endsWith("DELETED"));
    }
}

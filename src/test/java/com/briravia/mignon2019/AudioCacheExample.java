package com.briravia.mignon2019;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part for the audio cache and the store links, and prints each app
 * broadcast and each activity started. -Dexample.uri=URI downloads URI instead of the tone that
 * it serves on 127.0.0.1. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        HttpServer server = AndroidHost.serve();
        try {
            String uri = System.getProperty("example.uri", AndroidHost.uri(server, "/tone.wav"));
            AndroidHost host = new AndroidHost(true);
            host.send("START");
            System.out.println("started AudioCacheService");
            host.send("LOAD_CACHE");
            host.await("LOADED", "ERROR");
            host.send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true);
            host.await("DOWNLOADED", "ERROR");
            host.send("DOWNLOAD", "FROM_URI", uri);
            host.await("ALREADY_IN_CACHE", "DOWNLOADED", "ERROR");
            host.send("SAVE_CACHE");
            host.await("SAVED", "ERROR");
            boolean cached = host.service().isCached(uri);
            host.send("DELETE", "FROM_URI", uri);
            if (cached)
                host.await("DELETED", "ERROR");
            host.bind().requestFile("com.briravia.mignon2019_second.dat");
            host.await("LOADED", "ERROR");
            new Market42135().runIntent(host.app);
            printActivity(host);
            new Market42136().runIntent(host.app);
            printActivity(host);
        } finally {
            server.stop(0);
        }
    }

    private static void printActivity(AndroidHost host) {
        Intent activity = shadowOf(host.app).getNextStartedActivity();
        System.out.println("activity " + activity.getAction() + " " + activity.getData());
    }
}

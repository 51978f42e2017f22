/*
 * send builds an explicit start for AudioCacheService and at once drains every pending service
 * start, creating each service class once and then reusing it. until alternates draining starts,
 * idling the main looper and sleeping, so work posted back from worker threads gets handled. await
 * scans received from a moving cursor, so each broadcast is matched at most once, in arrival
 * order. serve and uri provide the HTTP side.
 */
package com.briravia.mignon2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the example and the tests: hands each service the app starts its
 * intents, one instance per service class, turns the main looper, and records the app's
 * AudioCache.broadcast.* intents. Also serves audio over HTTP on 127.0.0.1.
 */
class AndroidHost {
    /**
     * This one prefix builds the actions, extras and broadcast names alike.
     */
    static final String APP = "com.briravia.mignon2019.";
    /**
     * Only these names are in the receiver's filter, so any other app broadcast is neither
     * recorded nor awaited.
     */
    static final String[] BROADCASTS = { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR" };

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every recorded broadcast is kept, in arrival order; seen indexes the next one that next()
     * has not yet passed.
     */
    final List<Intent> received = new ArrayList<>();
    private final boolean print;
    /**
     * next() advances past non-matching broadcasts too, so an await for SAVED skips any earlier
     * STATUS_CHANGE for good.
     */
    private int seen;
    /**
     * Counts across all services, so each onStartCommand call gets a new id.
     */
    private int startId;

    AndroidHost(boolean print) {
        this.print = print;
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS)
            filter.addAction(APP + "AudioCache.broadcast." + name);
        // An intent matches a filter only if the filter lists each of its categories, and the
        // app's broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (AndroidHost.this.print)
                    System.out.println("broadcast " + intent.getAction().substring(APP.length())
                            + " " + intent.getExtras());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Starts a service as the app does; Android hands it the intent. */
    void send(String action, Object... extras) {
        // The component is named explicitly so the start lands in Robolectric's started-service
        // queue.
        Intent intent = new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Extras come in name and value pairs, so send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY",
        // true) sets one String and one Boolean; any other value type fails the String cast.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(APP + "extra." + extras[i], (Boolean) extras[i + 1]);
            else
                intent.putExtra(APP + "extra." + extras[i], (String) extras[i + 1]);
        }
        app.startService(intent);
        // Running the starts here means the service has handled the intent before send returns.
        runStartedServices();
    }

    AudioCacheService service() {
        return (AudioCacheService) services.get(AudioCacheService.class);
    }

    AudioCacheService bind() {
        // onBind is called directly on the stored instance, so send("START") must come first;
        // otherwise service() returns null.
        return ((ServiceBinder) service().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @SuppressWarnings("unchecked")
    void runStartedServices() {
        Intent intent;
        // The queue is drained completely, so starts queued while one service handles an intent
        // are run in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service = services.get(type);
                if (service == null) {
                    // Created once per class and then reused, so state such as the service's map
                    // persists between sends.
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(type, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the services and the main looper until done holds, for ten seconds at most. */
    void until(BooleanSupplier done) {
        // The wait is limited to ten seconds in all, checked after each round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // This runs work posted to the main looper, such as receiver calls, before done is
            // tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // The short sleep gives worker threads and the HTTP server time to move on between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for the next app broadcast of one of the names. */
    Intent await(String... names) {
        // A one-element array lets the lambda hand the matched intent back out.
        Intent[] found = new Intent[1];
        until(() -> (found[0] = next(names)) != null);
        return found[0];
    }

    private Intent next(String... names) {
        for (; seen < received.size(); seen++) {
            for (String name : names) {
                // seen++ after the match means the same broadcast is never returned twice.
                if (received.get(seen).getAction().equals(APP + "AudioCache.broadcast." + name))
                    return received.get(seen++);
            }
        }
        return null;
    }

    /**
     * /tone.wav is a short generated WAV file, /page.html an HTML page, /slow.wav a WAV body that
     * trickles for ten seconds; any other path gives 404.
     */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port, which uri() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request keeps a trickling /slow.wav from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.wav", exchange -> reply(exchange, "audio/wav", tone(), 1));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html", "<html></html>".getBytes(), 1));
        // The body is 200 writes of 1024 bytes with 50 ms between them, about ten seconds in all.
        server.createContext("/slow.wav", exchange -> reply(exchange, "audio/wav", new byte[1024], 200));
        server.start();
        return server;
    }

    static String uri(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body, int times) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A single write sends a fixed length; a length of 0 makes HttpServer send the body
        // chunked, since its total is not stated.
        exchange.sendResponseHeaders(200, times == 1 ? body.length : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < times; i++) {
                out.write(body);
                out.flush();
                // Only the trickling reply pauses between writes.
                if (times > 1)
                    Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** A quarter second of a 440 Hz tone, 8 kHz mono 8-bit PCM, in a WAV file. */
    static byte[] tone() {
        // 2000 samples at 8000 per second is a quarter second.
        int samples = 2000;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // This is the standard 44-byte RIFF header. 36 + samples is the file size minus 8 (44 +
        // 2000 − 8 = 2036), followed by a 16-byte PCM fmt chunk: format 1, one channel, 8000 Hz, a
        // byte rate of 8000, a block align of 1 and 8 bits.
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        // 8-bit PCM is unsigned and centred on 128, so an amplitude of 100 keeps each sample
        // between 28 and 228.
        for (int i = 0; i < samples; i++)
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return wav.array();
    }
}

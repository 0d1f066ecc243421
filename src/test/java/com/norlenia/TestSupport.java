/*
 * Test helpers for Robolectric tests that wait on real background work. waitFor alternately
 * advances the paused main looper and sleeps the test thread, so posted callbacks and network
 * threads both make progress. serve starts a loopback HTTP server on a free port.
 */
package com.norlenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared waiting for tests: background threads post to the paused main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper (its clock included) until the condition holds, failing after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The deadline uses wall-clock time, because idleFor also moves the looper's own clock
        // forward.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round runs the main-looper tasks due within the next 50 ms of its clock, then
            // sleeps 50 ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A server of the test's own on 127.0.0.1, reached directly (loopback skips the proxy); stop it after. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which callers read from getAddress. A backlog
        // of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }
}

/*
 * Serves the download tests over HTTP on a free loopback port. start binds port 0, and url builds
 * addresses with the port the system chose. Each request records its Accept header, counts down
 * requested, waits on the hold latch and then answers by path suffix. The test thread and the
 * server's pooled threads share the volatile fields and the latches.
 */
package com.lantavel.eminembestsongtop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the download tests: a path ending in .html answers a text/html
 * page (the status and page fields), any other path a 3 MiB audio/mpeg body. hold() makes the next
 * answers wait for release().
 */
final class LoopbackServer implements HttpHandler {
    final byte[] body = new byte[3 * 1024 * 1024];
    /**
     * Counts down on the first request only. One latch serves the whole test instance.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    volatile String acceptHeader;
    volatile int status = 200;
    volatile String page = "<html><body>Not found</body></html>";
    /**
     * Starts open, with a count of 0, so requests do not wait until hold replaces it.
     */
    private volatile CountDownLatch held = new CountDownLatch(0);
    private HttpServer server;

    LoopbackServer() {
        for (int i = 0; i < body.length; i++) {
            // Fills the body with a byte pattern so that a truncated or shifted copy fails the
            // byte comparison. For example, i = 9 gives 279, stored as 23.
            body[i] = (byte) (i * 31);
        }
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        // A cached pool lets a held request wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    void stop() {
        // Releasing first keeps held handler threads from sitting out their 20-second wait after
        // the server stops.
        release();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void hold() {
        held = new CountDownLatch(1);
    }

    void release() {
        held.countDown();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        requested.countDown();
        try {
            // The timeout bounds the wait even if release is never called. Its result is ignored,
            // so the answer goes out either way.
            held.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean html = exchange.getRequestURI().getPath().endsWith(".html");
        byte[] answer = html ? page.getBytes("UTF-8") : body;
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        try {
            // Only the HTML answer uses the status field; the audio body goes out with 200 and its
            // exact length.
            exchange.sendResponseHeaders(html ? status : 200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        } catch (IOException e) {
            // The client stopped reading: a cancelled download.
        }
        exchange.close();
    }
}

/*
 * Runs a JDK HttpServer on the loopback address where each test adds handlers path by path: fixed
 * bodies, bare error statuses, files read from a folder under the working directory, and a body
 * that stalls half-way. All handlers share this object's request counter and release latch, and
 * stop() opens the latch before shutting the server down.
 */
package com.mivorio.dev603083.app835057;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests: serves a body of a given size and type at a path,
 * an error status, and a body that pauses half-way until it is released.
 */
class TestServer
{
    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    /**
     * One latch serves every pause handler on this server, so counting it down once lets all
     * stalled responses and any later ones run to the end.
     */
    final CountDownLatch release = new CountDownLatch(1);

    TestServer() throws IOException
    {
        // Port 0 lets the system pick a free port, and url() reads back the one it chose.
        this(0);
    }

    TestServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    /** The podcasts' host as the app's track arrays name it, serving the stand-in's files. */
    static TestServer podcastHost() throws IOException
    {
        // The port is fixed, so creating this fails with an IOException while another server holds
        // it.
        TestServer host = new TestServer(38413);
        host.server.createContext("/", exchange -> {
            host.requests.incrementAndGet();
            // The request path is appended to the folder name, e.g. /feed.xml reads
            // stubs/podcast-host/feed.xml; a missing file gets a 404, and the length -1 sends no
            // body.
            java.io.File file = new java.io.File("stubs/podcast-host" + exchange.getRequestURI().getPath());
            if (!file.isFile())
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/wav");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody())
            {
                java.nio.file.Files.copy(file.toPath(), out);
            }
        });
        return host;
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, final String type, final byte[] body)
    {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", type);
            // An empty body gives length 0, which HttpServer takes as a chunked response rather
            // than an empty one; a context path matches every request path that starts with it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        return this;
    }

    TestServer fail(String path, final int status)
    {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        return this;
    }

    /** Sends the first half of the body, then waits for release before the rest. */
    TestServer pause(String path, final byte[] body)
    {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                // With an odd length the first write is the shorter one: 7 bytes go out as 3, then
                // 4 after release. The flush gets the first part to the client before the wait.
                out.write(body, 0, body.length / 2);
                out.flush();
                release.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            catch (InterruptedException | IOException e)
            {
            }
        });
        return this;
    }

    void stop()
    {
        // The latch opens first because stop(0) does not wait for open exchanges, and a handler
        // blocked in await would otherwise never finish.
        release.countDown();
        server.stop(0);
    }
}

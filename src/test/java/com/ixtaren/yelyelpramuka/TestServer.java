/*
 * Runs an in-process HTTP server whose handlers are registered per path and count every request
 * they receive.
 */
package com.ixtaren.yelyelpramuka;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on 127.0.0.1 that the tests start, counting the requests it gets.
 */
final class TestServer implements AutoCloseable {
    final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 binds any free port; url() reads the port that was actually chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    void serve(String path, final int code, final String type, final byte[] body) {
        handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // An empty body is sent with length -1, meaning no body; any other length is sent as a
            // fixed length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    void handle(String path, final HttpHandler handler) {
        server.createContext(path, exchange -> {
            // Counted before the handler runs, so a request whose handler throws still counts.
            // Paths with no context get no handler and are not counted.
            hits.incrementAndGet();
            handler.handle(exchange);
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

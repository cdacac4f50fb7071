/*
 * Starts a loopback HttpServer on a port the system picks (port 0), then reads from it twice
 * through one HTTPStreamDescriptor. Each response echoes the request's method, its X-Test header
 * and its body. The path /fault is answered with status 500 and any other path with 200. The same
 * HeaderInfo is passed to both reads, so each read overwrites the recorded code.
 */
package com.drabenix.xquery.streaming.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.util.CharString;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The http reads web services make: a GET, or a POST of the request body, with the caller's
 * headers; the response body is read also for an error status, whose code is recorded.
 */
class HTTPStreamDescriptorTest {

    @Test
    void getAndPostReadTheResponseBodyWhateverTheStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Trimming drops the trailing space that an empty GET body leaves, so a GET gives "GET
            // h".
            byte[] bytes = body.trim().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fault") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HTTPStreamDescriptor descriptor = new HTTPStreamDescriptor(new CharString(base + "/a"));
            descriptor.addHeader(null, new CharString("X-Test"), new CharString("h"));
            HeaderInfo info = new HeaderInfo();
            assertEquals("GET h", read(descriptor.getStream(null, info, null)));
            assertEquals(200, info.getResponseCode());

            // The descriptor is retargeted rather than rebuilt, so the header added earlier is
            // still sent. Passing a body stream makes this read a POST.
            descriptor.targetDocument(null, new CharString(base + "/fault"));
            InputStream post = new ByteArrayInputStream("<soap/>".getBytes(StandardCharsets.UTF_8));
            assertEquals("POST h <soap/>", read(descriptor.getStream(null, info, post)));
            assertEquals(500, info.getResponseCode());
        }
        finally {
            server.stop(0);
        }
    }

    private static String read(InputStream stream) throws Exception {
        // Closing the stream after the read ends the connection's response.
        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

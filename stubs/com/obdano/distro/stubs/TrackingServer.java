package com.obdano.distro.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the tracking server, which can't be had here: a JDK HttpServer on 127.0.0.1 and a free port
 * that records each heartbeat POSTed to its heartbeat path and answers 200; any other path answers 404, and
 * once stopped it refuses connections.
 */
public class TrackingServer {
    public static final String HEARTBEAT_PATH = "/ajax_heartbeat.php";

    public static final class Heartbeat {
        public final String body;
        public final String userId;
        public final String authToken;
        public final String cookie;

        Heartbeat(String body, String userId, String authToken, String cookie) {
            this.body = body;
            this.userId = userId;
            this.authToken = authToken;
            this.cookie = cookie;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Heartbeat> heartbeats = new LinkedBlockingQueue<>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean heartbeat = "POST".equals(exchange.getRequestMethod())
                && HEARTBEAT_PATH.equals(exchange.getRequestURI().getPath());
            if (heartbeat) {
                heartbeats.add(new Heartbeat(body,
                    exchange.getRequestHeaders().getFirst("X-Obdano-User-Id"),
                    exchange.getRequestHeaders().getFirst("X-Obdano-Auth-Token"),
                    exchange.getRequestHeaders().getFirst("Cookie")));
            }
            byte[] reply = (heartbeat ? "{\"success\":true}" : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(heartbeat ? 200 : 404, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next heartbeat received, waiting up to the given time; null when none came. */
    public Heartbeat next(long timeoutMillis) throws InterruptedException {
        return heartbeats.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}

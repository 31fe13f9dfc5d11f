// Stand-in for the rewarding service's publisher backend (the server PublisherBackendCommunication
// posts JSON to): an HTTP server on 127.0.0.1 that answers ping, conversions and tracking events
// and keeps every request body it was sent.
package com.cybeto.backend;

import com.cybeto.sdk.publisher.PublisherBackendCommunication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInBackend {

    private static final List<String[]> requests = new ArrayList<String[]>();
    private static HttpServer server;

    // starts on an ephemeral port, points the backend address setting at it and returns the address
    public static synchronized String start() throws IOException {
        stop();
        synchronized (requests) {
            requests.clear();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (requests) {
                    requests.add(new String[] {exchange.getRequestURI().getPath(), body});
                }
                byte[] answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        };
        server.createContext("/ping", handler);
        server.createContext("/conversions", handler);
        server.createContext("/events", handler);
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(PublisherBackendCommunication.BACKEND_URL_PROPERTY, address);
        return address;
    }

    // the bodies sent to a path ("/ping", "/conversions", "/events"), oldest first
    public static List<String> received(String path) {
        List<String> res = new ArrayList<String>();
        synchronized (requests) {
            for (String[] request : requests) {
                if (request[0].equals(path)) {
                    res.add(request[1]);
                }
            }
        }
        return res;
    }

    // stops answering; the address setting stays, so the backend is then unreachable
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}

// Stand-in for the station's servers, which cannot be reached here: the Lakeside-Radio site's
// API (now playing and events) and its live stream. Serves what a folder holds, read anew on each
// request: GET /api/nowplaying answers nowplaying.json, GET /api/events answers events.json, and
// GET /live.wav answers an endless live stream made of stream.wav (16-bit PCM), looped.
// Run: java stubs/LakesideStation.java <folder> <port>
package com.zalvaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class LakesideStation {

    private LakesideStation() {
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Station stand-in on http://127.0.0.1:" + args[1] + " serving " + args[0]);
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/nowplaying", exchange -> sendFile(exchange, folder.resolve("nowplaying.json")));
        server.createContext("/api/events", exchange -> sendFile(exchange, folder.resolve("events.json")));
        server.createContext("/live.wav", exchange -> sendStream(exchange, folder.resolve("stream.wav")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        try (exchange) {
            byte[] body;
            try {
                body = Files.readAllBytes(file);
            } catch (NoSuchFileException e) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** Sends the WAV's header with open-ended sizes, then its samples over and over until the listener leaves. */
    private static void sendStream(HttpExchange exchange, Path file) throws IOException {
        try (exchange) {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
            int offset = 12;
            while (wav.getInt(offset) != 0x61746164) { // "data"
                offset += 8 + wav.getInt(offset + 4);
            }
            int dataStart = offset + 8;
            int dataEnd = Math.min(wav.limit(), dataStart + wav.getInt(offset + 4));
            byte[] header = new byte[dataStart];
            wav.get(0, header);
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(offset + 4, -1);

            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            while (dataEnd > dataStart) {
                out.write(wav.array(), dataStart, dataEnd - dataStart);
            }
        } catch (IOException listenerLeft) {
            // The player closed the connection.
        }
    }
}

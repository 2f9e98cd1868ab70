// Stand-in for the app's backend, for running and testing here: an HTTP server on the JDK's
// com.sun.net.httpserver at 127.0.0.1 that answers the app's POST paths from Shop's in-memory
// state (seeded from seed.json) and serves placeholder product photos as solid-colour PNGs.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    /** Length of one game period; tests may change it before start. */
    public static int periodSeconds = 180;

    private static boolean started;
    private static Shop shop;

    private BackendServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start(int port) {
        if (started) {
            return;
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json not found beside BackendServer");
            }
            shop = new Shop(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)),
                    periodSeconds);
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", BackendServer::exchange);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (BindException e) {
            // Another class loader of this JVM (or an earlier run) already serves this port.
            System.err.println("Backend stand-in: port " + port + " is in use, using that server");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Backend stand-in failed to start", e);
        }
        started = true;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        if (args.length > 1) {
            periodSeconds = Integer.parseInt(args[1]);
        }
        start(port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            // The raw target, so that a doubled slash ("//balance") is not read as a host name.
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "")
                    .replaceAll("^/+|/+$", "");
            if (path.startsWith("photo/")) {
                photo(ex, path.substring("photo/".length()));
                return;
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            try {
                JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                reply = shop.handle(path, body, header(ex, "sk"), header(ex, "did")).toString();
            } catch (JSONException e) {
                reply = error("Bad request: " + e.getMessage());
            } catch (RuntimeException e) {
                reply = error("Server error: " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null || value.isEmpty() ? null : value;
    }

    private static String error(String message) {
        try {
            return Shop.fail(message).toString();
        } catch (JSONException e) {
            return "{\"status\":false,\"message\":\"Server error\"}";
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A 96x96 PNG in one colour derived from the file name, e.g. photo/p1.png. */
    private static void photo(HttpExchange ex, String file) throws IOException {
        if (!file.matches("[A-Za-z0-9_-]{1,64}\\.png")) {
            send(ex, 404, "application/json; charset=utf-8",
                    error("No such photo").getBytes(StandardCharsets.UTF_8));
            return;
        }
        int hash = file.hashCode() * 0x9E3779B1;
        hash = (hash ^ hash >>> 15) * 0x85EBCA6B;
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            rgb = rgb << 8 | (48 + ((hash >>> (shift + 8)) & 0xff) * 176 / 256);
        }
        send(ex, 200, "image/png", png(96, 96, rgb));
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                zip.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

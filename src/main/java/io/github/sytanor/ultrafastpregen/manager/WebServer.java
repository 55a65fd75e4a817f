/*
 * Runs a small HTTP/1.1 server that answers one request per connection and then closes it. A
 * single accept thread hands each socket to a pool of up to 24 workers. Each worker parses the
 * request line, headers and a Content-Length body. It then serves a static asset, exchanges a
 * login code for the bearer token, or checks that token before passing the request to the routes.
 * Failures become JSON error responses, and every answer goes out through write() with fixed
 * security headers.
 */
package io.github.sytanor.ultrafastpregen.manager;

import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class WebServer {
    /**
     * Each request or header line may hold at most 8,192 bytes once carriage returns are dropped.
     */
    private static final int MAX_HEADER_LINE = 8192;
    /**
     * Checked before each header read, so 63 headers plus the blank line pass and a 64th header
     * line is rejected.
     */
    private static final int MAX_HEADERS = 64;
    /**
     * 8 << 20 = 8,388,608 bytes, the largest accepted Content-Length.
     */
    private static final int MAX_BODY = 8 << 20;
    /**
     * Sent with every response, static assets and errors included.
     */
    private static final String SECURITY =
        "X-Content-Type-Options: nosniff\r\n"
            + "X-Frame-Options: DENY\r\n"
            + "Referrer-Policy: no-referrer\r\n"
            + "Cache-Control: no-store\r\n"
            + "Content-Security-Policy: default-src 'none'; script-src 'self'; "
            + "style-src 'self'; connect-src 'self'; img-src 'self' data:; "
            + "base-uri 'none'; form-action 'none'; frame-ancestors 'none'\r\n";

    record Request(String method, String path, Map<String, List<String>> fields) {
        /**
         * First value only; query values are parsed before body values, so for a name in both, the
         * query string wins.
         */
        String field(String name) {
            List<String> values = fields.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String name) {
            return fields.getOrDefault(name, List.of());
        }

        /**
         * A missing or non-numeric field throws BadRequest, which serve() turns into a 400 with
         * this message; surrounding spaces are allowed.
         */
        int number(String name) {
            String value = field(name);
            if (value == null) throw new BadRequest("missing " + name);
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException wrong) {
                throw new BadRequest(name + " is not a whole number");
            }
        }
    }

    record Response(int status, String type, byte[] body) {
        static Response json(Object value) {
            return new Response(200, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Wraps the message as a JSON object with a single error field.
         */
        static Response error(int status, String message) {
            return new Response(status, "application/json; charset=utf-8",
                Json.write(Map.of("error", message)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Unchecked, so route code can throw it anywhere; serve() answers it with status 400.
     */
    static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    /**
     * handle answers paths under /api/ and asset answers any other path; null from either yields
     * 404.
     */
    interface Routes {
        Response handle(Request request) throws IOException;

        Response asset(String path) throws IOException;
    }

    private final ManagerConfig config;
    private final Routes routes;
    private final Consumer<String> log;
    private final byte[] expectedHeader;
    private final LoginCodes codes;
    private final ThreadPoolExecutor workers;
    private volatile ServerSocket socket;

    WebServer(ManagerConfig config, Routes routes, LoginCodes codes, Consumer<String> log) {
        this.config = config;
        this.codes = codes;
        this.routes = routes;
        this.log = log;
        // Built once, so each check compares raw bytes against the full "Bearer " header value.
        this.expectedHeader = ("Bearer " + config.token).getBytes(StandardCharsets.UTF_8);
        // No core threads and a SynchronousQueue: a connection goes straight to an idle or new
        // thread, and with 24 busy the next one is refused and closed in accept().
        this.workers = new ThreadPoolExecutor(0, 24, 30, TimeUnit.SECONDS,
            new SynchronousQueue<>(), task -> {
                Thread thread = new Thread(task, "UFP-Manager-Web");
                thread.setDaemon(true);
                return thread;
            });
    }

    void start() throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        try {
            // Backlog of 64 pending connections; on a bind failure the socket is closed before the
            // error is rethrown, and the field is set only after a successful bind.
            listener.bind(new InetSocketAddress(InetAddress.getByName(config.bind),
                config.port), 64);
        } catch (IOException | RuntimeException failure) {
            listener.close();
            throw failure;
        }
        socket = listener;
        // Daemon, so the listener never keeps the JVM alive.
        Thread thread = new Thread(this::accept, "UFP-Manager-Accept");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        // Interrupts workers, which also cuts short any login or token delay in sleep().
        workers.shutdownNow();
    }

    private void accept() {
        // Closing the socket in stop() makes accept throw SocketException, which ends this loop.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    workers.execute(() -> serve(client));
                } catch (RejectedExecutionException full) {
                    client.close();
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException failure) {
                // Other accept errors are logged and the loop goes on to the next connection.
                log.accept("Accepting a connection failed: " + failure);
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            // 20 seconds without data makes a read throw SocketTimeoutException, which drops the
            // connection without a reply.
            client.setSoTimeout(20_000);
            client.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            Response response;
            try {
                response = answer(in);
            } catch (BadRequest wrong) {
                response = Response.error(400, wrong.getMessage());
            } catch (SocketException | SocketTimeoutException lost) {
                throw lost;
            } catch (IOException | RuntimeException failure) {
                log.accept("A request failed: " + failure);
                // Any other failure is logged and reported as 500 with the exception text.
                response = Response.error(500, failure.toString());
            }
            write(out, response);
        } catch (IOException ignored) {
        }
    }

    private Response answer(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) throw new BadRequest("empty request");
        // Splits on single spaces, so a target containing a space or a line with doubled spaces is
        // rejected.
        String[] parts = requestLine.split(" ");
        if (parts.length != 3) throw new BadRequest("bad request line");
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; ; i++) {
            if (i >= MAX_HEADERS) throw new BadRequest("too many headers");
            String line = readLine(in);
            // A blank line ends the headers, and so does end of stream.
            if (line == null || line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are lowercased so lookups ignore case; a repeated header keeps its last
                // value, and a line with nothing before the colon is ignored.
                headers.put(line.substring(0, colon).trim()
                    .toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        // Read for every request before routing, so the body is consumed even when unused.
        byte[] body = readBody(in, headers);
        String target = parts[1];
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        if (!path.startsWith("/api/")) {
            // Static assets accept only GET and HEAD.
            if (!parts[0].equals("GET") && !parts[0].equals("HEAD")) {
                return Response.error(405, "not allowed");
            }
            Response asset = routes.asset(path);
            return asset != null ? asset : Response.error(404, "not found");
        }
        Map<String, List<String>> fields = new HashMap<>();
        if (path.equals("/api/login")) {
            if (!parts[0].equals("POST")) return Response.error(405, "use POST");
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
            List<String> code = fields.get("code");
            // parseForm always stores at least one value per name, so the list is never empty
            // here.
            if (code != null && codes.use(code.get(0))) {
                // A correct code is exchanged for the token that every other /api/ request must
                // send.
                return Response.json(Map.of("token", config.token));
            }
            // Slows down guessing of login codes.
            sleep(1000);
            return Response.error(401, "wrong code");
        }
        if (!authorized(headers.get("authorization"))) {
            // Shorter delay for a wrong token; each delay holds a worker thread for its whole
            // length.
            sleep(250);
            return Response.error(401, "wrong token");
        }
        // Login returns above, so its code is read from the body only.
        if (query >= 0) parseForm(target.substring(query + 1), fields);
        if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), fields);
        Response response = routes.handle(new Request(parts[0], path, fields));
        return response != null ? response : Response.error(404, "not found");
    }

    // Constant-time comparison against the expected bearer header.
    private boolean authorized(String header) {
        // The whole header must match exactly, including the case of "Bearer" and its single
        // space.
        return header != null && MessageDigest.isEqual(expectedHeader,
            header.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers)
            throws IOException {
        String length = headers.get("content-length");
        if (length == null) return new byte[0];
        int size;
        try {
            size = Integer.parseInt(length.trim());
        } catch (NumberFormatException wrong) {
            throw new BadRequest("bad length");
        }
        // A negative length or one above MAX_BODY is rejected before any body byte is read.
        if (size < 0 || size > MAX_BODY) throw new BadRequest("too large");
        // Returns fewer bytes if the stream ends early; a short body raises no error.
        return in.readNBytes(size);
    }

    private static void parseForm(String form, Map<String, List<String>> fields) {
        // Pairs without = get an empty value, and the empty pairs from && or a trailing & are
        // skipped.
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                // URLDecoder turns + into a space and %XX escapes into UTF-8 text; a malformed
                // escape throws IllegalArgumentException, answered as 400.
                fields.computeIfAbsent(
                    URLDecoder.decode(key, StandardCharsets.UTF_8),
                    unused -> new ArrayList<>()).add(
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException wrong) {
                throw new BadRequest("bad form");
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int next = in.read();
            // Returns null only when nothing was read, so a last line without a newline is still
            // returned.
            if (next < 0) return line.size() == 0 ? null
                : line.toString(StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps each byte to exactly one char.
            if (next == '\n') return line.toString(StandardCharsets.ISO_8859_1);
            // Every carriage return is dropped, not only the one before the newline.
            if (next == '\r') continue;
            line.write(next);
            // Checked after each byte, so the limit trips at the 8,193rd byte.
            if (line.size() > MAX_HEADER_LINE) throw new BadRequest("line too long");
        }
    }

    private static void write(OutputStream out, Response response) throws IOException {
        // The reason phrase is only "OK" below 400 and "Error" from 400 up, so a 202 "busy" goes
        // out as "202 OK".
        String head = "HTTP/1.1 " + response.status() + " "
            + (response.status() < 400 ? "OK" : "Error") + "\r\n"
            + "Content-Type: " + response.type() + "\r\n"
            + "Content-Length: " + response.body().length + "\r\n"
            + SECURITY + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body());
        out.flush();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see the shutdown.
            Thread.currentThread().interrupt();
        }
    }
}

// Stand-in for the signage player's API server (the Android player's server can't be had here),
// for running and testing the app on this machine. It serves a folder:
//   <folder>/player.html        the page returned by get-player and get-player-static
//   <folder>/N.<ext>            media file with id N (e.g. 2.mp4)
//   <folder>/N-audio.<ext>      optional separate audio for media file N (e.g. 2-audio.m4a)
// Usage: java stubhost.StubApiServer <folder> <port>   (binds 127.0.0.1 only, serves until killed)
// Any path prefix works as the base URL (e.g. http://127.0.0.1:<port>/v1): routes match on the last segment(s).
package stubhost;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one folder over HTTP; every request runs through handle on a cached thread pool, which
 * picks a route from the method and the end of the path and closes the exchange whatever happens.
 */
public final class StubApiServer {
    private final File folder;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Volatile because pool threads write it while handling get-player and another thread may read
     * it through getLastDeviceId.
     */
    private volatile String lastDeviceId;

    private StubApiServer(File folder, int port) throws IOException {
        this.folder = folder;
        // Port 0 lets the system choose a free port, which getPort then reports; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // The executor must be set before start; with a cached pool, requests are handled
        // concurrently.
        server.setExecutor(pool);
        server.start();
    }

    /** Starts serving {@code folder} on 127.0.0.1:{@code port} (0 = any free port). */
    public static StubApiServer start(File folder, int port) throws IOException {
        return new StubApiServer(folder, port);
    }

    /**
     * Reads the port actually bound, so after starting with port 0 it gives the chosen one.
     */
    public int getPort() { return server.getAddress().getPort(); }

    /**
     * stop(0) does not wait for open exchanges, and shutdownNow interrupts pool threads still
     * serving.
     */
    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** The device id of the last get-player request. */
    public String getLastDeviceId() { return lastDeviceId; }

    public static void main(String[] args) throws IOException {
        // A wrong argument count exits with status 2; a port that is not a number throws from
        // parseInt.
        if (args.length != 2) {
            System.err.println("usage: java stubhost.StubApiServer <folder> <port>");
            System.exit(2);
        }
        StubApiServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("stub server: serving " + new File(args[0]).getAbsolutePath()
                + " on http://127.0.0.1:" + s.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The raw path keeps percent escapes, so a file name is decoded exactly once, in the
            // files branch.
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            // HEAD is treated as GET here; send and sendFile then send headers only.
            boolean get = method.equals("GET") || method.equals("HEAD"), post = method.equals("POST");
            // The last "/files/" segment wins: "/v1/files/2.mp4" gives index 3 and the name
            // "2.mp4".
            int files = path.lastIndexOf("/files/");
            if (post && path.endsWith("/get-player")) {
                String body = readBody(ex);
                // A body that is not a JSON object throws in field; the catch below only logs it.
                lastDeviceId = field(body, "deviceId");
                log(ex, "deviceId=" + lastDeviceId);
                // When null, playerPage has already answered 404, so nothing more is sent.
                File page = playerPage(ex);
                if (page != null) sendJson(ex, 200, "{\"html\":" + quote(Files.readString(page.toPath())) + "}");
            } else if (post && path.endsWith("/get-media-file-urls")) {
                String body = readBody(ex), id = field(body, "fileId");
                log(ex, "fileId=" + id + " deviceId=" + field(body, "deviceId"));
                // The route's prefix, e.g. "/v1" from "/v1/get-media-file-urls", so the URLs
                // returned come back to the files branch under the same prefix.
                String base = path.substring(0, path.length() - "/get-media-file-urls".length());
                String host = ex.getRequestHeaders().getFirst("Host");
                // Uses the Host header so the client can reach the URLs by the name it used,
                // falling back to loopback and the bound port.
                String prefix = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + base + "/files/";
                // fileId "2" finds 2.mp4 and 2-audio.m4a; findFile matches the whole stem, so "2"
                // never picks 2-audio.m4a.
                File media = id == null ? null : findFile(id), audio = id == null ? null : findFile(id + "-audio");
                // Media that is missing gives 404 even when its audio file exists.
                if (media == null) { sendJson(ex, 404, "{\"error\":" + quote("no media file with id " + id) + "}"); return; }
                String json = "{\"url\":" + quote(prefix + encode(media.getName()));
                if (audio != null) json += ",\"audioUrl\":" + quote(prefix + encode(audio.getName()));
                sendJson(ex, 200, json + "}");
            } else if (get && path.endsWith("/get-player-static")) {
                log(ex, "");
                File page = playerPage(ex);
                if (page != null) send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
            } else if (get && files >= 0) {
                String range = ex.getRequestHeaders().getFirst("Range");
                log(ex, range != null ? "Range: " + range : "");
                String name = URLDecoder.decode(path.substring(files + "/files/".length()), StandardCharsets.UTF_8);
                File f = new File(folder, name);
                // Names with separators or ".." are refused, so only files directly inside the
                // folder are served.
                if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !f.isFile()) {
                    sendJson(ex, 404, "{\"error\":\"file not found\"}");
                } else {
                    sendFile(ex, f, range);
                }
            } else {
                log(ex, "(no such route)");
                sendJson(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            // If the headers were already sent, the status can no longer change; the error is only
            // logged.
            System.out.println("stub server: error: " + e);
        } finally {
            ex.close();
        }
    }

    /** {@code <folder>/player.html}, or null after answering 404 if it is missing. */
    private File playerPage(HttpExchange ex) throws IOException {
        File page = new File(folder, "player.html");
        if (page.isFile()) return page;
        sendJson(ex, 404, "{\"error\":\"player.html not found\"}");
        return null;
    }

    /** The file whose name without extension is exactly {@code stem} (e.g. "2" -> 2.mp4), or null. */
    private File findFile(String stem) {
        // listFiles gives null when the folder is not a readable directory.
        File[] all = folder.listFiles(File::isFile);
        if (all == null || stem.contains("/") || stem.contains("..")) return null;
        // Sorting makes the choice fixed when one stem has several extensions: 2.mkv sorts before
        // 2.mp4 and wins.
        Arrays.sort(all);
        for (File f : all) {
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            // dot > 0 skips names that begin with a dot; lastIndexOf makes the stem of "2.tar.gz"
            // be "2.tar".
            if (dot > 0 && n.substring(0, dot).equals(stem)) return f;
        }
        return null;
    }

    /**
     * Matches a single range only; "bytes=0-1,5-6" does not match and gets the whole file with
     * 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private void sendFile(HttpExchange ex, File f, String range) throws IOException {
        long total = f.length(), start = 0, end = total - 1;
        int code = 200;
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // "bytes=-" with both numbers empty is ignored and the whole file is sent.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {            // suffix range: last N bytes
                // Total 1000 and "bytes=-100" give start 900, end 999; a suffix longer than the
                // file starts at 0.
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                // The end is clamped to the last byte: "bytes=500-5000" on 1000 bytes serves
                // 500-999.
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            // "bytes=1000-" on a 1000-byte file, or any range on an empty file, ends here with
            // 416.
            if (start >= total || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                sendJson(ex, 416, "{\"error\":\"range not satisfiable\"}");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        // Without a range, start 0 and end total-1 give the full length; an empty file gives 0.
        long length = end - start + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = Files.probeContentType(f.toPath());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            // -1 sends no body; Content-Length is set by hand so HEAD still reports the size.
            ex.sendResponseHeaders(code, -1);
            return;
        }
        // For HttpExchange, 0 means a chunked body of any length, so an empty body is sent as -1.
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            for (long left = length; left > 0; ) {
                // Reads no more than what is left; EOF stops the loop if the file shrank
                // meanwhile.
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static void log(HttpExchange ex, String extra) {
        System.out.println("stub server: " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (extra.isEmpty() ? "" : " " + extra));
    }

    /** Value of a top-level field of a JSON object, or null. */
    private static String field(String json, String key) {
        // Invalid JSON or a non-object body throws; a number value comes back as its text, and a
        // nested object or array throws in getAsString.
        JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** JSON string literal for {@code s}. */
    private static String quote(String s) {
        // Gson escapes quotes and backslashes and, by default, HTML characters such as "<" as
        // unicode escapes, which is still a valid JSON string.
        return new Gson().toJson(s);
    }

    private static String encode(String name) {
        // URLEncoder writes a space as "+", so it is turned into "%20" for a path; URLDecoder
        // reads both back as a space.
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

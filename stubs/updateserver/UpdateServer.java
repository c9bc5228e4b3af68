// Stand-in for the update server the app asks for new builds, which can't be had here: a small
// HTTP server on 127.0.0.1 that answers from a folder of releases, laid out as
// <folder>/<clientKey>/<build number>/ with one .apk and a release.properties (content,
// webVersion, isForce, openWeb; UTF-8). A GET with clientKey gets the newest build above its
// buildVersion, with the .apk's address, MD5 and length; any other GET gets that file of the folder.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UpdateServer {
    private final File folder;
    private final HttpServer server;

    /**
     * Starts serving the folder on 127.0.0.1; port 0 takes a free one.
     */
    public UpdateServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (query.containsKey("clientKey")) {
            String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            send(exchange, 200, check(query, address).getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
        } else {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (file.isFile() && file.toPath().startsWith(folder.toPath())) {
                send(exchange, 200, Files.readAllBytes(file.toPath()), "application/vnd.android.package-archive");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        }
    }

    /**
     * The answer to an update check: status 0, with content only when a newer build is there.
     */
    private String check(Map<String, String> query, String address) throws IOException {
        String clientKey = query.get("clientKey");
        long current = parseBuild(query.get("buildVersion"));
        File newest = null;
        File[] builds = new File(folder, clientKey).listFiles(File::isDirectory);
        for (File build : builds == null ? new File[0] : builds) {
            long number = parseBuild(build.getName());
            if (number > current && apkOf(build) != null && (newest == null || number > parseBuild(newest.getName()))) {
                newest = build;
            }
        }
        if (newest == null) {
            return "{\"status\":0}";
        }
        File apk = apkOf(newest);
        Properties release = new Properties();
        File info = new File(newest, "release.properties");
        if (info.isFile()) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(info.toPath()), StandardCharsets.UTF_8)) {
                release.load(reader);
            }
        }
        return "{\"status\":0,\"content\":{"
                + "\"content\":" + quote(release.getProperty("content", "")) + ","
                + "\"fileUrl\":" + quote(address + clientKey + "/" + newest.getName() + "/" + apk.getName()) + ","
                + "\"isForce\":" + Boolean.parseBoolean(release.getProperty("isForce")) + ","
                + "\"version\":" + quote(newest.getName()) + ","
                + "\"webVersion\":" + quote(release.getProperty("webVersion", newest.getName())) + ","
                + "\"openWeb\":" + Boolean.parseBoolean(release.getProperty("openWeb")) + ","
                + "\"fileMd5\":" + quote(md5(Files.readAllBytes(apk.toPath()))) + "}}";
    }

    private static File apkOf(File build) {
        File[] apks = build.listFiles((dir, name) -> name.endsWith(".apk"));
        return apks == null || apks.length == 0 ? null : apks[0];
    }

    private static long parseBuild(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.append('"').toString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Usage: UpdateServer <releases folder> <port>
     */
    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("update server on http://127.0.0.1:" + server.getPort() + "/ serving " + args[0]);
    }
}

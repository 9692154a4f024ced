/*
 * Stand-in for the DLE server, which can't be had here: a small working replacement on this
 * machine's loopback, built on the JDK's own HTTP server.
 * - GET /setup/install.brick?WEB:Action=version answers {"appVersion":"N"}: the version given at
 *   the start, else the newest modification time (in seconds) of the web folder's files, so a
 *   newer web app is a newer version.
 * - GET /setup/install.brick?WEB:Action=download answers the web folder, zipped as it is now.
 * - Started with a token, it answers 401 to install requests whose query lacks token=<that token>.
 * - Any other path is an upload: a JSON body is stored as a file in the output folder and
 *   answered 200; any other body gets 400.
 */
package dleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DLEServer {

    private final HttpServer server;
    private final Path webFolder;
    private final Path outputFolder;
    private final String token;
    private final String version;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int uploads;

    /** Port 0 takes a free port; token and version may be null. */
    public DLEServer(int port, File webFolder, File outputFolder, String token, String version) throws IOException {
        this.webFolder = webFolder.toPath();
        this.outputFolder = outputFolder.toPath();
        this.token = token;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request seen, as "METHOD path?query". */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            if (path.equals("/setup/install.brick")) {
                install(exchange, query == null ? "" : query);
            } else {
                upload(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void install(HttpExchange exchange, String query) throws IOException {
        List<String> params = new ArrayList<>();
        for (String param : query.split("&")) {
            params.add(URLDecoder.decode(param, StandardCharsets.UTF_8));
        }
        if (token != null && !params.contains("token=" + token)) {
            send(exchange, 401, "text/plain", "not authorized".getBytes(StandardCharsets.UTF_8));
        } else if (params.contains("WEB:Action=version")) {
            String answer = "{\"appVersion\":\"" + currentVersion() + "\"}";
            send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } else if (params.contains("WEB:Action=download")) {
            send(exchange, 200, "application/zip", zipWebFolder());
        } else {
            send(exchange, 404, "text/plain", "unknown action".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        if (!isJson(text)) {
            send(exchange, 400, "text/plain", "not JSON".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.createDirectories(outputFolder);
        synchronized (this) {
            uploads++;
            Files.write(outputFolder.resolve("upload-" + uploads + ".json"), body);
        }
        send(exchange, 200, "text/plain", "stored".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isJson(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            return (value instanceof JSONObject || value instanceof JSONArray) && !tokener.more();
        } catch (JSONException e) {
            return false;
        }
    }

    private String currentVersion() throws IOException {
        if (version != null) {
            return version;
        }
        long newest = 0;
        try (Stream<Path> files = Files.walk(webFolder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis() / 1000);
            }
        }
        return Long.toString(newest);
    }

    private byte[] zipWebFolder() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(webFolder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    zip.putNextEntry(new ZipEntry(webFolder.relativize(file).toString().replace(File.separatorChar, '/')));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

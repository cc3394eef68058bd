// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the school backend server: a small HTTP server on loopback that answers the app's
 * requests ("m=<module>&a=<action>" plus the common params, GET or form POST) with JSON
 * {errcode, errmsg, data}. Its state is loaded from backend-data.json beside this file and kept
 * in memory for the run; every reply is computed from the request and that state.
 */
public final class BackendServer {
    /** The port the app's assets/newwhistle_config.json points at (a run may set backend.port). */
    public static final int DEFAULT_PORT = Integer.getInteger("backend.port", 18080);
    static final String PATH = "/whistlenew/index.php";

    JsonObject state;
    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> pages = new HashMap<>();
    /** The data files beside this class: the shared one, then those a module's routes add. */
    /** The uploaded files of the run, by their path under /files/. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> dataFiles = new ArrayList<>(Collections.singletonList("backend-data.json"));

    /** One route: computes the reply data from the request, or throws Failure. */
    interface Route {
        JsonElement handle(Request request) throws Failure;
    }

    /** A refused request: its code and message become errcode and errmsg. */
    static final class Failure extends Exception {
        final int code;
        final JsonElement data;

        Failure(int code, String message) {
            this(code, message, null);
        }

        Failure(int code, String message, JsonElement data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /** The request's params, from the query and a form body. */
    static final class Request {
        final Map<String, String> params;
        final Map<String, String> query;
        final String path;

        Request(String path, Map<String, String> params, Map<String, String> query) {
            this.path = path;
            this.params = params;
            this.query = query;
        }

        String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        String require(String key) throws Failure {
            String value = params.get(key);
            if (value == null || value.isEmpty()) {
                throw new Failure(1, "缺少参数 " + key);
            }
            return value;
        }

        /** A password, which is taken from the form body only. */
        String secret(String key) throws Failure {
            if (query.containsKey(key)) {
                throw new Failure(1, "密码不能放在网址中 " + key);
            }
            return require(key);
        }
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        Routes.register(this);
        reset();
    }

    /** Starts a server on the port (0 for a free one) with a fresh copy of the data file. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    /** Drops every change of the run: the state is the data file's again. */
    public void reset() throws IOException {
        JsonObject fresh = new JsonObject();
        for (String file : dataFiles) {
            try (InputStream in = BackendServer.class.getResourceAsStream(file)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    fresh.add(entry.getKey(), entry.getValue());
                }
            }
        }
        synchronized (this) {
            state = fresh;
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** This server's base URL, http://127.0.0.1:port. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a module's data file, whose top-level keys join the state. */
    void data(String file) {
        dataFiles.add(file);
    }

    /**
     * A route at the paths under its own (an app's card_url, a web page), whose data is the whole
     * reply: a JSON object, or the HTML of a page made by html.
     */
    void page(String path, Route route) {
        pages.put(path, route);
    }

    void route(String module, String action, Route route) {
        routes.put(module + "/" + action, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/upload")) {
            upload(exchange);
            return;
        }
        if (path.startsWith("/files/")) {
            download(exchange, path.substring("/files/".length()));
            return;
        }
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        // a form field of the same name takes the parameter's place; the query's own stays here
        Map<String, String> query = new HashMap<>(params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        JsonObject reply = new JsonObject();
        Route route = routes.get(params.get("m") + "/" + params.get("a"));
        Route page = path.lastIndexOf('/') > 0 ? pages.get(path.substring(0, path.lastIndexOf('/') + 1)) : null;
        if (page != null) {
            try {
                JsonElement answer;
                synchronized (this) {
                    answer = page.handle(new Request(path, params, query));
                }
                if (answer.isJsonPrimitive()) {
                    send(exchange, "text/html; charset=utf-8", answer.getAsString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                reply = answer.getAsJsonObject();
            } catch (Failure failure) {
                reply.addProperty("errcode", failure.code);
                reply.addProperty("errmsg", failure.getMessage());
            }
        } else if (route == null) {
            reply.addProperty("errcode", 1);
            reply.addProperty("errmsg", "no route " + params.get("m") + "/" + params.get("a"));
        } else {
            try {
                JsonElement data;
                synchronized (this) {
                    data = route.handle(new Request(exchange.getRequestURI().getPath(), params, query));
                }
                reply.addProperty("errcode", 0);
                reply.addProperty("errmsg", "ok");
                reply.add("data", data);
            } catch (Failure failure) {
                reply.addProperty("errcode", failure.code);
                reply.addProperty("errmsg", failure.getMessage());
                if (failure.data != null) {
                    reply.add("data", failure.data);
                }
            }
        }
        send(exchange, "application/json; charset=utf-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** A plain HTML page of the lines, the first also its title: what a page route answers with. */
    static JsonPrimitive html(String... lines) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(lines[0]).append("</title></head><body>");
        for (String line : lines) {
            page.append("<p>").append(line).append("</p>");
        }
        return new JsonPrimitive(page.append("</body></html>").toString());
    }

    /**
     * Keeps each file of a multipart upload for the run and answers where it can be fetched:
     * {"file_url": full URL, "uri": the path under url_download}.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        JsonObject reply = new JsonObject();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b >= 0) {
            String boundaryName = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
            byte[] boundary = ("--" + boundaryName).getBytes(StandardCharsets.ISO_8859_1);
            for (int start = indexOf(body, boundary, 0); start >= 0; ) {
                int next = indexOf(body, boundary, start + boundary.length);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int f = headers.indexOf("filename=\"");
                if (f >= 0) {
                    String name = headers.substring(f + 10, headers.indexOf('"', f + 10));
                    String folder = files.size() + "/";
                    String uri = folder + name;
                    byte[] content = new byte[next - 2 - (headersEnd + 4)];
                    System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                    files.put(uri, content);
                    reply.addProperty("uri", uri);
                    reply.addProperty("file_url", url() + "/files/" + folder
                            + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                }
                start = next;
            }
        }
        send(exchange, "application/json; charset=utf-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange, String uri) throws IOException {
        byte[] content = file(URLDecoder.decode(uri, "UTF-8"));
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(content);
        }
    }

    /** The file served under /files/: an upload of the run, or one of the files/ beside this class. */
    byte[] file(String uri) throws IOException {
        if (files.containsKey(uri)) {
            return files.get(uri);
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("files/" + uri)) {
            return in == null ? null : readAll(in);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
    }

    /** The whole state of the run, as the routes see and change it. */
    public synchronized JsonObject state() {
        return state;
    }

    /** The stored record of the user with this student number, as the routes see it. */
    public synchronized JsonObject user(String studentNumber) {
        return find("users", "student_number", studentNumber);
    }

    JsonArray array(String name) {
        return state.getAsJsonArray(name);
    }

    /** The first object in the named array whose field has the value, or null. */
    JsonObject find(String array, String field, String value) {
        for (JsonElement element : array(array)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(field) && value.equals(object.get(field).getAsString())) {
                return object;
            }
        }
        return null;
    }
}

package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stub server: stands in for the app's servers (web API, keystore, alerts, UGC upload, weather data, tiles, config and
 * content hosts), which cannot be had here. One small HTTP server on this machine's loopback, port {@link #PORT}; the
 * app's host settings point at it. It answers from its data folder, stubs/data (system property "stub.data"):
 * any file there is served at its own path, and each area's endpoints, in classes beside this one, answer from that
 * data and from what they are told.
 *
 * Signed requests carry the query parameters key, ts and sig, where sig is the lowercase hex HMAC-SHA256 of
 * key + ":" + ts under the key's secret. Keys are the ones in keys.json and the ones this server issues.
 */
public final class StubServer {
    public static final int PORT = 18080;

    private static StubServer running;

    public final File data;
    private final HttpServer http;
    private final Gson gson = new Gson();
    /** Every key that signs requests, with its secret; a withdrawn key is removed. */
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** The parent (keystore) keys with their open secrets, which trade for new keys. */
    final Map<String, String> parents = new ConcurrentHashMap<>();

    public interface Endpoint {
        void handle(HttpExchange exchange) throws Exception;
    }

    private StubServer(File data) throws IOException {
        this.data = data;
        JsonObject keys = readJson("keys.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : keys.getAsJsonObject("parents").entrySet()) {
            parents.put(e.getKey(), e.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> e : keys.getAsJsonObject("keys").entrySet()) {
            secrets.put(e.getKey(), e.getValue().getAsString());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        on("/", this::serveFile);
    }

    /** Starts the server once per process and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            StubServer server = new StubServer(new File(System.getProperty("stub.data", "stubs/data")));
            // each area's endpoints
            VelocityEndpoints.register(server);
            AlertsEndpoints.register(server);
            ContentEndpoints.register(server);
            WebApiEndpoints.register(server);
            server.http.start();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start();
        System.out.println("Stub server at http://localhost:" + PORT + "/ serving " + server.data.getAbsolutePath());
    }

    /** Answers requests whose path starts with prefix (the longest matching prefix wins). */
    public void on(String prefix, Endpoint endpoint) {
        http.createContext(prefix, exchange -> {
            try {
                endpoint.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(data, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String etag = "\"" + Long.toHexString(file.length()) + "-" + Long.toHexString(file.lastModified()) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            reply(exchange, 304, null, null);
            return;
        }
        String type = Files.probeContentType(file.toPath());
        reply(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    // region requests and replies

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static JsonElement jsonBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void json(HttpExchange exchange, int status, Object value) throws IOException {
        String text = value instanceof JsonElement ? value.toString() : gson.toJson(value);
        reply(exchange, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a JSON file of the data folder. */
    public JsonElement readJson(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(data, path).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** {product: {"meta": meta (when given), "data": data}}, the shape of the servers' answers. */
    public static JsonObject wrap(String product, JsonElement data, JsonObject meta) {
        JsonObject inner = new JsonObject();
        if (meta != null) {
            inner.add("meta", meta);
        }
        inner.add("data", data);
        JsonObject answer = new JsonObject();
        answer.add(product, inner);
        return answer;
    }

    /** A time as the servers write it, yyyy-MM-ddTHH:mm:ssZ. */
    public static String utc(Date date) {
        return utcFormat().format(date);
    }

    /** A time written as utc() writes it; null when the text is not one. */
    public static Date parseUtc(String text) {
        try {
            return utcFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The entry of places (objects with "lat" and "lon") nearest to the point. */
    public static JsonObject nearest(JsonArray places, double lat, double lon) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            double dLat = place.get("lat").getAsDouble() - lat;
            double dLon = (place.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    // endregion

    // region keys

    /**
     * True when the request carries a known key and its right signature; otherwise answers 401 with
     * {"code":"invalid_key","key":...} and returns false.
     */
    public boolean signed(HttpExchange exchange) throws IOException {
        return signed(exchange, secrets);
    }

    /** As signed(exchange), for the given keys with their secrets. */
    public boolean signed(HttpExchange exchange, Map<String, String> keys) throws IOException {
        Map<String, String> params = query(exchange);
        String key = params.get("key");
        String secret = key != null ? keys.get(key) : null;
        if (secret != null && sign(secret, key + ":" + params.get("ts")).equals(params.get("sig"))) {
            return true;
        }
        invalidKey(exchange, key);
        return false;
    }

    /** Answers 401 with {"code":"invalid_key","key":...}. */
    public void invalidKey(HttpExchange exchange, String key) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", "invalid_key");
        error.addProperty("key", key);
        json(exchange, 401, error);
    }

    /**
     * Answers the key exchange, a POST of {"open_shared_key_secret":...} for the parent key: {"key":..,"secret":..}
     * (issueKey), or the invalid-key answer.
     */
    public void sharedKey(HttpExchange exchange, String parentKey) throws IOException {
        JsonElement secret = jsonBody(exchange).getAsJsonObject().get("open_shared_key_secret");
        String[] issued = issueKey(parentKey, secret != null ? secret.getAsString() : null);
        if (issued == null) {
            invalidKey(exchange, parentKey);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("key", issued[0]);
        answer.addProperty("secret", issued[1]);
        json(exchange, 200, answer);
    }

    /** Trades a parent key and its open secret for a new key and secret; null when they don't match. */
    public String[] issueKey(String parentKey, String openSecret) {
        if (parentKey == null || openSecret == null || !openSecret.equals(parents.get(parentKey))) {
            return null;
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        secrets.put(key, secret);
        return new String[]{key, secret};
    }

    /** The secret of a key, or null when the key is unknown or withdrawn. */
    public String secretOf(String key) {
        return secrets.get(key);
    }

    /** Withdraws a key: requests signed with it get the invalid-key answer from now on. */
    public void withdraw(String key) {
        secrets.remove(key);
    }

    public static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}

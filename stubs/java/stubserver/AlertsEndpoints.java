package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the forecast SDK's alerts server (com.sybemex.forecastsdk ServerApi and LocationUtils): devices
 * register, are activated, hand in their push token and access key, ping, and keep their alert locations, each with a
 * subscription profile over the alert types of alerts/alert_types.json. All kept in memory; every request signed.
 */
final class AlertsEndpoints {
    private static final String PREFIX = "/alerts/devices";
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        String key;
        String token;
        boolean active;
        long lastPing;
        final Map<String, JsonObject> locations = new LinkedHashMap<>();
        /** location id -> alert type id -> subscribed */
        final Map<String, Map<String, Boolean>> subscriptions = new LinkedHashMap<>();
    }

    private AlertsEndpoints() {
    }

    static void register(StubServer server) {
        server.on(PREFIX, exchange -> {
            if (!server.signed(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            String rest = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String[] parts = rest.isEmpty() || rest.equals("/") ? new String[0] : rest.substring(1).split("/");
            if (parts.length == 0) {
                if ("POST".equals(method)) {
                    Device device = new Device();
                    device.key = StubServer.query(exchange).get("key");
                    device.token = string(StubServer.jsonBody(exchange).getAsJsonObject(), "device_token");
                    devices.put(device.id, device);
                    server.json(exchange, 200, describe(device));
                } else {
                    StubServer.reply(exchange, 405, null, null);
                }
                return;
            }
            Device device = devices.get(parts[0]);
            if (device == null) {
                notFound(server, exchange, "unknown_device");
                return;
            }
            synchronized (device) {
                device(server, exchange, device, method, parts);
            }
        });
    }

    private static void device(StubServer server, HttpExchange exchange, Device device, String method, String[] parts) throws IOException {
        String what = parts.length > 1 ? parts[1] : "";
        if (parts.length == 2 && "POST".equals(method) && what.equals("activate")) {
            device.active = true;
        } else if (parts.length == 2 && "PUT".equals(method) && what.equals("token")) {
            device.token = string(StubServer.jsonBody(exchange).getAsJsonObject(), "device_token");
        } else if (parts.length == 2 && "PUT".equals(method) && what.equals("key")) {
            // the device signs with its new key from now on, and says so signed with it
            String key = string(StubServer.jsonBody(exchange).getAsJsonObject(), "access_key");
            if (key == null || !key.equals(StubServer.query(exchange).get("key"))) {
                StubServer.reply(exchange, 400, null, null);
                return;
            }
            device.key = key;
        } else if (parts.length == 2 && "POST".equals(method) && what.equals("ping")) {
            device.lastPing = System.currentTimeMillis() / 1000;
        } else if (what.equals("locations")) {
            locations(server, exchange, device, method, parts);
            return;
        } else {
            StubServer.reply(exchange, 404, null, null);
            return;
        }
        server.json(exchange, 200, describe(device));
    }

    private static void locations(StubServer server, HttpExchange exchange, Device device, String method, String[] parts) throws IOException {
        if (parts.length == 2) {
            if ("POST".equals(method)) {
                JsonObject location = place(StubServer.jsonBody(exchange).getAsJsonObject(), UUID.randomUUID().toString());
                device.locations.put(location.get("location_id").getAsString(), location);
                Map<String, Boolean> profile = new LinkedHashMap<>();
                for (JsonElement type : server.readJson("alerts/alert_types.json").getAsJsonArray()) {
                    profile.put(type.getAsJsonObject().get("alert_type_id").getAsString(), type.getAsJsonObject().get("subscribed").getAsBoolean());
                }
                device.subscriptions.put(location.get("location_id").getAsString(), profile);
                server.json(exchange, 200, list(location));
            } else if ("GET".equals(method)) {
                server.json(exchange, 200, list(device.locations.values().toArray(new JsonObject[0])));
            } else {
                StubServer.reply(exchange, 405, null, null);
            }
            return;
        }
        String id = parts[2];
        if (!device.locations.containsKey(id)) {
            notFound(server, exchange, "unknown_location");
            return;
        }
        if (parts.length == 3 && "PUT".equals(method)) {
            JsonObject location = place(StubServer.jsonBody(exchange).getAsJsonObject(), id);
            device.locations.put(id, location);
            server.json(exchange, 200, list(location));
        } else if (parts.length == 3 && "DELETE".equals(method)) {
            device.locations.remove(id);
            device.subscriptions.remove(id);
            server.json(exchange, 200, list());
        } else if (parts.length == 4 && parts[3].equals("subscriptions") && ("GET".equals(method) || "PUT".equals(method))) {
            Map<String, Boolean> profile = device.subscriptions.get(id);
            if ("PUT".equals(method)) {
                for (JsonElement sub : StubServer.jsonBody(exchange).getAsJsonObject().getAsJsonArray("subscriptions")) {
                    String type = string(sub.getAsJsonObject(), "alert_type_id");
                    if (profile.containsKey(type)) {
                        profile.put(type, sub.getAsJsonObject().get("is_subscribed").getAsBoolean());
                    }
                }
            }
            JsonArray subscriptions = new JsonArray();
            for (JsonElement type : server.readJson("alerts/alert_types.json").getAsJsonArray()) {
                JsonObject sub = type.getAsJsonObject().deepCopy();
                sub.remove("subscribed");
                sub.addProperty("is_subscribed", profile.get(sub.get("alert_type_id").getAsString()));
                subscriptions.add(sub);
            }
            JsonObject answer = new JsonObject();
            answer.add("subscription_profile", new JsonObject());
            answer.getAsJsonObject("subscription_profile").add("subscriptions", subscriptions);
            server.json(exchange, 200, answer);
        } else {
            StubServer.reply(exchange, 404, null, null);
        }
    }

    private static JsonObject place(JsonObject body, String id) {
        JsonObject location = new JsonObject();
        location.addProperty("location_id", id);
        location.addProperty("latitude", body.get("latitude").getAsDouble());
        location.addProperty("longitude", body.get("longitude").getAsDouble());
        location.addProperty("name", string(body, "name"));
        location.addProperty("active", true);
        return location;
    }

    private static JsonObject list(JsonObject... locations) {
        JsonArray array = new JsonArray();
        for (JsonObject location : locations) {
            array.add(location);
        }
        JsonObject answer = new JsonObject();
        answer.add("locations", array);
        return answer;
    }

    private static JsonObject describe(Device device) {
        JsonObject answer = new JsonObject();
        answer.addProperty("subscription_id", device.id);
        answer.addProperty("active", device.active);
        answer.addProperty("device_token", device.token);
        answer.addProperty("access_key", device.key);
        answer.addProperty("last_ping", device.lastPing);
        return answer;
    }

    private static String string(JsonObject json, String name) {
        JsonElement el = json.get(name);
        return el != null && !el.isJsonNull() ? el.getAsString() : null;
    }

    private static void notFound(StubServer server, HttpExchange exchange, String code) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        server.json(exchange, 404, error);
    }
}

/*
 * Serves canned web API answers on a StubServer: places and METAR stations from JSON files,
 * uploads held in memory, and one keystore handler per parent key.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the web API the app's connector (com.bradanor.webapi) talks to: geocoding, UTC offset and nearest
 * METAR (from webapi/places.json and webapi/metars.json), the keystore, alert accounts and photo uploads; and for the
 * map service's reverse geocoding the widget and note bar fall back on.
 */
final class WebApiEndpoints {
    private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static final class Upload {
        final String type;
        final byte[] bytes;

        Upload(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private WebApiEndpoints() {
    }

    static void register(StubServer server) {
        server.on("/reports/geocode/", exchange -> {
            if (!server.signed(exchange)) {
                return;
            }
            Map<String, String> params = StubServer.query(exchange);
            boolean city = exchange.getRequestURI().getPath().endsWith("/city.json");
            JsonArray found = city ? findCity(places(server), params.getOrDefault("name", ""))
                    : findAddress(places(server), params.getOrDefault("location", ""));
            server.json(exchange, 200, StubServer.wrap("geocode", found, null));
        });
        server.on("/reports/utcoffset/", exchange -> {
            if (!server.signed(exchange)) {
                return;
            }
            Map<String, String> params = StubServer.query(exchange);
            JsonObject place = StubServer.nearest(places(server), Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
            JsonObject data = new JsonObject();
            data.addProperty("zoneinfo_name", place.get("tz").getAsString());
            server.json(exchange, 200, StubServer.wrap("utc_offset", data, null));
        });
        server.on("/reports/metar/", exchange -> {
            if (!server.signed(exchange)) {
                return;
            }
            Map<String, String> params = StubServer.query(exchange);
            double lat = Double.parseDouble(params.get("lat"));
            double lon = Double.parseDouble(params.get("lon"));
            JsonObject station = StubServer.nearest(server.readJson("webapi/metars.json").getAsJsonArray(), lat, lon);
            JsonObject metars = new JsonObject();
            double radius = Double.parseDouble(params.getOrDefault("within_radius", "100"));
            if (station != null && km(lat, lon, station.get("lat").getAsDouble(), station.get("lon").getAsDouble()) <= radius) {
                metars.add("data", report(station));
            }
            JsonObject answer = new JsonObject();
            answer.add("metars", metars);
            server.json(exchange, 200, answer);
        });
        // the map service's reverse geocoding (the app's fallback when the device's geocoder knows no address)
        server.on("/maps/api/geocode/", exchange -> {
            // Unlike the public reverse-geocoding service, whose results also carry address
            // components, geometry and types and whose status can report that nothing was found,
            // this stub answers with status OK and a single result holding only a
            // formatted_address built from the nearest entry of places.json, and it checks no API
            // key.
            String[] latlng = StubServer.query(exchange).getOrDefault("latlng", "").split(",");
            JsonObject place = StubServer.nearest(places(server), Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", "Unnamed Road, " + place.get("city").getAsString() + ", "
                    + place.get("state").getAsString() + " " + place.get("postal").getAsString() + ", " + place.get("country").getAsString());
            JsonArray results = new JsonArray();
            results.add(result);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "OK");
            answer.add("results", results);
            server.json(exchange, 200, answer);
        });
        server.on("/saftnet/accounts/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (!"PUT".equals(exchange.getRequestMethod()) || parts.length != 5 || !"ping".equals(parts[4])) {
                StubServer.reply(exchange, 404, null, null);
                return;
            }
            if (!server.signed(exchange)) {
                return;
            }
            String time = StubServer.utc(new Date());
            JsonObject answer = new JsonObject();
            answer.addProperty("id", parts[3]);
            answer.addProperty("last_ping", time);
            server.json(exchange, 200, answer);
        });
        server.on("/notices/register", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StubServer.reply(exchange, 405, null, null);
                return;
            }
            if (!server.signed(exchange)) {
                return;
            }
            JsonObject account = StubServer.jsonBody(exchange).getAsJsonObject();
            account.addProperty("registered", StubServer.utc(new Date()));
            server.json(exchange, 200, account);
        });
        server.on("/ugc/upload/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StubServer.reply(exchange, 405, null, null);
                return;
            }
            if (!server.signed(exchange)) {
                return;
            }
            String bucket = exchange.getRequestURI().getPath().substring("/ugc/upload/".length());
            String id = UUID.randomUUID().toString();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            uploads.put(id, new Upload(type, StubServer.body(exchange)));
            String info = StubServer.query(exchange).get("json");
            JsonObject object = info != null ? JsonParser.parseString(info).getAsJsonObject() : new JsonObject();
            object.addProperty("id", id);
            object.addProperty("bucket", bucket);
            JsonObject original = new JsonObject();
            original.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ugc/files/" + id);
            original.addProperty("type", type);
            JsonObject content = new JsonObject();
            content.add("original", original);
            object.add("content", content);
            JsonObject answer = new JsonObject();
            answer.add("object", object);
            server.json(exchange, 200, answer);
        });
        server.on("/ugc/files/", exchange -> {
            Upload upload = uploads.get(exchange.getRequestURI().getPath().substring("/ugc/files/".length()));
            if (upload == null) {
                StubServer.reply(exchange, 404, null, null);
            } else {
                StubServer.reply(exchange, 200, upload.type, upload.bytes);
            }
        });

        // the keystore: each parent key of keys.json trades for new keys and hands out the secrets of the others
        for (Map.Entry<String, String> parent : server.parents.entrySet()) {
            String parentKey = parent.getKey();
            server.on("/" + parentKey + "/", exchange -> keystore(server, exchange, parentKey, parent.getValue()));
        }
    }

    private static void keystore(StubServer server, HttpExchange exchange, String parentKey, String openSecret) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring(parentKey.length() + 2);
        if (rest.equals("sharedkey") && "POST".equals(exchange.getRequestMethod())) {
            server.sharedKey(exchange, parentKey);
        } else if (rest.startsWith("keys/")) {
            // signed with the parent key and its open secret
            if (!server.signed(exchange, Collections.singletonMap(parentKey, openSecret))) {
                return;
            }
            String key = rest.substring("keys/".length());
            String secret = server.secretOf(key);
            if (secret == null) {
                StubServer.reply(exchange, 404, "text/plain", "unknown key".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("key", key);
            answer.addProperty("secret", secret);
            server.json(exchange, 200, answer);
        } else {
            StubServer.reply(exchange, 404, null, null);
        }
    }

    private static JsonArray places(StubServer server) throws IOException {
        return server.readJson("webapi/places.json").getAsJsonArray();
    }

    /** Places whose name starts with the text before a comma (and whose state, the text after it). */
    private static JsonArray findCity(JsonArray places, String name) {
        String[] parts = name.toLowerCase(Locale.US).split(",", 2);
        JsonArray found = new JsonArray();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            if (place.get("city").getAsString().toLowerCase(Locale.US).startsWith(parts[0].trim())
                    && (parts.length == 1 || place.get("state").getAsString().toLowerCase(Locale.US).startsWith(parts[1].trim()))) {
                found.add(entry(place, null, false));
            }
        }
        return found;
    }

    /** Places whose name or postal code the address holds; what comes before the city is the street. */
    private static JsonArray findAddress(JsonArray places, String location) {
        String[] parts = location.split(",");
        JsonArray found = new JsonArray();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            String city = place.get("city").getAsString().toLowerCase(Locale.US);
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim().toLowerCase(Locale.US);
                if (part.startsWith(city) || part.contains(place.get("postal").getAsString())) {
                    String street = String.join(",", Arrays.copyOf(parts, i)).trim();
                    found.add(entry(place, street.isEmpty() ? null : street, true));
                    break;
                }
            }
        }
        return found;
    }

    private static JsonObject entry(JsonObject place, String street, boolean withPostal) {
        JsonObject entry = new JsonObject();
        if (street != null) {
            entry.addProperty("street", street);
        }
        entry.add("city", place.get("city"));
        entry.add("state", place.get("state"));
        if (withPostal) {
            entry.add("postal", place.get("postal"));
        }
        entry.add("country", place.get("country"));
        JsonArray coordinates = new JsonArray();
        coordinates.add(place.get("lon"));
        coordinates.add(place.get("lat"));
        entry.add("coordinates", coordinates);
        return entry;
    }

    /** The station's report, observed (as METARs are) at 53 minutes past the latest hour. */
    private static JsonObject report(JsonObject station) {
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        long time = now - Math.floorMod(now - 53 * 60000L, hour);
        JsonObject report = new JsonObject();
        report.add("station", station.get("station"));
        report.addProperty("time", StubServer.utc(new Date(time)));
        report.add("temperature", station.get("temperature"));
        report.add("weather_code", station.get("weather_code"));
        report.addProperty("daylight", sunUp(station.get("lat").getAsDouble(), station.get("lon").getAsDouble(), time));
        return report;
    }

    /** True when the sun's centre is above -0.833 degrees (sunrise/sunset) at the place and time. */
    static boolean sunUp(double lat, double lon, long millis) {
        double d = millis / 86400000.0 - 10957.5; // days since 2000-01-01 12:00 UTC
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double l = Math.toRadians(280.459 + 0.98564736 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double declination = Math.asin(Math.sin(e) * Math.sin(l));
        double rightAscension = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
        double hourAngle = Math.toRadians(280.46061837 + 360.98564736629 * d + lon) - rightAscension;
        double phi = Math.toRadians(lat);
        double elevation = Math.asin(Math.sin(phi) * Math.sin(declination) + Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle));
        return elevation > Math.toRadians(-0.833);
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}

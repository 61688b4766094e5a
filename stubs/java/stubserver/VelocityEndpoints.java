package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the weather data and map API of com.bradanor.velocityweather (base URL http://localhost:18080/v1/):
 * the shared-key exchange, product frame times (velocity/products.json), tiles and WMS frames (velocity/frames/*.png),
 * the point products (velocity/points.json, answered for the nearest point, with times from now) and earthquakes.
 * Every request but the key exchange must be signed.
 */
final class VelocityEndpoints {
    private static final String PREFIX = "/v1/";
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /** A new moon (2000-01-06 18:14 UTC) and the synodic month, for the moon phases. */
    private static final long NEW_MOON = 947182440000L;
    private static final double SYNODIC_DAYS = 29.530588853;
    private static final String[] PHASES = {"new", "waxing_crescent", "first_quarter", "waxing_gibbous", "full",
            "waning_gibbous", "last_quarter", "waning_crescent"};

    private VelocityEndpoints() {
    }

    static void register(StubServer server) {
        server.on(PREFIX, exchange -> {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            if (path.endsWith("/sharedkey") && "POST".equals(exchange.getRequestMethod())) {
                server.sharedKey(exchange, path.substring(0, path.length() - "/sharedkey".length()));
                return;
            }
            if (!server.signed(exchange)) {
                return;
            }
            Map<String, String> params = StubServer.query(exchange);
            String[] parts = path.split("/");
            if (path.startsWith("meta/tiles/product-instances/") && parts.length == 5) {
                instances(server, exchange, parts[3], parts[4].replace(".json", ""), params);
            } else if (path.startsWith("tiles/") && parts.length == 6) {
                frame(server, exchange, parts[1], parts[2], params.get("time"));
            } else if (path.startsWith("wms/") && parts.length == 3) {
                frame(server, exchange, parts[1], parts[2].replace(".png", ""), params.get("time"));
            } else if (path.equals("reports/earthquakes/all.json")) {
                earthquakes(server, exchange);
            } else if (path.startsWith("reports/") && params.containsKey("lat") && params.containsKey("lon")) {
                JsonObject points = server.readJson("velocity/points.json").getAsJsonObject();
                JsonObject point = StubServer.nearest(points.getAsJsonArray("points"),
                        Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
                pointProduct(server, exchange, path, point, points.get("page_size").getAsInt(), params);
            } else {
                StubServer.reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    // region products and their frames

    /**
     * A product's frame times: "frames" times "step_minutes" apart, the newest at or before now ("time_created",
     * observed products) or the first after the forecast run ("valid_times"); the newest "limit" of them.
     */
    private static void instances(StubServer server, HttpExchange exchange, String code, String config, Map<String, String> params)
            throws IOException {
        JsonObject product = product(server, code, config);
        if (product == null) {
            StubServer.reply(exchange, 404, "text/plain", "unknown product".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long step = product.get("step_minutes").getAsLong() * MINUTE;
        int count = Math.min(product.get("frames").getAsInt(), Integer.parseInt(params.getOrDefault("limit", "1000")));
        long latest = System.currentTimeMillis() / step * step;
        JsonArray answer = new JsonArray();
        if ("valid_times".equals(product.get("format").getAsString())) {
            // the forecast run: now, or "run_age_minutes" before (an old run whose times may all have passed)
            long runTime = latest - (product.has("run_age_minutes") ? product.get("run_age_minutes").getAsLong() * MINUTE : 0);
            JsonArray times = new JsonArray();
            for (int i = 1; i <= count; i++) {
                times.add(StubServer.utc(new Date(runTime + i * step)));
            }
            JsonObject run = new JsonObject();
            run.addProperty("time", StubServer.utc(new Date(runTime)));
            run.add("valid_times", times);
            run.addProperty("product", code);
            answer.add(run);
        } else {
            for (int i = count - 1; i >= 0; i--) {
                JsonObject instance = new JsonObject();
                instance.addProperty("time", StubServer.utc(new Date(latest - i * step)));
                instance.addProperty("created", StubServer.utc(new Date(latest - i * step + 2 * MINUTE)));
                answer.add(instance);
            }
        }
        server.json(exchange, 200, answer);
    }

    /** The image of a frame time of the product (any tile or area answers the frame's image). */
    private static void frame(StubServer server, HttpExchange exchange, String code, String config, String time) throws IOException {
        JsonObject product = product(server, code, config);
        Date date = time != null ? StubServer.parseUtc(time) : null;
        long step = product != null ? product.get("step_minutes").getAsLong() * MINUTE : 0;
        if (date == null || step == 0 || date.getTime() % step != 0) {
            StubServer.reply(exchange, 404, "text/plain", "no such frame".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File[] images = new File(server.data, "velocity/frames").listFiles();
        Arrays.sort(images);
        File image = images[(int) (date.getTime() / step % images.length)];
        StubServer.reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
    }

    private static JsonObject product(StubServer server, String code, String config) throws IOException {
        JsonElement product = server.readJson("velocity/products.json").getAsJsonObject().get(code);
        return product != null && product.getAsJsonObject().get("config").getAsString().equals(config)
                ? product.getAsJsonObject() : null;
    }

    // endregion

    // region point products

    private static void pointProduct(StubServer server, HttpExchange exchange, String path, JsonObject point, int pageSize,
                                     Map<String, String> params) throws IOException {
        ZoneId zone = ZoneId.of(point.get("tz").getAsString());
        JsonObject sun = point.getAsJsonObject("sun");
        long now = System.currentTimeMillis();
        switch (path) {
            case "reports/observations/current.json": {
                JsonObject data = point.getAsJsonObject("conditions").deepCopy();
                data.addProperty("issue_time", StubServer.utc(new Date(now / (5 * MINUTE) * 5 * MINUTE)));
                data.addProperty("daylight", daylight(sun, ZonedDateTime.now(zone)));
                server.json(exchange, 200, StubServer.wrap("conditions", data, null));
                break;
            }
            case "reports/forecasts/hourly.json": {
                // pages of pageSize hours; "from" keeps the later pages on the hours of the first
                Date from = params.containsKey("from") ? StubServer.parseUtc(params.get("from")) : new Date(now / HOUR * HOUR);
                JsonArray hours = point.getAsJsonArray("hourly");
                int pages = (hours.size() + pageSize - 1) / pageSize;
                int page = Integer.parseInt(params.getOrDefault("page", "1"));
                JsonArray data = new JsonArray();
                for (int i = (page - 1) * pageSize; i < Math.min(hours.size(), page * pageSize); i++) {
                    JsonObject hour = hours.get(i).getAsJsonObject().deepCopy();
                    Date begin = new Date(from.getTime() + i * HOUR);
                    hour.addProperty("valid_begin", StubServer.utc(begin));
                    hour.addProperty("daylight", daylight(sun, begin.toInstant().atZone(zone)));
                    data.add(hour);
                }
                JsonObject meta = new JsonObject();
                meta.addProperty("pages", pages);
                meta.addProperty("from", StubServer.utc(from));
                server.json(exchange, 200, StubServer.wrap("hourly_forecast", data, meta));
                break;
            }
            case "reports/forecasts/daily.json": {
                JsonArray days = point.getAsJsonArray("daily");
                JsonArray data = new JsonArray();
                LocalDate today = LocalDate.now(zone);
                for (int i = 0; i < days.size(); i++) {
                    JsonObject day = days.get(i).getAsJsonObject().deepCopy();
                    LocalDate date = today.plusDays(i);
                    String name = date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
                    day.addProperty("description", name);
                    part(day.getAsJsonObject("day"), name, date.atTime(7, 0).atZone(zone), day.get("temperature_max"));
                    part(day.getAsJsonObject("night"), name + " Night", date.atTime(19, 0).atZone(zone), day.get("temperature_min"));
                    data.add(day);
                }
                server.json(exchange, 200, StubServer.wrap("daily_forecast", data, null));
                break;
            }
            case "reports/alerts/point.json": {
                JsonArray data = new JsonArray();
                for (JsonElement e : point.getAsJsonArray("alerts")) {
                    JsonObject alert = e.getAsJsonObject().deepCopy();
                    alert.addProperty("valid_end", StubServer.utc(new Date(now + alert.remove("hours").getAsLong() * HOUR)));
                    data.add(alert);
                }
                server.json(exchange, 200, StubServer.wrap("alerts", data, null));
                break;
            }
            case "reports/astronomy/sun.json": {
                JsonObject data = new JsonObject();
                data.addProperty("type", "regular");
                data.addProperty("tz", zone.getId());
                LocalDate today = LocalDate.now(zone);
                for (String event : new String[]{"dawn", "rise", "noon", "set", "dusk"}) {
                    ZonedDateTime time = today.atTime(LocalTime.parse(sun.get(event).getAsString())).atZone(zone);
                    data.addProperty(event, StubServer.utc(Date.from(time.toInstant())));
                }
                server.json(exchange, 200, StubServer.wrap("sun", data, null));
                break;
            }
            case "reports/astronomy/moon.json": {
                JsonArray data = new JsonArray();
                int days = Integer.parseInt(params.getOrDefault("days", "7"));
                for (int i = 0; i < days; i++) {
                    long time = now + i * DAY;
                    double age = ((time - NEW_MOON) / (double) DAY) % SYNODIC_DAYS;
                    JsonObject phase = new JsonObject();
                    phase.addProperty("type", PHASES[(int) Math.floor(age / SYNODIC_DAYS * 8 + 0.5) % 8]);
                    phase.addProperty("illuminated", Math.round((1 - Math.cos(2 * Math.PI * age / SYNODIC_DAYS)) * 500) / 10.0);
                    phase.addProperty("last_new_moon", StubServer.utc(new Date(time - (long) (age * DAY))));
                    data.add(phase);
                }
                server.json(exchange, 200, StubServer.wrap("moon", data, null));
                break;
            }
            default:
                StubServer.reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A day or night part: 12 hours from its start, at the day's extreme temperature. */
    private static void part(JsonObject part, String name, ZonedDateTime begin, JsonElement temperature) {
        part.addProperty("description", name);
        part.addProperty("valid_begin", StubServer.utc(Date.from(begin.toInstant())));
        part.addProperty("valid_end", StubServer.utc(Date.from(begin.plusHours(12).toInstant())));
        part.add("temperature", temperature);
    }

    private static boolean daylight(JsonObject sun, ZonedDateTime time) {
        LocalTime local = time.toLocalTime();
        return !local.isBefore(LocalTime.parse(sun.get("rise").getAsString()))
                && local.isBefore(LocalTime.parse(sun.get("set").getAsString()));
    }

    private static void earthquakes(StubServer server, HttpExchange exchange) throws IOException {
        JsonArray data = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonElement e : server.readJson("velocity/earthquakes.json").getAsJsonArray()) {
            JsonObject quake = e.getAsJsonObject().deepCopy();
            JsonArray coordinates = new JsonArray();
            coordinates.add(quake.remove("lon"));
            coordinates.add(quake.remove("lat"));
            quake.add("coordinates", coordinates);
            quake.addProperty("issue_time", StubServer.utc(new Date(now - quake.remove("hours_ago").getAsLong() * HOUR)));
            data.add(quake);
        }
        server.json(exchange, 200, StubServer.wrap("earthquakes", data, null));
    }

    // endregion
}

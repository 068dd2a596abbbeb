// Stand-in server for the outside services the passenger app reaches over HTTP, which cannot be
// had here: the dispatch backend's REST API (under /v3/api, see Dispatch), the localisation API
// (/api/Projects/{id}/nativeAppTranslations) and the Google Maps web services the app calls
// (/maps/api/place/nearbysearch/json, /maps/api/place/details/json, /maps/api/directions/json).
// Own code on the JDK and Gson, listening on 127.0.0.1. Its data are class-path resources:
// standin/data.json (company, vehicle types, drivers, coupons, payment methods, debtors, POIs),
// standin/translations.json and the place list /places.json that the Play-services places
// stand-in shares; all else lives in memory. A plain socket loop rather than
// com.sun.net.httpserver, whose request-line check turns away the raw { } [ ] of the app's
// filter URLs.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "standin-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Dispatch dispatch = new Dispatch();
    private final Map<String, Object> translations = new LinkedHashMap<>();
    private final List<Map<String, Object>> places = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private StandInServer(int port) throws IOException {
        String updated = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        Map<String, Map<String, String>> texts = (Map<String, Map<String, String>>) resource("translations.json");
        for (Map.Entry<String, Map<String, String>> language : texts.entrySet()) {
            Map<String, Object> tags = new LinkedHashMap<>();
            language.getValue().forEach((key, text) -> tags.put(key.toLowerCase(Locale.ROOT), text));
            Map<String, Object> translation = Map.of("tags", tags, "updated", updated);
            translations.putIfAbsent("default", translation);
            translations.put(language.getKey(), translation);
        }
        places.addAll((List<Map<String, Object>>) resource("/places.json"));
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on the port, 0 for any free one. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** The base URL, e.g. http://127.0.0.1:8123; the REST API is under url() + "/v3/api". */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    /** Billing answers unpaid unless a test sets it paid. */
    public void setPaid(boolean paid) {
        dispatch.paid = paid;
    }

    /** The phone-verification code last sent to the user, or null. */
    public String smsCode(String userId) {
        synchronized (dispatch) {
            return dispatch.smsCodes.get(userId);
        }
    }

    /** Moves a ride one status on, as a dispatcher would, without waiting for its time. */
    public void advance(String rideId) {
        synchronized (dispatch) {
            dispatch.step(dispatch.find("rides", rideId), true);
        }
    }

    /** Stores a record of a model ("users", "rides", …), merged into the one with its id if any; returns it. */
    public Map<String, Object> put(String model, Map<String, Object> record) {
        synchronized (dispatch) {
            return dispatch.put(model, record);
        }
    }

    public Map<String, Object> get(String model, String id) {
        synchronized (dispatch) {
            return dispatch.table(model).get(id);
        }
    }

    /** A new access token for the user, as a login gives. */
    public String login(String userId) {
        synchronized (dispatch) {
            return dispatch.newToken(userId);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server listening on " + server.url());
        new CountDownLatch(1).await();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                workers.execute(() -> serve(connection));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One request per connection, answered with Connection: close. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String requestLine = String.valueOf(readLine(in));
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String body = new String(readBody(in, headers), StandardCharsets.UTF_8);
            int status = 200;
            String text;
            try {
                int first = requestLine.indexOf(' '), last = requestLine.lastIndexOf(' ');
                Object result = respond(requestLine.substring(0, Math.max(first, 0)), first < last ? requestLine.substring(first + 1, last) : "/", headers, body);
                if (result == Dispatch.NO_CONTENT) {
                    status = 204;
                    text = "";
                } else {
                    text = GSON.toJson(result);
                }
            } catch (Dispatch.ApiError e) {
                status = e.status;
                text = GSON.toJson(e.body());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                text = GSON.toJson(new Dispatch.ApiError(500, "INTERNAL_ERROR", String.valueOf(e)).body());
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=utf-8"
                    + "\r\nCache-Control: no-store\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException ignored) {
            // the client went away
        }
    }

    @SuppressWarnings("unchecked")
    private Object respond(String method, String target, Map<String, String> headers, String body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, Object> params = query(q < 0 ? "" : target.substring(q + 1));
        if (parse(body) instanceof Map json) {
            params.putAll(json);
        }
        if (path.startsWith("/v3/api/")) {
            String token = headers.getOrDefault("x-access-token", headers.get("authorization"));
            if (token == null && params.get("access_token") != null) {
                token = params.get("access_token").toString();
            }
            synchronized (dispatch) {
                return dispatch.handle(method, path.substring("/v3/api".length()), params, token);
            }
        } else if ("GET".equals(method) && path.matches("/api/Projects/[^/]+/nativeAppTranslations/?")) {
            return translations;
        } else if ("GET".equals(method) && path.startsWith("/maps/api/")) {
            return google(path.substring("/maps/api/".length()), params);
        }
        System.out.println("[standin] no route for " + method + " " + path);
        throw new Dispatch.ApiError(404, "NOT_FOUND", "There is no method to handle " + method + " " + path);
    }

    // ---- Google web services, computed from the shared place list ----

    private Map<String, Object> google(String service, Map<String, Object> params) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (service.startsWith("place/nearbysearch/")) {
            double[] at = point(params.get("location"));
            double radiusKm = Dispatch.number(params.getOrDefault("radius", "50000")) / 1000;
            Object type = params.get("type");
            List<Map<String, Object>> results = new ArrayList<>();
            for (Map<String, Object> place : places) {
                if (at != null && km(at, point(place)) <= radiusKm && (type == null || ((List<?>) place.get("types")).contains(type))) {
                    results.add(placeJson(place, false));
                }
            }
            results.sort((a, b) -> Double.compare(km(at, point(a.get("geometry"))), km(at, point(b.get("geometry")))));
            answer.put("results", results);
            answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        } else if (service.startsWith("place/details/")) {
            Map<String, Object> place = place(String.valueOf(params.getOrDefault("placeid", params.get("place_id"))));
            if (place != null) {
                answer.put("result", placeJson(place, true));
            }
            answer.put("status", place == null ? "NOT_FOUND" : "OK");
        } else if (service.startsWith("directions/")) {
            double[] from = point(params.get("origin")), to = point(params.get("destination"));
            List<Map<String, Object>> routes = new ArrayList<>();
            if (from != null && to != null) {
                List<double[]> line = new ArrayList<>();
                for (int i = 0; i <= 10; i++) {
                    line.add(new double[]{from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10});
                }
                double roadKm = km(from, to) * Dispatch.ROAD_FACTOR;
                Map<String, Object> leg = new LinkedHashMap<>();
                leg.put("distance", Map.of("value", (int) Math.round(roadKm * 1000), "text", String.format(Locale.ROOT, "%.1f km", roadKm)));
                int seconds = Dispatch.drivingSeconds(roadKm);
                leg.put("duration", Map.of("value", seconds, "text", (seconds + 59) / 60 + " mins"));
                leg.put("start_location", Map.of("lat", from[0], "lng", from[1]));
                leg.put("end_location", Map.of("lat", to[0], "lng", to[1]));
                leg.put("steps", List.of());
                routes.add(Map.of("legs", List.of(leg), "overview_polyline", Map.of("points", polyline(line)), "summary", "direct"));
            }
            answer.put("routes", routes);
            answer.put("status", from == null || to == null ? "NOT_FOUND" : "OK");
        } else {
            System.out.println("[standin] no Google service " + service);
            answer.put("status", "INVALID_REQUEST");
        }
        return answer;
    }

    private Map<String, Object> place(String id) {
        for (Map<String, Object> place : places) {
            if (place.get("id").equals(id)) {
                return place;
            }
        }
        return null;
    }

    /** A place as the web services give it; the details add the parts of its address, "Street 1, 1012 AB City, Country". */
    private static Map<String, Object> placeJson(Map<String, Object> place, boolean details) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("place_id", place.get("id"));
        json.put("name", place.get("name"));
        json.put("vicinity", place.get("address"));
        json.put("types", place.get("types"));
        json.put("geometry", Map.of("location", Map.of("lat", place.get("lat"), "lng", place.get("lng"))));
        if (details) {
            json.put("formatted_address", place.get("address"));
            List<Map<String, Object>> components = new ArrayList<>();
            Matcher m = Pattern.compile("(.+?)(?: (\\d+\\w*))?, (\\d{4} ?[A-Z]{2}) (.+), (.+)").matcher(String.valueOf(place.get("address")));
            if (m.matches()) {
                String country = m.group(5);
                for (String code : Locale.getISOCountries()) {
                    if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equals(m.group(5))) {
                        country = code;
                    }
                }
                String[][] parts = {{"route", m.group(1), m.group(1)}, {"street_number", m.group(2), m.group(2)},
                        {"postal_code", m.group(3), m.group(3)}, {"locality", m.group(4), m.group(4)}, {"country", m.group(5), country}};
                for (String[] part : parts) {
                    if (part[1] != null) {
                        components.add(Map.of("long_name", part[1], "short_name", part[2], "types", List.of(part[0])));
                    }
                }
            }
            json.put("address_components", components);
        }
        return json;
    }

    // ---- helpers shared with Dispatch ----

    /** A position from "lat,lng" or from a map with latitude/longitude, lat/lng or a location map; null if none. */
    static double[] point(Object value) {
        Object lat = value, lng = null;
        if (value instanceof Map<?, ?> map) {
            lat = map.containsKey("latitude") ? map.get("latitude") : map.containsKey("lat") ? map.get("lat") : map.get("location");
            if (lat instanceof Map) {
                return point(lat);
            }
            lng = map.containsKey("longitude") ? map.get("longitude") : map.get("lng");
        } else if (value != null && value.toString().contains(",")) {
            lat = value.toString().replaceAll(",.*", "");
            lng = value.toString().replaceAll(".*,", "");
        }
        double[] p = {Dispatch.number(lat), Dispatch.number(lng)};
        return Double.isNaN(p[0]) || Double.isNaN(p[1]) ? null : p;
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format. */
    static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    /**
     * Query parameters, percent-decoded ('+' stays). A filter JSON may come raw and may be followed
     * by "?k=v" instead of "&k=v", so pairs split on & and ? outside braces.
     */
    static Map<String, Object> query(String raw) {
        Map<String, Object> params = new LinkedHashMap<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= raw.length(); i++) {
            char ch = i < raw.length() ? raw.charAt(i) : '&';
            if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
            } else if ((ch == '&' || ch == '?') && depth <= 0) {
                String pair = raw.substring(start, i);
                start = i + 1;
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq)), value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    params.put(key, key.equals("filter") && parse(value) != null ? parse(value) : value);
                }
            }
        }
        return params;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** JSON to maps, lists, strings, booleans and numbers that keep their form: 2 is an Integer, 52.0 a Double. */
    static Object parse(String text) {
        try {
            return toJava(new JsonParser().parse(text));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        } else if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
            return map;
        } else if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(item -> list.add(toJava(item)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (!p.isNumber()) {
            return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
        } else if (p.getAsString().matches("-?\\d+")) {
            long n = p.getAsLong();
            return n == (int) n ? (Object) (int) n : (Object) n;
        }
        return p.getAsDouble();
    }

    static Object resource(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing class-path resource " + name);
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(readLine(in).replaceAll(";.*", "").trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).replaceAll(";.*", "").trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                // trailer lines are dropped
            }
            return body.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
    }
}

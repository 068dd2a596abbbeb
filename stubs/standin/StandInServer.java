// Stand-in server for the outside services the passenger app reaches over HTTP, which cannot be
// had here: the dispatch backend's REST API under /v3/api (see Dispatch), the localisation API
// (/api/Projects/{id}/nativeAppTranslations) and the Google Maps web services the app calls
// (/maps/api/place/nearbysearch/json, /maps/api/place/details/json, /maps/api/directions/json),
// and Adyen's (/pal/servlet/…, /hpp/…; see Adyen).
// Own code on the JDK and Gson, listening on 127.0.0.1. Its data are class-path resources:
// standin/data.json, standin/translations.json and the place list /places.json that it shares
// with the Play-services places stand-in; all else lives in memory. A plain socket loop, one
// request per connection, rather than com.sun.net.httpserver, whose request-line check turns away
// the raw { } [ ] of the app's filter URLs.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class StandInServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ServerSocket socket;
    private final Dispatch dispatch = new Dispatch();
    private final Adyen adyen = new Adyen(dispatch);
    private final Map translations = new LinkedHashMap();
    private final List<Map> places = (List) resource("/places.json");

    private StandInServer(int port) throws IOException {
        // Each language of the file, and "default" (the first), as {"tags": {lower-case key: text}, "updated": date}.
        String updated = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        ((Map<String, Map<String, String>>) resource("translations.json")).forEach((language, texts) -> {
            Map tags = new LinkedHashMap();
            texts.forEach((key, text) -> tags.put(key.toLowerCase(Locale.ROOT), text));
            translations.putIfAbsent("default", Map.of("tags", tags, "updated", updated));
            translations.put(language, Map.of("tags", tags, "updated", updated));
        });
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread worker = new Thread(() -> serve(connection), "standin-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ignored) {
                    // a failed accept: wait for the next connection
                }
            }
        }, "standin");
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

    /** Billing answers unpaid unless a test sets it paid. */
    public void setPaid(boolean paid) {
        synchronized (dispatch) {
            dispatch.paid = paid;
        }
    }

    /** The phone-verification code last "sent" to the user, or null. */
    public String smsCode(String userId) {
        synchronized (dispatch) {
            return dispatch.smsCodes.get(userId);
        }
    }

    /** Stores a record of a model ("users", "rides", …), merged into the one with its id if there is one; returns it. */
    public Map<String, Object> put(String model, Map<String, Object> record) {
        synchronized (dispatch) {
            Map stored = dispatch.table(model).computeIfAbsent(String.valueOf(record.getOrDefault("id", dispatch.newId())), id -> new LinkedHashMap(Map.of("id", id)));
            stored.putAll(record);
            return stored;
        }
    }

    /** A stored record, or null. */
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

    /** Runs a server on the port of the first argument (default any free one) until the process ends. */
    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
        new CountDownLatch(1).await();
    }

    private void serve(Socket connection) {
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String requestLine = String.valueOf(readLine(in));
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                headers.put(line.replaceAll(":.*", "").trim().toLowerCase(Locale.ROOT), line.replaceAll("^[^:]*:", "").trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            int status = 200, first = requestLine.indexOf(' '), last = requestLine.lastIndexOf(' ');
            String text;
            try {
                Object answer = respond(requestLine.substring(0, Math.max(first, 0)), first < last ? requestLine.substring(first + 1, last) : "/", headers, body);
                text = answer instanceof String page ? page : GSON.toJson(answer);
            } catch (Dispatch.ApiError e) {
                status = e.status;
                text = GSON.toJson(e.body());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                text = GSON.toJson(new Dispatch.ApiError(500, "INTERNAL_ERROR", String.valueOf(e)).body());
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            c.getOutputStream().write(("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\nContent-Type: " + (text.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8"
                    + "\r\nCache-Control: no-store\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            c.getOutputStream().write(bytes);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private Object respond(String method, String target, Map<String, String> headers, String body) {
        String path = target.replaceAll("\\?.*", "");
        Map params = query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
        if (parse(body) instanceof Map json) {
            params.putAll(json);
        }
        if (path.startsWith("/v3/api/")) {
            Object token = headers.getOrDefault("x-access-token", headers.getOrDefault("authorization", (String) params.get("access_token")));
            synchronized (dispatch) {
                return dispatch.handle(method, path.substring("/v3/api".length()), params, (String) token);
            }
        } else if (method.equals("GET") && path.matches("/api/Projects/[^/]+/nativeAppTranslations/?")) {
            return translations;
        } else if (method.equals("GET") && path.matches("/maps/api/(place/nearbysearch|place/details|directions)/json")) {
            return google(path, params);
        } else if (path.startsWith("/pal/servlet/") || path.startsWith("/hpp/")) {
            synchronized (dispatch) {
                return adyen.handle(method, path, params, headers, body);
            }
        }
        System.out.println("[standin] no route for " + method + " " + path);
        throw new Dispatch.ApiError(404, "NOT_FOUND", "There is no method to handle " + method + " " + path);
    }

    /** The Google web services, answered from the shared place list. */
    private Map google(String path, Map params) {
        List results = new ArrayList();
        double[] at = point(params.get("location")), from = point(params.get("origin")), to = point(params.get("destination"));
        for (Map place : places) {
            if (path.contains("details") ? place.get("id").equals(params.get("placeid"))
                    : path.contains("nearby") && at != null && km(at, point(place)) * 1000 <= Dispatch.number(params.getOrDefault("radius", 50000))
                    && (params.get("type") == null || ((List) place.get("types")).contains(params.get("type")))) {
                results.add(placeJson(place, path.contains("details")));
            }
        }
        if (path.contains("nearby")) {
            results.sort((a, b) -> Double.compare(km(at, point(((Map) a).get("geometry"))), km(at, point(((Map) b).get("geometry")))));
            return Map.of("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        } else if (path.contains("details")) {
            return results.isEmpty() ? Map.of("status", "NOT_FOUND") : Map.of("result", results.get(0), "status", "OK");
        } else if (from == null || to == null) {
            return Map.of("routes", List.of(), "status", "NOT_FOUND");
        }
        // A straight line in ten parts, with road distance and time as Dispatch reckons them.
        List<double[]> line = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            line.add(new double[]{from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10});
        }
        double roadKm = km(from, to) * Dispatch.ROAD_FACTOR;
        int seconds = Dispatch.drivingSeconds(roadKm);
        Map leg = Map.of("distance", Map.of("value", (int) Math.round(roadKm * 1000), "text", String.format(Locale.ROOT, "%.1f km", roadKm)),
                "duration", Map.of("value", seconds, "text", (seconds + 59) / 60 + " mins"),
                "start_location", Map.of("lat", from[0], "lng", from[1]), "end_location", Map.of("lat", to[0], "lng", to[1]), "steps", List.of());
        return Map.of("routes", List.of(Map.of("legs", List.of(leg), "overview_polyline", Map.of("points", polyline(line)), "summary", "")), "status", "OK");
    }

    /** A place as the web services give it; its details add the parts of its address, "Street 1, 1012 AB City, Country". */
    private static Map placeJson(Map place, boolean details) {
        Map json = new LinkedHashMap(Map.of("place_id", place.get("id"), "name", place.get("name"), "vicinity", place.get("address"), "types", place.get("types"),
                "geometry", Map.of("location", Map.of("lat", place.get("lat"), "lng", place.get("lng")))));
        if (details) {
            List components = new ArrayList();
            Matcher m = Pattern.compile("(.+?)(?: (\\d+\\w*))?, (\\d{4} ?[A-Z]{2}) (.+), (.+)").matcher(String.valueOf(place.get("address")));
            String[] types = {"route", "street_number", "postal_code", "locality", "country"};
            for (int i = 0; m.matches() && i < types.length; i++) {
                String name = m.group(i + 1), shortName = name;
                for (String code : i == 4 ? Locale.getISOCountries() : new String[0]) {
                    shortName = new Locale("", code).getDisplayCountry(Locale.ENGLISH).equals(name) ? code : shortName;
                }
                if (name != null) {
                    components.add(Map.of("long_name", name, "short_name", shortName, "types", List.of(types[i])));
                }
            }
            json.put("formatted_address", place.get("address"));
            json.put("address_components", components);
        }
        return json;
    }

    // ---- helpers shared with Dispatch ----

    /** A position from "lat,lng" or from a map with latitude/longitude, lat/lng or a location map; null if there is none. */
    static double[] point(Object value) {
        Object lat = value, lng = null;
        if (value instanceof Map map) {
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
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format. */
    static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long[] last = {0, 0};
        for (double[] p : points) {
            for (int i = 0; i < 2; i++) {
                long value = Math.round(p[i] * 1e5), delta = value - last[i], v = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; v >= 0x20; v >>= 5) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                out.append((char) (v + 63));
                last[i] = value;
            }
        }
        return out.toString();
    }

    /**
     * Query parameters, percent-decoded ('+' stays). A filter's JSON may come raw and be followed
     * by "?k=v" as well as "&k=v", so pairs split on & and ? outside braces; the filter is parsed.
     */
    static Map query(String raw) {
        Map params = new LinkedHashMap();
        int depth = 0, start = 0;
        for (int i = 0; i <= raw.length(); i++) {
            char ch = i < raw.length() ? raw.charAt(i) : '&';
            depth += ch == '{' || ch == '[' ? 1 : ch == '}' || ch == ']' ? -1 : 0;
            if ((ch == '&' || ch == '?') && depth <= 0) {
                String[] pair = raw.substring(start, i).split("=", 2);
                start = i + 1;
                String value = pair.length > 1 ? decode(pair[1]) : "";
                params.put(decode(pair[0]), pair[0].equals("filter") && parse(value) != null ? parse(value) : value);
            }
        }
        params.remove("");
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
            Map map = new LinkedHashMap();
            e.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
            return map;
        } else if (e.isJsonArray()) {
            List list = new ArrayList();
            e.getAsJsonArray().forEach(item -> list.add(toJava(item)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (!p.isNumber()) {
            return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
        } else if (!p.getAsString().matches("-?\\d+")) {
            return p.getAsDouble();
        }
        long n = p.getAsLong();
        return n == (int) n ? (Object) (int) n : (Object) n;
    }

    static Object resource(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("cannot read the class-path resource " + name, e);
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
}

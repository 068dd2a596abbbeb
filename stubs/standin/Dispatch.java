// Part of the stand-in server (StandInServer): stands in for the dispatch backend's REST API that
// the app's REST SDK calls under /v3/api (users, orders, rides, vehicle types, eta, POIs,
// addresses, ratings, coupons, installations, payment methods, payment data and payments). Records
// live in memory; the fixed data come from standin/data.json. Paying by card, iDEAL, PayPal and
// the other methods marked "billing" there answers unpaid unless a test calls setPaid(true).
package standin;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandInServer.km;
import static standin.StandInServer.point;

@SuppressWarnings({"unchecked", "rawtypes"})
final class Dispatch {
    static final Object NO_CONTENT = new Object();
    static final double ROAD_FACTOR = 1.3;
    private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm[:ss]")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd().appendPattern("[XXX][XX][X]").toFormatter();
    private static final List<String> ACTIVE = List.of("matching", "accepted", "processing", "started", "active");
    private static final List<String> CLOSED = List.of("completed", "canceled", "canceled_passenger", "canceled_driver");
    private static final List<String> PAID = List.of("authorised", "captured", "completed");
    /** Keys the server owns or derives: dropped from what a client writes. */
    private static final List<String> DERIVED = List.of("id", "order", "driver", "vehicle", "gps", "rides", "payments", "paymentMethod",
            "driverId", "vehicleGps", "filter", "access_token");

    /** An error in the backend's shape: statusCode, code and message, inside "error" and at the top. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        String nextPossibility;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Map<String, Object> body() {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("name", "Error");
            error.put("status", status);
            error.put("statusCode", status);
            error.put("code", code);
            error.put("message", getMessage());
            error.put("nextPossibility", nextPossibility);
            Map<String, Object> body = new LinkedHashMap<>(error);
            body.put("error", error);
            return body;
        }
    }

    private interface Handler {
        Object handle(Call call);
    }

    private record Route(String method, Pattern pattern, List<String> names, boolean open, Handler handler) {
    }

    /** A request's parameters (query, body and path merged) and its caller. */
    private record Call(Map<String, Object> p, String userId, String token) {
        String s(String key) {
            return p.get(key) == null ? null : p.get(key).toString();
        }
    }

    final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    volatile boolean paid;
    private final Map<String, Object> data = (Map<String, Object>) StandInServer.resource("data.json");
    private final Map<String, Object> company = (Map<String, Object>) data.get("company");
    private final int leadMinutes = (int) number(data.get("leadMinutes"));
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();
    private final long started = System.currentTimeMillis() / 1000;
    private long lastId;
    private int rideNumber = 1000;

    Dispatch() {
        table("companies").put(company.get("id").toString(), company);
        for (Map coupon : (List<Map>) data.get("coupons")) {
            table("coupons").put(coupon.get("code").toString(), coupon);
        }
        for (Map driver : (List<Map>) data.get("drivers")) {
            table("drivers").put(driver.get("id").toString(), driver);
        }
        on("POST /users", true, this::createUser);
        on("POST /users/login", true, this::login);
        on("POST /users/logout", false, c -> {
            tokens.remove(c.token());
            return NO_CONTENT;
        });
        on("POST /users/reset", true, this::reset);
        on("POST /users/:id/verifyPhone/:token", false, c -> verify(c, c.s("token")));
        on("POST /user/prototype/validate", false, c -> verify(c, c.s("smsToken")));
        on("GET /users/:credentials/resendPhoneToken", false, c -> {
            sendCode(ownUser(c, c.s("credentials")));
            return Map.of();
        });
        on("GET /users/:id/company", false, c -> {
            ownUser(c, c.s("id"));
            return company;
        });
        on("GET /users/:id/activeRide", false, this::activeRide);
        on("GET /users/:id/paymentData", false, c -> list("paymentData", c));
        on("GET /users/:id", false, c -> {
            Map<String, Object> user = ownUser(c, c.s("id"));
            if (truthy(user.get("blocked"))) {
                throw new ApiError(403, "USER_BLOCKED", "This account is blocked. Please call " + company.get("phoneNumber") + ".");
            }
            return format("users", user, false);
        });
        on("PUT /users/:id", false, this::updateUser);
        on("GET /orders/:id/minimalRequestDate", false, c -> {
            if (!table("orders").containsKey(String.valueOf(c.s("id")))) {
                throw new ApiError(400, "BAD_REQUEST", "must specify an id or data");
            }
            return Map.of("time", SECONDS.format(minimalDate()));
        });
        on("POST /orders/:id/process", false, c -> process(c, false));
        on("POST /orders/:id/processRequest", false, c -> process(c, true));
        on("POST /orders/:orderId/payments", false, c -> {
            if (orderPayment(find("orders", c.s("orderId")).get("id"), false) != null) {
                throw new ApiError(400, "HAS_ONE", "HasOne relation cannot create more than one instance of Payment");
            }
            return create("payments", c);
        });
        on("GET /orders/:orderId/payments", false, c -> format("payments", orderPayment(c.s("orderId"), true), false));
        on("PATCH /orders/:orderId/payments", false, c -> update("payments", orderPayment(c.s("orderId"), true), c));
        on("POST /order/prototype/cancel", false, c -> {
            for (Object rideId : (List<Object>) c.p().getOrDefault("rides", List.of())) {
                cancel(find("rides", rideId.toString()));
            }
            return format("orders", find("orders", c.s("id")), false);
        });
        on("POST /rides/:id/cancel", false, c -> format("rides", cancel(find("rides", c.s("id"))), false));
        on("GET /rides/:id/vehicleTypes", false, this::vehicleTypes);
        on("GET /rides/:id/activeData", false, c -> {
            Map<String, Object> ride = find("rides", c.s("id"));
            step(ride, false);
            return format("rides", ride, false);
        });
        on("GET /rides/:id/rating", false, c -> format("ratings", one("ratings", "rideId", c.s("id"), true), false));
        on("POST /rides/:rideId/rating", false, c -> {
            find("rides", c.s("rideId"));
            Map<String, Object> rating = one("ratings", "rideId", c.s("rideId"), false);
            return rating == null ? create("ratings", c) : update("ratings", rating, c);
        });
        on("GET /poi", true, c -> {
            List<Object> pois = new ArrayList<>();
            for (Map poi : (List<Map>) data.get("pois")) {
                Map<String, Object> copy = new LinkedHashMap<>(poi);
                copy.put("gps", gps(point(poi.get("gps"))));
                pois.add(copy);
            }
            return pois;
        });
        on("GET /coupon", false, this::coupon);
        on("GET /eta", false, c -> {
            double[] at = point(c.s("departureLat") + "," + c.s("departureLng"));
            Map<String, Object> driver = at == null ? null : nearestFreeDriver(at, null);
            if (driver == null || km(point(driver), at) > 30) {
                throw new ApiError(404, "NO_CARS_ONLINE", "There are no cars near this place");
            }
            return eta(point(driver), at);
        });
        on("GET /eta/:rideId", false, c -> {
            Map<String, Object> ride = find("rides", c.s("rideId"));
            double[] car = point(ride.get("vehicleGps"));
            double[] target = point("started".equals(ride.get("status")) ? ride.get("destination") : ride.get("departure"));
            if (car == null || target == null) {
                throw new ApiError(404, "NO_CARS_ONLINE", "No car is on this ride yet");
            }
            return eta(car, target);
        });
        on("GET /drivers/nearLocation", false, c -> {
            double[] at = point(c.s("latitude") + "," + c.s("longitude"));
            List<Object> near = new ArrayList<>();
            for (Map<String, Object> driver : table("drivers").values()) {
                if (at != null && !busy(driver) && km(point(driver), at) <= number(c.p().getOrDefault("radius", 10))) {
                    near.add(Map.of("id", driver.get("id"), "bearing", driver.get("bearing"), "gps", gps(point(driver))));
                }
            }
            return near.subList(0, Math.min(near.size(), (int) number(c.p().getOrDefault("limit", 50))));
        });
        on("GET /vehicles", false, c -> {
            List<Object> vehicles = new ArrayList<>();
            for (Map<String, Object> driver : table("drivers").values()) {
                Map<String, Object> vehicle = new LinkedHashMap<>((Map) driver.get("vehicle"));
                vehicle.put("gps", gps(point(driver)));
                vehicles.add(vehicle);
            }
            Map filter = (Map) c.p().getOrDefault("filter", Map.of());
            return vehicles.subList(0, Math.min(vehicles.size(), (int) number(filter.getOrDefault("limit", 100))));
        });
        on("GET /paymentMethods", true, c -> {
            List<Object> methods = new ArrayList<>();
            for (Map method : (List<Map>) data.get("paymentMethods")) {
                Map<String, Object> copy = new LinkedHashMap<>(method);
                copy.remove("billing");
                methods.add(copy);
            }
            return methods;
        });
        Handler clientToken = c -> Map.of("token", methodByTag(c.s("tag")).get("tag") + "-client-" + Long.toHexString(random.nextLong()));
        on("GET /paymentMethods/:tag/token", false, clientToken);
        on("POST /paymentMethods/:tag/token", false, clientToken);
        on("POST /paymentMethods/:tag/nonce", false, this::nonce);
        on("POST /paymentMethods/:tag/setup", false, this::setupOnAccount);
        on("POST /payments/:id/authorize", false, c -> charge(c, true));
        on("POST /payments/:id/process", false, c -> charge(c, false));
        for (String name : List.of("orders", "rides", "addresses", "ratings", "quotes", "installations", "payments", "paymentData", "paymentDatas", "companies")) {
            String model = name.equals("paymentDatas") ? "paymentData" : name;
            on("POST /" + name, false, c -> create(model, c));
            on("GET /" + name, false, c -> list(model, c));
            on("GET /" + name + "/:id", false, c -> format(model, find(model, c.s("id")), c.p().get("filter") instanceof Map f && f.containsKey("include")));
            on("PUT /" + name + "/:id", false, c -> update(model, find(model, c.s("id")), c));
            on("PATCH /" + name + "/:id", false, c -> update(model, find(model, c.s("id")), c));
            on("DELETE /" + name + "/:id", false, c -> {
                table(model).remove(find(model, c.s("id")).get("id"));
                return Map.of("count", 1);
            });
        }
    }

    private void on(String spec, boolean open, Handler handler) {
        String[] parts = spec.split(" ", 2);
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher m = Pattern.compile(":(\\w+)").matcher(parts[1]);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(parts[1].substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(parts[1].substring(last))).append("/?");
        routes.add(new Route(parts[0], Pattern.compile(regex.toString()), names, open, handler));
    }

    /** Runs the first route that matches; a route that is not open needs a valid access token. */
    Object handle(String method, String path, Map<String, Object> params, String token) {
        for (Route route : routes) {
            Matcher m = route.pattern().matcher(path);
            if (route.method().equals(method) && m.matches()) {
                for (int i = 0; i < route.names().size(); i++) {
                    params.put(route.names().get(i), StandInServer.decode(m.group(i + 1)));
                }
                String userId = token == null ? null : tokens.get(token);
                if (!route.open() && userId == null) {
                    throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
                }
                return route.handler().handle(new Call(params, userId, token));
            }
        }
        System.out.println("[standin] no route for " + method + " /v3/api" + path);
        throw new ApiError(404, "NOT_FOUND", "There is no method to handle " + method + " " + path);
    }

    // ---- store ----

    Map<String, Map<String, Object>> table(String model) {
        return tables.computeIfAbsent(model, k -> new LinkedHashMap<>());
    }

    Map<String, Object> find(String model, Object id) {
        Map<String, Object> record = table(model).get(String.valueOf(id));
        if (record == null) {
            throw new ApiError(404, "MODEL_NOT_FOUND", "Unknown \"" + model + "\" id \"" + id + "\".");
        }
        return record;
    }

    Map<String, Object> put(String model, Map<String, Object> record) {
        Map<String, Object> stored = table(model).computeIfAbsent(String.valueOf(record.getOrDefault("id", newId())),
                id -> new LinkedHashMap<>(Map.of("id", id)));
        stored.putAll(record);
        return stored;
    }

    private Map<String, Object> one(String model, String key, Object value, boolean required) {
        Map<String, Object> found = null;
        for (Map<String, Object> record : table(model).values()) {
            if (Objects.equals(String.valueOf(value), String.valueOf(record.get(key)))) {
                found = record;
            }
        }
        if (found == null && required) {
            throw new ApiError(404, "MODEL_NOT_FOUND", "No \"" + model + "\" with " + key + " \"" + value + "\".");
        }
        return found;
    }

    private Map<String, Object> create(String model, Call c) {
        Map<String, Object> record = new LinkedHashMap<>();
        c.p().forEach((key, value) -> {
            if (value != null && !DERIVED.contains(key)) {
                record.put(key, value);
            }
        });
        record.put("id", newId());
        prepare(model, record, null, c);
        table(model).put(record.get("id").toString(), record);
        return format(model, record, false);
    }

    /** Writes the given keys; an explicit null removes one. A ride's status and number stay the server's. */
    private Map<String, Object> update(String model, Map<String, Object> record, Call c) {
        Map<String, Object> next = new LinkedHashMap<>(record);
        c.p().forEach((key, value) -> {
            if (DERIVED.contains(key) || model.equals("rides") && List.of("status", "foreignId").contains(key)) {
                return;
            }
            if (value == null) {
                next.remove(key);
            } else {
                next.put(key, value);
            }
        });
        prepare(model, next, record, c);
        record.clear();
        record.putAll(next);
        return format(model, record, false);
    }

    private void prepare(String model, Map<String, Object> record, Map<String, Object> old, Call c) {
        if (model.equals("orders")) {
            record.putIfAbsent("userId", c.userId());
            record.putIfAbsent("companyId", company.get("id"));
        } else if (model.equals("paymentData")) {
            record.put("userId", old == null ? c.userId() : old.get("userId"));
            record.putIfAbsent("status", "pending");
            if (!(record.get("data") instanceof Map)) {
                record.put("data", new LinkedHashMap<>());
            }
        } else if (model.equals("payments")) {
            record.putIfAbsent("status", "pending");
            if (method(record.get("paymentMethodId")) == null) {
                throw new ApiError(422, "VALIDATION_ERROR", "Unknown paymentMethodId \"" + record.get("paymentMethodId") + "\".");
            }
        } else if (model.equals("rides")) {
            if (record.get("orderId") == null) {
                throw new ApiError(422, "VALIDATION_ERROR", "orderId is required.");
            }
            Map<String, Object> order = table("orders").get(record.get("orderId").toString());
            record.putIfAbsent("userId", order != null ? order.get("userId") : c.userId());
            record.putIfAbsent("companyId", company.get("id"));
            record.putIfAbsent("status", "draft");
            if (record.get("requestedDate") != null) {
                Instant at = instant(record.get("requestedDate"));
                if (at == null) {
                    throw new ApiError(422, "VALIDATION_ERROR", "requestedDate is not a date: " + record.get("requestedDate"));
                }
                record.put("requestedDate", MILLIS.format(at));
                boolean changed = old == null || !record.get("requestedDate").equals(old.get("requestedDate"));
                if (changed && !truthy(record.get("onDemand")) && at.isBefore(Instant.now().plus(leadMinutes - 5, ChronoUnit.MINUTES))) {
                    ApiError error = new ApiError(409, "TOO_EARLY", "The pickup time is earlier than the next possibility.");
                    error.nextPossibility = SECONDS.format(minimalDate());
                    throw error;
                }
            }
        }
    }

    /** A record as the app reads it: rides with driver, vehicle and (when asked) order; orders with rides and payment. */
    private Map<String, Object> format(String model, Map<String, Object> record, boolean include) {
        Map<String, Object> out = new LinkedHashMap<>(record);
        if (model.equals("users")) {
            out.remove("password");
        } else if (model.equals("paymentData")) {
            out.putIfAbsent("data", new LinkedHashMap<>());
        } else if (model.equals("payments")) {
            out.put("paymentMethod", publicMethod(method(record.get("paymentMethodId"))));
        } else if (model.equals("orders")) {
            List<Object> rides = new ArrayList<>();
            for (Map<String, Object> ride : table("rides").values()) {
                if (record.get("id").equals(ride.get("orderId"))) {
                    rides.add(format("rides", ride, false));
                }
            }
            out.put("rides", rides);
            Map<String, Object> payment = orderPayment(record.get("id"), false);
            out.put("payments", payment == null ? null : format("payments", payment, false));
        } else if (model.equals("rides")) {
            out.putIfAbsent("departure", new LinkedHashMap<>());
            out.putIfAbsent("amount", "0");
            Map<String, Object> driver = table("drivers").get(String.valueOf(record.get("driverId")));
            if (driver != null) {
                out.put("driver", Map.of("id", driver.get("id"), "fname", driver.get("fname"), "lname", driver.get("lname"), "phoneNumber", driver.get("phoneNumber")));
                Map<String, Object> vehicle = new LinkedHashMap<>((Map) driver.get("vehicle"));
                vehicle.put("gps", record.get("vehicleGps"));
                out.put("vehicle", vehicle);
            }
            out.remove("driverId");
            out.remove("vehicleGps");
            Map<String, Object> order = table("orders").get(String.valueOf(record.get("orderId")));
            if (include && order != null) {
                out.put("order", format("orders", order, false));
            }
        }
        return out;
    }

    private Object list(String model, Call c) {
        Map<String, Object> filter = c.p().get("filter") instanceof Map f ? f : Map.of();
        Map<String, Object> where = filter.get("where") instanceof Map w ? w : Map.of();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> record : table(model).values()) {
            boolean match = !model.equals("paymentData") || Objects.equals(record.get("userId"), c.userId());
            for (Map.Entry<String, Object> condition : where.entrySet()) {
                String value = String.valueOf(record.get(condition.getKey()));
                if (condition.getValue() instanceof Map operator && operator.get("inq") instanceof List options) {
                    match &= options.contains(value);
                } else {
                    match &= value.equals(String.valueOf(condition.getValue()));
                }
            }
            if (match) {
                rows.add(record);
            }
        }
        if (filter.get("order") != null) {
            String[] order = filter.get("order").toString().split(" ");
            Comparator<Map<String, Object>> by = Comparator.comparing(r -> String.valueOf(r.get(order[0])));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        List<Object> out = new ArrayList<>();
        int skip = (int) number(filter.getOrDefault("skip", 0)), limit = (int) number(filter.getOrDefault("limit", Integer.MAX_VALUE));
        for (Map<String, Object> record : rows.subList(Math.min(skip, rows.size()), Math.min(rows.size(), skip + Math.max(limit, 0)))) {
            out.add(format(model, record, filter.containsKey("include")));
        }
        return out;
    }

    // ---- users ----

    private Object createUser(Call c) {
        Map<String, Object> user = new LinkedHashMap<>();
        c.p().forEach((key, value) -> {
            if (value != null && !key.equals("id")) {
                user.put(key, value);
            }
        });
        for (Map<String, Object> other : table("users").values()) {
            for (String key : List.of("email", "facebookId", "googleId")) {
                if (user.get(key) != null && !user.get(key).toString().isEmpty() && user.get(key).toString().equalsIgnoreCase(String.valueOf(other.get(key)))) {
                    throw new ApiError(403, "USER_EXISTS", "A user with this " + key + " already exists.");
                }
            }
        }
        user.putIfAbsent("type", "password");
        user.put("phoneVerified", false);
        user.put("blocked", false);
        user.put("id", newId());
        table("users").put(user.get("id").toString(), user);
        sendCode(user);
        return format("users", user, false);
    }

    /** By e-mail and password, or by the Facebook or Google account id with a token. The answer is the access token with the user. */
    private Object login(Call c) {
        Map<String, Object> found = null;
        Map password = c.p().get("password") instanceof Map m ? m : null;
        for (Map<String, Object> user : table("users").values()) {
            if (password != null && password.get("password") != null && password.get("password").equals(user.get("password"))
                    && String.valueOf(password.get("email")).equalsIgnoreCase(String.valueOf(user.get("email")))) {
                found = user;
            }
            for (String kind : List.of("facebook", "google")) {
                if (c.p().get(kind) instanceof Map social && social.get("token") != null && !social.get("token").toString().isEmpty()
                        && String.valueOf(social.get("id")).equals(String.valueOf(user.get(kind + "Id")))) {
                    user.put(kind + "Token", social.get("token"));
                    found = user;
                }
            }
        }
        if (found == null) {
            throw new ApiError(401, "LOGIN_FAILED", "login failed");
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("id", newToken(found.get("id").toString()));
        token.put("ttl", 1209600);
        token.put("created", MILLIS.format(Instant.now()));
        token.put("userId", found.get("id"));
        token.put("user", format("users", found, false));
        return token;
    }

    String newToken(String userId) {
        StringBuilder token = new StringBuilder();
        while (token.length() < 64) {
            token.append(Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        }
        tokens.put(token.substring(0, 64), userId);
        return token.substring(0, 64);
    }

    private Map<String, Object> ownUser(Call c, String id) {
        if (id == null || !id.equals(c.userId())) {
            throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        }
        return find("users", id);
    }

    private Object updateUser(Call c) {
        Map<String, Object> user = ownUser(c, c.s("id"));
        String phone = String.valueOf(user.get("phoneNumber"));
        c.p().forEach((key, value) -> {
            if (value != null && !List.of("id", "phoneVerified", "blocked", "access_token").contains(key)) {
                user.put(key, value);
            }
        });
        if (!phone.equals(String.valueOf(user.get("phoneNumber")))) {
            user.put("phoneVerified", false);
            sendCode(user);
        }
        return format("users", user, false);
    }

    /** "Sends" a phone-verification code the way an SMS gateway would, here by writing it to the log. */
    private void sendCode(Map<String, Object> user) {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(user.get("id").toString(), code);
        System.out.println("[standin] SMS to " + user.get("phoneNumber") + ": your verification code is " + code);
    }

    private Object verify(Call c, String code) {
        Map<String, Object> user = ownUser(c, c.s("id"));
        if (code == null || !code.equals(smsCodes.get(c.userId()))) {
            throw new ApiError(400, "INVALID_TOKEN", "The verification code is wrong.");
        }
        smsCodes.remove(c.userId());
        user.put("phoneVerified", true);
        return format("users", user, false);
    }

    private Object reset(Call c) {
        Map<String, Object> user = one("users", "email", c.s("email"), false);
        if (c.s("email") == null || user == null) {
            throw new ApiError(404, "USER_NOT_FOUND", "No user with this e-mail address.");
        }
        System.out.println("[standin] password-reset e-mail sent to " + c.s("email"));
        return NO_CONTENT;
    }

    private Object activeRide(Call c) {
        ownUser(c, c.s("id"));
        Map<String, Object> active = null;
        for (Map<String, Object> ride : table("rides").values()) {
            if (c.userId().equals(ride.get("userId")) && (ACTIVE.contains(ride.get("status")) || "requested".equals(ride.get("status")))) {
                active = ride;
            }
        }
        return active == null ? null : format("rides", active, false);
    }

    // ---- orders and rides ----

    private Instant minimalDate() {
        return Instant.now().plus(leadMinutes, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
    }

    /** Books the order's draft rides once its payment allows: ASAP rides are requested, pre-booked ones processing. */
    private Object process(Call c, boolean asap) {
        Map<String, Object> order = find("orders", c.s("id"));
        Map<String, Object> payment = orderPayment(order.get("id"), false);
        List<Map<String, Object>> rides = new ArrayList<>();
        for (Map<String, Object> ride : table("rides").values()) {
            if (order.get("id").equals(ride.get("orderId"))) {
                rides.add(ride);
            }
        }
        if (rides.isEmpty()) {
            throw new ApiError(400, "NO_RIDES", "The order has no rides.");
        } else if (payment == null) {
            throw new ApiError(400, "PAYMENT_NOT_FOUND", "The order has no payment.");
        } else if (billing(method(payment.get("paymentMethodId"))) && !PAID.contains(payment.get("status"))) {
            throw unpaid();
        }
        for (Map<String, Object> ride : rides) {
            if ("draft".equals(ride.get("status"))) {
                ride.put("status", asap ? "requested" : "processing");
                ride.put("foreignId", "R-" + ++rideNumber);
                ride.putIfAbsent("requestedDate", MILLIS.format(Instant.now()));
                for (Map<String, Object> coupon : table("coupons").values()) {
                    if (coupon.get("couponId").equals(ride.get("couponId"))) {
                        ((List<Object>) coupon.computeIfAbsent("usedBy", k -> new ArrayList<>())).add(ride.get("userId"));
                    }
                }
            }
        }
        return format("orders", order, false);
    }

    private Map<String, Object> cancel(Map<String, Object> ride) {
        Map<String, Object> payment = orderPayment(ride.get("orderId"), false);
        if (CLOSED.contains(ride.get("status"))) {
            throw new ApiError(400, "RIDE_CLOSED", "The ride is already " + ride.get("status") + ".");
        } else if (payment != null && billing(method(payment.get("paymentMethodId"))) && List.of("captured", "completed").contains(payment.get("status"))) {
            throw new ApiError(400, "PAYMENT_ALREADY_PROCESSED", "The ride has been paid already.");
        }
        ride.put("status", "canceled_passenger");
        return ride;
    }

    /** Every vehicle type priced for the ride from its rates and the ride's distance, with its availability. */
    private Object vehicleTypes(Call c) {
        Map<String, Object> ride = find("rides", c.s("id"));
        double[] from = point(ride.get("departure")), to = point(ride.get("destination")), center = point(company);
        List<Object> types = new ArrayList<>();
        Instant now = Instant.now();
        boolean asap = truthy(ride.get("onDemand")) || ride.get("requestedDate") == null;
        Instant wanted = asap ? now : instant(ride.get("requestedDate"));
        for (Map<String, Object> type : from == null ? List.<Map<String, Object>>of() : (List<Map<String, Object>>) data.get("vehicleTypes")) {
            int minimum = (int) number(type.get("minimum")), lead = (int) number(type.get("leadMinutes"));
            double roadKm = to == null ? 0 : km(from, to) * ROAD_FACTOR;
            Map<String, Object> driver = nearestFreeDriver(from, type.get("tag"));
            int etaMinutes = driver == null ? 0 : (drivingSeconds(km(point(driver), from) * ROAD_FACTOR) + 59) / 60;
            Map<String, Object> json = new LinkedHashMap<>();
            for (String key : List.of("id", "tag", "icon", "maxPeople", "minPeople", "maxSuitcases")) {
                json.put(key, type.get(key));
            }
            json.put("amount", to == null ? minimum : Math.max(minimum, (int) Math.round((number(type.get("base")) + number(type.get("perKm")) * roadKm) / 10) * 10));
            json.put("defaultAmount", minimum);
            json.put("fixedAmount", to != null);
            Instant etp = asap ? now.plus(etaMinutes, ChronoUnit.MINUTES) : wanted;
            if (km(center, from) > number(type.get("radiusKm")) || to != null && km(center, to) > number(type.get("radiusKm"))) {
                json.put("availability", "UNAVAILABLE_AREA");
            } else if (lead > 0 && wanted.isBefore(now.plus(lead, ChronoUnit.MINUTES))) {
                json.put("availability", "unavailable_time");
                etp = now.plus(lead, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
            } else {
                json.put("availability", asap && driver == null ? "UNAVAILABLE" : "available");
            }
            json.put("eta", String.valueOf(etaMinutes));
            json.put("etp", MILLIS.format(etp));
            types.add(json);
        }
        return Map.of("vehicleTypes", types);
    }

    /**
     * The dispatcher: requested → matching → accepted (nearest free driver of the ride's vehicle
     * type, the first type when it has none) → active (driving to the pickup, from 15 minutes before the pickup time) → started
     * (at the pickup) → completed (at the destination), one step per call.
     */
    void step(Map<String, Object> ride, boolean force) {
        double[] from = point(ride.get("departure")), to = point(ride.get("destination"));
        Map<String, Object> driver = table("drivers").get(String.valueOf(ride.get("driverId")));
        switch (String.valueOf(ride.get("status"))) {
            case "requested" -> ride.put("status", "matching");
            case "matching", "processing" -> {
                Object type = ride.get("vehicleType") == null || ride.get("vehicleType").toString().isEmpty()
                        ? ((List<Map>) data.get("vehicleTypes")).get(0).get("tag") : ride.get("vehicleType");
                Map<String, Object> found = from == null ? null : nearestFreeDriver(from, type);
                if (found != null) {
                    ride.put("driverId", found.get("id"));
                    ride.put("vehicleGps", gps(point(found)));
                    ride.put("status", "accepted");
                }
            }
            case "accepted" -> {
                Instant pickup = ride.get("requestedDate") == null ? Instant.now() : instant(ride.get("requestedDate"));
                double[] car = point(driver);
                if (force || pickup.isBefore(Instant.now().plus(15, ChronoUnit.MINUTES))) {
                    ride.put("vehicleGps", gps(car == null || from == null ? from : new double[]{(car[0] + from[0]) / 2, (car[1] + from[1]) / 2}));
                    ride.put("status", "active");
                }
            }
            case "active" -> {
                ride.put("vehicleGps", from == null ? ride.get("vehicleGps") : gps(from));
                ride.put("status", "started");
            }
            case "started" -> {
                double[] end = to != null ? to : point(ride.get("vehicleGps"));
                ride.put("vehicleGps", gps(end));
                if (driver != null && end != null) {
                    driver.put("latitude", end[0]);
                    driver.put("longitude", end[1]);
                }
                ride.put("status", "completed");
            }
            default -> {
            }
        }
    }

    private boolean busy(Map<String, Object> driver) {
        for (Map<String, Object> ride : table("rides").values()) {
            if (driver.get("id").equals(ride.get("driverId")) && List.of("accepted", "active", "started").contains(ride.get("status"))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> nearestFreeDriver(double[] at, Object vehicleType) {
        Map<String, Object> nearest = null;
        for (Map<String, Object> driver : table("drivers").values()) {
            boolean fits = vehicleType == null || vehicleType.equals(((Map) driver.get("vehicle")).get("vehicleType"));
            if (fits && !busy(driver) && (nearest == null || km(point(driver), at) < km(point(nearest), at))) {
                nearest = driver;
            }
        }
        return nearest;
    }

    static int drivingSeconds(double roadKm) {
        return (int) Math.round(roadKm / 30 * 3600) + 60;
    }

    private static Map<String, Object> eta(double[] from, double[] to) {
        double roadKm = km(from, to) * ROAD_FACTOR;
        int seconds = drivingSeconds(roadKm);
        return Map.of("duration", Map.of("value", seconds, "text", (seconds + 59) / 60 + " mins"),
                "distance", Map.of("value", (int) Math.round(roadKm * 1000), "text", String.format(Locale.ROOT, "%.1f km", roadKm)));
    }

    private Object coupon(Call c) {
        Map<String, Object> coupon = table("coupons").get(String.valueOf(c.s("couponCode")).trim().toUpperCase(Locale.ROOT));
        if (coupon == null) {
            throw new ApiError(404, "COUPON_NOT_FOUND", "There is no coupon with this code.");
        } else if (instant(coupon.get("expires")).isBefore(Instant.now())) {
            throw new ApiError(400, "COUPON_EXPIRED", "The coupon has expired.");
        } else if (truthy(coupon.get("used")) || ((List<Object>) coupon.getOrDefault("usedBy", List.of())).contains(c.userId())) {
            throw new ApiError(400, "COUPON_USED", "The coupon has been used already.");
        }
        return Map.of("couponId", coupon.get("couponId"), "discountType", coupon.get("discountType"), "amount", coupon.get("amount"));
    }

    // ---- payments ----

    private Map<String, Object> method(Object id) {
        for (Map<String, Object> method : (List<Map<String, Object>>) data.get("paymentMethods")) {
            if (method.get("id").equals(id)) {
                return method;
            }
        }
        return null;
    }

    private static Map<String, Object> publicMethod(Map<String, Object> method) {
        Map<String, Object> copy = new LinkedHashMap<>(method);
        copy.remove("billing");
        return copy;
    }

    private Map<String, Object> methodByTag(String tag) {
        for (Map<String, Object> method : (List<Map<String, Object>>) data.get("paymentMethods")) {
            if (method.get("tag").equals(tag)) {
                return method;
            }
        }
        throw new ApiError(404, "MODEL_NOT_FOUND", "There is no payment method \"" + tag + "\".");
    }

    private static boolean billing(Map<String, Object> method) {
        return method != null && truthy(method.get("billing"));
    }

    private ApiError unpaid() {
        return new ApiError(402, "PAYMENT_REQUIRED", "The payment has not been completed.");
    }

    private Map<String, Object> orderPayment(Object orderId, boolean required) {
        return one("payments", "orderId", orderId, required);
    }

    /** Authorises or takes a payment; billing methods stay unpaid until a test sets the server paid. */
    private Object charge(Call c, boolean authorize) {
        Map<String, Object> payment = find("payments", c.s("id"));
        boolean billing = billing(method(payment.get("paymentMethodId")));
        if (billing && table("paymentData").get(String.valueOf(payment.get("paymentDataId"))) == null) {
            throw new ApiError(404, "PAYMENT_DATA_NOT_FOUND", "The payment has no stored payment data.");
        } else if (billing && !paid) {
            throw unpaid();
        }
        payment.put("status", authorize ? "authorised" : billing ? "captured" : "completed");
        return format("payments", payment, false);
    }

    /** Stores a card or PayPal account from a client nonce, as payment data of the caller. */
    private Object nonce(Call c) {
        Map<String, Object> method = methodByTag(c.s("tag"));
        Map<String, Object> given = c.p().get("data") instanceof Map d ? d : Map.of();
        if (c.s("nonce") == null || c.s("nonce").isEmpty()) {
            throw new ApiError(400, "BAD_REQUEST", "nonce is required.");
        }
        Map<String, Object> content = new LinkedHashMap<>();
        if (given.containsKey("paypalEmail")) {
            content.put("paypal", given);
            content.put("label", given.get("paypalEmail"));
        } else {
            content.put("card", given);
            content.put("brand", c.p().getOrDefault("brand", "card"));
            content.put("label", "**** " + given.get("number"));
        }
        content.put("token", c.s("nonce"));
        return storePaymentData(method, content, c);
    }

    private Object setupOnAccount(Call c) {
        Map<String, Object> method = methodByTag(c.s("tag"));
        for (Map<String, Object> debtor : (List<Map<String, Object>>) data.get("debtors")) {
            if (debtor.get("code").toString().equalsIgnoreCase(String.valueOf(c.s("debtorCode")).trim())) {
                Map<String, Object> content = new LinkedHashMap<>();
                content.put("debtor", Map.of("holderName", debtor.get("holderName"), "code", debtor.get("code")));
                content.put("status", "accepted");
                content.put("label", debtor.get("holderName"));
                return storePaymentData(method, content, c);
            }
        }
        throw new ApiError(404, "DEBTOR_NOT_FOUND", "There is no debtor with this code.");
    }

    private Object storePaymentData(Map<String, Object> method, Map<String, Object> content, Call c) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", newId());
        record.put("paymentMethodId", method.get("id"));
        record.put("userId", c.userId());
        record.put("status", "completed");
        record.put("data", content);
        table("paymentData").put(record.get("id").toString(), record);
        return format("paymentData", record, false);
    }

    // ---- values ----

    private String newId() {
        return String.format("%08x%016x", started, ++lastId);
    }

    static boolean truthy(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    /** A number from a JSON number or text; NaN when there is none. */
    static double number(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static Map<String, Object> gps(double[] p) {
        return p == null ? null : Map.of("lat", p[0], "lng", p[1], "latitude", p[0], "longitude", p[1]);
    }

    /** The app's date forms: ISO with or without milliseconds and offset "Z", "+0200" or "+02:00", and "yyyy-MM-dd HH:mm" in Zurich time. */
    private static Instant instant(Object text) {
        try {
            return OffsetDateTime.parse(String.valueOf(text).trim(), ISO).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(String.valueOf(text).trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZoneId.of("Europe/Zurich")).toInstant();
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }
}

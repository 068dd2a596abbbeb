// Part of the stand-in server (StandInServer): stands in for the dispatch backend's REST API that
// the app's REST SDK calls under /v3/api (users, orders, rides, vehicle types, eta, POIs,
// addresses, ratings, coupons, installations, payment methods, payment data and payments) and
// the payment set-up pages (paymentMethods/<tag>/setup, whose link leads to its callback).
// Records live in memory; the fixed data come from standin/data.json. Paying with a method whose
// tag data.json lists under "billingTags" (card, iDEAL, PayPal, …) answers unpaid unless a test
// calls setPaid(true); payment data whose status is "refused" answer refused.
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
    static final double ROAD_FACTOR = 1.3;
    private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm[:ss]")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd().appendPattern("[XXX][XX][X]").toFormatter();
    /** Keys the server owns or derives, dropped from what a client writes. */
    private static final List<String> DERIVED = List.of("id", "order", "driver", "vehicle", "rides", "payments", "paymentMethod",
            "driverId", "vehicleGps", "filter", "access_token", "phoneVerified", "blocked");

    /** An error in the backend's shape: statusCode, code and message, inside "error" and again at the top. */
    static final class ApiError extends RuntimeException {
        final int status;
        final Map fields = new LinkedHashMap();

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            fields.putAll(Map.of("name", "Error", "status", status, "statusCode", status, "code", code, "message", message));
        }

        Map body() {
            Map body = new LinkedHashMap(fields);
            body.put("error", fields);
            return body;
        }
    }

    private interface Handler {
        Object handle(Call c);
    }

    private record Route(String method, Pattern pattern, List<String> names, boolean open, Handler handler) {
    }

    /** A request's parameters (query, body and path merged) and its caller. */
    private record Call(Map p, String userId, String token) {
        String s(String key) {
            return p.get(key) == null ? null : p.get(key).toString();
        }
    }

    final Map<String, Map<String, Map>> tables = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>(), smsCodes = new HashMap<>();
    boolean paid;
    final Map data = (Map) StandInServer.resource("data.json"), company = (Map) data.get("company");
    private final List<Map> methods = (List) data.get("paymentMethods");
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();
    private final long started = System.currentTimeMillis() / 1000;
    private long lastId;
    private int rideNumber = 1000;

    Dispatch() {
        ((List<Map>) data.get("coupons")).forEach(coupon -> table("coupons").put((String) coupon.get("code"), coupon));
        ((List<Map>) data.get("drivers")).forEach(driver -> table("drivers").put((String) driver.get("id"), driver));
        ((List<Map>) data.get("vehicleTypes")).forEach(type -> table("vehicleTypes").put((String) type.get("id"), type));
        on("POST /users", true, c -> {
            for (Map other : table("users").values()) {
                for (String key : List.of("email", "facebookId", "googleId")) {
                    if (c.s(key) != null && !c.s(key).isEmpty() && c.s(key).equalsIgnoreCase(String.valueOf(other.get(key)))) {
                        throw new ApiError(403, "USER_EXISTS", "A user with this " + key + " exists already.");
                    }
                }
            }
            Map user = create("users", c);
            sendCode(table("users").get(user.get("id")));
            return user;
        });
        on("POST /users/login", true, this::login);
        on("POST /users/logout", false, c -> {
            tokens.remove(c.token());
            return Map.of();
        });
        on("POST /users/reset", true, c -> {
            found(one("users", "email", c.s("email")), 404, "USER_NOT_FOUND");
            // No e-mail is sent here: the reset only checks that a user has this address and
            // writes a line to the log, where the backend would mail a reset link to that address.
            System.out.println("[standin] password-reset e-mail sent to " + c.s("email"));
            return Map.of();
        });
        on("POST /users/:id/verifyPhone/:token", false, c -> {
            Map user = ownUser(c);
            if (!c.s("token").equals(smsCodes.get(c.userId()))) {
                throw new ApiError(400, "INVALID_TOKEN", "The verification code is wrong.");
            }
            smsCodes.remove(c.userId());
            user.put("phoneVerified", true);
            return format("users", user, false);
        });
        on("GET /users/:id/resendPhoneToken", false, c -> {
            sendCode(ownUser(c));
            return Map.of();
        });
        on("GET /users/:id/company", false, c -> {
            ownUser(c);
            return company;
        });
        on("GET /users/:id", false, c -> {
            if (truthy(ownUser(c).get("blocked"))) {
                throw new ApiError(403, "USER_BLOCKED", "This account is blocked. Please call " + company.get("phoneNumber") + ".");
            }
            return format("users", ownUser(c), false);
        });
        on("PUT /users/:id", false, c -> {
            Map user = ownUser(c);
            Object phone = user.get("phoneNumber");
            c.p().forEach((key, value) -> {
                if (value != null && !DERIVED.contains(key)) {
                    user.put(key, value);
                }
            });
            if (!Objects.equals(phone, user.get("phoneNumber"))) {
                user.put("phoneVerified", false);
                sendCode(user);
            }
            return format("users", user, false);
        });
        on("GET /orders/:id/minimalRequestDate", false, c -> {
            if (!table("orders").containsKey(c.s("id"))) {
                throw new ApiError(400, "BAD_REQUEST", "must specify an id or data");
            }
            return Map.of("time", SECONDS.format(minimalDate()));
        });
        on("POST /orders/:id/process", false, c -> process(c, "processing"));
        on("POST /orders/:id/processRequest", false, c -> process(c, "requested"));
        on("POST /orders/:orderId/payments", false, c -> {
            if (one("payments", "orderId", find("orders", c.s("orderId")).get("id")) != null) {
                throw new ApiError(400, "HAS_ONE", "HasOne relation cannot create more than one instance of Payment");
            }
            return create("payments", c);
        });
        on("GET /orders/:orderId/payments", false, c -> format("payments", found(one("payments", "orderId", c.s("orderId")), 404, "MODEL_NOT_FOUND"), false));
        on("POST /rides/:id/cancel", false, c -> {
            Map ride = find("rides", c.s("id")), payment = one("payments", "orderId", ride.get("orderId"));
            if (List.of("completed", "canceled", "canceled_passenger", "canceled_driver").contains(ride.get("status"))) {
                throw new ApiError(400, "RIDE_CLOSED", "The ride is " + ride.get("status") + " already.");
            } else if (payment != null && billing(payment) && List.of("captured", "completed").contains(payment.get("status"))) {
                throw new ApiError(400, "PAYMENT_ALREADY_PROCESSED", "The ride has been paid already.");
            }
            ride.put("status", "canceled_passenger");
            return format("rides", ride, false);
        });
        on("GET /rides/:id/vehicleTypes", false, this::vehicleTypes);
        on("GET /rides/:id/activeData", false, c -> format("rides", step(find("rides", c.s("id"))), false));
        on("GET /rides/:id/rating", false, c -> format("ratings", found(one("ratings", "rideId", c.s("id")), 404, "MODEL_NOT_FOUND"), false));
        on("POST /rides/:rideId/rating", false, c -> {
            Map rating = one("ratings", "rideId", find("rides", c.s("rideId")).get("id"));
            return rating == null ? create("ratings", c) : update("ratings", rating, c);
        });
        on("GET /poi", true, c -> data.get("pois"));
        on("GET /coupon", false, c -> {
            Map coupon = found(table("coupons").get(String.valueOf(c.s("couponCode")).trim().toUpperCase(Locale.ROOT)), 404, "COUPON_NOT_FOUND");
            if (instant(coupon.get("expires")).isBefore(Instant.now())) {
                throw new ApiError(400, "COUPON_EXPIRED", "The coupon has expired.");
            } else if (truthy(coupon.get("used")) || ((List) coupon.getOrDefault("usedBy", List.of())).contains(c.userId())) {
                throw new ApiError(400, "COUPON_USED", "The coupon has been used already.");
            }
            return Map.of("couponId", coupon.get("couponId"), "discountType", coupon.get("discountType"), "amount", coupon.get("amount"));
        });
        on("GET /eta", false, c -> {
            double[] at = point(c.s("departureLat") + "," + c.s("departureLng"));
            Map driver = at == null ? null : nearestFreeDriver(at, null);
            if (driver == null || km(point(driver), at) > 30) {
                throw new ApiError(404, "NO_CARS_ONLINE", "There are no cars near this place.");
            }
            return eta(point(driver), at);
        });
        on("GET /eta/:rideId", false, c -> {
            Map ride = find("rides", c.s("rideId"));
            double[] car = point(ride.get("vehicleGps")), to = point(ride.get("started".equals(ride.get("status")) ? "destination" : "departure"));
            if (car == null || to == null) {
                throw new ApiError(404, "NO_CARS_ONLINE", "No car is on this ride yet.");
            }
            return eta(car, to);
        });
        on("GET /paymentMethods", true, c -> methods);
        on("GET /paymentMethods/:tag/token", false, c -> Map.of("token", methodByTag(c).get("tag") + "-client-" + Long.toHexString(random.nextLong())));
        on("POST /paymentMethods/:tag/nonce", false, c -> {
            Map given = c.p().get("data") instanceof Map d ? d : Map.of(), content = new LinkedHashMap();
            boolean paypal = given.containsKey("paypalEmail");
            content.put(paypal ? "paypal" : "card", given);
            content.put("label", paypal ? given.get("paypalEmail") : "**** " + given.get("number"));
            content.put("brand", Objects.requireNonNullElse(c.p().get("brand"), paypal ? "paypal" : "card"));
            content.put("token", found(c.s("nonce"), 400, "BAD_REQUEST"));
            return storePaymentData(c, content);
        });
        on("POST /paymentMethods/:tag/setup", false, c -> {
            for (Map debtor : (List<Map>) data.get("debtors")) {
                if (debtor.get("code").toString().equalsIgnoreCase(String.valueOf(c.s("debtorCode")).trim())) {
                    return storePaymentData(c, Map.of("debtor", debtor, "status", "accepted", "label", debtor.get("holderName")));
                }
            }
            throw new ApiError(404, "DEBTOR_NOT_FOUND", "There is no debtor with this code.");
        });
        on("GET /paymentMethods/:tag/setup", false, c -> "<!DOCTYPE html><html><body><a id=\"callback\" href=\"callback?code=" + newId() + "\">" + methodByTag(c).get("label") + "</a></body></html>");
        on("GET /paymentMethods/:tag/callback", false, c -> {
            if (!paid) {
                throw unpaid();
            }
            // The linked bank account is made up here: a random number with the fixed bank name
            // "Test Bank", and no logo. The backend's callback would report the account the user
            // actually linked, not an invented one.
            Map bank = Map.of("iban", "NL91TEST0" + (100000000 + random.nextInt(900000000)), "bankName", "Test Bank");
            storePaymentData(c, Map.of("bank", bank, "label", methodByTag(c).get("label")));
            return Map.of("account", Map.of("masked_iban", ((String) bank.get("iban")).replaceAll("\\w(?=\\w{4})", "*"), "bank", Map.of("bank_name", "Test Bank", "has_logo", false)));
        });
        on("POST /payments/:id/authorize", false, c -> charge(find("payments", c.s("id")), "authorised"));
        on("POST /payments/:id/process", false, c -> charge(find("payments", c.s("id")), null));
        for (String model : List.of("orders", "rides", "addresses", "ratings", "installations", "payments", "paymentData")) {
            on("POST /" + model, false, c -> create(model, c));
            on("GET /" + model, false, c -> list(model, c));
            on("GET /" + model + "/:id", false, c -> format(model, find(model, c.s("id")), c.p().get("filter") instanceof Map f && f.containsKey("include")));
            on("PUT /" + model + "/:id", false, c -> update(model, find(model, c.s("id")), c));
            on("PATCH /" + model + "/:id", false, c -> update(model, find(model, c.s("id")), c));
            on("DELETE /" + model + "/:id", false, c -> Map.of("count", table(model).remove(find(model, c.s("id")).get("id")) == null ? 0 : 1));
        }
    }

    private void on(String spec, boolean open, Handler handler) {
        String path = spec.substring(spec.indexOf(' ') + 1);
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher m = Pattern.compile(":(\\w+)").matcher(path);
        int last = 0;
        for (; m.find(); last = m.end()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
        }
        routes.add(new Route(spec.substring(0, spec.indexOf(' ')), Pattern.compile(regex + Pattern.quote(path.substring(last)) + "/?"), names, open, handler));
    }

    /** Runs the first route that matches; one that is not open needs a valid access token. */
    Object handle(String method, String path, Map params, String token) {
        for (Route route : routes) {
            Matcher m = route.pattern().matcher(path);
            if (route.method().equals(method) && m.matches()) {
                for (int i = 0; i < route.names().size(); i++) {
                    params.put(route.names().get(i), StandInServer.decode(m.group(i + 1)));
                }
                if (!route.open() && tokens.get(token) == null) {
                    throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
                }
                return route.handler().handle(new Call(params, tokens.get(token), token));
            }
        }
        System.out.println("[standin] no route for " + method + " /v3/api" + path);
        throw new ApiError(404, "NOT_FOUND", "There is no method to handle " + method + " " + path);
    }

    // ---- store ----

    Map<String, Map> table(String model) {
        return tables.computeIfAbsent(model, k -> new LinkedHashMap<>());
    }

    Map find(String model, Object id) {
        return found(table(model).get(String.valueOf(id)), 404, "MODEL_NOT_FOUND");
    }

    private static <T> T found(T value, int status, String code) {
        if (value == null) {
            throw new ApiError(status, code, code.toLowerCase(Locale.ROOT).replace('_', ' '));
        }
        return value;
    }

    /** The last record whose key has the value. */
    private Map one(String model, String key, Object value) {
        Map found = null;
        for (Map record : table(model).values()) {
            found = value != null && value.equals(record.get(key)) ? record : found;
        }
        return found;
    }

    String newId() {
        return String.format("%08x%016x", started, ++lastId);
    }

    private Map create(String model, Call c) {
        Map record = new LinkedHashMap();
        c.p().forEach((key, value) -> {
            if (value != null && !DERIVED.contains(key)) {
                record.put(key, value);
            }
        });
        record.put("id", newId());
        prepare(model, record, null, c);
        table(model).put((String) record.get("id"), record);
        return format(model, record, false);
    }

    /** Writes the given keys, where an explicit null removes one; a ride's status and number stay the server's. */
    private Map update(String model, Map record, Call c) {
        Map next = new LinkedHashMap(record);
        c.p().forEach((key, value) -> {
            if (!DERIVED.contains(key) && !(model.equals("rides") && List.of("status", "foreignId").contains(key))) {
                if (value == null) {
                    next.remove(key);
                } else {
                    next.put(key, value);
                }
            }
        });
        prepare(model, next, record, c);
        record.clear();
        record.putAll(next);
        return format(model, record, false);
    }

    private void prepare(String model, Map record, Map old, Call c) {
        if (model.equals("users")) {
            record.putIfAbsent("type", "password");
            record.putAll(Map.of("phoneVerified", false, "blocked", false));
        } else if (model.equals("orders")) {
            record.putIfAbsent("userId", c.userId());
            record.putIfAbsent("companyId", company.get("id"));
        } else if (model.equals("paymentData")) {
            record.put("userId", old == null ? c.userId() : old.get("userId"));
            record.putIfAbsent("status", "pending");
        } else if (model.equals("payments")) {
            record.putIfAbsent("status", "pending");
            found(method(record.get("paymentMethodId")), 422, "VALIDATION_ERROR");
        } else if (model.equals("rides")) {
            found(table("orders").get(String.valueOf(record.get("orderId"))), 422, "VALIDATION_ERROR");
            record.putIfAbsent("userId", c.userId());
            record.putIfAbsent("companyId", company.get("id"));
            record.putIfAbsent("status", "draft");
            if (record.get("requestedDate") != null) {
                Instant at = found(instant(record.get("requestedDate")), 422, "VALIDATION_ERROR");
                record.put("requestedDate", MILLIS.format(at));
                boolean changed = old == null || !record.get("requestedDate").equals(old.get("requestedDate"));
                if (changed && !truthy(record.get("onDemand")) && at.isBefore(minimalDate().minus(5, ChronoUnit.MINUTES))) {
                    ApiError error = new ApiError(409, "TOO_EARLY", "The pickup time is earlier than the next possibility.");
                    error.fields.put("nextPossibility", SECONDS.format(minimalDate()));
                    throw error;
                }
            }
        }
    }

    /** A record as the app reads it: rides with driver, vehicle and (when asked) order; orders with rides and payment. */
    private Map format(String model, Map record, boolean include) {
        Map out = new LinkedHashMap(record);
        switch (model) {
            case "users" -> out.remove("password");
            case "paymentData" -> out.putIfAbsent("data", Map.of());
            case "payments" -> out.put("paymentMethod", method(record.get("paymentMethodId")));
            case "orders" -> {
                List rides = new ArrayList();
                table("rides").values().stream().filter(ride -> record.get("id").equals(ride.get("orderId"))).forEach(ride -> rides.add(format("rides", ride, false)));
                Map payment = one("payments", "orderId", record.get("id"));
                out.put("rides", rides);
                out.put("payments", payment == null ? null : format("payments", payment, false));
            }
            case "rides" -> {
                out.putIfAbsent("departure", Map.of());
                out.putIfAbsent("amount", "0");
                Map driver = table("drivers").get(out.remove("driverId")), order = table("orders").get(record.get("orderId"));
                if (driver != null) {
                    out.put("driver", Map.of("id", driver.get("id"), "fname", driver.get("fname"), "lname", driver.get("lname"), "phoneNumber", driver.get("phoneNumber")));
                    Map vehicle = new LinkedHashMap((Map) driver.get("vehicle"));
                    vehicle.put("gps", out.get("vehicleGps"));
                    out.put("vehicle", vehicle);
                }
                out.remove("vehicleGps");
                if (include && order != null) {
                    out.put("order", format("orders", order, false));
                }
            }
            default -> {
            }
        }
        return out;
    }

    /** A filter's where (equal values, or inq lists), order, skip and limit; payment data only the caller's. */
    private List list(String model, Call c) {
        Map filter = c.p().get("filter") instanceof Map f ? f : Map.of(), where = filter.get("where") instanceof Map w ? w : Map.of();
        List<Map> rows = new ArrayList<>();
        for (Map record : table(model).values()) {
            boolean match = !model.equals("paymentData") || Objects.equals(record.get("userId"), c.userId());
            for (Map.Entry condition : (Iterable<Map.Entry>) where.entrySet()) {
                String value = String.valueOf(record.get(condition.getKey()));
                match &= condition.getValue() instanceof Map operator && operator.get("inq") instanceof List options
                        ? options.contains(value) : value.equals(String.valueOf(condition.getValue()));
            }
            if (match) {
                rows.add(record);
            }
        }
        if (filter.get("order") != null) {
            String[] order = filter.get("order").toString().split(" ");
            Comparator<Map> by = Comparator.comparing(r -> String.valueOf(r.get(order[0])));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        int skip = (int) Math.min(number(filter.getOrDefault("skip", 0)), rows.size());
        List out = new ArrayList();
        rows.subList(skip, (int) Math.min(rows.size(), skip + number(filter.getOrDefault("limit", rows.size()))))
                .forEach(record -> out.add(format(model, record, filter.containsKey("include"))));
        return out;
    }

    // ---- users ----

    /** By e-mail and password, or by the Facebook or Google account id with a token; answers the access token with its user. */
    private Object login(Call c) {
        Map found = null;
        Map password = c.p().get("password") instanceof Map p ? p : Map.of();
        for (Map user : table("users").values()) {
            if (password.get("password") != null && password.get("password").equals(user.get("password"))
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
        found(found, 401, "LOGIN_FAILED");
        Map token = new LinkedHashMap(Map.of("id", newToken((String) found.get("id")), "ttl", 1209600, "created", MILLIS.format(Instant.now())));
        token.put("userId", found.get("id"));
        token.put("user", format("users", found, false));
        return token;
    }

    String newToken(String userId) {
        String token = "";
        while (token.length() < 64) {
            token += Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        }
        tokens.put(token.substring(0, 64), userId);
        return token.substring(0, 64);
    }

    private Map ownUser(Call c) {
        if (!Objects.equals(c.s("id"), c.userId())) {
            throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        }
        return find("users", c.userId());
    }

    /** "Sends" a phone-verification code as an SMS gateway would, here by writing it to the log. */
    private void sendCode(Map user) {
        smsCodes.put((String) user.get("id"), String.format("%04d", random.nextInt(10000)));
        System.out.println("[standin] SMS to " + user.get("phoneNumber") + ": your verification code is " + smsCodes.get(user.get("id")));
    }

    // ---- orders and rides ----

    private Instant minimalDate() {
        return Instant.now().plus((long) number(data.get("leadMinutes")), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
    }

    /** Books the order's draft rides (ASAP ones requested, pre-booked ones processing) once its payment allows and their vehicle type is not switched off. */
    private Object process(Call c, String status) {
        Map order = find("orders", c.s("id")), payment = found(one("payments", "orderId", order.get("id")), 400, "PAYMENT_NOT_FOUND");
        Map type = one("vehicleTypes", "tag", found(one("rides", "orderId", order.get("id")), 400, "NO_RIDES").get("vehicleType"));
        if (type != null && Boolean.FALSE.equals(type.get("active"))) {
            throw new ApiError(409, "VEHICLE_UNAVAILABLE", "This vehicle is no longer available.");
        }
        if (billing(payment) && !List.of("authorised", "captured", "completed").contains(payment.get("status"))) {
            throw unpaid();
        }
        for (Map ride : table("rides").values()) {
            if (order.get("id").equals(ride.get("orderId")) && "draft".equals(ride.get("status"))) {
                ride.put("status", status);
                ride.put("foreignId", "R-" + ++rideNumber);
                ride.putIfAbsent("requestedDate", MILLIS.format(Instant.now()));
                Map coupon = one("coupons", "couponId", ride.get("couponId"));
                if (coupon != null) {
                    ((List) coupon.computeIfAbsent("usedBy", k -> new ArrayList())).add(ride.get("userId"));
                }
            }
        }
        return format("orders", order, false);
    }

    /** Every vehicle type not switched off ("active": false) priced for the ride from its rates and the ride's road distance, with its availability. */
    private Object vehicleTypes(Call c) {
        Map ride = find("rides", c.s("id"));
        double[] from = point(ride.get("departure")), to = point(ride.get("destination")), center = point(company);
        Instant now = Instant.now();
        boolean asap = truthy(ride.get("onDemand")) || ride.get("requestedDate") == null;
        Instant wanted = asap ? now : instant(ride.get("requestedDate"));
        List types = new ArrayList();
        for (Map type : from == null ? List.<Map>of() : table("vehicleTypes").values()) {
            if (Boolean.FALSE.equals(type.get("active"))) {
                continue; // switched off by the company
            }
            int minimum = (int) number(type.get("minimum")), lead = (int) number(type.get("leadMinutes"));
            Map driver = nearestFreeDriver(from, type.get("tag"));
            int etaMinutes = driver == null ? 0 : (drivingSeconds(km(point(driver), from) * ROAD_FACTOR) + 59) / 60;
            Map json = new LinkedHashMap();
            List.of("id", "tag", "icon", "maxPeople", "minPeople", "maxSuitcases").forEach(key -> json.put(key, type.get(key)));
            json.put("amount", to == null ? minimum : Math.max(minimum, 10 * (int) Math.round((number(type.get("base")) + number(type.get("perKm")) * km(from, to) * ROAD_FACTOR) / 10)));
            json.put("defaultAmount", minimum);
            json.put("fixedAmount", to != null);
            json.put("eta", String.valueOf(etaMinutes));
            json.put("etp", MILLIS.format(asap ? now.plus(etaMinutes, ChronoUnit.MINUTES) : wanted));
            if (km(center, from) > number(type.get("radiusKm")) || to != null && km(center, to) > number(type.get("radiusKm"))) {
                json.put("availability", "UNAVAILABLE_AREA");
            } else if (wanted.isBefore(now.plus(lead, ChronoUnit.MINUTES))) {
                json.put("availability", "unavailable_time");
                json.put("etp", MILLIS.format(now.plus(lead, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES)));
            } else {
                json.put("availability", asap && driver == null ? "UNAVAILABLE" : "available");
            }
            types.add(json);
        }
        return Map.of("vehicleTypes", types);
    }

    /**
     * The dispatcher, one step per call: requested → matching → accepted (the nearest free driver
     * of the ride's vehicle type, else of the first type) → active (driving to the pickup, from 15
     * minutes before the pickup time) → started (at the pickup) → completed (at the destination).
     */
    Map step(Map ride) {
        double[] from = point(ride.get("departure")), end = point(ride.get("destination")) == null ? from : point(ride.get("destination"));
        Map driver = table("drivers").get(ride.get("driverId"));
        Object type = Objects.toString(ride.get("vehicleType"), "").isEmpty() ? ((List<Map>) data.get("vehicleTypes")).get(0).get("tag") : ride.get("vehicleType");
        Instant pickup = ride.get("requestedDate") == null ? Instant.now() : instant(ride.get("requestedDate"));
        switch (String.valueOf(ride.get("status"))) {
            case "requested" -> ride.put("status", "matching");
            case "matching", "processing" -> {
                driver = from == null ? null : nearestFreeDriver(from, type);
                if (driver != null) {
                    ride.putAll(Map.of("driverId", driver.get("id"), "vehicleGps", gps(point(driver)), "status", "accepted"));
                }
            }
            case "accepted" -> {
                if (pickup.isBefore(Instant.now().plus(15, ChronoUnit.MINUTES))) {
                    double[] car = point(driver);
                    ride.put("vehicleGps", gps(car == null || from == null ? from : new double[]{(car[0] + from[0]) / 2, (car[1] + from[1]) / 2}));
                    ride.put("status", "active");
                }
            }
            case "active" -> {
                ride.put("vehicleGps", gps(from));
                ride.put("status", "started");
            }
            case "started" -> {
                ride.put("vehicleGps", gps(end));
                ride.put("status", "completed");
                if (driver != null && end != null) {
                    driver.putAll(Map.of("latitude", end[0], "longitude", end[1]));
                }
            }
            default -> {
            }
        }
        return ride;
    }

    private Map nearestFreeDriver(double[] at, Object vehicleType) {
        Map nearest = null;
        for (Map driver : table("drivers").values()) {
            boolean busy = table("rides").values().stream().anyMatch(ride -> driver.get("id").equals(ride.get("driverId"))
                    && List.of("accepted", "active", "started").contains(ride.get("status")));
            if (!busy && (vehicleType == null || vehicleType.equals(((Map) driver.get("vehicle")).get("vehicleType")))
                    && (nearest == null || km(point(driver), at) < km(point(nearest), at))) {
                nearest = driver;
            }
        }
        return nearest;
    }

    static int drivingSeconds(double roadKm) {
        return (int) Math.round(roadKm / 30 * 3600) + 60;
    }

    private static Map eta(double[] from, double[] to) {
        double roadKm = km(from, to) * ROAD_FACTOR;
        int seconds = drivingSeconds(roadKm);
        return Map.of("duration", Map.of("value", seconds, "text", (seconds + 59) / 60 + " mins"),
                "distance", Map.of("value", (int) Math.round(roadKm * 1000), "text", String.format(Locale.ROOT, "%.1f km", roadKm)));
    }

    // ---- payments ----

    private Map method(Object id) {
        return methods.stream().filter(method -> method.get("id").equals(id)).findFirst().orElse(null);
    }

    private Map methodByTag(Call c) {
        return found(methods.stream().filter(method -> method.get("tag").equals(c.s("tag"))).findFirst().orElse(null), 404, "MODEL_NOT_FOUND");
    }

    private boolean billing(Map payment) {
        Map method = method(payment.get("paymentMethodId"));
        return method != null && ((List) data.get("billingTags")).contains(method.get("tag"));
    }

    private static ApiError unpaid() {
        return new ApiError(402, "PAYMENT_REQUIRED", "The payment has not been completed.");
    }

    /** Authorises (status given) or takes a payment; billing methods need stored payment data, are refused on refused data and stay unpaid until a test sets the server paid. */
    private Object charge(Map payment, String status) {
        if (billing(payment)) {
            if ("refused".equals(found(table("paymentData").get(payment.get("paymentDataId")), 404, "PAYMENT_DATA_NOT_FOUND").get("status"))) {
                status = "refused";
            } else if (!paid) {
                throw unpaid();
            }
        }
        payment.put("status", status != null ? status : billing(payment) ? "captured" : "completed");
        return format("payments", payment, false);
    }

    private Object storePaymentData(Call c, Map content) {
        Map record = new LinkedHashMap(Map.of("id", newId(), "paymentMethodId", methodByTag(c).get("id"), "status", "completed", "data", content));
        record.put("userId", c.userId());
        table("paymentData").put((String) record.get("id"), record);
        return format("paymentData", record, false);
    }

    // ---- values ----

    static boolean truthy(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    /** A number from a JSON number or text; NaN when there is none. */
    static double number(Object value) {
        try {
            return value instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static Map gps(double[] p) {
        return p == null ? null : Map.of("lat", p[0], "lng", p[1], "latitude", p[0], "longitude", p[1]);
    }

    /** The app's date forms: ISO with or without milliseconds, offset "Z", "+0200" or "+02:00"; and "yyyy-MM-dd HH:mm" in Zurich time. */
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

// Stand-in for the app's backend and sign-in service: a small HTTP server on 127.0.0.1 (port from
// -Dbackend.port, default 8765) serving the backend calls under /staging
// and the sign-in service under /auth, in memory, seeded from /backend/seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static backend.Store.map;
import static backend.Store.result;
import static backend.Store.str;

/**
 * Each request is matched by method and path segments to one registered route, run under a single
 * lock so the in-memory Store and Auth see one request at a time, and answered as JSON. An
 * Auth.Failure becomes its own status with {error, message}, and any other exception becomes a
 * 500.
 */
public final class BackendServer {

    /**
     * The billing secret: a payment's signature is hex(HMAC_SHA256(secret, orderId + "|" + paymentId)).
     * Its public key id, handed to the app as remote config paymentKeyId, is "rzp_test_p11local".
     */
    public static final String PAYMENT_KEY_SECRET = "p11_local_payment_secret";

    private static BackendServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private final Store store;
    private final Auth auth = new Auth();
    private final HttpServer http;
    private final ExecutorService executor;
    private final Object lock = new Object();

    private interface Call {
        Object run(Request r) throws Exception;
    }

    private record Route(String method, String[] parts, int literals, Call call) {
    }

    private record Request(List<String> params, String query, String token, String body) {
        String p(int i) {
            return params.get(i);
        }

        /** A query parameter's digits (a grouped "1,000" is read as 1000), or the fallback. */
        int number(String name, int fallback) {
            Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
            String digits = m.find() ? m.group(1).replaceAll("[^\\p{Nd}]", "") : "";
            return digits.isEmpty() || digits.length() > 9 ? fallback : Integer.parseInt(digits);
        }
    }

    /** Starts the server once and returns the running one. */
    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer(Integer.getInteger("backend.port", 8765));
            } catch (IOException e) {
                throw new IllegalStateException("Backend stand-in cannot start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start();
        System.out.println("[backend] listening on http://127.0.0.1:" + server.http.getAddress().getPort());
        Thread.currentThread().join();
    }

    /** The last 6-digit code "emailed" to that address, or null. */
    public static String lastCode(String email) {
        return Auth.MAILBOX.get(Auth.key(email));
    }

    public synchronized void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (BackendServer.class) {
            if (running == this) running = null;
        }
    }

    private BackendServer(int port) throws IOException {
        try (InputStream seed = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            if (seed == null) throw new IOException("/backend/seed.json is not on the class path");
            store = new Store(seed);
        }
        Auth.MAILBOX.clear();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8, task -> {
            Thread t = new Thread(task, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (lock) {
                reply = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        token, body);
            }
        } catch (Auth.Failure e) {
            status = e.status;
            reply = map("error", e.error, "message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = map("error", "InternalErrorException", "message", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Picks the route matching the path with the most literal segments (literals win over {id}). */
    private Object dispatch(String method, String path, String query, String token, String body) throws Exception {
        String[] segs = path.replaceAll("^/+", "").split("/");
        Route best = null;
        for (Route route : routes) {
            if (route.method.equals(method) && matches(route.parts, segs) && (best == null || route.literals > best.literals)) {
                best = route;
            }
        }
        if (best == null) throw new Auth.Failure(404, "NotFound", method + " " + path);
        List<String> params = new ArrayList<>();
        for (int i = 0; i < segs.length; i++) {
            if (best.parts[i].equals("{}")) params.add(segs[i]);
        }
        return best.call.run(new Request(params, query, token, body));
    }

    private static boolean matches(String[] parts, String[] segs) {
        for (int i = 0; i < parts.length && parts.length == segs.length; i++) {
            if (parts[i].equals("{}") ? segs[i].isEmpty() : !parts[i].equals(segs[i])) return false;
        }
        return parts.length == segs.length;
    }

    private void route(String method, String path, Call call) {
        String[] parts = path.split("/");
        routes.add(new Route(method, parts, (int) Arrays.stream(parts).filter(part -> !part.equals("{}")).count(), call));
    }

    private static JsonElement parse(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e == null ? new JsonObject() : e;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonObject object(Request r) {
        JsonElement e = parse(r.body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject authBody(Request r) {
        JsonElement e = parse(r.body);
        if (!e.isJsonObject()) throw new Auth.Failure("InvalidParameterException", "A JSON object body is required.");
        return e.getAsJsonObject();
    }

    /** The signed-in customer (created from the token's claims on first sight); unknown token -> 401. */
    private Store.Customer me(Request r) {
        return store.customer(auth.claims(r.token));
    }

    /** The signed-in customer if it is the path's user ({0}), else null. */
    private Store.Customer mine(Request r) {
        Store.Customer c = me(r);
        return c.id.equals(r.p(0)) ? c : null;
    }

    /** The signed-in customer, who must be the path's user ({0}); else HTTP 400. */
    private Store.Customer owner(Request r) {
        Store.Customer c = mine(r);
        if (c == null) throw new Auth.Failure("InvalidParameterException", "The path user is not the signed-in user.");
        return c;
    }

    private Store.Match match(String id) {
        Store.Match m = store.matches.get(id);
        if (m == null) throw new Auth.Failure(404, "NotFound", "Unknown match " + id);
        return m;
    }

    private static double decimal(JsonObject body, String key) {
        try {
            return body.get(key).getAsDouble();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String sign(String orderId, String paymentId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(PAYMENT_KEY_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((orderId + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    /** Buy and assign teams (refusal "2") or pre-book them (refusal "-1"); body {count, match, leagueType}. */
    private Object teams(Request r, boolean preOrder) {
        Store.Customer c = mine(r);
        JsonObject body = object(r);
        Store.Match m = store.matches.get(str(body, "match"));
        String league = str(body, "leagueType");
        int count = (int) decimal(body, "count");
        String refusal = c == null ? (preOrder ? "-1" : "2")
                : preOrder ? store.preOrder(c, m, league, count) : store.assign(c, m, league, count);
        return refusal == null ? result("SUCCESS", null) : result("ERROR", refusal);
    }

    // ---- routes ----

    private void routes() {
        // Sign-in service (the Amplify stand-in's server side).
        route("POST", "auth/signUp", r -> auth.signUp(authBody(r)));
        route("POST", "auth/confirmSignUp", r -> auth.confirmSignUp(authBody(r)));
        route("POST", "auth/resendSignUpCode", r -> auth.resendSignUpCode(authBody(r)));
        route("POST", "auth/signIn", r -> auth.signIn(authBody(r)));
        route("POST", "auth/resetPassword", r -> auth.resetPassword(authBody(r)));
        route("POST", "auth/confirmResetPassword", r -> auth.confirmResetPassword(authBody(r)));
        route("POST", "auth/updatePassword", r -> auth.updatePassword(auth.signedIn(r.token), authBody(r)));
        route("POST", "auth/userAttributes", r -> auth.attributes(auth.signedIn(r.token)));
        route("POST", "auth/session", r -> {
            auth.signedIn(r.token);
            return map();
        });
        route("POST", "auth/signOut", r -> {
            auth.signedIn(r.token);
            auth.tokens.remove(r.token.trim());
            return map();
        });

        // Google token sign-in.
        route("POST", "staging/customer/tokensignin", r -> {
            JsonObject google = Auth.readJwt(str(object(r), "id"));
            String email = str(google, "email");
            if (email == null || email.isBlank()) {
                return map("status", "ERROR", "message", "Invalid Google token.");
            }
            Auth.User u = auth.users.get(Auth.key(email));
            if (u != null && !"GOOGLE".equals(u.attrs.get("website"))) {
                return map("status", "ERROR", "message", "Email is already in use.");
            }
            if (u == null) {
                u = auth.create(email, null);
                u.confirmed = true;
                if (str(google, "given_name") != null) u.attrs.put("given_name", str(google, "given_name"));
                if (str(google, "family_name") != null) u.attrs.put("family_name", str(google, "family_name"));
                u.attrs.put("website", "GOOGLE");
            }
            u.password = Auth.randomPassword();
            JsonObject claims = gson.toJsonTree(auth.attributes(u)).getAsJsonObject();
            store.customer(claims).registered = true;
            return map("status", "SUCCESS", "username", u.attrs.get("email"), "token", u.password);
        });
        // Register customer (upsert; any JSON object answer).
        route("POST", "staging/customer", r -> {
            store.register(me(r), object(r));
            return result("SUCCESS", null);
        });
        // Invite code validation.
        route("GET", "staging/customer/referral/{}/validate",
                r -> store.validCode(r.p(0)) ? result("SUCCESS", null) : result("ERROR", "Invalid invite code"));
        // Own referral code.
        route("GET", "staging/customer/{}/referral", r -> {
            Store.Customer c = owner(r);
            return map("code", c.referralCode, "amount", Store.rupees(Store.REFERRAL_BONUS));
        });
        // Registration token: body [{key, value}].
        route("POST", "staging/customer/{}", r -> {
            Store.Customer c = mine(r);
            JsonElement body = parse(r.body);
            if (c == null || !body.isJsonArray()) return result("ERROR", "-1");
            for (JsonElement e : body.getAsJsonArray()) {
                if (e.isJsonObject() && "REGISTRATION_TOKEN".equals(str(e.getAsJsonObject(), "key"))) {
                    c.registrationToken = str(e.getAsJsonObject(), "value");
                }
            }
            return result("SUCCESS", null);
        });
        // Daily messages.
        route("GET", "staging/customer/messages", r -> store.dailyMessages());
        // Balance.
        route("GET", "staging/credits/{}/balance", r -> map("credits", Store.rupees(owner(r).balance)));
        // Transactions, newest first, paged.
        route("GET", "staging/credits/{}/transactions", r -> store.transactions(owner(r),
                r.number("pageNo", 0), Math.max(1, r.number("pageSize", 50))));
        // Create order.
        route("POST", "staging/order", r -> {
            Store.Customer c = me(r);
            JsonObject body = object(r);
            String customerId = str(body, "customerId");
            long amount = Store.paise(decimal(body, "amount"));
            if ((customerId != null && !customerId.equals(c.id)) || amount <= 0) {
                throw new Auth.Failure("InvalidParameterException", "customerId must be the signed-in user and amount > 0.");
            }
            Store.Order o = store.createOrder(c, amount);
            return map("id", o.id, "transactionId", o.reference);
        });
        // Verify payment, credit the order amount once.
        route("POST", "staging/order/authorise/{}", r -> {
            Store.Customer c = mine(r);
            JsonObject body = object(r);
            String orderId = str(body, "orderId"), paymentId = str(body, "paymentId"), signature = str(body, "signature");
            Store.Order o = orderId == null ? null : store.orders.get(orderId);
            if (c == null || o == null || !o.customer.equals(c.id) || paymentId == null || signature == null
                    || !sign(orderId, paymentId).equalsIgnoreCase(signature)) {
                return result("ERROR", "-1");
            }
            if (o.paymentId == null) {
                o.paymentId = paymentId;
                store.ledger(c, o.amount);
            }
            return result("SUCCESS", null);
        });
        // Rewarded-ad credit.
        route("GET", "staging/ads/{}/verify", r -> {
            Store.Customer c = mine(r);
            if (c == null) return result("ERROR", "-1");
            store.ledger(c, Store.AD_REWARD);
            return result("SUCCESS", null);
        });
        // All matches, the customer's matches.
        route("GET", "staging/matches", r -> store.matches.values().stream().map(m -> store.matchJson(m, null)).toList());
        route("GET", "staging/matches/{}", r -> store.customerMatches(owner(r)));
        // Price and limits, always [SL, GL].
        route("GET", "staging/order/v2/amount/{}/{}", r -> store.amounts(owner(r), match(r.p(1))));
        // Buy teams, pre-book teams.
        route("POST", "staging/teams/{}", r -> teams(r, false));
        route("POST", "staging/teams/preorder/{}", r -> teams(r, true));
        // Top teams (no auth), the customer's teams.
        route("GET", "staging/teams/{}", r -> {
            Store.Match m = store.matches.get(r.p(0));
            return m == null || !"T".equals(m.flag) ? new JsonArray() : store.topTeams(m);
        });
        route("GET", "staging/teams/{}/{}", r -> store.customerTeams(owner(r), match(r.p(1))));
    }
}

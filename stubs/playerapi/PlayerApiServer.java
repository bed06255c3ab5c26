/*
 * Serves JSON over a loopback HttpServer. Each exchange goes through handle, which is synchronized
 * on the same lock as markOrder: it reads the body and the bearer token, and route dispatches on
 * the method and path. Register, login and the catalog need no session; every other call maps its
 * token to an account through sessions, or is refused with 401. Purchase, consume and the daily
 * reward pass through once, which caches each reply by requestId. Coin orders are instead cached
 * per account in orderByRequest. A Refusal becomes its own status and error code, any other
 * exception becomes a 400 BAD_REQUEST, and every wallet change, including a PAID markOrder,
 * increments the account's revision.
 */
package playerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the player API server (a game's server, not rebuilt here): in memory, over HTTP on
 * a loopback port, with the paths the app calls. Accounts sign in with a password and each has one
 * wallet whose revision grows with every change; a requestId applies its action once. Payment never
 * completes by itself: an order stays PENDING until a test's own markOrder call settles it.
 */
public final class PlayerApiServer {

    static final String[] BOOSTERS = {"hammer", "bomb", "glove"};
    static final Map<String, Integer> PRICES = Map.of("glove", 50, "bomb", 60, "hammer", 70);
    static final int DAILY_COINS = 100;
    static final long DAY = 24 * 60 * 60 * 1000L;
    static final String CHECKOUT_HOST = "localhost";
    static final String PACKAGES = "[{\"id\":\"coins_500\",\"coins\":500,\"amountMinor\":199},"
            + "{\"id\":\"coins_1500\",\"coins\":1500,\"amountMinor\":499},"
            + "{\"id\":\"coins_4000\",\"coins\":4000,\"amountMinor\":999}]";
    static final Pattern ORDER = Pattern.compile("/v1/coin-orders/([^/]+)(/resume)?");

    /** Where checkout pages are; a test may point it elsewhere. */
    public volatile String checkoutBase = "https://" + CHECKOUT_HOST + "/checkout/";

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();

    private PlayerApiServer(HttpServer http) {
        this.http = http;
    }

    public static PlayerApiServer start() throws IOException {
        PlayerApiServer server = new PlayerApiServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Settles an order, as the payment provider would: PAID adds its coins to the wallet once. */
    public synchronized void markOrder(String id, String state) {
        Order order = orders.get(id);
        if (state.equals("PAID") && !order.state.equals("PAID")) {
            order.owner.coins += order.coins;
            order.owner.revision++;
        }
        order.state = state;
    }

    private static final class Account {
        final String id = UUID.randomUUID().toString(), email, password;
        final Map<String, Integer> boosters = new HashMap<>(Map.of("hammer", 0, "bomb", 0, "glove", 0));
        final Map<String, JSONObject> done = new HashMap<>();
        final Map<String, Order> orderByRequest = new HashMap<>();
        final List<Order> orders = new ArrayList<>();
        int coins;
        long revision, nextRewardAt;
        boolean initialized;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Order {
        final String id = UUID.randomUUID().toString();
        final Account owner;
        final int coins, amountMinor;
        String state = "PENDING";

        Order(Account owner, int coins, int amountMinor) {
            this.owner = owner;
            this.coins = coins;
            this.amountMinor = amountMinor;
        }
    }

    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private interface Action {
        JSONObject run() throws Exception;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text),
                    auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = error(refusal.code, refusal.getMessage());
        } catch (Exception malformed) {
            status = 400;
            reply = error("BAD_REQUEST", "The request could not be read.");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JSONObject route(String method, String path, JSONObject body, String token) throws Exception {
        String call = method + " " + path;
        switch (call) {
            case "POST /v1/auth/register": return register(body);
            case "POST /v1/auth/login": return login(body);
            case "GET /v1/catalog":
                return new JSONObject().put("paymentsEnabled", true)
                        .put("checkoutHosts", new JSONArray().put(CHECKOUT_HOST)).put("packages", new JSONArray(PACKAGES));
        }
        Account account = sessions.get(token);
        if (account == null) throw new Refusal(401, "AUTH_REQUIRED", "Please sign in.");
        String requestId = body.optString("requestId");
        switch (call) {
            case "POST /v1/auth/logout": sessions.remove(token); return new JSONObject();
            case "GET /v1/wallet": return wallet(account);
            case "POST /v1/wallet/bind": return bind(account, body.optJSONObject("legacyWallet"));
            case "POST /v1/inventory/purchase": return once(account, requestId, () -> purchase(account, body.optString("item")));
            case "POST /v1/inventory/consume": return once(account, requestId, () -> consume(account, body.optString("item")));
            case "POST /v1/rewards/daily": return once(account, requestId, () -> daily(account));
            case "POST /v1/coin-orders": return createOrder(account, body);
            case "GET /v1/coin-orders":
                JSONArray latest = new JSONArray();
                for (int i = account.orders.size() - 1; i >= 0 && latest.length() < 20; i--) latest.put(order(account.orders.get(i)));
                return wallet(account).put("orders", latest);
        }
        if (method.equals("GET") && path.startsWith("/v1/coin-orders/by-request/")) {
            return orderReply(account.orderByRequest.get(path.substring("/v1/coin-orders/by-request/".length())));
        }
        Matcher matcher = ORDER.matcher(path);
        if (matcher.matches() && method.equals(matcher.group(2) == null ? "GET" : "POST")) {
            Order order = orders.get(matcher.group(1));
            JSONObject reply = orderReply(order == null || order.owner != account ? null : order);
            if (matcher.group(2) != null && !order.state.equals("PENDING")) reply.put("message", "This purchase is already finished.");
            return reply;
        }
        throw new Refusal(404, "NOT_FOUND", "Unknown request.");
    }

    private JSONObject register(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT), password = body.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "INVALID_EMAIL", "Enter a valid email address.");
        if (password.length() < 8 || password.length() > 128) throw new Refusal(400, "INVALID_PASSWORD", "Use a password between 8 and 128 characters.");
        if (accounts.containsKey(email)) throw new Refusal(409, "EMAIL_TAKEN", "An account with this email already exists.");
        accounts.put(email, new Account(email, password));
        return login(body);
    }

    private JSONObject login(JSONObject body) throws Exception {
        Account account = accounts.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.password.equals(body.optString("password"))) {
            throw new Refusal(401, "INVALID_CREDENTIALS", "Wrong email or password.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return new JSONObject().put("token", token).put("userId", account.id).put("email", account.email);
    }

    private static JSONObject wallet(Account account) throws Exception {
        JSONObject boosters = new JSONObject();
        for (String booster : BOOSTERS) boosters.put(booster, account.boosters.get(booster));
        return new JSONObject().put("wallet", new JSONObject().put("coins", account.coins).put("boosters", boosters)
                .put("revision", account.revision).put("initialized", account.initialized)
                .put("nextRewardAt", account.nextRewardAt));
    }

    /** The guest items sent with the first bind are added to the account; later binds add nothing. */
    private static JSONObject bind(Account account, JSONObject legacy) throws Exception {
        boolean imported = !account.initialized;
        if (imported) {
            legacy = legacy == null ? new JSONObject() : legacy;
            JSONObject boosters = legacy.optJSONObject("boosters");
            account.coins += Math.max(0, legacy.optInt("coins"));
            for (String booster : BOOSTERS) {
                account.boosters.merge(booster, boosters == null ? 0 : Math.max(0, boosters.optInt(booster)), Integer::sum);
            }
            account.nextRewardAt = Math.max(account.nextRewardAt, legacy.optLong("lastRewardAt") + DAY);
            account.initialized = true;
            account.revision++;
        }
        return wallet(account).put("imported", imported);
    }

    /** A requestId that already succeeded gets the same reply, and its action is not applied again. */
    private static JSONObject once(Account account, String requestId, Action action) throws Exception {
        if (requestId.isEmpty()) throw new Refusal(400, "INVALID_REQUEST", "A requestId is required.");
        JSONObject reply = account.done.get(requestId);
        if (reply == null) {
            reply = action.run();
            account.done.put(requestId, reply);
        }
        return reply;
    }

    private static JSONObject purchase(Account account, String item) throws Exception {
        Integer price = PRICES.get(item);
        if (price == null) throw new Refusal(400, "INVALID_ITEM", "This item is not for sale.");
        if (account.coins < price) throw new Refusal(409, "INSUFFICIENT_COINS", "You don't have enough coins for this booster.");
        account.coins -= price;
        account.boosters.merge(item, 1, Integer::sum);
        account.revision++;
        return wallet(account);
    }

    private static JSONObject consume(Account account, String item) throws Exception {
        if (!account.boosters.containsKey(item)) throw new Refusal(400, "INVALID_ITEM", "This item cannot be used.");
        if (account.boosters.get(item) <= 0) throw new Refusal(409, "NO_BOOSTER", "You have no booster of this kind.");
        account.boosters.merge(item, -1, Integer::sum);
        account.revision++;
        return wallet(account);
    }

    private static JSONObject daily(Account account) throws Exception {
        long now = System.currentTimeMillis();
        if (now < account.nextRewardAt) throw new Refusal(409, "DAILY_REWARD_NOT_READY", "Your daily reward is not ready yet.");
        account.coins += DAILY_COINS;
        account.nextRewardAt = now + DAY;
        account.revision++;
        return wallet(account);
    }

    /** One order per requestId; the pack, its price, the billing country and names are checked. */
    private JSONObject createOrder(Account account, JSONObject body) throws Exception {
        String requestId = body.optString("requestId");
        if (requestId.isEmpty()) throw new Refusal(400, "INVALID_REQUEST", "A requestId is required.");
        if (account.orderByRequest.containsKey(requestId)) return orderReply(account.orderByRequest.get(requestId));
        JSONArray packages = new JSONArray(PACKAGES);
        JSONObject pack = null;
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("id").equals(body.optString("packageId"))) pack = packages.getJSONObject(i);
        }
        if (pack == null) throw new Refusal(400, "INVALID_PACKAGE", "This coin pack is not available.");
        if (pack.getInt("amountMinor") != body.optInt("expectedAmountMinor", -1)) {
            throw new Refusal(409, "PRICE_CHANGED", "The price of this coin pack has changed.");
        }
        if (!Arrays.asList(Locale.getISOCountries()).contains(body.optString("billingCountry"))) {
            throw new Refusal(400, "INVALID_COUNTRY", "Choose a valid billing country.");
        }
        if (body.optString("buyerFirstName").trim().isEmpty() || body.optString("buyerLastName").trim().isEmpty()) {
            throw new Refusal(400, "INVALID_NAME", "Enter your first and last name for billing.");
        }
        Order order = new Order(account, pack.getInt("coins"), pack.getInt("amountMinor"));
        orders.put(order.id, order);
        account.orders.add(order);
        account.orderByRequest.put(requestId, order);
        return orderReply(order);
    }

    private JSONObject orderReply(Order order) throws Exception {
        if (order == null) throw new Refusal(404, "ORDER_NOT_FOUND", "This purchase was not found.");
        return wallet(order.owner).put("order", order(order));
    }

    private JSONObject order(Order order) throws Exception {
        return new JSONObject().put("id", order.id).put("state", order.state).put("coins", order.coins)
                .put("amountMinor", order.amountMinor).put("currency", "USD")
                .put("checkoutUrl", order.state.equals("PENDING") ? checkoutBase + order.id : JSONObject.NULL);
    }
}

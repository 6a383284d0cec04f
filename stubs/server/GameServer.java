// Stand-in for the account and payment server that the SDK talks to: a small HTTP server on 127.0.0.1 that keeps its
// accounts in memory and answers from what it is sent. Tokens are JWTs signed with HMAC-SHA256.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
    public static final long LOGIN_TOKEN_SECONDS = 30L * 24 * 3600;
    public static final long ACCESS_TOKEN_SECONDS = 600;

    /** One request as the server received it. */
    public static final class Received {
        public final String method, path, query, body;
        public final Map<String, String> headers = new HashMap<>();

        Received(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            this.body = body;
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        }
    }

    public static final class Account {
        public final String id;
        public final Map<String, String> linked = new LinkedHashMap<>();
        public final List<String> dau = new ArrayList<>();
        public final List<JsonObject> verifiedOrders = new ArrayList<>();
        public String guid;
        public int ageType;

        Account(String id) {
            this.id = id;
        }
    }

    static final class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // Settings: the app registered for the signature check, the age check page (default: -Dserver.ageTypeURL), and
    // the monthly spending limit of each age type in the catalog's currency (other types have none).
    public String registeredPackage = "";
    public String registeredSHA1 = "";
    public String ageTypeURL = System.getProperty("server.ageTypeURL", "");
    public final Map<Integer, BigDecimal> monthlyLimits = new HashMap<>(Map.of(1, new BigDecimal("3.00"), 2, new BigDecimal("10.00")));

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Set<String> revoked = new TreeSet<>();
    private final String key;
    private final Gson gson = new Gson();
    private HttpServer http;

    /** @param key the SDK's key from gocross-sdk.json, which encrypts the guest and dau tokens and signs the JWTs. */
    public GameServer(String key) {
        this.key = key;
    }

    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Received request = new Received(exchange, body);
        received.add(request);
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                answer = route(request);
            }
        } catch (Answer e) {
            status = e.status;
            answer = "{\"message\":" + gson.toJson(e.getMessage()) + ",\"code\":" + e.status + "}";
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"message\":" + gson.toJson(String.valueOf(e)) + ",\"code\":400}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(Received r) throws Answer {
        String call = r.method + " " + r.path;
        switch (call) {
            case "POST /v1/auth/apk_signature":
                if (!registeredPackage.equals(r.headers.get("apk-pkgname")) || !registeredSHA1.equals(r.headers.get("apk-signsha1"))) {
                    throw new Answer(403, "invalid apk signature");
                }
                return "{}";
            case "GET /v1/auth/config":
                JsonObject config = new JsonObject();
                config.addProperty("ageTypeURL", ageTypeURL);
                return config.toString();
            case "POST /v1/auth/login/guest": {
                String guid = decrypt(json(r).get("token").getAsString()).split("\\.")[0];
                Account account = accountWhere(a -> guid.equals(a.guid));
                account.guid = guid;
                return token(account, LOGIN_TOKEN_SECONDS);
            }
            case "POST /v1/auth/login/google":
                return token(accountLinked("google", json(r).get("idToken").getAsString()), LOGIN_TOKEN_SECONDS);
            case "POST /v1/auth/login/line":
                return token(accountLinked("line", json(r).get("accessToken").getAsString()), LOGIN_TOKEN_SECONDS);
            case "POST /v1/auth/token/refresh":
                return token(caller(r), ACCESS_TOKEN_SECONDS);
            case "POST /v1/auth/logout":
                caller(r);
                revoked.add(r.headers.get("authorization"));
                return "{}";
            case "GET /v1/auth/linked":
                return gson.toJson(caller(r).linked.keySet());
            case "POST /v1/auth/link/google":
                return link(r, "google", json(r).get("idToken").getAsString());
            case "POST /v1/auth/link/line":
                return link(r, "line", json(r).get("accessToken").getAsString());
            case "DELETE /v1/auth/unlink/google":
                return unlink(r, "google");
            case "DELETE /v1/auth/unlink/line":
                return unlink(r, "line");
            case "POST /v1/auth/dau": {
                JsonObject dau = json(r);
                String[] idAndTime = decrypt(dau.get("token").getAsString()).split("\\.");
                Account account = accounts.get(idAndTime[0]);
                if (account == null) throw new Answer(404, "unknown account");
                account.dau.add(dau.get("action").getAsString() + "@" + idAndTime[1]);
                return "{}";
            }
            case "GET /v1/auth/user":
                return "{\"ageType\":" + caller(r).ageType + "}";
            case "POST /v1/auth/user":
                caller(r).ageType = Integer.parseInt(json(r).get("ageType").getAsString());
                return "{}";
            case "GET /v1/payment/product/play_store":
                return products(r.query == null ? "" : r.query.replaceFirst("^ids=", ""));
            case "POST /v1/payment/user/can_buy": {
                Account account = caller(r);
                BigDecimal limit = monthlyLimits.get(account.ageType);
                if (limit != null && spentThisMonth(account).add(json(r).get("cost").getAsBigDecimal()).compareTo(limit) > 0) {
                    throw new Answer(403, "monthly purchase limit " + limit + " of age type " + account.ageType + " reached");
                }
                return "{}";
            }
            case "POST /v1/payment/verify/gwallet": {
                Account account = caller(r);
                JsonObject order = json(r);
                String channelOrderID = order.get("channelOrderID").getAsString();
                for (JsonObject verified : account.verifiedOrders) {
                    if (channelOrderID.equals(verified.get("channelOrderID").getAsString())) return receipt(account, verified);
                }
                order.addProperty("verifiedAt", LocalDate.now().toString());
                account.verifiedOrders.add(order);
                return receipt(account, order);
            }
            default:
                throw new Answer(404, "no such endpoint: " + call);
        }
    }

    private JsonObject json(Received r) {
        return JsonParser.parseString(r.body).getAsJsonObject();
    }

    private Account accountWhere(java.util.function.Predicate<Account> match) {
        for (Account a : accounts.values()) if (match.test(a)) return a;
        Account account = new Account("u" + (accounts.size() + 1000));
        accounts.put(account.id, account);
        return account;
    }

    private Account accountLinked(String type, String identity) {
        Account account = accountWhere(a -> identity.equals(a.linked.get(type)));
        account.linked.put(type, identity);
        return account;
    }

    private String link(Received r, String type, String identity) throws Answer {
        Account account = caller(r);
        for (Account other : accounts.values()) {
            if (other != account && identity.equals(other.linked.get(type))) throw new Answer(409, type + " is linked to another account");
        }
        account.linked.put(type, identity);
        return "{}";
    }

    // Without force, the last way into an account (no device guid and no other link) is not removed.
    private String unlink(Received r, String type) throws Answer {
        Account account = caller(r);
        if (!account.linked.containsKey(type)) throw new Answer(404, type + " is not linked");
        boolean force = "force=true".equals(r.query);
        if (!force && account.guid == null && account.linked.size() == 1) throw new Answer(409, "last login method");
        account.linked.remove(type);
        return "{}";
    }

    private BigDecimal spentThisMonth(Account account) {
        BigDecimal spent = BigDecimal.ZERO;
        for (JsonObject order : account.verifiedOrders) {
            if (YearMonth.from(LocalDate.parse(order.get("verifiedAt").getAsString())).equals(YearMonth.now())) {
                spent = spent.add(order.get("payAmount").getAsBigDecimal());
            }
        }
        return spent;
    }

    private String receipt(Account account, JsonObject order) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("receiptData", Base64.getEncoder().encodeToString(
                (account.id + "|" + order.get("channelOrderID").getAsString() + "|" + order.get("productId").getAsString()
                        + "|" + order.get("roleID").getAsString()).getBytes(StandardCharsets.UTF_8)));
        return receipt.toString();
    }

    private String products(String ids) {
        List<JsonObject> products = new ArrayList<>();
        for (String id : ids.split(",")) {
            Catalog.Item item = Catalog.byProductID(id);
            if (item == null) continue;
            JsonObject product = new JsonObject();
            product.addProperty("productID", item.productID);
            product.addProperty("channelProductID", item.channelProductID);
            product.addProperty("productType", 1);
            product.addProperty("storeType", "play_store");
            product.addProperty("productName", item.productName);
            product.addProperty("productDescription", item.productDescription);
            products.add(product);
        }
        return products.toString();
    }

    private String token(Account account, long seconds) {
        long now = System.currentTimeMillis() / 1000;
        String header = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = base64Url(("{\"sub\":\"" + account.id + "\",\"iat\":" + now + ",\"exp\":" + (now + seconds) + "}")
                .getBytes(StandardCharsets.UTF_8));
        JsonObject token = new JsonObject();
        token.addProperty("tokenType", "Bearer");
        token.addProperty("accessToken", header + "." + payload + "." + sign(header + "." + payload));
        return token.toString();
    }

    /** The account whose valid, unexpired, unrevoked JWT is in the Authorization header. */
    private Account caller(Received r) throws Answer {
        String authorization = r.headers.getOrDefault("authorization", "");
        String[] parts = authorization.replaceFirst("^Bearer ", "").split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2]) || revoked.contains(authorization)) {
            throw new Answer(401, "invalid token");
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        Account account = accounts.get(claims.get("sub").getAsString());
        if (account == null || claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) throw new Answer(401, "token expired");
        return account;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return base64Url(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The SDK's AESCrypt format: AES-256-CBC, key = the first 32 bytes of the key, IV = its first 16, Base64 text.
    private String decrypt(String base64) {
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, 32, "AES"), new IvParameterSpec(keyBytes, 0, 16));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("malformed token", e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

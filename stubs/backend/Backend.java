// Replacement for the app's backend (TotalSchoolDevelopmentDriverApi), which cannot be had here: a small
// HTTP server on this machine doing the calls the app makes. Accounts, drivers and vehicles come from a
// data file (stubs/backend/data.json); tokens are random and expire after a lifetime set at start.
// Start: mvn -B -q exec:java -Dexec.mainClass=backend.Backend [-Dexec.args="port dataFile lifetimeSeconds"]
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final Pattern DRIVER = Pattern.compile("/schoolbus/drivers/([^/]+)");
    private static final Pattern LOCATION = Pattern.compile("/schoolbus/vehicles/([^/]+)/location");

    private final HttpServer server;
    private final JsonObject data;
    private final long tokenLifetimeMillis;
    private final SecureRandom random = new SecureRandom();
    /** Access token to its account, and when it expires. */
    private final Map<String, JsonObject> accessTokens = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();
    /** Refresh token to its account; each is taken once. */
    private final Map<String, JsonObject> refreshTokens = new HashMap<>();

    public Backend(int port, String dataFile, long tokenLifetimeMillis) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                answer(exchange, 400, error(e.toString()));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        String dataFile = args.length > 1 ? args[1] : "stubs/backend/data.json";
        long lifetimeSeconds = args.length > 2 ? Long.parseLong(args[2]) : 3600;
        new Backend(port, dataFile, lifetimeSeconds * 1000);
        System.out.println("Backend listening on http://127.0.0.1:" + port + "/ (tokens live " + lifetimeSeconds + " s)");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/oauth/token")) {
            JsonObject tokens = issueTokens(body(exchange));
            answer(exchange, tokens == null ? 401 : 200, tokens == null ? error("invalid_grant") : tokens);
            return;
        }
        JsonObject account = authorise(exchange.getRequestHeaders().getFirst("authorization"));
        Matcher driver = DRIVER.matcher(path), location = LOCATION.matcher(path);
        if (account == null) {
            answer(exchange, 401, error("unauthenticated"));
        } else if (method.equals("GET") && path.equals("/user")) {
            JsonObject user = new JsonObject();
            user.add("type_user_id", account.get("type_user_id"));
            answer(exchange, 200, wrap(user));
        } else if (method.equals("GET") && driver.matches()) {
            JsonObject found = find("drivers", driver.group(1));
            if (found == null || !driver.group(1).equals(account.get("type_user_id").getAsString())) {
                answer(exchange, 404, error("no such driver"));
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", driver.group(1));
            JsonObject vehicle = find("vehicles", found.get("vehicle_id").getAsString());
            if (vehicle != null && "include=vehicle".equals(exchange.getRequestURI().getQuery())) {
                answer.add("vehicle", wrap(vehicle));
            }
            answer(exchange, 200, wrap(answer));
        } else if (method.equals("PUT") && location.matches()) {
            JsonObject vehicle = find("vehicles", location.group(1));
            if (vehicle == null) {
                answer(exchange, 404, error("no such vehicle"));
                return;
            }
            vehicle.add("location", body(exchange));
            answer(exchange, 200, wrap(vehicle));
        } else {
            answer(exchange, 404, error("not found"));
        }
    }

    /** Answers new tokens for a good password or refresh_token grant, else null. */
    private JsonObject issueTokens(JsonObject request) {
        if (!data.get("client_secret").equals(request.get("client_secret")) || !request.has("grant_type")) {
            return null;
        }
        JsonObject account = null;
        switch (request.get("grant_type").getAsString()) {
            case "password":
                for (JsonElement candidate : data.getAsJsonArray("accounts")) {
                    JsonObject each = candidate.getAsJsonObject();
                    if (each.get("username").equals(request.get("username")) && each.get("password").equals(request.get("password"))) {
                        account = each;
                    }
                }
                break;
            case "refresh_token":
                account = request.has("refresh_token") ? refreshTokens.remove(request.get("refresh_token").getAsString()) : null;
                break;
        }
        if (account == null) {
            return null;
        }
        JsonObject tokens = new JsonObject();
        String accessToken = newToken(), refreshToken = newToken();
        accessTokens.put(accessToken, account);
        expiries.put(accessToken, System.currentTimeMillis() + tokenLifetimeMillis);
        refreshTokens.put(refreshToken, account);
        tokens.addProperty("access_token", accessToken);
        tokens.addProperty("refresh_token", refreshToken);
        return tokens;
    }

    /** The account of a bearer token that has not expired, else null. */
    private JsonObject authorise(String header) {
        if (header == null || !header.startsWith("Bearer")) {
            return null;
        }
        String token = header.substring("Bearer".length()).trim();
        Long expiry = expiries.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? accessTokens.get(token) : null;
    }

    private JsonObject find(String collection, String id) {
        for (JsonElement each : data.getAsJsonArray(collection)) {
            if (each.getAsJsonObject().get("id").getAsString().equals(id)) {
                return each.getAsJsonObject();
            }
        }
        return null;
    }

    private String newToken() {
        return new BigInteger(320, random).toString(36);
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject wrap(JsonObject content) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", content.deepCopy());
        return wrapper;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void answer(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for the household server, which this machine lacks: a small HTTP server on localhost
 * holding one household in memory. Every endpoint is a POST of JSON under /api/v1/; errors answer
 * 4xx with {code}. redeem {invite} -> {code} spends an invite for a pairing code; session {code}
 * -> {token}; the rest need "Authorization: Bearer <token>": invite -> {invite};
 * replica/push {ops} appends the operations it has not seen to the household's log -> {accepted};
 * replica/pull {since} -> {ops, next, complete} reads the log from position since;
 * recipe-photo/upload {data} -> {id} keeps a photo under its SHA-256 hex; recipe-photo/read {id}
 * -> {data}; import/link {url} reads the schema.org Recipe JSON-LD of the page at url into a draft
 * {title, description, ingredients, steps, yield, yieldUnit, source}. import/photo {mime, data} is
 * a plain stand-in: recognising a recipe in a photo is no served package's work, so it keeps the
 * photo and answers an empty draft whose photo is that id.
 * Run: main [port] (0 or none: any free port); it prints the URL and the household's first invite.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HouseholdServer {
    private static final int PAGE = 500;
    private static final Pattern LD_JSON = Pattern.compile(
        "<script[^>]*application/ld\\+json[^>]*>(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern NUMBER = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(.*)");

    private final SecureRandom random = new SecureRandom();
    private final Set<String> invites = new HashSet<>();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<JSONObject> log = new ArrayList<>();
    private final Set<String> logged = new HashSet<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;
    private final String firstInvite;

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private HouseholdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "household");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/api/v1/", this::handle);
        firstInvite = newInvite();
    }

    public static HouseholdServer start(int port) throws IOException {
        HouseholdServer household = new HouseholdServer(port);
        household.server.start();
        return household;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String firstInvite() {
        return firstInvite;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        HouseholdServer household = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Household server: " + household.url());
        System.out.println("First invite: " + household.firstInvite());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Failure(405, "method_not_allowed");
            }
            String endpoint = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            JSONObject body = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            reply = answer(endpoint, body, exchange.getRequestHeaders().getFirst("Authorization")).toString();
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (JSONException | IllegalArgumentException exception) {
            status = 400;
            reply = error("bad_request");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String code) {
        return "{\"code\":" + JSONObject.quote(code) + "}";
    }

    private JSONObject answer(String endpoint, JSONObject body, String authorization) throws JSONException {
        switch (endpoint) {
            case "redeem":
                return new JSONObject().put("code", redeem(body.getString("invite").trim().toUpperCase()));
            case "session":
                return new JSONObject().put("token", session(body.getString("code")));
            default:
        }
        if (authorization == null || !member(authorization.replaceFirst("^Bearer ", ""))) {
            throw new Failure(401, "unauthorized");
        }
        switch (endpoint) {
            case "invite":
                return new JSONObject().put("invite", newInvite());
            case "replica/push":
                return new JSONObject().put("accepted", push(body.getJSONArray("ops")));
            case "replica/pull":
                return pull(body.getInt("since"));
            case "recipe-photo/upload":
                return new JSONObject().put("id", keep(Base64.getDecoder().decode(body.getString("data"))));
            case "recipe-photo/read":
                return new JSONObject().put("data", Base64.getEncoder().encodeToString(photo(body.getString("id"))));
            case "import/link":
                return draftFromPage(body.getString("url"));
            case "import/photo":
                if (!body.getString("mime").startsWith("image/")) {
                    throw new Failure(415, "photo_invalid");
                }
                String id = keep(Base64.getDecoder().decode(body.getString("data")));
                return new JSONObject().put("title", "").put("ingredients", new JSONArray()).put("steps", new JSONArray()).put("photo", id);
            default:
                throw new Failure(404, "unknown_endpoint");
        }
    }

    private synchronized String newInvite() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder invite = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            invite.append(i == 4 ? '-' : alphabet.charAt(random.nextInt(alphabet.length())));
        }
        invites.add(invite.toString());
        return invite.toString();
    }

    // An invite is spent by its first use.
    private synchronized String redeem(String invite) {
        if (!invites.remove(invite)) {
            throw new Failure(403, "invite_invalid");
        }
        String code = secret(16);
        codes.add(code);
        return code;
    }

    private synchronized String session(String code) {
        if (!codes.contains(code)) {
            throw new Failure(403, "code_invalid");
        }
        String token = secret(24);
        tokens.add(token);
        return token;
    }

    private synchronized boolean member(String token) {
        return tokens.contains(token);
    }

    private String secret(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    // An operation sent again, e.g. after a lost reply, is logged once.
    private synchronized int push(JSONArray ops) throws JSONException {
        int accepted = 0;
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            for (String key : new String[] {"record", "id", "kind", "field", "value"}) {
                op.getString(key);
            }
            op.getJSONArray("replaces");
            if (logged.add(op.getString("id"))) {
                log.add(op);
                accepted++;
            }
        }
        return accepted;
    }

    private synchronized JSONObject pull(int since) throws JSONException {
        int from = Math.max(0, Math.min(since, log.size()));
        int next = Math.min(from + PAGE, log.size());
        return new JSONObject()
            .put("ops", new JSONArray(log.subList(from, next)))
            .put("next", next)
            .put("complete", next == log.size());
    }

    private synchronized String keep(byte[] photo) {
        try {
            String id = hex(MessageDigest.getInstance("SHA-256").digest(photo));
            photos.put(id, photo);
            return id;
        } catch (java.security.NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private synchronized byte[] photo(String id) {
        byte[] photo = photos.get(id);
        if (photo == null) {
            throw new Failure(404, "photo_missing");
        }
        return photo;
    }

    private static JSONObject draftFromPage(String url) throws JSONException {
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            try {
                if (connection.getResponseCode() != 200) {
                    throw new Failure(422, "page_unavailable");
                }
                page = new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException exception) {
            throw new Failure(422, "page_unavailable");
        }
        Matcher blocks = LD_JSON.matcher(page);
        while (blocks.find()) {
            JSONObject recipe;
            try {
                recipe = findRecipe(new JSONTokener(blocks.group(1).trim()).nextValue());
            } catch (JSONException exception) {
                continue;
            }
            if (recipe != null) {
                return draft(recipe, url);
            }
        }
        throw new Failure(422, "no_recipe");
    }

    // Looks through arrays and @graph lists for the first node typed Recipe.
    private static JSONObject findRecipe(Object node) {
        if (node instanceof JSONArray) {
            JSONArray list = (JSONArray) node;
            for (int i = 0; i < list.length(); i++) {
                JSONObject found = findRecipe(list.opt(i));
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            Object type = object.opt("@type");
            if ("Recipe".equals(type) || (type instanceof JSONArray && type.toString().contains("\"Recipe\""))) {
                return object;
            }
            return findRecipe(object.opt("@graph"));
        }
        return null;
    }

    private static JSONObject draft(JSONObject recipe, String url) throws JSONException {
        JSONObject draft = new JSONObject()
            .put("title", recipe.optString("name"))
            .put("description", recipe.optString("description"))
            .put("ingredients", texts(recipe.opt("recipeIngredient"), new JSONArray()))
            .put("steps", texts(recipe.opt("recipeInstructions"), new JSONArray()))
            .put("source", url);
        Object yield = recipe.opt("recipeYield");
        if (yield instanceof JSONArray) {
            yield = ((JSONArray) yield).opt(0);
        }
        Matcher amount = NUMBER.matcher(yield == null ? "" : yield.toString().trim());
        if (amount.matches()) {
            draft.put("yield", Double.parseDouble(amount.group(1).replace(',', '.'))).put("yieldUnit", amount.group(2).trim());
        }
        return draft;
    }

    // Strings, HowToStep {text} and HowToSection {itemListElement} all become plain lines.
    private static JSONArray texts(Object node, JSONArray lines) {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                texts(((JSONArray) node).opt(i), lines);
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has("itemListElement")) {
                texts(object.opt("itemListElement"), lines);
            } else {
                texts(object.opt("text"), lines);
            }
        } else if (node instanceof String) {
            for (String line : ((String) node).split("\\r?\\n")) {
                if (!line.isBlank()) {
                    lines.put(line.trim());
                }
            }
        }
        return lines;
    }

    private static byte[] read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}

// Stand-in for the real backend, for tests and the example: a loopback HTTP server that answers the
// SDK's API (shared/server-contract.md) from a data file and keeps users, log items, tickets and
// notify-server calls. Not the real server.
package com.elderex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class BackendStub {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final JsonObject namespaces;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> logs = new LinkedHashMap<>();
    private final List<JsonObject> tickets = new ArrayList<>();
    private final List<JsonObject> notifyCalls = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    /** An answer other than 200, with {"error": message}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendStub(File data) throws IOException {
        try (Reader r = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            namespaces = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("namespaces");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static BackendStub start(File data) throws IOException {
        BackendStub stub = new BackendStub(data);
        stub.server.start();
        return stub;
    }

    public static BackendStub start() throws IOException {
        return start(defaultData());
    }

    /** stubs/data/backend.json under the working directory, or the file named by -Delderex.stubs.data. */
    public static File defaultData() {
        return new File(System.getProperty("elderex.stubs.data", "stubs/data/backend.json"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<JsonObject> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<JsonObject> logs(String namespace) {
        return new ArrayList<>(logs.getOrDefault(namespace, List.of()));
    }

    public synchronized List<JsonObject> tickets() {
        return new ArrayList<>(tickets);
    }

    public synchronized List<JsonObject> notifyCalls() {
        return new ArrayList<>(notifyCalls);
    }

    /** "METHOD /path?query" of every request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? new File(args[0]) : defaultData());
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        synchronized (this) {
            requests.add(method + " " + ex.getRequestURI());
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] p = path.split("/", -1);
        boolean post = method.equals("POST");
        int status = 200;
        JsonObject out;
        try {
            if (p.length == 3 && p[1].equals("images")) {
                send(ex, 200, "image/png", png(p[2].replace(".png", ""), q.get("size")));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/u_applications/limits.json")) out = data(q.get("namespace")).getAsJsonObject("limits").deepCopy();
            else if (path.equals("/u_applications/query.json")) out = application(q.get("namespace"), base(ex));
            else if (path.equals("/u_beacons/query.json")) out = areas(q, "u_beacons", false);
            else if (path.equals("/u_geofences/query.json")) out = areas(q, "u_geofences", true);
            else if (post && path.equals("/u_app_users/find_or_create_by_udid")) out = user(body);
            else if (post && p.length == 4 && p[1].equals("u_applications") && p[3].equals("log_multi")) out = logMulti(p[2], body);
            else if (p.length == 4 && p[1].equals("notify_server")) out = notifyServer(p[2], p[3], q, ex);
            else if (p.length == 4 && p[1].equals("wallet")) out = ticket(p[2], p[3], q);
            else throw new Fail(404, "no route " + method + " " + path);
        } catch (Fail f) {
            status = f.status;
            out = new JsonObject();
            out.addProperty("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = new JsonObject();
            out.addProperty("error", String.valueOf(e));
        }
        send(ex, status, "application/json; charset=utf-8",
                GSON.toJson(out).replace("{base}", base(ex)).getBytes(StandardCharsets.UTF_8));
    }

    /** The base URL the client used, from its Host header. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? baseUrl() : "http://" + host;
    }

    private JsonObject data(String namespace) {
        JsonObject d = namespace == null ? null : namespaces.getAsJsonObject(namespace);
        if (d == null) throw new Fail(404, "unknown namespace " + namespace);
        return d;
    }

    private JsonObject application(String namespace, String base) {
        JsonObject d = namespace == null ? null : namespaces.getAsJsonObject(namespace), out = new JsonObject();
        out.addProperty("success", d != null);
        out.addProperty("namespace_uid", namespace);
        if (d != null) {
            d.getAsJsonObject("application").entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
            out.addProperty("verification_key", sha1(namespace + base));
        }
        return out;
    }

    /** Areas still running (end in the future), geofences only near lat/lng when sent; the others go to remove_ids. */
    private JsonObject areas(Map<String, String> q, String key, boolean nearOnly) {
        String namespace = q.get("namespace");
        JsonObject d = namespace == null ? null : namespaces.getAsJsonObject(namespace), out = new JsonObject();
        Double lat = num(q.get("lat")), lng = num(q.get("lng")), radius = num(q.get("radius"));
        JsonArray list = new JsonArray(), removed = new JsonArray();
        if (d != null) {
            for (JsonElement e : array(d, key)) {
                JsonObject a = area(d, e.getAsJsonObject());
                boolean keep = Instant.parse(a.get("end").getAsString()).isAfter(Instant.now());
                if (keep && nearOnly && lat != null && lng != null) {
                    keep = km(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble())
                            <= (radius == null ? 100 : radius) + a.get("radius").getAsDouble();
                }
                if (keep) list.add(a);
                else removed.add(a.get("id"));
            }
        }
        JsonObject params = new JsonObject();
        params.addProperty("api_version", q.get("api_version"));
        params.addProperty("namespace", namespace);
        params.addProperty("lat", lat);
        params.addProperty("lng", lng);
        params.addProperty("radius", radius);
        out.addProperty("success", d != null);
        out.add("query_params", params);
        out.addProperty("version", Integer.toHexString(list.hashCode()));
        out.addProperty("valid_until", DATE.format(Instant.now().plus(1, ChronoUnit.DAYS)));
        out.add(key, list);
        out.add("remove_ids", removed);
        return out;
    }

    /** The area with the namespace's area_defaults filled in and the JSON-string action values as strings. */
    private static JsonObject area(JsonObject d, JsonObject src) {
        JsonObject a = src.deepCopy(), defaults = d.getAsJsonObject("area_defaults");
        if (defaults != null) {
            defaults.entrySet().forEach(e -> {
                if (!a.has(e.getKey())) a.add(e.getKey(), e.getValue().deepCopy());
            });
        }
        for (JsonElement ra : a.getAsJsonArray("rules_actions")) stringify(ra.getAsJsonObject().getAsJsonObject("action"));
        return a;
    }

    private static void stringify(JsonObject action) {
        for (String k : new String[]{"notify_user", "open_deep_link"}) {
            if (action.has(k) && action.get(k).isJsonObject()) action.addProperty(k, GSON.toJson(action.get(k)));
        }
    }

    private JsonObject user(String body) {
        JsonObject u = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("u_app_user");
        String namespace = u.get("u_application_uid").getAsString(), udid = u.get("udid").getAsString();
        data(namespace);
        if (udid.isEmpty()) throw new Fail(422, "udid missing");
        String now = Instant.now().toString();
        JsonObject out = new JsonObject();
        synchronized (this) {
            JsonObject user = users.get(namespace + "/" + udid);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("id", users.size() + 1);
                user.addProperty("udid", udid);
                user.addProperty("u_application_uid", namespace);
                user.addProperty("created_at", now);
                users.put(namespace + "/" + udid, user);
            }
            user.add("properties", u.has("properties") ? u.get("properties") : new JsonObject());
            user.addProperty("updated_at", now);
            out.add("u_app_user", user.deepCopy());
        }
        return out;
    }

    private JsonObject logMulti(String namespace, String body) {
        data(namespace);
        JsonObject b = JsonParser.parseString(body).getAsJsonObject(), out = new JsonObject();
        JsonArray items = b.getAsJsonArray("logs");
        if (items == null) throw new Fail(422, "logs missing");
        synchronized (this) {
            List<JsonObject> kept = logs.computeIfAbsent(namespace, k -> new ArrayList<>());
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.add("udid", b.get("udid"));
                kept.add(item);
            }
            out.addProperty("success", true);
            out.addProperty("received", items.size());
            out.addProperty("total", kept.size());
        }
        return out;
    }

    /** The decision for the rule comes from server_decisions; a rule without one is enabled, an unknown rule skipped. */
    private JsonObject notifyServer(String namespace, String ruleId, Map<String, String> q, HttpExchange ex) {
        JsonObject d = data(namespace), decisions = d.getAsJsonObject("server_decisions"), out = new JsonObject();
        boolean known = false;
        for (String key : new String[]{"u_beacons", "u_geofences"}) {
            for (JsonElement a : array(d, key)) {
                for (JsonElement ra : a.getAsJsonObject().getAsJsonArray("rules_actions")) {
                    known |= ra.getAsJsonObject().get("id").getAsString().equals(ruleId);
                }
            }
        }
        JsonObject entry = decisions != null && decisions.has(ruleId) ? decisions.getAsJsonObject(ruleId).deepCopy() : new JsonObject();
        String decision = !known ? "skip" : entry.has("decision") ? entry.get("decision").getAsString() : "enable";
        out.addProperty("version", "1");
        out.addProperty("decision", decision);
        if (decision.equals("notify")) {
            for (String k : new String[]{"notify_user", "open_url", "open_pbk", "open_deep_link"}) {
                if (entry.has(k)) out.add(k, entry.get(k));
            }
            stringify(out);
        }
        JsonObject call = new JsonObject(), query = new JsonObject(), headers = new JsonObject();
        q.forEach(query::addProperty);
        ex.getRequestHeaders().forEach((k, v) -> headers.addProperty(k.toLowerCase(Locale.ROOT), String.join(",", v)));
        call.addProperty("namespace", namespace);
        call.addProperty("rule_id", ruleId);
        call.addProperty("decision", decision);
        call.add("query", query);
        call.add("headers", headers);
        synchronized (this) {
            notifyCalls.add(call);
        }
        return out;
    }

    private JsonObject ticket(String namespace, String pass, Map<String, String> q) {
        data(namespace);
        JsonObject t = new JsonObject(), out = new JsonObject();
        synchronized (this) {
            String id = String.format("%s-%s-%04d", namespace, pass, tickets.size() + 1).toUpperCase();
            t.addProperty("ticketId", id);
            t.addProperty("namespace", namespace);
            t.addProperty("pass", pass);
            t.addProperty("udid", q.get("udid"));
            t.addProperty("issued_at", Instant.now().toString());
            tickets.add(t);
            out.addProperty("ticketId", id);
        }
        return out;
    }

    /** A solid square PNG; the name is the colour as RRGGBB hex (another name gives a colour from its hash). */
    private static byte[] png(String name, String sizeParam) throws IOException {
        int rgb = name.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(name, 16) : name.hashCode() & 0xffffff;
        int size = Math.max(1, Math.min(512, sizeParam == null ? 64 : Integer.parseInt(sizeParam)));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static Double num(String s) {
        return s == null || s.isEmpty() ? null : Double.valueOf(s);
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static String sha1(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

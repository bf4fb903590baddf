package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Meals on Wheels server API, which is not here: a small JDK HTTP server on
 * localhost with the endpoints the app calls under its base URL. It keeps drivers and orders in
 * memory, loaded fresh from stubs/server/stubdata.json at each start (system property
 * "stubdata" names another file), and computes every answer from the requests and that data.
 * Run alone: java stubserver.StubApiServer [port] (default 8089).
 */
public class StubApiServer {
    private static final String[] STATUSES = {"NEW", "ACCEPTED", "WAITING", "ENROUTE", "APPROACHING",
            "AT_LOCATION", "DELIVERED", "CANCELLED"};

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<Integer, List<double[]>> trails = new HashMap<>();
    private final Map<Integer, Integer> inspectionRows = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    private StubApiServer(int port, JsonObject data) throws IOException {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            JsonObject driver = driverById(order.get("courierId").getAsInt());
            if (!order.has("wayPoints")) {
                JsonArray wayPoints = new JsonArray();
                wayPoints.add(data.get("kitchen").deepCopy());
                order.add("wayPoints", wayPoints);
            }
            addIfAbsent(order, "courierName", driver.get("fullName"));
            addIfAbsent(order, "courierPhone", driver.get("phone"));
            addIfAbsent(order, "units", JsonParser.parseString("\"METERS\""));
            addIfAbsent(order, "originRadius", JsonParser.parseString("100"));
            addIfAbsent(order, "approachingRadius", JsonParser.parseString("1609"));
            addIfAbsent(order, "destinationRadius", JsonParser.parseString("100"));
            addIfAbsent(order, "geofence", JsonParser.parseString("true"));
            addIfAbsent(order, "driverNotes", new JsonArray());
            addIfAbsent(order, "rating", JsonParser.parseString("{\"courier\":{\"rate\":0}}"));
            addIfAbsent(order, "images", JsonParser.parseString("{\"pod\":[]}"));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0 = any free port) with a fresh copy of the data file. */
    public static StubApiServer start(int port) throws IOException {
        File file = new File(System.getProperty("stubdata", "stubs/server/stubdata.json"));
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return new StubApiServer(port, JsonParser.parseString(json).getAsJsonObject());
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The number of CSV rows in the driver's last inspection upload, or null if none arrived. */
    public Integer getInspectionRows(int userId) {
        return inspectionRows.get(userId);
    }

    public static void main(String[] args) throws IOException {
        StubApiServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub API server at " + stub.getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/widgetserver/images/")) {
                byte[] image = images.get(path.substring("/widgetserver/images/".length()));
                if (image == null) {
                    send(ex, 404, error("no such image"));
                } else {
                    reply(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
                }
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("POST only"));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/widgetserver/apiDM/inspection")) {
                inspection(ex, body);
                return;
            }
            JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (path.equals("/widgetserver/apiDM/login")) {
                login(ex, req);
                return;
            }
            JsonObject driver = devices.get(str(req, "deviceId"));
            if (driver == null) {
                send(ex, 401, error("invalid device id"));
                return;
            }
            int userId = driver.get("userId").getAsInt();
            JsonObject answer = new JsonObject();
            switch (path) {
                case "/widgetserver/apiDM/orders":
                    JsonArray mine = new JsonArray();
                    for (JsonObject order : ordersOf(userId)) {
                        mine.add(order);
                    }
                    answer.add("orders", mine);
                    break;
                case "/widgetserver/apiDM/order_status_update":
                    String status = str(req, "status");
                    if (!Arrays.asList(STATUSES).contains(status)) {
                        send(ex, 400, error("unknown status"));
                        return;
                    }
                    List<JsonObject> toUpdate = orders(req.get("deliveryId"), userId);
                    if (toUpdate == null) {
                        send(ex, 404, error("unknown deliveryId"));
                        return;
                    }
                    for (JsonObject order : toUpdate) {
                        order.addProperty("status", status);
                    }
                    answer.addProperty("updated", toUpdate.size());
                    break;
                case "/widgetserver/apiDM/order_rate":
                    List<JsonObject> toRate = orders(req.get("deliveryId"), userId);
                    if (toRate == null || !req.has("rate")) {
                        send(ex, toRate == null ? 404 : 400, error(toRate == null ? "unknown deliveryId" : "rate missing"));
                        return;
                    }
                    for (JsonObject order : toRate) {
                        JsonObject courier = order.getAsJsonObject("rating").getAsJsonObject("courier");
                        courier.addProperty("rate", req.get("rate").getAsInt());
                        courier.addProperty("note", str(req, "note"));
                    }
                    break;
                case "/widgetserver/apiDM/approach":
                    JsonObject next = null;
                    for (JsonObject order : ordersOf(userId)) {
                        if (str(order, "status").equals("ENROUTE") && (next == null
                                || order.get("sequence").getAsInt() < next.get("sequence").getAsInt())) {
                            next = order;
                        }
                    }
                    if (next != null) {
                        next.addProperty("status", "APPROACHING");
                        answer.add("deliveryId", next.get("id"));
                    }
                    break;
                case "/widgetserver/apiDM/order_note":
                    List<JsonObject> toNote = orders(req.get("deliveryId"), userId);
                    if (toNote == null || str(req, "note").trim().isEmpty()) {
                        send(ex, toNote == null ? 404 : 400, error(toNote == null ? "unknown deliveryId" : "empty note"));
                        return;
                    }
                    JsonObject note = new JsonObject();
                    note.addProperty("note", str(req, "note"));
                    toNote.get(0).getAsJsonArray("driverNotes").add(note);
                    break;
                case "/widgetserver/apiDM/order_sequence":
                    JsonArray sequences = req.getAsJsonArray("sequences");
                    for (JsonElement e : sequences) {
                        if (orders(e.getAsJsonObject().get("deliveryId"), userId) == null) {
                            send(ex, 404, error("unknown deliveryId"));
                            return;
                        }
                    }
                    for (JsonElement e : sequences) {
                        orders(e.getAsJsonObject().get("deliveryId"), userId).get(0)
                                .addProperty("sequence", e.getAsJsonObject().get("sequence").getAsInt());
                    }
                    break;
                case "/widgetserver/apiDM/order_photo":
                case "/widgetserver/apiDM/order_signature":
                    boolean photo = path.endsWith("photo");
                    List<JsonObject> target = orders(req.get("deliveryId"), userId);
                    byte[] image = Base64.getMimeDecoder().decode(str(req, "image"));
                    if (target == null || image.length == 0) {
                        send(ex, target == null ? 404 : 400, error(target == null ? "unknown deliveryId" : "image missing"));
                        return;
                    }
                    String file = target.get(0).get("id").getAsString() + "-" + (images.size() + 1) + (photo ? ".jpg" : ".png");
                    images.put(file, image);
                    String url = "/widgetserver/images/" + file;
                    JsonObject orderImages = target.get(0).getAsJsonObject("images");
                    if (photo) {
                        orderImages.getAsJsonArray("pod").add(url);
                    } else {
                        orderImages.addProperty("signature", url);
                    }
                    answer.addProperty("url", url);
                    break;
                case "/widgetserver/apiDM/stats":
                    answer = stats(driver);
                    break;
                case "/ls/apiLocation/location":
                    if (!req.has("latitude") || !req.has("longitude")) {
                        send(ex, 400, error("latitude and longitude required"));
                        return;
                    }
                    long time = req.has("locationTime") ? req.get("locationTime").getAsLong() : System.currentTimeMillis();
                    trails.computeIfAbsent(userId, k -> new ArrayList<>()).add(new double[]{
                            req.get("latitude").getAsDouble(), req.get("longitude").getAsDouble(), time});
                    break;
                default:
                    send(ex, 404, error("no such endpoint"));
                    return;
            }
            send(ex, 200, answer);
        } catch (RuntimeException e) {
            send(ex, 400, error("bad request: " + e));
        }
    }

    private void login(HttpExchange ex, JsonObject req) throws IOException {
        JsonObject driver = null;
        for (JsonElement e : data.getAsJsonArray("drivers")) {
            JsonObject d = e.getAsJsonObject();
            if (!str(req, "phone").isEmpty() && digits(str(req, "phone")).equals(digits(str(d, "phone")))
                    && digits(str(req, "dialCode")).equals(digits(str(d, "dialCode")))
                    && str(req, "password").equals(str(d, "password"))) {
                driver = d;
            }
        }
        if (driver == null) {
            send(ex, 401, error("wrong phone number or password"));
            return;
        }
        String deviceId = UUID.randomUUID().toString();
        devices.put(deviceId, driver);
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceId", deviceId);
        answer.addProperty("sessionId", UUID.randomUUID().toString());
        for (String key : new String[]{"userId", "fullName", "vehicleNumber", "routeId", "groups"}) {
            answer.add(key, driver.get(key));
        }
        answer.add("geofenceType", data.get("geofenceType"));
        JsonObject deviceInfo = req.has("deviceInfo") ? req.getAsJsonObject("deviceInfo") : new JsonObject();
        String appVersion = str(deviceInfo, "appVersion");
        JsonObject versions = data.getAsJsonObject("versions");
        String state = "OK";
        if (compareVersions(appVersion, str(versions, "minimum")) < 0) {
            state = "INCOMPATIBLE";
        } else if (compareVersions(appVersion, str(versions, "feature")) < 0) {
            state = "NEW_FEATURE";
        } else if (compareVersions(appVersion, str(versions, "latest")) < 0) {
            state = "BETTER_VERSION";
        }
        answer.addProperty("versionState", state);
        send(ex, 200, answer);
    }

    /** Multipart form: field deviceId and the CSV in part "file"; the CSV's rows are counted. */
    private void inspection(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            send(ex, 400, error("multipart/form-data expected"));
            return;
        }
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.UTF_8).split("--" + type.substring(at + 9))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split > 0 && name > 0 && name < split) {
                String content = part.substring(split + 4);
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
            }
        }
        JsonObject driver = devices.get(parts.get("deviceId"));
        if (driver == null) {
            send(ex, 401, error("invalid device id"));
            return;
        }
        if (parts.get("file") == null || parts.get("file").trim().isEmpty()) {
            send(ex, 400, error("file missing"));
            return;
        }
        int rows = 0;
        for (String line : parts.get("file").split("\r?\n")) {
            rows += line.trim().isEmpty() ? 0 : 1;
        }
        inspectionRows.put(driver.get("userId").getAsInt(), rows);
        JsonObject answer = new JsonObject();
        answer.addProperty("rows", rows);
        send(ex, 200, answer);
    }

    /** today: counted from the driver's orders and location trail; year-to-date and total add the history. */
    private JsonObject stats(JsonObject driver) {
        int userId = driver.get("userId").getAsInt();
        Map<String, Integer> today = new HashMap<>();
        for (String key : new String[]{"ordersNew", "ordersAccepted", "ordersActive", "ordersDelivered", "ordersCanceled"}) {
            today.put(key, 0);
        }
        for (JsonObject order : ordersOf(userId)) {
            String status = str(order, "status");
            String key = status.equals("NEW") ? "ordersNew" : status.equals("ACCEPTED") ? "ordersAccepted"
                    : status.equals("DELIVERED") ? "ordersDelivered" : status.equals("CANCELLED") ? "ordersCanceled"
                    : "ordersActive";
            today.put(key, today.get(key) + 1);
        }
        List<double[]> trail = trails.getOrDefault(userId, new ArrayList<>());
        double meters = 0;
        for (int i = 1; i < trail.size(); i++) {
            meters += distance(trail.get(i - 1), trail.get(i));
        }
        today.put("kilometersDriven", (int) (meters / 1000));
        today.put("clockInHours", trail.isEmpty() ? 0
                : (int) ((trail.get(trail.size() - 1)[2] - trail.get(0)[2]) / 3600000));
        JsonObject answer = new JsonObject();
        JsonObject history = driver.has("history") ? driver.getAsJsonObject("history") : new JsonObject();
        for (String timeframe : new String[]{"today", "year-to-date", "total"}) {
            JsonObject block = new JsonObject();
            for (Map.Entry<String, Integer> e : today.entrySet()) {
                int past = timeframe.equals("today") || !history.has(e.getKey()) ? 0 : history.get(e.getKey()).getAsInt();
                block.addProperty(e.getKey(), e.getValue() + past);
            }
            block.addProperty("ordersCompleted", block.get("ordersDelivered").getAsInt() + block.get("ordersCanceled").getAsInt());
            answer.add(timeframe, block);
        }
        return answer;
    }

    private List<JsonObject> ordersOf(int userId) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            if (e.getAsJsonObject().get("courierId").getAsInt() == userId) {
                mine.add(e.getAsJsonObject());
            }
        }
        return mine;
    }

    /** The driver's orders for one id or an array of ids; null when any id is not the driver's. */
    private List<JsonObject> orders(JsonElement ids, int userId) {
        List<JsonObject> found = new ArrayList<>();
        JsonArray idArray = new JsonArray();
        if (ids == null || ids.isJsonNull()) {
            return null;
        } else if (ids.isJsonArray()) {
            idArray = ids.getAsJsonArray();
        } else {
            idArray.add(ids);
        }
        for (JsonElement id : idArray) {
            JsonObject match = null;
            for (JsonObject order : ordersOf(userId)) {
                if (order.get("id").getAsInt() == id.getAsInt()) {
                    match = order;
                }
            }
            if (match == null) {
                return null;
            }
            found.add(match);
        }
        return found.isEmpty() ? null : found;
    }

    private JsonObject driverById(int userId) {
        for (JsonElement e : data.getAsJsonArray("drivers")) {
            if (e.getAsJsonObject().get("userId").getAsInt() == userId) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalStateException("order for unknown driver " + userId);
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String s) {
        String d = digits(s);
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static void addIfAbsent(JsonObject o, String key, JsonElement value) {
        if (!o.has(key)) {
            o.add(key, value);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("apiError", message);
        return o;
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

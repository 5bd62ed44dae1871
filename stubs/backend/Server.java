// Stand-in for the app's own server (the PHP endpoints of utility/Constants) and Google's Places/Geocoding web services.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.talrolor.panic.statewide.utility.AESBase64Wrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A loopback HTTP server: /api/NAME.php for the app's endpoints (requests carry the encrypted JSON in the form field
 * "token", replies are {"token": encrypted JSON}; a request without a token is read from its plain fields and answered
 * with the plain "data" object), /maps/api/... for Places and Geocoding, /uploads/NAME for uploaded files.
 */
public class Server {

    private static final File SEED = new File("stubs/backend/seed.json");
    private static final String CRIME_DB = "crime_alerts";
    private static final double RESPONDER_NEAR_KM = 25;
    private static final String[] USER_INFO = {"country_name", "radius", "security_company_name", "user_fname", "user_lname",
            "user_email", "user_mobile_no", "first_contact", "second_contact", "third_contact", "fourth_contact", "fifth_contact",
            "share_my_location", "receive_ppp_notification", "notify_responder", "home_latitude", "home_longitude", "emergency_no"};
    private static final String[] CRIME_KEYS = {"crime_id", "dbName", "security_company_name", "photo", "lat", "lng", "actual",
            "date", "time", "type", "description"};
    private static String root;

    private final String base;
    private final File uploads;
    private final JSONArray companies, places;
    private final List<JSONObject> entries = new ArrayList<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> activations = new HashMap<>();
    private final List<JSONObject> crimes = new ArrayList<>();
    private final List<JSONObject> responders = new ArrayList<>();
    private int nextId = 1;

    private Server(String base) throws IOException, JSONException {
        this.base = base;
        uploads = Files.createTempDirectory("backend-uploads").toFile();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(SEED.toPath()), UTF_8));
        companies = seed.getJSONArray("companies");
        places = seed.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i).put("reference", "place-" + (i + 1));
            entries.add(entry(p.getString("name") + ", " + p.getString("address"), p));
        }
        JSONArray addresses = seed.getJSONArray("addresses");
        for (int i = 0; i < addresses.length(); i++) {
            entries.add(entry(addresses.getJSONObject(i).getString("address"), addresses.getJSONObject(i)));
        }
    }

    /** Starts the one server of this JVM (once) and returns its root URL, http://127.0.0.1:PORT/. */
    public static String start() {
        synchronized (System.getProperties()) {
            if (root == null) root = System.getProperty("backend.url");
            if (root == null) {
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
                    Server server = new Server(url);
                    http.createContext("/", server::handle);
                    // started from a daemon thread, so the server's own thread is one too and never keeps a JVM alive
                    Thread starter = new Thread(http::start);
                    starter.setDaemon(true);
                    starter.start();
                    starter.join();
                    root = url;
                } catch (Exception e) {
                    throw new IllegalStateException("backend stand-in did not start", e);
                }
                System.setProperty("backend.url", root);
            }
            return root;
        }
    }

    public static String appUrl() {
        return start() + "api/";
    }

    public static String mapsUrl() {
        return start() + "maps/api/";
    }

    /** Starts the server and points utility/Constants at it (call before Constants is loaded). */
    public static void setProperties() {
        System.setProperty("app.base.url", appUrl());
        System.setProperty("maps.api.url", mapsUrl());
    }

    public static void main(String[] args) throws InterruptedException {
        // the app names its AES key "AES/ECB/PKCS5Padding": Android's Conscrypt (installed by Robolectric too) accepts it, a plain JDK does not
        try {
            Security.addProvider((Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (Exception e) {
            System.out.println("Conscrypt is not on the class path: tokens cannot be read");
        }
        setProperties();
        System.out.println("app.base.url=" + appUrl());
        System.out.println("maps.api.url=" + mapsUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                File f = new File(uploads, new File(path).getName());
                if (!f.isFile()) throw new Fail(404, "No such file");
                out = Files.readAllBytes(f.toPath());
                type = URLConnection.guessContentTypeFromName(f.getName());
            } else {
                Map<String, String> form = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), form);
                byte[] in = ex.getRequestBody().readAllBytes();
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.startsWith("multipart/form-data")) {
                    parseMultipart(in, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), form);
                } else {
                    parseForm(new String(in, UTF_8), form);
                }
                if (path.startsWith("/maps/api/")) {
                    out = maps(path.substring(10), form).toString().getBytes(UTF_8);
                } else if (path.startsWith("/api/")) {
                    out = app(path.substring(5), form).getBytes(UTF_8);
                } else {
                    throw new Fail(404, "No such endpoint");
                }
            }
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : 500;
            out = ("{\"Message\":" + JSONObject.quote(e instanceof Fail ? e.getMessage() : String.valueOf(e)) + "}").getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String app(String name, Map<String, String> form) throws Exception {
        String token = form.get("token");
        JSONObject q;
        if (token == null) {
            q = new JSONObject(form);
        } else {
            try {
                q = new JSONObject(new AESBase64Wrapper().decodeAndDecrypt(new JSONObject().put("token", token).toString()));
            } catch (Exception e) {
                throw new Fail(400, "Invalid token");
            }
        }
        JSONObject reply = endpoint(name, q, form);
        if (token == null) return reply.getJSONObject("data").toString();
        return new JSONObject().put("token", new AESBase64Wrapper().encryptAndEncode(reply.toString())).toString();
    }

    private JSONObject endpoint(String name, JSONObject q, Map<String, String> files) throws JSONException {
        String imei = q.optString("imei");
        JSONObject user = users.get(imei);
        JSONObject d = new JSONObject();
        JSONObject reply = new JSONObject().put("data", d);
        switch (name) {
            case "user_registration.php":
                if (imei.isEmpty()) return reply.put("data", d.put("success", "0").put("message", "The device id is missing"));
                if (user == null) users.put(imei, user = new JSONObject().put("user_id", String.valueOf(nextId++)));
                copy(q, user);
                if (files.containsKey("file")) user.put("user_photo", files.get("file"));
                return reply.put("data", d.put("success", "1").put("user_id", user.get("user_id")));
            case "get_user_details.php":
                if (user == null) return reply.put("data", d.put("success", "0").put("message", "User not found"));
                JSONObject info = new JSONObject();
                for (String k : USER_INFO) info.put(k, user.opt(k));
                info.put("user_photo", user.opt("user_photo"));
                return reply.put("data", d.put("success", "1").put("user_info", info));
            case "log_activation_details.php":
            case "deactivate.php":
                if (user == null) return reply.put("data", d.put("success", "0").put("error", "User not Found"));
                activations.computeIfAbsent(imei, k -> new ArrayList<>()).add(q.put("action", name.startsWith("log") ? "activate" : "deactivate"));
                return reply.put("data", d.put("success", "1"));
            case "add_token.php":
                double[] at = user == null ? null : latestPosition(imei, user);
                if (at == null) return reply.put("data", d.put("success", "0").put("error", "User not Found"));
                return reply.put("data", d.put("success", "1").put("url", mapLink(at)));
            case "get_crimes.php":
                if (user == null) return reply.put("data", d.put("success", "0")).put("message", "User not found");
                double[] home = point(user, "home_latitude", "home_longitude");
                double radius = num(user, "radius");
                JSONArray list = new JSONArray();
                for (JSONObject c : crimes) {
                    double[] p = point(c, "lat", "lng");
                    if (home != null && p != null && km(home, p) <= radius) {
                        JSONObject view = new JSONObject();
                        for (String k : CRIME_KEYS) view.put(k, c.optString(k));
                        list.put(view);
                    }
                }
                // an empty list when nothing is in range: the map then tells the user so
                return reply.put("data", d.put("success", "1").put("data", list)).put("message", "");
            case "add_crime.php":
                if (user == null) return reply.put("data", d.put("success", 0).put("error", "User not found"));
                String date = reformat(q.optString("date"), "dd-MM-yyyy", "MM-dd-yyyy"), time = reformat(q.optString("time"), "HH:mm:ss", "HH:mm");
                if (date == null || time == null) return reply.put("data", d.put("success", 0).put("error", "Invalid date or time"));
                JSONObject crime = copy(q, new JSONObject()).put("crime_id", String.valueOf(nextId++)).put("dbName", CRIME_DB)
                        .put("photo", files.containsKey("file") ? files.get("file") : "").put("date", date).put("time", time);
                crimes.add(crime);
                return reply.put("data", d.put("success", 1));
            case "get_crime_map.php":
                for (JSONObject c : crimes) {
                    if (c.getString("crime_id").equals(q.optString("crime_id")) && point(c, "lat", "lng") != null) {
                        return reply.put("data", d.put("success", 1).put("url", mapLink(point(c, "lat", "lng"))));
                    }
                }
                return reply.put("data", d.put("success", 0)).put("message", new JSONObject().put("error", "Crime not found"));
            case "get_securiry_companies.php":
                return reply.put("data", d.put("response", companies));
            case "responder_registration.php":
                String contact = q.optString("contact_no");
                if (contact.isEmpty() || responder("contact_no", contact) != null) {
                    return reply.put("data", status(d, 400, contact.isEmpty() ? "The contact number is missing" : "This contact number is already registered"));
                }
                responders.add(copy(q, new JSONObject()).put("is_available", "0"));
                return reply.put("data", status(d, 200, "Registration successful. You can log in now."));
            case "responder_login.php":
                JSONObject r = responder("contact_no", q.optString("contact_no"));
                if (r == null || !r.optString("password").equals(q.optString("password"))) {
                    return reply.put("data", status(d, 400, "Invalid contact number or password"));
                }
                if (!imei.isEmpty()) r.put("imei", imei);
                return reply.put("data", status(d, 200, "Login successful").put("first_name", r.optString("first_name"))
                        .put("last_name", r.optString("last_name")).put("image", r.optString("image")));
            case "responder_update.php":
            case "responder_logout_auto_login.php":
                r = imei.isEmpty() ? responder("contact_no", q.optString("contact_no")) : responder("imei", imei);
                if (r == null) return reply.put("data", status(d, 400, "Responder not found"));
                copy(q, r);
                if (files.containsKey("image")) r.put("image", files.get("image"));
                String state = "0".equals(r.optString("is_available")) ? "unavailable" : "available";
                return reply.put("data", status(d, 200, name.startsWith("responder_update") ? "Responder updated" : "Responder is now " + state));
            case "responder_notify.php":
            case "responder_distance.php":
                at = point(q, "lat", "lang");
                if (at == null && user != null) at = latestPosition(imei, user);
                String company = q.optString("security_company_name", user == null ? "" : user.optString("security_company_name")).trim();
                int count = 0;
                double nearest = Double.MAX_VALUE;
                for (JSONObject s : responders) {
                    double[] p = point(s, "lat", "lang");
                    if (at != null && p != null && "1".equals(s.optString("is_available"))
                            && company.equalsIgnoreCase(s.optString("security_company").trim()) && km(at, p) <= RESPONDER_NEAR_KM) {
                        count++;
                        nearest = Math.min(nearest, km(at, p));
                    }
                }
                if (count == 0) return reply.put("data", d.put("Status", "400").put("Message", "No responder available near you"));
                if (name.equals("responder_notify.php")) {
                    return reply.put("data", d.put("Status", "success").put("responder-distance", String.format(Locale.US, "%.1f km", nearest)));
                }
                return reply.put("data", d.put("Status", "200").put("responderNumber", String.valueOf(count)));
            default:
                throw new Fail(404, "No such endpoint: " + name);
        }
    }

    private JSONObject maps(String path, Map<String, String> q) throws JSONException {
        JSONArray out = new JSONArray();
        switch (path) {
            // Any key parameter is ignored here, and results are not paged: every seeded place in
            // range comes back at once. Google's nearby search answers REQUEST_DENIED without a
            // valid key and gives at most 20 results per page, with a next_page_token for the
            // rest.
            case "place/nearbysearch/json":
                double[] at = latLng(q.get("location"));
                double radius = parse(q.get("radius"));
                String types = "|" + (q.containsKey("types") ? q.get("types") : q.getOrDefault("type", "")) + "|";
                for (int i = 0; i < places.length(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    boolean typed = types.equals("||");
                    for (int t = 0; t < p.getJSONArray("types").length(); t++) {
                        typed |= types.contains("|" + p.getJSONArray("types").getString(t) + "|");
                    }
                    if (typed && at != null && km(at, new double[]{p.getDouble("lat"), p.getDouble("lng")}) * 1000 <= radius) {
                        out.put(new JSONObject().put("name", p.get("name")).put("reference", p.get("reference"))
                                .put("vicinity", p.get("address")).put("geometry", geometry(p)));
                    }
                }
                return status(out).put("results", out);
            // Places are found here only by the seeded reference, and a result holds just name,
            // address, phone and geometry. Google's details service also returns place_id and many
            // more fields.
            case "place/details/json":
                for (int i = 0; i < places.length(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    if (p.getString("reference").equals(q.get("reference"))) {
                        return new JSONObject().put("status", "OK").put("result", new JSONObject().put("name", p.get("name"))
                                .put("reference", p.get("reference")).put("formatted_address", p.get("address"))
                                .put("formatted_phone_number", p.opt("phone")).put("geometry", geometry(p)));
                    }
                }
                return new JSONObject().put("status", "NOT_FOUND");
            case "place/autocomplete/json":
                String input = q.getOrDefault("input", "").trim().toLowerCase(Locale.US);
                for (JSONObject e : entries) {
                    if (!input.isEmpty() && e.getString("description").toLowerCase(Locale.US).contains(input)) {
                        // Each prediction here carries only its description, matched as a plain
                        // substring. Google's predictions also carry place_id, structured
                        // formatting and the matched substrings.
                        out.put(new JSONObject().put("description", e.get("description")));
                    }
                }
                return status(out).put("predictions", out);
            case "geocode/json":
                at = latLng(q.get("latlng"));
                JSONObject best = null;
                for (JSONObject e : entries) {
                    double[] p = {e.getDouble("lat"), e.getDouble("lng")};
                    if (at != null) {
                        if (best == null || km(at, p) < km(at, new double[]{best.getDouble("lat"), best.getDouble("lng")})) best = e;
                    } else {
                        String text = q.getOrDefault("address", "").trim().toLowerCase(Locale.US);
                        if (!text.isEmpty() && (e.getString("description").toLowerCase(Locale.US).contains(text)
                                || text.contains(e.getString("formatted_address").toLowerCase(Locale.US)))) {
                            out.put(new JSONObject().put("formatted_address", e.get("formatted_address")).put("geometry", geometry(e)));
                        }
                    }
                }
                // A latlng query here always yields the single nearest seeded entry, however far
                // away it is, with no address components or place_id. Google's reverse geocoding
                // returns several results of differing precision for the point.
                if (best != null) out.put(new JSONObject().put("formatted_address", best.get("formatted_address")).put("geometry", geometry(best)));
                return status(out).put("results", out);
            default:
                throw new Fail(404, "No such web service: " + path);
        }
    }

    private void parseMultipart(byte[] in, String boundary, Map<String, String> form) throws IOException {
        Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\""), filePattern = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : new String(in, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = namePattern.matcher(head), file = filePattern.matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                File f = new File(uploads, uploads.list().length + 1 + "_" + new File(file.group(1)).getName().replaceAll("[^A-Za-z0-9._-]", "_"));
                Files.write(f.toPath(), value.getBytes(ISO_8859_1));
                form.put(name.group(1), base + "uploads/" + f.getName());
            } else {
                form.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    private static void parseForm(String s, Map<String, String> form) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private JSONObject responder(String key, String value) {
        for (JSONObject r : responders) {
            if (!value.isEmpty() && value.equals(r.optString(key))) return r;
        }
        return null;
    }

    /** The position of the user's latest activation or deactivation, else the home position. */
    private double[] latestPosition(String imei, JSONObject user) {
        List<JSONObject> list = activations.getOrDefault(imei, new ArrayList<>());
        for (int i = list.size() - 1; i >= 0; i--) {
            double[] p = point(list.get(i), "latitude", "longitude");
            if (p != null) return p;
        }
        return point(user, "home_latitude", "home_longitude");
    }

    private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String k = keys.next();
            to.put(k, from.get(k));
        }
        return to;
    }

    private static JSONObject entry(String description, JSONObject at) throws JSONException {
        return new JSONObject().put("description", description).put("formatted_address", at.has("address") ? at.get("address") : description)
                .put("lat", at.getDouble("lat")).put("lng", at.getDouble("lng"));
    }

    private static JSONObject geometry(JSONObject at) throws JSONException {
        return new JSONObject().put("location", new JSONObject().put("lat", at.getDouble("lat")).put("lng", at.getDouble("lng")));
    }

    private static JSONObject status(JSONArray results) throws JSONException {
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static JSONObject status(JSONObject d, int status, String message) throws JSONException {
        return d.put("Status", status).put("Message", message);
    }

    /** The value in the other pattern, or null when it does not read in the first. */
    private static String reformat(String value, String from, String to) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(from, Locale.US);
            in.setLenient(false);
            return new SimpleDateFormat(to, Locale.US).format(in.parse(value));
        } catch (Exception e) {
            return null;
        }
    }

    private static String mapLink(double[] p) {
        return String.format(Locale.US, "https://www.google.com/maps/place/%.6f,%.6f", p[0], p[1]);
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static double num(JSONObject o, String key) {
        return parse(o.optString(key));
    }

    private static double[] point(JSONObject o, String lat, String lng) {
        return pair(num(o, lat), num(o, lng));
    }

    private static double[] latLng(String s) {
        return s == null || !s.contains(",") ? null : pair(parse(s.split(",")[0]), parse(s.split(",")[1]));
    }

    private static double[] pair(double lat, double lng) {
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[]{lat, lng};
    }

    /** Great-circle distance in km. */
    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}

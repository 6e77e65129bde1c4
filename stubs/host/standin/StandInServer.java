// Stand-in for the app's REST backend (api/API.kt), the AXA cloud (lock details, e-keys) and the Linka cloud (access token).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StandInServer {
    public static class BikeSystem { public int id; public String name = "", description = "", system_image = "", system_plan = ""; public boolean active = true, privacy_policy_required; public List<Map<String, Double>> polygon_data = new ArrayList<>(); public double unlock_fee, price_per_minute; }
    public static class User { public String username = "", password = ""; public boolean is_service_admin; public List<Integer> systems = new ArrayList<>(); }
    public static class Bike { public int id, system, lock; public String name = "", lock_type = "", lock_type_version = "v1", mac_address = "", description = "", model = "", unlock_code = "", station = ""; public double latitude, longitude; public boolean active = true, repair_active; }
    public static class Trip { public String bike = "", duration = "", start_location = "", end_location = ""; public long minutes_ago, minutes, start_time, end_time; public double charge_amount; }
    public static class Rider { public String email = "", name = "", phone_no = "", last_known_location = ""; public List<Trip> trips = new ArrayList<>(); }
    public static class Rental { public String rental_id = "", rider = "", start_location = "", admin_charge_amount, admin_note, lat, lng, pre_lock_code; public int bike_id; public long minutes_ago, start_time, end_time; public boolean ended; }
    public static class Scooter { public String id = "", name = "", imei = "", asset_type = "e-scooter"; public int system, battery_percentage; public Double latitude, longitude; public boolean locked = true, lights; }
    public static class AxaLock { public String id = "", uid = "", key = "", ekey, passkey; }
    static class Err extends RuntimeException { final int code; Err(int code, String message) { super(message); this.code = code; } }
    static final Gson gson = new GsonBuilder().serializeNulls().create();

    public List<BikeSystem> systems = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Bike> bikes = new ArrayList<>();
    public List<Rider> riders = new ArrayList<>();
    public List<Rental> rentals = new ArrayList<>();
    public List<Scooter> scooters = new ArrayList<>();
    public List<AxaLock> axaLocks = new ArrayList<>();
    public final List<JsonObject> serviceLogs = new ArrayList<>(), locationUpdates = new ArrayList<>(), scooterActions = new ArrayList<>();
    public final List<String> linkaTokens = new ArrayList<>();
    public final transient Map<String, User> tokens = new HashMap<>();
    private final transient int port;
    private transient HttpServer http;

    public StandInServer(int port) throws IOException {
        this.port = port;
        Path seed = Paths.get("stubs/host/standin/seed.json");
        try (Reader r = Files.newBufferedReader(Files.exists(seed) ? seed : Paths.get("..").resolve(seed))) {
            new GsonBuilder().registerTypeAdapter(StandInServer.class, (InstanceCreator<StandInServer>) t -> this).create().fromJson(r, StandInServer.class);
        }
        long now = now();
        for (Rental r : rentals) r.start_time = now - r.minutes_ago * 60;
        for (Rider d : riders) for (Trip t : d.trips) { t.start_time = now - t.minutes_ago * 60; t.end_time = t.start_time + t.minutes * 60; t.duration = duration(t.minutes); }
    }

    public static void main(String[] args) throws IOException { new StandInServer(Integer.parseInt(args[0])).start(); }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() { http.stop(0); }

    private synchronized void serve(HttpExchange x) throws IOException {
        int code = 200;
        JsonElement out;
        try {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String p : raw.split("&")) { String[] kv = p.split("=", 2); q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""); }
            JsonObject b = gson.fromJson(new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            if (b == null) b = new JsonObject();
            String path = x.getRequestURI().getPath(), m = x.getRequestMethod();
            if (path.startsWith("/api/")) out = api(x, m + " " + path.substring(5), q, b);
            else if (path.startsWith("/axa/")) out = axa(m + " " + path.substring(5), q, b);
            else if ((m + " " + path).equals("POST /linka/access_token")) {
                String t = token();
                linkaTokens.add(t);
                JsonObject d = new JsonObject(), r = new JsonObject();
                d.addProperty("access_token", t);
                r.addProperty("status", "success");
                r.add("data", d);
                out = r;
            } else throw new Err(404, "No such endpoint");
        } catch (Err e) {
            out = envelope(code = e.code, message(e.getMessage()));
        } catch (RuntimeException e) {
            out = envelope(code = 400, message("Bad request"));
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
    }

    private JsonElement api(HttpExchange x, String call, Map<String, String> q, JsonObject b) {
        if (call.equals("POST login/")) {
            User u = users.stream().filter(t -> t.username.equalsIgnoreCase(str(b, "username")) && t.password.equals(str(b, "password"))).findFirst()
                    .orElseThrow(() -> new Err(400, "Invalid username or password"));
            String token = token();
            tokens.put(token, u);
            JsonObject d = new JsonObject();
            d.addProperty("is_service_admin", u.is_service_admin);
            d.addProperty("message", "Logged in");
            d.add("systems", gson.toJsonTree(systemsOf(u)));
            d.addProperty("access_token", token);
            d.addProperty("refresh_token", token());
            return envelope(200, d);
        }
        User u = tokens.get(x.getRequestHeaders().getFirst("Access-Token"));
        if (u == null) throw new Err(401, "Your session has expired, please log in again");
        if (call.equals("GET registered/systems/")) return envelope(200, systemsOf(u));
        BikeSystem s = systemsOf(u).stream().filter(t -> t.name.equals(x.getRequestHeaders().getFirst("System-ID"))).findFirst()
                .orElseThrow(() -> new Err(403, "You have no access to this system"));
        long now = now();
        switch (call) {
            case "GET bike/list/":
                return envelope(200, bikes.stream().filter(k -> k.system == s.id).collect(Collectors.toList()));
            case "POST bike/add/": {
                String no = str(b, "bike_no"), type = str(b, "lock_type"), mac = str(b, "mac_address").toUpperCase();
                if (no.isEmpty() || type.isEmpty()) throw new Err(400, "Bike number and lock type are required");
                Bike k = bikes.stream().filter(t -> t.system == s.id && mac.equals(Objects.toString(t.mac_address, "")) && (!mac.isEmpty() || t.name.equals(no))).findFirst().orElse(null);
                if (bikes.stream().anyMatch(t -> t.system == s.id && t != k && t.name.equals(no))) throw new Err(400, "Bike number " + no + " is already in use");
                boolean renumbered = k == null || !k.name.equals(no);
                Bike n = k != null ? k : new Bike();
                if (k == null) {
                    n.id = n.lock = bikes.stream().mapToInt(t -> t.id).max().orElse(0) + 1;
                    n.system = s.id;
                    bikes.add(n);
                }
                n.name = no;
                n.mac_address = mac.isEmpty() ? null : mac;
                n.lock_type = type;
                n.lock_type_version = b.has("lock_type_version") ? str(b, "lock_type_version") : "v1";
                n.model = str(b, "model");
                n.description = str(b, "description");
                Double la = num(str(b, "latitude")), ln = num(str(b, "longitude"));
                if (la != null && ln != null) { n.latitude = la; n.longitude = ln; }
                if (type.equals("mech")) n.unlock_code = str(b, "pre_lock_code");
                JsonObject d = message(k == null ? "Lock added" : "Lock updated");
                d.addProperty("bike_id", n.id);
                d.addProperty("bike_no", n.name);
                d.addProperty("mac_address", n.mac_address);
                d.addProperty("lock_version", n.lock_type_version);
                d.addProperty("update_code", type.equals("republic") && renumbered ? code(mac, "number " + no, str(b, "pre_lock_code")) : "");
                return envelope(200, d);
            }
            case "POST service/admin/log/":
                b.addProperty("user", u.username);
                b.addProperty("system", s.name);
                serviceLogs.add(b);
                return envelope(200, message("Action logged"));
            case "PUT bike/location/update/": {
                List<Bike> moved = new ArrayList<>();
                for (JsonElement e : b.has("bike_lat_lngs") ? b.getAsJsonArray("bike_lat_lngs") : new JsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    o.addProperty("system", s.name);
                    locationUpdates.add(o);
                    Double la = num(str(o, "lat")), ln = num(str(o, "lng"));
                    for (Bike k : bikes)
                        if (k.system == s.id && la != null && ln != null && k.mac_address != null && k.mac_address.equalsIgnoreCase(str(o, "mac_address"))) {
                            k.latitude = la;
                            k.longitude = ln;
                            moved.add(k);
                        }
                }
                return envelope(200, moved);
            }
            case "GET rentals/open/": {
                JsonArray a = new JsonArray();
                for (Rental r : rentals) {
                    Bike k = bike(r.bike_id);
                    if (r.ended || k.system != s.id) continue;
                    Rider d = rider(r.rider);
                    JsonObject o = new JsonObject(), user = new JsonObject();
                    o.add("bike", gson.toJsonTree(k));
                    o.addProperty("rental_ended", false);
                    o.addProperty("rental_id", r.rental_id);
                    o.addProperty("start_location", r.start_location);
                    o.addProperty("start_time", r.start_time);
                    user.addProperty("email", d.email);
                    user.addProperty("name", d.name);
                    user.addProperty("phone_no", d.phone_no);
                    o.add("user", user);
                    a.add(o);
                }
                return envelope(200, a);
            }
            case "PUT rental/end/": {
                Rental r = rentals.stream().filter(t -> !t.ended && t.rental_id.equals(str(b, "rental_id")) && bike(t.bike_id).system == s.id).findFirst().orElse(null);
                Double charge = num(str(b, "admin_charge_amount"));
                if (r == null) return envelope(404, message("No open rental with this id"));
                if (charge == null || charge < 0) return envelope(400, message("Enter a valid charge amount"));
                r.ended = true;
                r.end_time = now;
                r.admin_charge_amount = str(b, "admin_charge_amount");
                r.admin_note = str(b, "admin_note");
                r.lat = str(b, "lat");
                r.lng = str(b, "lng");
                r.pre_lock_code = str(b, "pre_lock_code");
                Trip t = new Trip();
                t.bike = bike(r.bike_id).name;
                t.start_location = r.start_location;
                t.end_location = r.lat + "," + r.lng;
                t.start_time = r.start_time;
                t.end_time = now;
                t.minutes = (now - r.start_time + 59) / 60;
                t.duration = duration(t.minutes);
                t.charge_amount = charge;
                rider(r.rider).trips.add(t);
                return envelope(200, message("Rental ended"));
            }
            case "GET rental/user-fraud-report/": {
                Rental r = rentals.stream().filter(t -> t.rental_id.equals(q.get("rental_id")) && bike(t.bike_id).system == s.id).findFirst()
                        .orElseThrow(() -> new Err(404, "No rental with this id"));
                Rider d = rider(r.rider);
                JsonObject o = new JsonObject();
                o.addProperty("last_known_location", d.last_known_location);
                o.addProperty("last_month_trip_count", d.trips.stream().filter(t -> t.start_time > now - 30 * 86400).count());
                o.addProperty("last_week_trip_count", d.trips.stream().filter(t -> t.start_time > now - 7 * 86400).count());
                o.add("recent_rentals", gson.toJsonTree(d.trips.stream().sorted(Comparator.comparingLong((Trip t) -> -t.start_time)).limit(10).collect(Collectors.toList())));
                o.addProperty("rental_start_location", r.start_location);
                o.addProperty("estimated_charge", Math.round((s.unlock_fee + s.price_per_minute * ((now - r.start_time + 59) / 60)) * 100) / 100.0);
                return envelope(200, o);
            }
            case "PUT rental/generate_unlock_code/": {
                Bike k = bikes.stream().filter(t -> t.system == s.id && String.valueOf(t.id).equals(str(b, "bike_id"))).findFirst()
                        .orElseThrow(() -> new Err(404, "No bike with this id"));
                String option = str(b, "option"), pre = str(b, "pre_lock_code");
                if (!k.lock_type.equals("republic") || !(option.equals("unlock") || option.equals("cable")) || pre.isEmpty())
                    throw new Err(400, "Cannot make an unlock code for this request");
                JsonObject o = gson.toJsonTree(k).getAsJsonObject();
                o.addProperty("unlock_code", code(k.mac_address, option, pre));
                return envelope(200, o);
            }
            case "GET e-scooter/list/": {
                int max = q.containsKey("query") ? Integer.parseInt(q.get("query")) : 100;
                return envelope(200, scooters.stream().filter(c -> c.system == s.id && c.battery_percentage <= max).collect(Collectors.toList()));
            }
            case "POST service/e-scooter/status/": {
                JsonObject d = new JsonObject();
                d.addProperty("status", scooter(s, str(b, "imei")).locked ? 1 : 0);
                return envelope(200, d);
            }
            case "GET service/e-scooter/action/":
            case "GET e-scooter/settings/": {
                Scooter c = scooter(s, q.get("imei"));
                String action = q.getOrDefault("action", "");
                switch (action) {
                    case "lock":
                    case "unlock":
                        if (c.locked == action.equals("lock")) throw new Err(403, "The scooter is already " + action + "ed");
                        c.locked = !c.locked;
                        break;
                    case "h_l_on":
                    case "h_l_off":
                        c.lights = action.equals("h_l_on");
                        break;
                    case "play_voice":
                        break;
                    default:
                        throw new Err(400, "Unknown action");
                }
                JsonObject o = gson.toJsonTree(q).getAsJsonObject(), r = new JsonObject();
                o.addProperty("user", u.username);
                scooterActions.add(o);
                r.addProperty("status", 200);
                return r;
            }
        }
        throw new Err(404, "No such endpoint");
    }

    private JsonElement axa(String call, Map<String, String> q, JsonObject b) {
        JsonObject r = new JsonObject();
        Matcher m = Pattern.compile("POST locks/([^/]+)/ekey/").matcher(call);
        if (call.equals("GET locks/")) {
            JsonArray a = new JsonArray();
            for (AxaLock l : axaLocks)
                if (l.uid.equalsIgnoreCase(q.getOrDefault("lock_uid", ""))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", l.id);
                    o.addProperty("key", l.key);
                    a.add(o);
                }
            r.add("result", a);
        } else if (m.matches()) {
            AxaLock l = axaLocks.stream().filter(t -> t.id.equals(m.group(1))).findFirst().orElseThrow(() -> new Err(404, "No lock with this id"));
            int n = b.get("nr_of_passkeys").getAsInt();
            if (n < 1 || n > 100) throw new Err(400, "nr_of_passkeys must be 1 to 100");
            String seed = l.key + str(b, "tag") + str(b, "hours");
            l.ekey = segments(seed + "ekey", 6);
            l.passkey = segments(seed + str(b, "passkey_type"), n);
            JsonObject o = new JsonObject();
            o.addProperty("ekey", l.ekey);
            o.addProperty("passkey", l.passkey);
            r.add("result", o);
        } else throw new Err(404, "No such endpoint");
        return r;
    }

    private List<BikeSystem> systemsOf(User u) { return systems.stream().filter(s -> u.systems.contains(s.id)).collect(Collectors.toList()); }

    private Bike bike(int id) { return bikes.stream().filter(k -> k.id == id).findFirst().get(); }

    private Rider rider(String email) { return riders.stream().filter(d -> d.email.equals(email)).findFirst().get(); }

    private Scooter scooter(BikeSystem s, String imei) {
        return scooters.stream().filter(c -> c.system == s.id && c.imei.equals(imei)).findFirst().orElseThrow(() -> new Err(404, "No e-scooter with this IMEI"));
    }

    private static JsonObject envelope(int status, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("data", gson.toJsonTree(data));
        return o;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String str(JsonObject o, String key) { JsonElement e = o.get(key); return e == null || e.isJsonNull() ? "" : e.getAsString(); }

    private static Double num(String s) { try { return Double.valueOf(s); } catch (NumberFormatException e) { return null; } }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    private static String duration(long minutes) { return String.format("%02d:%02d", minutes / 60, minutes % 60); }

    // 16 bytes of SHA-256 over the parts, as upper-case hex
    private static String code(String... parts) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 16; i++) s.append(String.format("%02X", h[i]));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String segments(String seed, int n) {
        List<String> s = new ArrayList<>();
        for (int i = 0; i < n; i++) s.add(code(seed, String.valueOf(i)).toLowerCase());
        return String.join("-", s);
    }
}

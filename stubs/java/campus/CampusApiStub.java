package campus;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the campus JSON API (see stubs/README.md): answers the paths MapRequester builds
 * from data/campus-data.json, filtering on each request's parameters, in EUC-KR.
 */
public final class CampusApiStub {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    private final HttpServer server;
    private final JsonObject data;

    private CampusApiStub(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the stand-in on 127.0.0.1 at the given port, 0 for a free one. */
    public static CampusApiStub start(int port) throws IOException {
        JsonObject data;
        try (Reader in = new InputStreamReader(CampusApiStub.class.getResourceAsStream("/campus-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CampusApiStub stub = new CampusApiStub(server, data);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/api/icons/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", icon(path));
            return;
        }
        JsonObject body = new JsonObject();
        switch (path) {
            case "/api/menu.action":
                body.add("children", data.get("menu"));
                break;
            case "/api/search.action":
                body.add("search_list", places(q));
                break;
            case "/api/bus/search.action":
                body.add("bus_station_list", matching(data.getAsJsonArray("bus_stations"), "bus_station_name", q.get("search_word")));
                body.add("suttle_route_list", matching(data.getAsJsonArray("shuttle_routes"), "bus_route_name", q.get("search_word")));
                break;
            case "/api/ceremony.action":
                events(q, body);
                break;
            case "/api/ceremony/category.action":
                body.add("ceremony_cate_list", categories());
                break;
            case "/api/notice.action":
                body.add("rows", data.get("notice"));
                break;
            case "/api/traffic/tanslateWgaCong.action":
                body.add("congnamul", congnamul(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
                break;
            case "/api/beacon/zonebeacon.action":
                body.add("zonebeacon_list", equal(data.getAsJsonArray("tour_zones"), "tour_seq", q.get("tour_seq")));
                break;
            default:
                send(exchange, 404, "text/plain; charset=euc-kr", ("없는 주소: " + path).getBytes(EUC_KR));
                return;
        }
        send(exchange, 200, "application/json; charset=euc-kr", body.toString().getBytes(EUC_KR));
    }

    private JsonArray places(Map<String, String> q) {
        JsonArray out = new JsonArray();
        String word = q.get("search_word");
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            if (!contains(p, "name", word) && !contains(p, "ename", word) && !contains(p, "vil_dong_nm", word)) {
                continue;
            }
            double lat = p.get("lat").getAsDouble();
            double lon = p.get("lon").getAsDouble();
            JsonObject c = congnamul(lat, lon);
            JsonObject r = new JsonObject();
            r.addProperty("seq", p.get("seq").getAsInt());
            r.add("name", p.get("name"));
            r.add("ename", p.get("ename"));
            r.add("con_type", p.get("con_type"));
            r.add("vil_dong_nm", p.get("vil_dong_nm"));
            r.addProperty("knd_cd", p.get("knd_cd").isJsonNull() ? "null" : p.get("knd_cd").getAsString());
            r.addProperty("lat_val", String.valueOf(lat));
            r.addProperty("lon_val", String.valueOf(lon));
            r.addProperty("lat_val1", c.get("lat_c").getAsString());
            r.addProperty("lon_val1", c.get("lon_c").getAsString());
            r.addProperty("distance", q.containsKey("current_lat_val") && q.containsKey("current_lon_val")
                    ? (int) Math.round(meters(Double.parseDouble(q.get("current_lat_val")), Double.parseDouble(q.get("current_lon_val")), lat, lon))
                    : -1);
            out.add(r);
        }
        return out;
    }

    private void events(Map<String, String> q, JsonObject body) {
        JsonArray all = matching(data.getAsJsonArray("events"), "event_kor_nm", q.get("search_word"));
        if (q.containsKey("search_cate")) {
            all = equal(all, "event_knd_fg", q.get("search_cate"));
        }
        int rows = q.containsKey("rows") ? Integer.parseInt(q.get("rows")) : all.size();
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(all.size(), page * rows); i++) {
            JsonObject e = all.get(i).getAsJsonObject().deepCopy();
            e.addProperty("cd_nm", categoryName(e.get("event_knd_fg").getAsString()));
            list.add(e);
        }
        body.addProperty("total", all.size());
        body.add("ceremony_list", list);
    }

    private JsonArray categories() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("event_categories")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("tot_cnt", equal(data.getAsJsonArray("events"), "event_knd_fg", c.get("cmmn_cd").getAsString()).size());
            out.add(c);
        }
        return out;
    }

    private String categoryName(String code) {
        for (JsonElement e : data.getAsJsonArray("event_categories")) {
            if (code.equals(e.getAsJsonObject().get("cmmn_cd").getAsString())) {
                return e.getAsJsonObject().get("cd_nm").getAsString();
            }
        }
        return "null";
    }

    /** Rows whose key holds the word; all rows when there is no word. */
    private static JsonArray matching(JsonArray rows, String key, String word) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            if (word == null || contains(e.getAsJsonObject(), key, word)) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonArray equal(JsonArray rows, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                out.add(e);
            }
        }
        return out;
    }

    private static boolean contains(JsonObject row, String key, String word) {
        JsonElement v = row.get(key);
        return word != null && v != null && !v.isJsonNull()
                && v.getAsString().toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
    }

    /** Great-circle distance in metres. */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /**
     * The congnamul grid: a transverse Mercator projection on GRS80 with origin 38N 127E, false
     * easting 200000 m and false northing 500000 m, scaled by 2.5.
     */
    static JsonObject congnamul(double latDeg, double lonDeg) {
        double a = 6378137.0, f = 1 / 298.257222101;
        double e2 = f * (2 - f), ep2 = e2 / (1 - e2);
        double phi = Math.toRadians(latDeg), lam = Math.toRadians(lonDeg - 127.0);
        double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double t = Math.tan(phi) * Math.tan(phi);
        double c = ep2 * Math.cos(phi) * Math.cos(phi);
        double aa = lam * Math.cos(phi);
        double x = n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 200000;
        double y = arc(phi, a, e2) - arc(Math.toRadians(38.0), a, e2) + n * Math.tan(phi) * (aa * aa / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720) + 500000;
        JsonObject out = new JsonObject();
        out.addProperty("lat_c", Math.round(y * 2.5 * 100) / 100.0);
        out.addProperty("lon_c", Math.round(x * 2.5 * 100) / 100.0);
        return out;
    }

    /** Meridian arc length from the equator to latitude phi. */
    private static double arc(double phi, double a, double e2) {
        double e4 = e2 * e2, e6 = e4 * e2;
        return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /** A 32 px square in a colour taken from the icon's name. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        int rgb = 0xFF000000 | (path.hashCode() & 0x7F7F7F) | 0x303030;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

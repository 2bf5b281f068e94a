// Stand-in for the two servers the app talks to and that can't be had here: the administrator's
// dashboard (api.php: the device's config) and the IPTV provider (player_api.php, get.php, the
// stream, catch-up and image URLs). It serves stubs/dashboard.json, where "{base}" stands for this
// server's own address; it checks credentials, applies filters and computes movies, times and
// playlists from that data. Start: see README.md.
package com.pelteno.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardStandIn {
    final HttpServer server;
    final String base;
    final JSONObject data;

    public DashboardStandIn(int port, String file) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).replace("{base}", base));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        DashboardStandIn stub = new DashboardStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/dashboard.json");
        System.out.println("Dashboard stand-in: " + stub.base + "/api.php (Ctrl+C stops it)");
    }

    public void stop() { server.stop(0); }

    void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) { String[] kv = pair.split("=", 2); q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""); }
            if (path.equals("/api.php")) send(exchange, 200, "application/json", device(q).toString(), null);
            else if (path.equals("/player_api.php")) send(exchange, 200, "application/json", provider(q), null);
            else if (path.equals("/get.php")) { if (user(q.get("username"), q.get("password")) == null) send(exchange, 403, "text/plain", "Invalid credentials", null); else send(exchange, 200, "audio/x-mpegurl", playlist(q.get("username"), q.get("password")), null); }
            else if (path.startsWith("/images/") && path.endsWith(".png")) image(exchange, path);
            else stream(exchange, path.substring(1).split("/"));
        } catch (Exception e) {
            try { send(exchange, 500, "text/plain", String.valueOf(e), null); } catch (Exception ignored) {}
        }
    }

    void send(HttpExchange exchange, int code, String type, Object body, String duration) throws Exception {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (duration != null) exchange.getResponseHeaders().set("X-Content-Duration", duration);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The device's entry by MAC or device id, else the default one, with its services. */
    JSONObject device(Map<String, String> q) throws Exception {
        JSONObject devices = data.getJSONObject("devices");
        JSONObject entry = devices.optJSONObject(q.getOrDefault("mac", ""));
        if (entry == null) entry = devices.optJSONObject(q.getOrDefault("device_id", ""));
        if (entry == null) entry = devices.getJSONObject("default");
        JSONObject config = new JSONObject(entry.toString()).put("services", data.getJSONArray("services"));
        JSONArray playlists = config.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject p = playlists.getJSONObject(i);
            JSONObject service = find(data.getJSONArray("services"), "id", p.optString("service_id"));
            if (service != null) p.put("base_url", service.optString("base_url"));
        }
        return config;
    }

    JSONObject user(String name, String password) {
        JSONObject u = find(data.optJSONArray("users"), "username", name);
        return u != null && u.optString("password").equals(password) ? u : null;
    }

    static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) if (list.optJSONObject(i).optString(key).equals(value)) return list.optJSONObject(i);
        return null;
    }

    String provider(Map<String, String> q) throws Exception {
        JSONObject u = user(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        if (u == null) return action.isEmpty() ? new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString() : "[]";
        long now = System.currentTimeMillis() / 1000;
        switch (action) {
            case "":
                return new JSONObject().put("user_info", new JSONObject().put("username", u.optString("username")).put("password", u.optString("password")).put("auth", 1).put("status", u.optString("status")).put("exp_date", u.optString("exp_date")).put("max_connections", "1"))
                        .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(server.getAddress().getPort())).put("server_protocol", "http").put("timezone", "UTC").put("timestamp_now", now)).toString();
            case "get_live_categories": return data.getJSONArray("live_categories").toString();
            case "get_vod_categories": return data.getJSONArray("vod_categories").toString();
            case "get_series_categories": return data.getJSONArray("series_categories").toString();
            case "get_live_streams": return filter(live(), q.get("category_id")).toString();
            case "get_vod_streams": return filter(movies(), q.get("category_id")).toString();
            case "get_series": return filter(series(), q.get("category_id")).toString();
            case "get_vod_info": {
                JSONObject m = find(movies(), "stream_id", q.getOrDefault("vod_id", ""));
                if (m == null) return new JSONObject().put("info", new JSONArray()).toString();
                int minutes = data.getJSONObject("movies").getInt("minutes");
                // The plot is made up from the title and the lower-cased genre, e.g. "Title, a
                // drama feature.", while a real provider returns each movie's stored plot; every
                // movie also has the same running time.
                return new JSONObject().put("info", new JSONObject().put("name", m.get("name")).put("plot", m.get("name") + ", a " + m.optString("genre").toLowerCase(Locale.ROOT) + " feature.").put("genre", m.get("genre")).put("cast", data.getJSONObject("movies").optString("cast"))
                                .put("releasedate", day(m.getLong("added"))).put("rating", m.get("rating")).put("duration_secs", minutes * 60).put("duration", String.format(Locale.US, "%02d:%02d:00", minutes / 60, minutes % 60)).put("movie_image", m.get("stream_icon")))
                        .put("movie_data", new JSONObject().put("stream_id", m.get("stream_id")).put("name", m.get("name")).put("container_extension", m.get("container_extension"))).toString();
            }
            case "get_series_info": {
                JSONObject s = find(data.getJSONArray("series"), "series_id", q.getOrDefault("series_id", ""));
                if (s == null) return new JSONObject().put("info", new JSONArray()).put("episodes", new JSONArray()).toString();
                JSONObject episodes = new JSONObject();
                JSONArray seasons = new JSONArray();
                for (Iterator<String> it = s.getJSONObject("seasons").keys(); it.hasNext(); ) {
                    String season = it.next();
                    JSONArray titles = s.getJSONObject("seasons").getJSONArray(season), list = new JSONArray();
                    // Episode ids are computed rather than stored: series_id*1000 + season*100 +
                    // index + 1, so the third episode of season 2 of series 7 is 7203; every
                    // episode is "mp4" and as long as its series' minutes.
                    for (int i = 0; i < titles.length(); i++) list.put(new JSONObject().put("id", episodeId(s, season, i)).put("episode_num", i + 1).put("season", Integer.parseInt(season)).put("title", titles.getString(i)).put("container_extension", "mp4").put("info", new JSONObject().put("duration_secs", s.getInt("minutes") * 60)));
                    episodes.put(season, list);
                    seasons.put(new JSONObject().put("season_number", Integer.parseInt(season)).put("episode_count", titles.length()));
                }
                JSONObject info = new JSONObject();
                for (String key : new String[] {"name", "plot", "genre", "cast", "releaseDate", "rating"}) info.put(key, s.get(key));
                return new JSONObject().put("info", info.put("cover", base + "/images/series-" + s.get("series_id") + ".png")).put("seasons", seasons).put("episodes", episodes).toString();
            }
            case "get_simple_data_table": {
                JSONArray listings = new JSONArray(), programmes = data.getJSONObject("epg").optJSONArray(q.getOrDefault("stream_id", ""));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Guide times are relative to the current minute rather than fixed: with now =
                // 3725 s, minute is 3720, and a programme at offset -10 lasting 30 minutes runs
                // from 3120 to 4920, so it is now playing and has no archive yet.
                long minute = now / 60 * 60;
                for (int i = 0; programmes != null && i < programmes.length(); i++) {
                    JSONObject p = programmes.getJSONObject(i);
                    long start = minute + p.getLong("offset") * 60, stop = start + p.getLong("minutes") * 60;
                    listings.put(new JSONObject().put("id", String.valueOf(i + 1)).put("title", base64(p.getString("title"))).put("description", base64(p.getString("title") + " on channel " + q.get("stream_id")))
                            .put("start", format.format(new Date(start * 1000))).put("end", format.format(new Date(stop * 1000))).put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop))
                            .put("now_playing", start <= now && now < stop ? 1 : 0).put("has_archive", stop < now ? 1 : 0));
                }
                return new JSONObject().put("epg_listings", listings).toString();
            }
            default: return "[]";
        }
    }

    static String base64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String day(long seconds) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(seconds * 1000)); }

    static String episodeId(JSONObject series, String season, int index) { return String.valueOf(series.optLong("series_id") * 1000 + Long.parseLong(season) * 100 + index + 1); }

    static JSONArray filter(JSONArray items, String category) {
        if (category == null || category.isEmpty()) return items;
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString("category_id").equals(category)) out.put(items.optJSONObject(i));
        return out;
    }

    JSONArray live() throws Exception {
        JSONArray out = new JSONArray(data.getJSONArray("live_streams").toString());
        for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("stream_type", "live").put("num", i + 1).put("stream_icon", base + "/images/live-" + out.getJSONObject(i).get("stream_id") + ".png").put("epg_channel_id", "ch" + out.getJSONObject(i).get("stream_id"));
        return out;
    }

    /** Movies from the data's rule: titles repeat with a number, categories take turns, one day apart. */
    JSONArray movies() throws Exception {
        JSONObject rule = data.getJSONObject("movies");
        JSONArray titles = rule.getJSONArray("titles"), categories = data.getJSONArray("vod_categories"), out = new JSONArray();
        for (int i = 0; i < rule.getInt("count"); i++) {
            JSONObject category = categories.getJSONObject(i % categories.length());
            long id = rule.getLong("first_id") + i;
            // The catalog is generated, not stored: with 3 titles, i = 4 gives the second title
            // numbered 2, rating (4*37%50+50)/10 = 5.8, and an added time 4 days after
            // first_added.
            out.put(new JSONObject().put("num", i + 1).put("stream_id", id).put("name", titles.getString(i % titles.length()) + " " + (i / titles.length() + 1)).put("stream_type", "movie")
                    .put("category_id", category.getString("category_id")).put("genre", category.getString("category_name")).put("rating", String.valueOf((i * 37 % 50 + 50) / 10.0))
                    .put("added", String.valueOf(rule.getLong("first_added") + i * 86400L)).put("container_extension", rule.getString("extension")).put("stream_icon", base + "/images/movie-" + id + ".png"));
        }
        return out;
    }

    JSONArray series() throws Exception {
        JSONArray source = data.getJSONArray("series"), out = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject s = source.getJSONObject(i);
            out.put(new JSONObject().put("num", i + 1).put("series_id", s.get("series_id")).put("name", s.get("name")).put("category_id", s.get("category_id")).put("plot", s.get("plot")).put("genre", s.get("genre")).put("rating", s.get("rating")).put("cover", base + "/images/series-" + s.get("series_id") + ".png"));
        }
        return out;
    }

    String playlist(String user, String pass) throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        JSONArray live = live(), movies = movies(), series = data.getJSONArray("series");
        for (int i = 0; i < live.length(); i++) entry(m3u, live.getJSONObject(i), data.getJSONArray("live_categories"), live.getJSONObject(i).optString("name"), "/live/" + user + "/" + pass + "/" + live.getJSONObject(i).get("stream_id") + ".ts");
        for (int i = 0; i < movies.length(); i++) entry(m3u, movies.getJSONObject(i), data.getJSONArray("vod_categories"), movies.getJSONObject(i).optString("name"), "/movie/" + user + "/" + pass + "/" + movies.getJSONObject(i).get("stream_id") + ".mp4");
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            for (Iterator<String> it = s.getJSONObject("seasons").keys(); it.hasNext(); ) {
                String season = it.next();
                for (int e = 0; e < s.getJSONObject("seasons").getJSONArray(season).length(); e++)
                    entry(m3u, s, data.getJSONArray("series_categories"), String.format(Locale.US, "%s S%02dE%02d", s.getString("name"), Integer.parseInt(season), e + 1), "/series/" + user + "/" + pass + "/" + episodeId(s, season, e) + ".mp4");
            }
        }
        return m3u.toString();
    }

    void entry(StringBuilder m3u, JSONObject item, JSONArray categories, String name, String path) {
        JSONObject category = find(categories, "category_id", item.optString("category_id"));
        m3u.append("#EXTINF:-1 tvg-name=\"").append(name).append("\" group-title=\"").append(category == null ? "" : category.optString("category_name")).append("\",").append(name).append('\n').append(base).append(path).append('\n');
    }

    void image(HttpExchange exchange, String path) throws Exception {
        BufferedImage image = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        // Every image is a flat 32×48 PNG whose hue comes from the path's hash, not real artwork.
        int color = Color.HSBtoRGB((path.hashCode() & 255) / 255f, 0.55f, 0.8f);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray(), null);
    }

    /** /live|movie|series/user/pass/id.ext and /timeshift/user/pass/minutes/YYYY-MM-DD-HH:MM/id.ts. */
    void stream(HttpExchange exchange, String[] p) throws Exception {
        boolean timeshift = p.length == 6 && p[0].equals("timeshift");
        // Only four-part paths, or six-part timeshift paths, with known credentials and a numeric
        // id followed by an extension are looked up; everything else is 404.
        if ((p.length != 4 && !timeshift) || user(p[1], p[2]) == null || !p[p.length - 1].matches("[0-9]+\\.[A-Za-z0-9]+")) { send(exchange, 404, "text/plain", "Not found", null); return; }
        String id = p[p.length - 1].split("\\.")[0], ext = p[p.length - 1].split("\\.")[1], duration = null;
        boolean found = false;
        if (p[0].equals("live") || timeshift) { JSONObject channel = find(live(), "stream_id", id); found = channel != null && (!timeshift || channel.optInt("tv_archive") == 1 && p[3].matches("[0-9]+") && p[4].matches("[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}:[0-9]{2}")); if (timeshift && found) duration = String.valueOf(Long.parseLong(p[3]) * 60); }
        else if (p[0].equals("movie")) { found = find(movies(), "stream_id", id) != null; duration = String.valueOf(data.getJSONObject("movies").getInt("minutes") * 60); }
        else if (p[0].equals("series")) {
            JSONArray series = data.getJSONArray("series");
            for (int i = 0; i < series.length(); i++) for (Iterator<String> it = series.getJSONObject(i).getJSONObject("seasons").keys(); it.hasNext(); ) {
                String season = it.next();
                for (int e = 0; e < series.getJSONObject(i).getJSONObject("seasons").getJSONArray(season).length(); e++) if (episodeId(series.getJSONObject(i), season, e).equals(id)) { found = true; duration = String.valueOf(series.getJSONObject(i).getInt("minutes") * 60); }
            }
        }
        if (!found) send(exchange, 404, "text/plain", "Not found", null);
        else if (ext.equals("m3u8")) send(exchange, 200, "application/x-mpegURL", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:6.0,\n" + id + "-1.ts\n", null);
        else send(exchange, 200, "video/mp2t", new byte[] {0x47, 0x40, 0x00, 0x10}, duration);
    }
}

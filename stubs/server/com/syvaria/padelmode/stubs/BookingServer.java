/*
 * Stand-in for the booking server, which can't be had here: a small in-memory HTTP server on
 * 127.0.0.1 that answers the app's calls from the seed data beside it.
 * Slots are computed from each court's hours and the live bookings. The codes it "sends by SMS"
 * are printed and kept in sentCodes (mobile -> code).
 */
package com.syvaria.padelmode.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingServer {

    public final Map<String, String> sentCodes = new HashMap<String, String>();
    private final HttpServer http;
    private final JSONObject data;
    private final Random random = new Random();
    private final byte[] placeholder;
    private int nextUserId = 100, nextBookingId = 100;

    public static BookingServer start() throws IOException, JSONException {
        return new BookingServer();
    }

    BookingServer() throws IOException, JSONException {
        try (InputStream in = BookingServer.class.getResourceAsStream("seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray bookings = data.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            booking.put("day", LocalDate.now().plusDays(booking.getInt("day_offset")).toString());
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            image.setRGB(i % 16, i / 16, 0x8FB8C8);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        placeholder = png.toByteArray();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Where the app's API calls go. */
    public String apiUrl() {
        return base() + "api/";
    }

    /** Where club covers, court and sport photos and news pictures are served. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!path.startsWith("/api/") || path.startsWith("/api/get_court_thumbnail/")) {
                reply(exchange, "image/png", placeholder);
                return;
            }
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Object answer = answer(exchange.getRequestMethod(), path.substring(5), params);
            reply(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8), 500);
        }
    }

    private void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        reply(exchange, type, body, 200);
    }

    private void reply(HttpExchange exchange, String type, byte[] body, int status) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private Object answer(String method, String call, Map<String, String> p) throws JSONException {
        String[] parts = call.split("/");
        JSONObject user = authenticated(p);
        switch (method + " " + parts[0]) {
            case "GET clubs":
                return data.getJSONArray("clubs");
            case "GET sports":
                return withUrls(data.getJSONArray("sports"), "photo");
            case "GET news":
                return withUrls(data.getJSONArray("news"), "image_url");
            case "POST auth":
                return login(p);
            case "GET auth":
                return new JSONObject().put("success", true);
            case "POST register":
                return register(p);
            case "POST register_mobile":
                return registerMobile(p);
            case "POST confirm_mobile":
                return confirmMobile(p);
            case "POST resend_confirmation":
                JSONObject resendTo = find("users", "id", parts[1]);
                if (resendTo == null || resendTo.getString("mobile").isEmpty()) {
                    return result("error", "unknown_user");
                }
                sendCode(resendTo.getString("mobile"));
                return result("success", null);
            case "GET profile":
            case "PUT profile":
                if (user == null || !user.getString("id").equals(parts[1])) {
                    return new JSONObject().put("error", "Sem autorização.");
                }
                return method.equals("GET") ? userJson(user) : saveProfile(user, p);
            case "GET pricing":
                return data.getJSONArray("pricing");
            case "GET search_with_club":
                return search(Integer.parseInt(parts[1]), p, user);
            case "GET favorites":
                return favorites(user);
            case "GET booking":
                return bookings(user);
            case "POST booking":
                return book(user, p);
            case "DELETE booking":
                return cancel(parts[1]);
            default:
                return new JSONObject().put("status", "error").put("error", "unknown call " + method + " " + call);
        }
    }

    private JSONArray withUrls(JSONArray list, String urlKey) throws JSONException {
        JSONArray copy = new JSONArray(list.toString());
        for (int i = 0; i < copy.length(); i++) {
            copy.getJSONObject(i).put(urlKey, base() + copy.getJSONObject(i).getString(urlKey));
        }
        return copy;
    }

    private JSONObject find(String list, String key, Object value) throws JSONException {
        JSONArray array = data.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(String.valueOf(value))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject authenticated(Map<String, String> p) throws JSONException {
        JSONObject user = p.containsKey("user_id") ? find("users", "id", p.get("user_id")) : null;
        return user != null && user.has("token") && user.getString("token").equals(p.get("token")) ? user : null;
    }

    private JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "token", "first_name", "last_name", "email", "mobile", "active"}) {
            json.put(key, user.opt(key));
        }
        return json.put("picture", base() + "photos/user" + user.opt("id") + ".png");
    }

    private static JSONObject result(String result, String reason) throws JSONException {
        return new JSONObject().put("result", result).putOpt("reason", reason);
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject user = find("users", "email", p.get("email"));
        if (user == null || !user.getString("password").equals(p.get("password"))) {
            return new JSONObject().put("success", false).put("reason", "auth_failed");
        }
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        if (user.getInt("active") == 0) {
            return new JSONObject().put("success", false).put("reason", "inactive_account").put("user", userJson(user));
        }
        return new JSONObject().put("success", true).put("id", user.getInt("id")).put("user", userJson(user));
    }

    private void sendCode(String mobile) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        sentCodes.put(mobile, code);
        System.out.println("[booking server] SMS to " + mobile + ": your code is " + code);
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        if (find("users", "email", p.get("email")) != null) {
            return new JSONObject().put("success", false).put("reason", "email_already_registered");
        }
        if (find("users", "mobile", p.get("mobile")) != null) {
            return new JSONObject().put("success", false).put("reason", "mobile_already_registered");
        }
        JSONObject user = new JSONObject().put("id", nextUserId++).put("email", p.get("email")).put("password", p.get("password"))
                .put("first_name", p.get("first_name")).put("last_name", p.get("last_name")).put("mobile", p.get("mobile"))
                .put("active", 0).put("favorites", new JSONArray()).put("token", UUID.randomUUID().toString().replace("-", ""));
        data.getJSONArray("users").put(user);
        sendCode(p.get("mobile"));
        return new JSONObject().put("success", true).put("user", userJson(user));
    }

    private JSONObject registerMobile(Map<String, String> p) throws JSONException {
        JSONObject user = find("users", "id", p.get("id"));
        JSONObject owner = find("users", "mobile", p.get("mobile"));
        if (user == null || (owner != null && owner != user)) {
            return result("error", "mobile_already_registered");
        }
        user.put("mobile", p.get("mobile"));
        sendCode(p.get("mobile"));
        return result("success", null);
    }

    private JSONObject confirmMobile(Map<String, String> p) throws JSONException {
        JSONObject user = find("users", "id", p.get("id"));
        String mobile = p.get("mobile");
        if (user == null || !user.getString("mobile").equals(mobile) || !String.valueOf(p.get("code")).equals(sentCodes.get(mobile))) {
            return result("error", "invalid_code");
        }
        user.put("active", 1);
        sentCodes.remove(mobile);
        return result("success", null);
    }

    private JSONObject saveProfile(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject owner = find("users", "email", p.get("email"));
        if (owner != null && owner != user) {
            return new JSONObject().put("error", "Esse e-mail já está registado.");
        }
        for (String key : new String[]{"first_name", "last_name", "email", "mobile"}) {
            if (p.containsKey(key)) {
                user.put(key, p.get(key));
            }
        }
        return userJson(user);
    }

    /** The court with its club's fields, favourite flag and the day's slots from `from` on. */
    private JSONObject courtJson(JSONObject court, String day, String from, JSONObject user) throws JSONException {
        JSONObject json = new JSONObject(court.toString());
        JSONObject club = find("clubs", "id", court.getInt("club"));
        json.put("club_name", club.getString("name")).put("address", club.getString("address"))
                .put("lat", club.getDouble("lat")).put("lng", club.getDouble("lng"));
        json.put("favorited", 0);
        for (int i = 0; user != null && i < user.getJSONArray("favorites").length(); i++) {
            if (user.getJSONArray("favorites").getInt(i) == court.getInt("id")) {
                json.put("favorited", 1);
            }
        }
        JSONArray photos = json.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            photos.getJSONObject(i).put("path", base() + photos.getJSONObject(i).getString("path"));
        }
        int step = court.getInt("booking_calendar_length");
        LocalTime start = LocalTime.parse(court.getString("opening_hour"));
        LocalTime close = LocalTime.parse(court.getString("closing_hour"));
        JSONArray slots = new JSONArray();
        for (LocalTime t = start; !t.plusMinutes(step).isAfter(close) && t.plusMinutes(step).isAfter(t); t = t.plusMinutes(step)) {
            if (from != null && t.isBefore(LocalTime.parse(from))) {
                continue;
            }
            slots.put(new JSONObject().put("date", day).put("start", t.toString()).put("end", t.plusMinutes(step).toString())
                    .put("locked", booked(court.getInt("id"), day, t, t.plusMinutes(step))));
        }
        return json.put("slots", slots);
    }

    /** Whether a live booking of the court overlaps [start, end) on the day. */
    private boolean booked(int court, String day, LocalTime start, LocalTime end) throws JSONException {
        JSONArray bookings = data.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            if (b.getInt("court") == court && b.getString("day").equals(day) && !b.getString("status").equals("3")
                    && LocalTime.parse(b.getString("start_time")).isBefore(end) && LocalTime.parse(b.getString("end_time")).isAfter(start)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject search(int club, Map<String, String> p, JSONObject user) throws JSONException {
        String day = p.containsKey("date") ? p.get("date") : LocalDate.now().toString();
        JSONArray results = new JSONArray();
        JSONArray courts = data.getJSONArray("courts");
        for (int i = 0; i < courts.length(); i++) {
            JSONObject court = courts.getJSONObject(i);
            if (court.getInt("club") == club && (!p.containsKey("sport") || p.get("sport").equals(court.getString("sport")))) {
                results.put(courtJson(court, day, p.get("start_time"), user));
            }
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject favorites(JSONObject user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("status", "error").put("error", "Sem autorização.");
        }
        JSONArray results = new JSONArray();
        JSONArray favorites = user.getJSONArray("favorites");
        for (int i = 0; i < favorites.length(); i++) {
            results.put(courtJson(find("courts", "id", favorites.getInt(i)), LocalDate.now().toString(), null, user));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject bookingJson(JSONObject b) throws JSONException {
        JSONObject court = find("courts", "id", b.getInt("court"));
        JSONObject club = find("clubs", "id", court.getInt("club"));
        return new JSONObject().put("id", b.getInt("id")).put("status", b.getString("status")).put("club_name", club.getString("name"))
                .put("club_phone", club.getString("phone")).put("day", b.getString("day")).put("start_time", b.getString("start_time"))
                .put("end_time", b.getString("end_time")).put("court_id", court.getInt("id")).put("lat", club.getDouble("lat"))
                .put("lng", club.getDouble("lng")).put("total_price", b.getString("total_price")).put("cancel_policy", court.getString("cancel_policy"));
    }

    private Object bookings(JSONObject user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("status", "error").put("error", "Sem autorização.");
        }
        JSONArray list = new JSONArray();
        JSONArray bookings = data.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            if (bookings.getJSONObject(i).getInt("user") == user.getInt("id")) {
                list.put(bookingJson(bookings.getJSONObject(i)));
            }
        }
        return list;
    }

    private JSONObject book(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject court = p.containsKey("court") ? find("courts", "id", p.get("court")) : null;
        if (user == null || court == null) {
            return new JSONObject().put("status", "error").put("error", "Pedido inválido.");
        }
        LocalTime start = LocalTime.parse(p.get("start_time")), end = LocalTime.parse(p.get("end_time"));
        if (!end.isAfter(start) || start.isBefore(LocalTime.parse(court.getString("opening_hour")))
                || end.isAfter(LocalTime.parse(court.getString("closing_hour"))) || booked(court.getInt("id"), p.get("date"), start, end)) {
            return new JSONObject().put("status", "error").put("error", "O horário escolhido já não está disponível.");
        }
        JSONObject booking = new JSONObject().put("id", nextBookingId++).put("user", user.getInt("id")).put("court", court.getInt("id"))
                .put("status", "2").put("day", p.get("date")).put("start_time", start.toString()).put("end_time", end.toString())
                .put("total_price", p.get("price")).put("options", p.get("options")).put("tier", p.get("tier")).put("complements", p.get("complements"));
        data.getJSONArray("bookings").put(booking);
        return new JSONObject().put("status", "success").put("booking", bookingJson(booking));
    }

    private JSONObject cancel(String id) throws JSONException {
        JSONObject booking = find("bookings", "id", id);
        if (booking == null) {
            return new JSONObject().put("status", "error").put("booking", JSONObject.NULL).put("error", "Reserva não encontrada.");
        }
        booking.put("status", "3");
        return new JSONObject().put("status", "success").put("booking", bookingJson(booking));
    }
}

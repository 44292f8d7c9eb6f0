// Stand-in for the app's backend, which can't be had; it is not the real server.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's backend as one local HTTP server (JDK httpserver, data in memory). The app maps every
 * host it names onto this server when the system property {@code hs.server} is set, so the paths
 * are the original ones: {@code /HongShan/...} (main API and pages), {@code /marathon-web/...}
 * (uploads), {@code /intellingence-web/...} (firmware), {@code /YangYi/...} (feedback),
 * {@code /sns/...} (WeChat), plus {@code POST /sms/code} for the SMS service stand-in and
 * {@code GET /files/NAME} for uploaded files.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SESSION_SECONDS = 30 * 24 * 3600;
    /** The WeChat avatar: a 16×16 solid green PNG. */
    private static final byte[] AVATAR_PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2"
            + "AAAAFklEQVR42mPQqzUiCTGMahjVMHw1AAB63t0BySdljwAAAABJRU5ErkJggg==");

    /** A reply outside the {"ret", "errDesc"} envelope. */
    record Raw(int status, String type, byte[] body) {
        static Raw json(JsonObject o) {
            return text(200, "application/json;charset=UTF-8", GSON.toJson(o));
        }

        static Raw text(int status, String type, String body) {
            return new Raw(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    final Store db = new Store();
    private final HttpServer http;
    private final ExecutorService pool;
    private final UserRoutes userRoutes = new UserRoutes(this);
    private final RecordRoutes recordRoutes = new RecordRoutes(this);
    private String firmware = "";
    private String forcedFirmware = "";

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    /** Starts on 127.0.0.1 at a free port. */
    public static StubServer start() {
        return start(0);
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free one). */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs the server on the port given as the first argument (default: a free port) and prints its base URL. */
    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server running at " + s.baseUrl());
    }

    // ---- helpers for tests (the test plays the phone's SMS inbox and the WeChat app) ----

    /** The last SMS code issued for zone + phone, or null. */
    public synchronized String smsCode(String zone, String phone) {
        return db.smsCodes.get(smsKey(zone, phone));
    }

    /**
     * Plays the WeChat app granting authorization: makes (or reuses) the WeChat identity with this
     * nickname and returns a fresh one-time code for it, which {@code /sns/oauth2/access_token} takes.
     */
    public synchronized String weChatCode(String nickname) {
        JsonObject who = null;
        for (JsonObject w : db.weChat.values()) {
            if (nickname.equals(Store.str(w, "nickname"))) {
                who = w;
            }
        }
        if (who == null) {
            String openid = "o" + token().substring(0, 27);
            String avatar = "wx-" + openid + ".png";
            db.files.put(avatar, AVATAR_PNG);
            who = new JsonObject();
            who.addProperty("openid", openid);
            who.addProperty("nickname", nickname);
            who.addProperty("headimgurl", baseUrl() + "files/" + avatar);
            db.weChat.put(openid, who);
        }
        String code = token();
        db.weChatCodes.put(code, Store.str(who, "openid"));
        return code;
    }

    /** The stored user with this phone as UserInfoEntity JSON, or null. */
    public synchronized JsonObject user(String phone) {
        JsonObject u = db.userBy("phone", phone);
        return u == null ? null : Store.out(u);
    }

    /**
     * The records the user with this phone owns in one table, as stored (newest last). Tables: sport,
     * diet, diyFood, collection, bloodPressure, weight, ecg, lipid, glucose, uricAcid, report.
     */
    public synchronized JsonArray records(String phone, String table) {
        JsonArray a = new JsonArray();
        JsonObject u = db.userBy("phone", phone);
        if (u != null) {
            db.rows(table, Store.id(u)).forEach(r -> a.add(Store.out(r)));
        }
        return a;
    }

    /** The feedback received, oldest first: {suggest, pictureurl}. */
    public synchronized JsonArray feedback() {
        JsonArray a = new JsonArray();
        db.feedback.forEach(a::add);
        return a;
    }

    /** Whether the user with fromPhone shares their data with the user with toPhone. */
    public synchronized boolean shares(String fromPhone, String toPhone) {
        JsonObject from = db.userBy("phone", fromPhone);
        JsonObject to = db.userBy("phone", toPhone);
        return from != null && to != null && db.shares(Store.id(from), Store.id(to));
    }

    /**
     * Sets the firmware versions the device route offers ("" = no update, the default), and serves a
     * firmware package (a zip with one image) at the path it hands out, which the update screen
     * downloads and flashes.
     */
    public synchronized void setFirmware(String latest, String forced) {
        firmware = latest;
        forcedFirmware = forced;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(("firmware " + latest + "\n").repeat(64).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        db.files.put("firmware-" + latest + ".zip", zip.toByteArray());
    }

    // ---- sessions, shared by the route classes ----

    /** The user id of the session, or a 401 reply. */
    int me(Call c) {
        Integer uid = c.session == null ? null : db.sessions.get(c.session);
        if (uid == null || !db.users.containsKey(uid)) {
            throw new Call.Fail(401, "请先登录");
        }
        return uid;
    }

    /** Whose data a read is about: fromUid when that user shares with me, else me (absent, 0 or -1). */
    int owner(Call c) {
        int me = me(c);
        int from = c.i("fromUid");
        if (from <= 0 || from == me) {
            return me;
        }
        if (!db.shares(from, me)) {
            throw new Call.Fail(403, "对方未向你分享数据");
        }
        return from;
    }

    /** A row the requester may read: their own, or one whose owner shares with them. */
    JsonObject readable(Call c, String table) {
        int me = me(c);
        JsonObject r = db.row(table, c.argId());
        if (r == null) {
            throw new Call.Fail(404, "记录不存在");
        }
        int uid = (int) Store.num(r, "_uid");
        if (uid != me && !db.shares(uid, me)) {
            throw new Call.Fail(403, "对方未向你分享数据");
        }
        return r;
    }

    /** Starts a session for uid and sets its persistent cookie on the reply. */
    void login(Call c, int uid) {
        String t = token();
        db.sessions.put(t, uid);
        c.cookie = Call.SESSION + "=" + t + "; Max-Age=" + SESSION_SECONDS + "; Path=/; HttpOnly";
    }

    static String smsKey(String zone, String phone) {
        String z = zone == null || zone.equals("null") ? "" : zone.replace("+", "").trim();
        return z + "|" + phone;
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- transport ----

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            Call c = null;
            Object reply;
            try {
                c = new Call(ex);
                synchronized (this) {
                    reply = route(c);
                }
            } catch (RuntimeException e) {
                if (!(e instanceof Call.Fail)) {
                    e.printStackTrace();
                }
                reply = e instanceof Call.Fail ? e : new Call.Fail(500, "服务器错误: " + e);
            }
            JsonObject env = reply instanceof Raw ? null : envelope(c, reply);
            Raw raw = env == null ? (Raw) reply : Raw.json(env);
            System.out.println("stub-server: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> "
                    + (env == null ? "HTTP " + raw.status() : "ret " + env.get("ret")));
            if (c != null && c.cookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", c.cookie);
            }
            ex.getResponseHeaders().set("Content-Type", raw.type());
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(raw.status(), head || raw.body().length == 0 ? -1 : raw.body().length);
            if (!head) {
                ex.getResponseBody().write(raw.body());
            }
        }
    }

    /** {"ret": 200 or the handler's 201, "errDesc": payload}, or a failure's ret and message. */
    private static JsonObject envelope(Call c, Object reply) {
        boolean failed = reply instanceof Call.Fail;
        Object payload = failed ? ((Call.Fail) reply).getMessage() : reply;
        JsonObject env = new JsonObject();
        env.addProperty("ret", failed ? ((Call.Fail) reply).ret : c.ret);
        env.add("errDesc", payload instanceof JsonElement ? (JsonElement) payload
                : payload instanceof Number ? new JsonPrimitive((Number) payload)
                : new JsonPrimitive(payload == null ? "" : payload.toString()));
        return env;
    }

    private Object route(Call c) {
        String p = c.path;
        if (p.startsWith("/HongShan/upload/")) {
            return page(p.substring("/HongShan/upload/".length()));
        }
        if (p.startsWith("/HongShan/")) {
            c.route = p.substring("/HongShan/".length());
            Object r = c.route.startsWith("user") || c.route.startsWith("data_share/") || c.route.startsWith("report/")
                    ? userRoutes.route(c) : recordRoutes.route(c);
            if (r != null) {
                return r;
            }
        } else if (p.startsWith("/files/") && (c.method.equals("GET") || c.method.equals("HEAD"))) {
            return file(p.substring("/files/".length()));
        } else if (c.method.equals("POST") && p.equals("/sms/code")) {
            return sms(c);
        } else if (c.method.equals("GET") && p.equals("/sns/oauth2/access_token")) {
            return weChatToken(c);
        } else if (c.method.equals("GET") && p.equals("/sns/userinfo")) {
            return weChatUser(c);
        } else if (c.method.equals("POST") && p.equals("/marathon-web/uploadPicture.do")) {
            return upload(c, "picture");
        } else if (c.method.equals("POST") && p.equals("/marathon-web/sport/upload.do")) {
            return upload(c, "ecFile");
        } else if (c.method.equals("POST") && p.equals("/YangYi/feedback/feedback")) {
            JsonObject row = new JsonObject();
            c.copy(row, "suggest:s pictureurl:s");
            db.feedback.add(row);
            return "提交成功";
        } else if (c.method.equals("POST") && p.equals("/intellingence-web/getHardwareVersion.do")) {
            return firmware(c);
        }
        return Raw.text(404, "text/plain;charset=UTF-8", "No route: " + c.method + " " + p);
    }

    // ---- routes outside the main API ----

    private Object sms(Call c) {
        String phone = c.s("phone");
        if (phone == null) {
            throw new Call.Fail(400, "手机号不能为空");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        db.smsCodes.put(smsKey(c.s("zone"), phone), code);
        System.out.println("SMS to +" + (c.has("zone") ? c.s("zone").replace("+", "") : "") + " " + phone
                + ": your code is " + code);
        return "验证码已发送";
    }

    private Object weChatToken(Call c) {
        String openid = c.s("code") == null ? null : db.weChatCodes.remove(c.s("code"));
        JsonObject o = new JsonObject();
        if (openid == null) {
            o.addProperty("errcode", 40029);
            o.addProperty("errmsg", "invalid code");
            return Raw.json(o);
        }
        String t = token();
        db.weChatTokens.put(t, openid);
        o.addProperty("access_token", t);
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", token());
        o.addProperty("openid", openid);
        o.addProperty("scope", "snsapi_userinfo");
        return Raw.json(o);
    }

    private Object weChatUser(Call c) {
        String openid = c.s("access_token") == null ? null : db.weChatTokens.get(c.s("access_token"));
        if (openid == null || (c.has("openid") && !openid.equals(c.s("openid")))) {
            JsonObject o = new JsonObject();
            o.addProperty("errcode", 40001);
            o.addProperty("errmsg", "invalid credential, access_token is invalid or not latest");
            return Raw.json(o);
        }
        JsonObject o = db.weChat.get(openid).deepCopy();
        o.addProperty("sex", 0);
        o.add("privilege", new JsonArray());
        return Raw.json(o);
    }

    private Object upload(Call c, String part) {
        Call.Upload up = c.files.get(part);
        if (up == null && !c.files.isEmpty()) {
            up = c.files.values().iterator().next();
        }
        if (up == null) {
            throw new Call.Fail(400, "没有收到文件");
        }
        String name = db.nextId() + "-" + (up.fileName().isEmpty() ? part : up.fileName().replaceAll("[^A-Za-z0-9._-]", "_"));
        db.files.put(name, up.bytes());
        return c.selfUrl() + "files/" + name;
    }

    private Object file(String name) {
        byte[] bytes = db.files.get(name);
        if (bytes == null) {
            return Raw.text(404, "text/plain;charset=UTF-8", "Not found");
        }
        String n = name.toLowerCase();
        String type = n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        return new Raw(200, type, bytes);
    }

    private Object firmware(Call c) {
        JsonObject latest = new JsonObject();
        latest.addProperty("firmware", firmware);
        latest.addProperty("parth", firmware.isEmpty() ? "" : c.selfUrl() + "files/firmware-" + firmware + ".zip");
        latest.addProperty("remark", firmware.isEmpty() ? "已是最新版本" : "新固件 " + firmware);
        JsonObject forced = new JsonObject();
        forced.addProperty("forcedFirmware", forcedFirmware);
        JsonArray list = new JsonArray();
        list.add(latest);
        list.add(forced);
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.add("errDesc", list);
        return Raw.json(o);
    }

    private static Object page(String name) {
        String title;
        switch (name) {
            case "yinsizhengce.html": case "hongshanyinsizhengce_F.html": title = "隐私政策"; break;
            case "yonghuxieyi.html": case "hongshanyonghuxieyi_F.html": title = "用户协议"; break;
            default: return Raw.text(404, "text/plain;charset=UTF-8", "Not found");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>本页由测试用的替代服务器提供，仅作占位，不是正式文本。</p>"
                + "<p>This page comes from the local stand-in server and is a placeholder only.</p></body></html>";
        return Raw.text(200, "text/html;charset=UTF-8", html);
    }
}

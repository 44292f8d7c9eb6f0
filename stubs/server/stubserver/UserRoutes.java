// Stand-in for the app's backend, which can't be had: user, data-share and report routes. Not the real server.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** Routes under /HongShan/: user/…, data_share/…, report/…. */
final class UserRoutes {
    private final StubServer server;
    private final Store db;

    UserRoutes(StubServer server) {
        this.server = server;
        this.db = server.db;
    }

    /** The reply payload, or null when no route matches. */
    Object route(Call c) {
        if (c.is("GET", "user/isExist")) return isExist(c);
        if (c.is("POST", "user/phone")) return register(c);
        if (c.is("POST", "user/reset")) return reset(c);
        if (c.is("GET", "user/login")) return login(c);
        if (c.is("GET", "user/third_party")) return thirdParty(c);
        if (c.is("POST", "user/bingding")) return bind(c);
        if (c.is("PUT", "user/setPwd")) return setPwd(c);
        if (c.is("POST", "user/selfDestroying")) return destroy(c);
        if (c.is("PUT", "user")) return edit(c);
        if (c.is("GET", "user/{}")) return getUser(c);

        if (c.is("POST", "data_share/addToUser")) return addShare(c);
        if (c.is("GET", "data_share/toUserList")) return shareList(c, true);
        if (c.is("GET", "data_share/selectFromUserList")) return shareList(c, false);
        if (c.is("DELETE", "data_share/to/{}")) return dropShare(server.me(c), c.argId());
        if (c.is("DELETE", "data_share/from/{}")) return dropShare(c.argId(), server.me(c));

        if (c.is("GET", "report/list")) return reports(c);
        if (c.is("POST", "report/add")) return saveReport(c, db.insert("report", server.me(c), new JsonObject()));
        if (c.is("PUT", "report/{}")) return saveReport(c, own(c));
        if (c.is("DELETE", "report/{}")) {
            db.table("report").remove(own(c));
            return "删除成功";
        }
        return null;
    }

    // ---- user ----

    private Object isExist(Call c) {
        if (db.userBy("phone", c.s("identifier")) != null) {
            c.ret = 201;
            return "该手机号已注册";
        }
        return "号码未注册";
    }

    private void checkCode(Call c) {
        String code = server.smsCode(c.s("zone"), c.s("phone"));
        if (c.s("phone") == null || code == null || !code.equals(c.s("code"))) {
            throw new Call.Fail(400, "验证码错误");
        }
    }

    private Object register(Call c) {
        checkCode(c);
        if (db.userBy("phone", c.s("phone")) != null) {
            throw new Call.Fail(409, "该手机号已注册");
        }
        JsonObject u = newUser(c.s("phone"), c.s("zone"));
        u.addProperty("idenitty_type", "phone");
        u.addProperty("identifier", "");
        db.passwords.put(Store.id(u), c.s("userpwd"));
        return "注册成功";
    }

    private JsonObject newUser(String phone, String zone) {
        JsonObject u = new JsonObject();
        int id = db.nextId();
        u.addProperty("id", id);
        u.addProperty("phone", phone);
        u.addProperty("zone", zone == null ? "86" : zone);
        u.addProperty("nickname", "");
        u.addProperty("headportrait", "");
        db.users.put(id, u);
        return u;
    }

    private Object reset(Call c) {
        checkCode(c);
        JsonObject u = db.userBy("phone", c.s("phone"));
        if (u == null) {
            throw new Call.Fail(404, "号码未注册");
        }
        db.passwords.put(Store.id(u), c.s("userpwd"));
        return "密码已重置";
    }

    private Object login(Call c) {
        JsonObject u = db.userBy("phone", c.s("phone"));
        if (u == null) {
            throw new Call.Fail(404, "号码未注册");
        }
        String pwd = db.passwords.get(Store.id(u));
        if (pwd == null || !pwd.equals(c.s("userpwd"))) {
            throw new Call.Fail(400, "密码错误");
        }
        server.login(c, Store.id(u));
        return Store.out(u);
    }

    private Object thirdParty(Call c) {
        JsonObject u = db.userBy("identifier", c.s("identifier"));
        if (u == null || Store.str(u, "phone") == null) {
            c.ret = 201;
            return "请绑定手机号";
        }
        server.login(c, Store.id(u));
        return Store.out(u);
    }

    /** 200: the phone had an account and now carries the WeChat identity; 201: a new account, password still to set. */
    private Object bind(Call c) {
        checkCode(c);
        JsonObject u = db.userBy("phone", c.s("phone"));
        if (u == null) {
            u = newUser(c.s("phone"), c.s("zone"));
            c.ret = 201;
        }
        JsonObject old = db.userBy("identifier", c.s("identifier"));
        if (old != null && old != u) {
            old.addProperty("identifier", "");
        }
        u.addProperty("idenitty_type", "WeChat");
        u.addProperty("identifier", c.s("identifier"));
        if (Store.str(u, "nickname").isEmpty() && c.has("nickname")) {
            u.addProperty("nickname", c.s("nickname"));
        }
        if (Store.str(u, "headportrait").isEmpty() && c.has("headportrait")) {
            u.addProperty("headportrait", c.s("headportrait"));
        }
        server.login(c, Store.id(u));
        return c.ret == 201 ? "请设置密码" : "绑定成功";
    }

    private Object setPwd(Call c) {
        Integer uid = c.session == null ? null : db.sessions.get(c.session);
        JsonObject u = uid != null ? db.users.get(uid) : db.userBy("phone", c.s("phone"));
        if (u == null || c.s("userpwd") == null) {
            throw new Call.Fail(400, "设置密码失败");
        }
        db.passwords.put(Store.id(u), c.s("userpwd"));
        server.login(c, Store.id(u));
        return "设置成功";
    }

    private Object destroy(Call c) {
        checkCode(c);
        JsonObject u = db.userBy("phone", c.s("phone"));
        if (u == null) {
            throw new Call.Fail(404, "号码未注册");
        }
        db.deleteUser(Store.id(u));
        return "账号已注销";
    }

    private Object edit(Call c) {
        JsonObject u = db.users.get(server.me(c));
        c.copy(u, "nickname:s gender:i weight:f height:f headportrait:s isGravida:i dmType:i");
        Long birthday = Store.parseDate(c.s("birthday"));
        if (birthday != null) {
            u.addProperty("birthday", birthday);
        }
        return Store.out(u);
    }

    /** By phone first (the share search sends what was typed), then by id. */
    private Object getUser(Call c) {
        JsonObject u = db.userBy("phone", c.arg);
        if (u == null) {
            u = db.users.get(c.argId());
        }
        if (u == null) {
            throw new Call.Fail(404, "用户不存在");
        }
        return Store.out(u);
    }

    // ---- data share: rows {fromUid = owner of the data, toUid = viewer} ----

    private Object addShare(Call c) {
        int me = server.me(c);
        int to = c.i("toUid");
        if (to == me) {
            throw new Call.Fail(400, "不能分享给自己");
        }
        if (!db.users.containsKey(to)) {
            throw new Call.Fail(404, "用户不存在");
        }
        if (db.shares(me, to)) {
            throw new Call.Fail(409, "已经分享给该用户");
        }
        db.shares.add(new int[]{me, to});
        return "分享成功";
    }

    /** mine: the people I share with; else the people who share with me. */
    private Object shareList(Call c, boolean mine) {
        int me = server.me(c);
        JsonArray a = new JsonArray();
        for (int[] s : db.shares) {
            if (s[mine ? 0 : 1] != me) {
                continue;
            }
            int other = s[mine ? 1 : 0];
            JsonObject u = db.users.get(other);
            List<JsonObject> runs = Store.newest(db.rows("sport", other), "timestamp");
            JsonObject o = new JsonObject();
            o.addProperty("id", other);
            o.addProperty("nickName", Store.str(u, "nickname"));
            o.addProperty("headPortrait", Store.str(u, "headportrait"));
            o.addProperty("lastSportTime", runs.isEmpty() ? 0 : (long) Store.num(runs.get(0), "timestamp"));
            a.add(o);
        }
        return a;
    }

    private Object dropShare(int from, int to) {
        if (!db.shares.removeIf(s -> s[0] == from && s[1] == to)) {
            throw new Call.Fail(404, "没有该分享");
        }
        return "已取消分享";
    }

    // ---- reports: picture_url is the JSON array of URLs as a string ----

    private JsonObject own(Call c) {
        JsonObject r = db.row("report", c.argId());
        if (r == null || Store.num(r, "_uid") != server.me(c)) {
            throw new Call.Fail(404, "报告不存在");
        }
        return r;
    }

    private Object reports(Call c) {
        JsonArray a = new JsonArray();
        Store.newest(db.rows("report", server.owner(c)), "timestamp").forEach(r -> a.add(Store.out(r)));
        return a;
    }

    private Object saveReport(Call c, JsonObject r) {
        c.copy(r, "title:s timestamp:l");
        if (c.has("pictureUrl")) {
            r.addProperty("picture_url", c.s("pictureUrl"));
        }
        if (!r.has("timestamp")) {
            r.addProperty("timestamp", System.currentTimeMillis());
        }
        return "保存成功";
    }
}

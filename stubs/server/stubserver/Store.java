// Stand-in for the app's backend, which can't be had: its in-memory data. Not the real server.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Everything the stand-in remembers, kept in memory. Rows are JSON objects shaped like the app's
 * entities, plus "_uid" (the owner); keys starting with "_" never leave the server. One id sequence
 * serves every table. Callers hold the server's lock.
 */
final class Store {
    static final ZoneId ZONE = ZoneId.systemDefault();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("y-M-d");

    private int seq;
    /** User profiles as UserInfoEntity JSON, by id. */
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    final Map<Integer, String> passwords = new HashMap<>();
    /** Session token → user id. */
    final Map<String, Integer> sessions = new HashMap<>();
    /** "zone|phone" → last SMS code. */
    final Map<String, String> smsCodes = new HashMap<>();
    /** WeChat identities (openid, nickname, headimgurl) by openid; one-time codes and tokens → openid. */
    final Map<String, JsonObject> weChat = new LinkedHashMap<>();
    final Map<String, String> weChatCodes = new HashMap<>();
    final Map<String, String> weChatTokens = new HashMap<>();
    /** Share rows {fromUid, toUid}: the owner of the data and the viewer. */
    final List<int[]> shares = new ArrayList<>();
    /** Uploaded files by name. */
    final Map<String, byte[]> files = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    private final Map<String, List<JsonObject>> tables = new HashMap<>();

    int nextId() {
        return ++seq;
    }

    List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Gives row a fresh id and the owner uid, stores it and returns it. */
    JsonObject insert(String table, int uid, JsonObject row) {
        row.addProperty("id", nextId());
        row.addProperty("_uid", uid);
        table(table).add(row);
        return row;
    }

    List<JsonObject> rows(String table, int uid) {
        return table(table).stream().filter(r -> num(r, "_uid") == uid).collect(Collectors.toList());
    }

    /** The row with that id in the table, whoever owns it, or null. */
    JsonObject row(String table, int id) {
        return table(table).stream().filter(r -> id(r) == id).findFirst().orElse(null);
    }

    boolean shares(int fromUid, int toUid) {
        return shares.stream().anyMatch(s -> s[0] == fromUid && s[1] == toUid);
    }

    /** The user whose profile has key = value (phone, or identifier for a WeChat openid), or null. */
    JsonObject userBy(String key, String value) {
        return users.values().stream().filter(u -> value != null && value.equals(str(u, key))).findFirst().orElse(null);
    }

    /** Removes the user, everything they own, their shares and sessions. */
    void deleteUser(int uid) {
        users.remove(uid);
        passwords.remove(uid);
        sessions.values().removeIf(v -> v == uid);
        shares.removeIf(s -> s[0] == uid || s[1] == uid);
        for (List<JsonObject> t : tables.values()) {
            t.removeIf(r -> num(r, "_uid") == uid);
        }
    }

    // ---- small JSON and time helpers ----

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static int id(JsonObject o) {
        return (int) num(o, "id");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A copy without the server-only "_" keys. */
    static JsonObject out(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.keySet().removeIf(k -> k.startsWith("_"));
        return copy;
    }

    /** Newest first by the given key (then by id). */
    static List<JsonObject> newest(List<JsonObject> rows, String key) {
        List<JsonObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingDouble((JsonObject r) -> num(r, key))
                .thenComparingInt(Store::id).reversed());
        return sorted;
    }

    /** "yyyy-MM-dd HH:mm:ss" in the machine's zone, as the app sends it (or a number of ms) to epoch ms; now when absent or unreadable. */
    static long parseTime(String s) {
        if (s == null) {
            return System.currentTimeMillis();
        }
        try {
            return LocalDateTime.parse(s.trim(), TIME).atZone(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e2) {
                return System.currentTimeMillis();
            }
        }
    }

    /** A birthday "yyyy-MM-dd" or "yyyy-M-d" (a time part is ignored) to midnight in epoch ms, or null. */
    static Long parseDate(String s) {
        if (s == null) {
            return null;
        }
        try {
            return LocalDate.parse(s.trim().split(" ")[0], DATE).atStartOfDay(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    static LocalDate day(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate();
    }
}

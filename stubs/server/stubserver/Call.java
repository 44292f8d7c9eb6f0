// Stand-in for the app's backend, which can't be had: one request as the stand-in reads it. Not the real server.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request: method, path, the parameters from the query string and the body (form, JSON or the
 * text parts of a multipart body, keys trimmed), the uploaded files, the session cookie and the Host
 * header. Handlers set {@link #ret} for the 201 branches and {@link #cookie} when they log a user in.
 */
final class Call {
    /** Thrown by handlers to answer {"ret": ret, "errDesc": message}. */
    static final class Fail extends RuntimeException {
        final int ret;

        Fail(int ret, String message) {
            super(message);
            this.ret = ret;
        }
    }

    /** An uploaded file part. */
    record Upload(String fileName, byte[] bytes) {
    }

    static final String SESSION = "HSSESSION";

    final String method;
    final String path;
    final String host;
    final String session;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Upload> files = new HashMap<>();
    /** Path below /HongShan/ for the main backend, and the segment a "{}" pattern captured. */
    String route = "";
    String arg;
    int ret = 200;
    String cookie;

    Call(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "127.0.0.1" : h;
        session = readCookie(ex.getRequestHeaders().getFirst("Cookie"));
        readForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (body.length == 0) {
            return;
        }
        if (type.startsWith("multipart/")) {
            readMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (type.contains("json") || body[0] == '{') {
            readJson(new String(body, StandardCharsets.UTF_8));
        } else {
            readForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static String readCookie(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split("[;,]")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(SESSION)) {
                return kv[1].replace("\"", "");
            }
        }
        return null;
    }

    private void readForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void readJson(String text) {
        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonNull()) {
                put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        }
    }

    /** Splits a multipart body; the bytes pass through ISO-8859-1 so indexes match bytes one to one. */
    private void readMultipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int at = all.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf("\r\n" + boundary, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start + 2, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = headers.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    String fileName = headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                    files.put(name.trim(), new Upload(fileName, content));
                } else {
                    put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
    }

    private void put(String key, String value) {
        params.put(key.trim(), value);
    }

    /**
     * True when the method matches and {@link #route} equals the pattern; a pattern ending in "{}"
     * matches one more path segment and stores it in {@link #arg}.
     */
    boolean is(String method, String pattern) {
        if (!this.method.equals(method)) {
            return false;
        }
        if (!pattern.endsWith("{}")) {
            return route.equals(pattern);
        }
        String prefix = pattern.substring(0, pattern.length() - 2);
        if (!route.startsWith(prefix) || route.length() == prefix.length()
                || route.indexOf('/', prefix.length()) >= 0) {
            return false;
        }
        arg = decode(route.substring(prefix.length()));
        return true;
    }

    /** The value, or null when it is missing, empty or the literal "null". */
    String s(String key) {
        String v = params.get(key);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    boolean has(String key) {
        return s(key) != null;
    }

    double f(String key) {
        try {
            return has(key) ? Double.parseDouble(s(key).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    int i(String key) {
        return (int) f(key);
    }

    long l(String key) {
        try {
            return has(key) ? Long.parseLong(s(key).trim()) : 0;
        } catch (NumberFormatException e) {
            return (long) f(key);
        }
    }

    /** The id in the path ({@link #arg}) as an int, or -1. */
    int argId() {
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Copies the named parameters that are present into row, typed by a spec like
     * "weight:f isDiy:i time:l symptom:s" (i int, f float, l long, s string); an empty string is kept
     * as such, while empty numbers and "null" leave the row as it was.
     */
    void copy(JsonObject row, String spec) {
        for (String field : spec.trim().split("\\s+")) {
            String name = field.substring(0, field.length() - 2);
            char type = field.charAt(field.length() - 1);
            if (type == 's' && "".equals(params.get(name))) {
                row.addProperty(name, "");
            }
            if (!has(name)) {
                continue;
            }
            switch (type) {
                case 'i': row.addProperty(name, i(name)); break;
                case 'f': row.addProperty(name, f(name)); break;
                case 'l': row.addProperty(name, l(name)); break;
                default: row.addProperty(name, s(name));
            }
        }
    }

    /** "http://host/" for URLs that must point back at this server as the client reached it. */
    String selfUrl() {
        return "http://" + host + "/";
    }
}

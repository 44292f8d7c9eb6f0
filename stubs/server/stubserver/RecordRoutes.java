// Stand-in for the app's backend, which can't be had: diet, sport and health-record routes. Not the real server.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Routes under /HongShan/: diet/…, sport/…, health/…. */
final class RecordRoutes {
    private static final String GLU_SLOTS = "beforeDownGlyx breakfastGlyxBf breakfastGlyxAf lunchGlyxBf lunchGlyxAf "
            + "dinnerGlyxBf dinnerGlyxAf beforeSleepGlyx";
    private static final String SYMPTOM = " symptom:s symptomExtend:s";
    private static final String SPORT = "time:i timestamp:l distance:f calorie:f aae:i maxae:i minae:i ahr:i maxhr:i "
            + "minhr:i maxhrTime:l minhrTime:l userStatus:i userStatusReason:s ec:s sportType:i cadence:s ae:s hr:s "
            + "hrrecoveryarr:s userStatusRecord:s latitudeLongitude:s ecabnormalkm:s year:i month:i quarter:i week:i "
            + "day:i sportdateFormat:s classify:s phoneModel:s version:s hardwareVersion:s firmwareVersion:s "
            + "steps:i sdnn:s pnn50:s rmssd:s";
    private static final String ECG = "ahr:i maxhr:i minhr:i maxhrTime:l minhrTime:l timelong:i ec:s arrest:i "
            + "tachycardia:i vpb:i bradycardia:i apb:i ventricularTachycardia:i arhythmiaTimes:i hrList:s "
            + "sportdateFormat:s";
    private static final String FOOD_ROW = "foodId:i foodName:s unit:s quantity:i caloric:i healthLevel:i "
            + "dinnerType:i year:i month:i day:i isDiy:i";

    private final StubServer server;
    private final Store db;
    /** The food table: FoodSearchEntity rows plus "_units" (unit → g or ml per unit). */
    private final List<JsonObject> foods = new ArrayList<>();

    RecordRoutes(StubServer server) {
        this.server = server;
        this.db = server.db;
        food("米饭", 0, 0, 116, "碗", 150, "两", 50);
        food("馒头", 0, 0, 223, "个", 100);
        food("面条", 0, 0, 110, "碗", 200);
        food("全麦面包", 0, 0, 246, "片", 40);
        food("鸡蛋", 0, 0, 144, "个", 60);
        food("鸡胸肉", 0, 0, 133, "块", 150);
        food("西兰花", 0, 0, 36, "份", 200);
        food("苹果", 0, 0, 52, "个", 200);
        food("香蕉", 1, 0, 93, "根", 120);
        food("牛奶", 0, 1, 54, "盒", 250, "杯", 200);
        food("豆浆", 0, 1, 31, "杯", 250);
        food("炸鸡", 2, 0, 279, "块", 100);
        food("红烧肉", 2, 0, 470, "份", 150);
        food("可乐", 2, 1, 43, "罐", 330);
    }

    /** unitsAndAmounts: unit name, g/ml per unit, … */
    private void food(String name, int healthLevel, int unitType, int calories, Object... unitsAndAmounts) {
        JsonObject f = new JsonObject();
        int id = db.nextId();
        f.addProperty("id", id);
        f.addProperty("name", name);
        f.addProperty("health_level", healthLevel);
        f.addProperty("unit_type", unitType);
        f.addProperty("calories", calories);
        JsonArray units = new JsonArray();
        units.add(conversion(db.nextId(), id, unitType == 1 ? "毫升" : "克", 1));
        for (int k = 0; k < unitsAndAmounts.length; k += 2) {
            units.add(conversion(db.nextId(), id, (String) unitsAndAmounts[k], (Integer) unitsAndAmounts[k + 1]));
        }
        f.add("_units", units);
        foods.add(f);
    }

    private static JsonObject conversion(int id, int foodId, String unit, int amount) {
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("foodId", foodId);
        u.addProperty("unit", unit);
        u.addProperty("conversionRelation", amount);
        return u;
    }

    /** The reply payload, or null when no route matches. */
    Object route(Call c) {
        // diet: the literal paths come before diet/{foodId}
        if (c.is("GET", "diet/fuzzy")) return search(c);
        if (c.is("GET", "diet/collection")) return list(c, "collection", server.me(c), "id");
        if (c.is("POST", "diet/collection")) return collect(c);
        if (c.is("DELETE", "diet/collection/{}")) return delete(c, "collection");
        if (c.is("GET", "diet/diyFood")) return list(c, "diyFood", server.me(c), "id");
        if (c.is("POST", "diet/diyFood")) return addDiy(c);
        if (c.is("GET", "diet/diyFood/{}")) return diyFood(c);
        if (c.is("DELETE", "diet/diyFood/{}")) return delete(c, "diyFood");
        if (c.is("GET", "diet/diet_records")) return dayRecords(c);
        if (c.is("POST", "diet/diet_records")) return addDietRecord(c);
        if (c.is("PUT", "diet/diet_records")) return editDietRecord(c);
        if (c.is("DELETE", "diet/diet_records/{}")) return delete(c, "diet");
        if (c.is("GET", "diet/{}")) return foodDetail(c);

        // sport: the literal paths come before sport/{id}
        if (c.is("POST", "sport/add")) return addSport(c);
        if (c.is("GET", "sport/list")) return sportList(c);
        if (c.is("GET", "sport/burn_calories")) return burnt(c);
        if (c.is("GET", "sport/{}")) return Store.out(server.readable(c, "sport"));
        if (c.is("PUT", "sport/{}")) {
            c.copy(own(c, "sport"), "userStatusRecord:s userStatus:i userStatusReason:s");
            return "修改成功";
        }
        if (c.is("DELETE", "sport/{}")) return delete(c, "sport");

        // health records
        if (c.is("POST", "health/record_blood_pressure")) return addRecord(c, "bloodPressure", "systolicPressure:i diastolicPressure:i" + SYMPTOM);
        if (c.is("POST", "health/record_weight")) return addRecord(c, "weight", "weight:f fatMass:f");
        if (c.is("POST", "health/record_ecg")) return addRecord(c, "ecg", ECG);
        if (c.is("POST", "health/record_lipid")) return addRecord(c, "lipid", "cholesterolTotal:f" + SYMPTOM);
        if (c.is("POST", "health/record_GLU")) return addGlucose(c);
        if (c.is("POST", "health/record_uric_acid")) return addRecord(c, "uricAcid", "uricAcidValue:i" + SYMPTOM);
        if (c.is("DELETE", "health/record_blood_pressure/{}")) return delete(c, "bloodPressure");
        if (c.is("DELETE", "health/record_weight/{}")) return delete(c, "weight");
        if (c.is("DELETE", "health/record_ecg/{}")) return delete(c, "ecg");
        if (c.is("DELETE", "health/record_lipid/{}")) return delete(c, "lipid");
        if (c.is("DELETE", "health/record_GLU/{}")) return delete(c, "glucose");
        if (c.is("DELETE", "health/record_uricAcid/{}")) return delete(c, "uricAcid");
        if (c.is("GET", "health/record_ecg/{}")) return Store.out(server.readable(c, "ecg"));
        if (c.is("GET", "health/blood_pressure_list")) return list(c, "bloodPressure", server.owner(c), "time");
        if (c.is("GET", "health/weight_list")) return list(c, "weight", server.owner(c), "time");
        if (c.is("GET", "health/ecg_list")) return ecgList(c);
        if (c.is("GET", "health/lipid_list")) return list(c, "lipid", server.owner(c), "time");
        if (c.is("GET", "health/GLU_list")) return list(c, "glucose", server.owner(c), "time");
        if (c.is("GET", "health/uric_acid_list")) return list(c, "uricAcid", server.owner(c), "time");
        if (c.is("GET", "health/blood_pressure_recent")) return recentWith90(c, "bloodPressure", "bloodPressure", "bloodPressure90days");
        if (c.is("GET", "health/lipid_recent")) return recentWith90(c, "lipid", "lastLipid", "lipid90days");
        if (c.is("GET", "health/Glu_recent")) return recentWith90(c, "glucose", "glu", "glu90days");
        if (c.is("GET", "health/weight_recent")) return recent(c, "weight");
        if (c.is("GET", "health/ecg_recent")) return recent(c, "ecg");
        if (c.is("GET", "health/uricAcid_recent")) return recent(c, "uricAcid");
        if (c.is("GET", "health/history_avg")) return averages(c);
        if (c.is("GET", "health/weight_target")) return weightTarget(c);
        return null;
    }

    // ---- shared ----

    /** The owner's rows, newest first by key, paged by page (1-based) and numbers or recordNumber. */
    private JsonArray list(Call c, String table, int uid, String key) {
        return page(c, Store.newest(db.rows(table, uid), key));
    }

    private static JsonArray page(Call c, List<JsonObject> rows) {
        int size = c.has("numbers") ? c.i("numbers") : c.i("recordNumber");
        int from = size > 0 ? Math.max(0, c.i("page") - 1) * size : 0;
        int to = size > 0 ? Math.min(rows.size(), from + size) : rows.size();
        JsonArray a = new JsonArray();
        for (int k = from; k < to; k++) {
            a.add(Store.out(rows.get(k)));
        }
        return a;
    }

    /** The requester's own row with the id in the path. */
    private JsonObject own(Call c, String table) {
        JsonObject r = db.row(table, c.argId());
        if (r == null || Store.num(r, "_uid") != server.me(c)) {
            throw new Call.Fail(404, "记录不存在");
        }
        return r;
    }

    private Object delete(Call c, String table) {
        db.table(table).remove(own(c, table));
        return "删除成功";
    }

    // ---- diet ----

    private JsonObject food(int id) {
        for (JsonObject f : foods) {
            if (Store.id(f) == id) {
                return f;
            }
        }
        return null;
    }

    private Object search(Call c) {
        String key = c.has("foodName") ? c.s("foodName").trim().toLowerCase() : "";
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject f : foods) {
            if (Store.str(f, "name").toLowerCase().contains(key)) {
                hits.add(f);
            }
        }
        return page(c, hits);
    }

    /** A food from the table, or a DIY food, with the user's favourite state. */
    private Object foodDetail(Call c) {
        int me = server.me(c);
        JsonObject d = new JsonObject();
        JsonObject f = food(c.argId());
        if (f != null) {
            d.addProperty("unitType", (int) Store.num(f, "unit_type"));
            d.addProperty("calories", (int) Store.num(f, "calories"));
            d.add("unit_list", f.get("_units"));
        } else {
            JsonObject diy = db.row("diyFood", c.argId());
            if (diy == null) {
                throw new Call.Fail(404, "食物不存在");
            }
            int weigh = Math.max(1, (int) Store.num(diy, "weigh"));
            d.addProperty("unitType", (int) Store.num(diy, "unitType"));
            d.addProperty("calories", (int) (Store.num(diy, "caloric") * 100 / weigh));
            JsonArray units = new JsonArray();
            units.add(conversion(Store.id(diy), Store.id(diy), Store.str(diy, "unit"), weigh));
            d.add("unit_list", units);
        }
        JsonObject fav = collection(me, c.argId());
        d.addProperty("isCollection", fav == null ? 0 : 1);
        d.addProperty("collectionId", fav == null ? 0 : Store.id(fav));
        return d;
    }

    private JsonObject collection(int uid, int foodId) {
        for (JsonObject r : db.rows("collection", uid)) {
            if (Store.num(r, "foodId") == foodId) {
                return r;
            }
        }
        return null;
    }

    private Object collect(Call c) {
        int me = server.me(c);
        JsonObject r = collection(me, c.i("foodId"));
        if (r == null) {
            r = new JsonObject();
            c.copy(r, "foodId:i foodName:s caloric:i healthLevel:i");
            JsonObject f = food(c.i("foodId"));
            r.addProperty("unitType", f == null ? 0 : (int) Store.num(f, "unit_type"));
            r.addProperty("weigh", 100);
            db.insert("collection", me, r);
            r.addProperty("collectionId", Store.id(r));
        }
        return Store.id(r);
    }

    private Object addDiy(Call c) {
        JsonObject r = new JsonObject();
        r.addProperty("carbohydrate", 0.0);
        r.addProperty("fat", 0.0);
        r.addProperty("protein", 0.0);
        c.copy(r, "foodName:s unit:s unitType:i weigh:i caloric:i carbohydrate:f fat:f protein:f healthLevel:i");
        r.addProperty("isDiy", 1);
        return Store.id(db.insert("diyFood", server.me(c), r));
    }

    /** By DIY food id, or by diet-record id → that record's DIY food (or the record itself). */
    private Object diyFood(Call c) {
        int me = server.me(c);
        JsonObject r = db.row("diyFood", c.argId());
        if (r == null) {
            JsonObject rec = db.row("diet", c.argId());
            if (rec != null && Store.num(rec, "_uid") == me) {
                JsonObject diy = Store.num(rec, "isDiy") == 1 ? db.row("diyFood", (int) Store.num(rec, "foodId")) : null;
                r = diy != null ? diy : rec;
            }
        }
        if (r == null || Store.num(r, "_uid") != me) {
            throw new Call.Fail(404, "食物不存在");
        }
        return Store.out(r);
    }

    private Object dayRecords(Call c) {
        int uid = server.owner(c);
        JsonArray a = new JsonArray();
        for (JsonObject r : Store.newest(db.rows("diet", uid), "id")) {
            if (Store.num(r, "year") == c.i("year") && Store.num(r, "month") == c.i("month")
                    && Store.num(r, "day") == c.i("day")) {
                a.add(Store.out(r));
            }
        }
        return a;
    }

    private Object addDietRecord(Call c) {
        int me = server.me(c);
        JsonObject r = new JsonObject();
        c.copy(r, FOOD_ROW);
        LocalDate today = LocalDate.now(Store.ZONE);
        if (c.i("year") <= 0 || c.i("month") <= 0 || c.i("day") <= 0) {
            r.addProperty("year", today.getYear());
            r.addProperty("month", today.getMonthValue());
            r.addProperty("day", today.getDayOfMonth());
        }
        JsonObject f = c.i("isDiy") == 1 ? db.row("diyFood", c.i("foodId")) : food(c.i("foodId"));
        r.addProperty("unitType", f == null ? 0 : (int) Store.num(f, c.i("isDiy") == 1 ? "unitType" : "unit_type"));
        r.addProperty("weigh", 100);
        r.addProperty("userId", me);
        return Store.id(db.insert("diet", me, r));
    }

    private Object editDietRecord(Call c) {
        JsonObject r = db.row("diet", c.i("id"));
        if (r == null || Store.num(r, "_uid") != server.me(c)) {
            throw new Call.Fail(404, "记录不存在");
        }
        c.copy(r, "unit:s quantity:i caloric:i");
        return "修改成功";
    }

    // ---- sport ----

    private Object addSport(Call c) {
        int me = server.me(c);
        JsonObject r = new JsonObject();
        c.copy(r, SPORT);
        if (!r.has("timestamp")) {
            r.addProperty("timestamp", System.currentTimeMillis());
        }
        LocalDate d = Store.day((long) Store.num(r, "timestamp"));
        if (Store.num(r, "year") <= 0 || Store.num(r, "month") <= 0 || Store.num(r, "day") <= 0) {
            r.addProperty("year", d.getYear());
            r.addProperty("month", d.getMonthValue());
            r.addProperty("day", d.getDayOfMonth());
        }
        r.addProperty("state", (int) Store.num(r, "sportType"));
        r.addProperty("uid", String.valueOf(me));
        return Store.id(db.insert("sport", me, r));
    }

    /** HistoryRecord rows: note the upper-case AAE and AHR. */
    private Object sportList(Call c) {
        JsonArray a = new JsonArray();
        for (var e : list(c, "sport", server.owner(c), "timestamp")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject h = new JsonObject();
            for (String k : new String[]{"id", "timestamp", "distance", "time", "year", "month", "calorie", "sportType"}) {
                if (r.has(k)) {
                    h.add(k, r.get(k));
                }
            }
            h.addProperty("AAE", (int) Store.num(r, "aae"));
            h.addProperty("AHR", (int) Store.num(r, "ahr"));
            a.add(h);
        }
        return a;
    }

    private Object burnt(Call c) {
        double sum = 0;
        for (JsonObject r : db.rows("sport", server.owner(c))) {
            if (Store.num(r, "year") == c.i("year") && Store.num(r, "month") == c.i("month")
                    && Store.num(r, "day") == c.i("day")) {
                sum += Store.num(r, "calorie");
            }
        }
        return sum;
    }

    // ---- health ----

    /** Common fields: time (string in, epoch ms out), year/month/day (taken from time when absent), isDiy. */
    private JsonObject record(Call c, String spec) {
        JsonObject r = new JsonObject();
        long time = Store.parseTime(c.s("time"));
        LocalDate d = Store.day(time);
        r.addProperty("time", time);
        r.addProperty("year", c.i("year") > 0 ? c.i("year") : d.getYear());
        r.addProperty("month", c.i("month") > 0 ? c.i("month") : d.getMonthValue());
        r.addProperty("day", c.i("day") > 0 ? c.i("day") : d.getDayOfMonth());
        r.addProperty("isDiy", c.i("isDiy"));
        c.copy(r, spec);
        return r;
    }

    private Object addRecord(Call c, String table, String spec) {
        int me = server.me(c);
        JsonObject r = record(c, spec);
        switch (table) {
            case "lipid": r.addProperty("type", 4); break;
            case "uricAcid": r.addProperty("type", 5); break;
            case "ecg":
                if (!c.has("arhythmiaTimes")) {
                    int sum = 0;
                    for (String k : new String[]{"arrest", "tachycardia", "bradycardia", "vpb", "apb", "ventricularTachycardia"}) {
                        sum += c.i(k);
                    }
                    r.addProperty("arhythmiaTimes", sum);
                }
                break;
            default:
        }
        db.insert(table, me, r);
        return "保存成功";
    }

    /** One glucose record per user and day; a slot for a day that has one is merged in (ret 201). */
    private Object addGlucose(Call c) {
        int me = server.me(c);
        JsonObject r = record(c, GLU_SLOTS.replace(" ", ":f ") + ":f" + SYMPTOM);
        r.addProperty("type", 3);
        for (JsonObject old : db.rows("glucose", me)) {
            if (Store.num(old, "year") == Store.num(r, "year") && Store.num(old, "month") == Store.num(r, "month")
                    && Store.num(old, "day") == Store.num(r, "day")) {
                r.entrySet().forEach(e -> old.add(e.getKey(), e.getValue()));
                c.ret = 201;
                return "保存成功";
            }
        }
        db.insert("glucose", me, r);
        return "保存成功";
    }

    /** EcgRecordEntity rows: upper-case MaxHR, AHR, MinHR. */
    private Object ecgList(Call c) {
        JsonArray a = new JsonArray();
        for (var e : list(c, "ecg", server.owner(c), "time")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", r.get("id"));
            o.add("time", r.get("time"));
            o.addProperty("MaxHR", (int) Store.num(r, "maxhr"));
            o.addProperty("AHR", (int) Store.num(r, "ahr"));
            o.addProperty("MinHR", (int) Store.num(r, "minhr"));
            o.addProperty("arhythmiaTimes", (int) Store.num(r, "arhythmiaTimes"));
            o.addProperty("isDiy", (int) Store.num(r, "isDiy"));
            a.add(o);
        }
        return a;
    }

    /** The latest own record itself, or "" when there is none. */
    private Object recent(Call c, String table) {
        List<JsonObject> rows = Store.newest(db.rows(table, server.me(c)), "time");
        return rows.isEmpty() ? "" : Store.out(rows.get(0));
    }

    /** {latestKey: latest record, seriesKey: the last 90 days oldest first}, or {} when there is none. */
    private Object recentWith90(Call c, String table, String latestKey, String seriesKey) {
        List<JsonObject> rows = Store.newest(db.rows(table, server.me(c)), "time");
        JsonObject o = new JsonObject();
        if (rows.isEmpty()) {
            return o;
        }
        o.add(latestKey, Store.out(rows.get(0)));
        long since = System.currentTimeMillis() - 90L * 24 * 3600 * 1000;
        JsonArray series = new JsonArray();
        for (int k = rows.size() - 1; k >= 0; k--) {
            if (Store.num(rows.get(k), "time") >= since) {
                series.add(Store.out(rows.get(k)));
            }
        }
        o.add(seriesKey, series);
        return o;
    }

    private Object averages(Call c) {
        int me = server.me(c);
        JsonObject o = new JsonObject();
        average(o, me, "bloodPressure", "systolicPressure diastolicPressure");
        average(o, me, "glucose", GLU_SLOTS);
        average(o, me, "lipid", "cholesterolTotal");
        average(o, me, "uricAcid", "uricAcidValue");
        return o;
    }

    /** Each field's mean over the records that carry it, 0 when none do. */
    private void average(JsonObject out, int uid, String table, String fields) {
        for (String k : fields.split(" ")) {
            double sum = 0;
            int n = 0;
            for (JsonObject r : db.rows(table, uid)) {
                if (r.has(k)) {
                    sum += Store.num(r, k);
                    n++;
                }
            }
            out.addProperty(k, n == 0 ? 0f : (float) (sum / n));
        }
    }

    /** Nothing writes a target, so it is derived from the owner's weight. */
    private Object weightTarget(Call c) {
        int uid = server.owner(c);
        JsonObject u = db.users.get(uid);
        if (!u.has("weight")) {
            throw new Call.Fail(404, "未设置目标体重");
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", uid);
        t.addProperty("userId", uid);
        t.addProperty("startWeight", Store.num(u, "weight"));
        t.addProperty("targetWeight", Store.num(u, "weight"));
        t.addProperty("period", 1);
        t.addProperty("startTime", System.currentTimeMillis());
        t.addProperty("activityFactor", 1.2);
        t.addProperty("createTime", System.currentTimeMillis());
        return t;
    }
}

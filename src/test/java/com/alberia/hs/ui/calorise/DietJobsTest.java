package com.alberia.hs.ui.calorise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.utils.FoodUtils;
import com.alberia.hs.utils.UserUtil;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Diet jobs 21-23 through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DietJobsTest {

  private static UserInfoEntity signIn(String phone, float weight, float height) {
    UserInfoEntity user = TestServer.signIn(phone, "123456");
    user.weight = weight;
    user.height = height;
    user.gender = 1;
    UserUtil.saveUser(user);
    return UserUtil.getUser();
  }

  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static String text(Dialog d, int id) {
    return ((TextView) d.findViewById(id)).getText().toString();
  }

  /** The text of the app's latest toast (a custom view). */
  private static String toast() {
    shadowOf(Looper.getMainLooper()).idle();
    Toast t = ShadowToast.getLatestToast();
    return t == null ? null : ((TextView) t.getView().findViewById(com.jalroto.amsu_lib_ble2.R.id.toast_message)).getText().toString();
  }

  private static void drag(View view, float x0, float y0, float x1, float y1) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
  }

  /** Types a word into the search screen and picks the first hit: the portion dialog opens. */
  private static Dialog searchAndPick(FoodSearchAct search, String word) {
    ((EditText) search.findViewById(R.id.et_input)).setText(word);
    ListView list = search.findViewById(R.id.lv_data);
    TestServer.idleUntil(() -> list.getAdapter().getCount() > 0);
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    Dialog dialog = ShadowDialog.getLatestDialog();
    TestServer.idleUntil(() -> dialog.findViewById(R.id.tv_collect).hasOnClickListeners());
    return dialog;
  }

  /** A wheel of five rows: drag it up by the given number of rows (the next entries come to the middle). */
  private static void wheelUp(Activity a, int id, int rows) {
    shadowOf(Looper.getMainLooper()).idle(); // lays out the page just shown
    View wheel = a.findViewById(id);
    float row = wheel.getHeight() / 5f;
    drag(wheel, 10, 2.5f * row, 10, (2.5f - rows) * row);
  }

  /** Aged 40 this year: the code counts calendar years only. */
  private static UserInfoEntity fortyYearsOld(UserInfoEntity user) {
    Calendar birth = Calendar.getInstance();
    birth.add(Calendar.YEAR, -40);
    user.birthday = birth.getTimeInMillis();
    UserUtil.saveUser(user);
    return UserUtil.getUser();
  }

  @Test public void job21_questionnaireGivesTheTargetTheCodeComputes() {
    String phone = "13960000021";
    UserInfoEntity user = fortyYearsOld(signIn(phone, 80f, 175f));
    assertEquals(40, user.age);
    Intent fromMeTab = new Intent().putExtra("from", "indexme");
    CaloriesQuestionAct q = start(CaloriesQuestionAct.class, fromMeTab);
    assertEquals("80.0kg", text(q, R.id.tv_answer));
    q.findViewById(R.id.tv_xia).performClick(); // page 2: weekly pace, 0.3 kg preselected
    wheelUp(q, R.id.pv_one, 1); // 0.5 kg a week
    q.findViewById(R.id.tv_xia).performClick(); // page 3: target weight, 60.5 shown and preselected
    assertEquals("热量测评（3/4）", text(q, R.id.tv_title));
    q.findViewById(R.id.tv_xia).performClick(); // page 4: activity
    wheelUp(q, R.id.pv_one, 2); // 3-5 days of sport a week: AF 1.5
    assertEquals("每周运动3~5天", text(q, R.id.tv_label));
    q.findViewById(R.id.tv_xia).performClick();
    TestServer.idleUntil(q::isFinishing);

    // BMR 66 + 13.5*80 + 5*175 - 6.8*40 = 1749, *1.5 = 2623.5; 19.5 kg at 0.5 kg a week = 39 weeks:
    // 7700*19.5/39/7 = 550 a day less => 2073
    Intent next = shadowOf(q).getNextStartedActivity();
    assertEquals(CaloriesTargetAct.class.getName(), next.getComponent().getClassName());
    CaloriesTargetAct target = start(CaloriesTargetAct.class, next);
    assertEquals("2073", text(target, R.id.tv_calories));
    assertEquals("77.7", text(target, R.id.tv_danbaizhi)); // 15 % from protein, 4 kcal/g
    assertEquals("57.6", text(target, R.id.tv_fat)); // 25 % from fat, 9 kcal/g
    assertEquals("80.0kg", text(target, R.id.tv_cur_weight));
    assertEquals("60.5kg", text(target, R.id.tv_target_weight));
    assertEquals("39周", text(target, R.id.tv_mid_date));
    assertEquals(80f, TestServer.get().user(phone).get("weight").getAsFloat(), 0f);

    // 9.75 of the 19.5 kg lost: the plan is half done
    UserInfoEntity lighter = UserUtil.getUser();
    lighter.weight = 70.25f;
    UserUtil.saveUser(lighter);
    target = start(CaloriesTargetAct.class, new Intent());
    assertEquals(50, ((ProgressBar) target.findViewById(R.id.pb_record)).getProgress());
    assertTrue(text(target, R.id.tv_weight_value).endsWith("天，已完成50.0%")); // 272 days to go, give or take a DST hour

    // the meal log now budgets from it: breakfast 30 %
    CaloriseIndexAct index = start(CaloriseIndexAct.class, new Intent());
    assertEquals("建议摄入2073千卡", text(index, R.id.tv_cal_value));
    assertEquals("建议摄入621千卡", text(index, R.id.tv_zao_value));
  }

  @Test public void job22_breakfastOfTwoSearchedFoodsGivesTheDayTotalAndBalance() {
    UserInfoEntity user = signIn("13960000022", 70f, 170f);
    String base = HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX;
    Calendar today = Calendar.getInstance();
    TestServer.call(cb -> OkHttpManager.getInstance().postByAsyn(base + "sport/add", TestServer.params("calorie", 120.4f,
        "time", 600, "year", today.get(Calendar.YEAR), "month", today.get(Calendar.MONTH) + 1, "day", today.get(Calendar.DAY_OF_MONTH)), cb));

    CaloriseIndexAct index = start(CaloriseIndexAct.class, new Intent());
    TestServer.idleUntil(() -> text(index, R.id.tv_cal_sport).equals("+120"));
    int bmr = (int) ((66 + 13.5 * 70 + 5 * 170 - 6.8 * user.age) * 1.2f);

    index.findViewById(R.id.tv_add_zao).performClick();
    Intent toAdd = shadowOf(index).getNextStartedActivityForResult().intent;
    FoodAddAct add = start(FoodAddAct.class, toAdd);
    add.findViewById(R.id.search_layer).performClick();
    FoodSearchAct search = start(FoodSearchAct.class, shadowOf(add).getNextStartedActivityForResult().intent);

    Dialog egg = searchAndPick(search, "鸡蛋");
    assertEquals("144千卡/100克", text(egg, R.id.tv_cal));
    egg.findViewById(R.id.tv_complete).performClick();
    TestServer.idleUntil(() -> text(index, R.id.tv_zao_total).equals("144"));

    Dialog milk = searchAndPick(search, "牛奶");
    milk.findViewById(R.id.tv_botm_unit2).performClick(); // one 盒 (250 ml): the count and kcal follow the unit
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1", text(milk, R.id.tv_num));
    milk.findViewById(R.id.tv_complete).performClick();
    TestServer.idleUntil(() -> text(index, R.id.tv_zao_total).equals("279"));

    assertEquals("279", text(index, R.id.tv_zao_total));
    assertEquals("-279", text(index, R.id.tv_cal_food));
    assertEquals(String.valueOf(bmr - 279 + 120), text(index, R.id.tv_cal_can));
    assertEquals("牛奶 135千卡;鸡蛋 144千卡;", tab(add, 0)); // the recent tab, newest first
  }

  /** The names a food tab of the add screen lists (0 recent, 1 favourites, 2 custom). */
  private static String tab(FoodAddAct add, int tab) {
    ListView list = tabList(add, tab);
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      names.append(((TextView) row.findViewById(R.id.tv_name)).getText()).append(' ')
          .append(((TextView) row.findViewById(R.id.tv_cal)).getText()).append(';');
    }
    return names.toString();
  }

  /** The list of a food tab of the add screen, shown. */
  private static ListView tabList(FoodAddAct add, int tab) {
    add.findViewById(new int[]{R.id.tab1_layer, R.id.tab2_layer, R.id.tab3_layer}[tab]).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager scrolls to the tab
    Class<?> type = new Class<?>[]{FoodRecentFrag.class, FoodCollectFrag.class, FoodCustomizeFrag.class}[tab];
    View page = null;
    for (Fragment f : add.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f)) page = f.getView();
    }
    return page.findViewById(R.id.lv_data);
  }

  @Test public void job23_customFoodAndFavouriteAreFoundInTheirTabs() {
    signIn("13960000023", 60f, 165f);
    CaloriseIndexAct index = start(CaloriseIndexAct.class, new Intent());
    index.findViewById(R.id.tv_add_wu).performClick();
    Intent toAdd = shadowOf(index).getNextStartedActivityForResult().intent;
    FoodAddAct add = start(FoodAddAct.class, toAdd);
    assertEquals("", tab(add, 1));
    assertEquals("", tab(add, 2));

    // search → pick a food → its portion dialog → favourite
    add.findViewById(R.id.search_layer).performClick();
    ShadowActivity.IntentForResult toSearch = shadowOf(add).getNextStartedActivityForResult();
    FoodSearchAct search = start(FoodSearchAct.class, toSearch.intent);
    Dialog apple = searchAndPick(search, "苹果");
    assertEquals("收藏", text(apple, R.id.tv_collect));
    apple.findViewById(R.id.tv_collect).performClick();
    TestServer.idleUntil(() -> text(apple, R.id.tv_collect).equals("已收藏"));
    assertEquals("已收藏", text(apple, R.id.tv_collect));
    apple.findViewById(R.id.close_layer).performClick();

    // search → "add": name, unit, portion, energy in kJ (switch off) → kcal = kJ * 239 / 1000
    search.findViewById(R.id.tv_add).performClick();
    ShadowActivity.IntentForResult toCustom = shadowOf(search).getNextStartedActivityForResult();
    CustomizeAddAct custom = start(CustomizeAddAct.class, toCustom.intent);
    ((EditText) custom.findViewById(R.id.et_name)).setText("燕麦粥");
    ((EditText) custom.findViewById(R.id.et_unit)).setText("碗");
    ((EditText) custom.findViewById(R.id.et_fen)).setText("250");
    ((EditText) custom.findViewById(R.id.et_cal)).setText("1255");
    custom.findViewById(R.id.sw_cal).performClick();
    ((EditText) custom.findViewById(R.id.et_tan)).setText("12.5");
    custom.findViewById(R.id.tv_save).performClick();
    TestServer.idleUntil(custom::isFinishing);
    JsonObject saved = TestServer.get().records("13960000023", "diyFood").get(0).getAsJsonObject();
    assertEquals(299, saved.get("caloric").getAsInt());
    assertEquals(250, saved.get("weigh").getAsInt());
    assertEquals(12.5f, saved.get("carbohydrate").getAsFloat(), 0f);
    // the new food goes back through search to the add screen's custom tab
    shadowOf(search).receiveResult(toCustom.intent, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
    assertTrue(search.isFinishing());
    shadowOf(add).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    assertEquals("燕麦粥 299千卡/250克;", tab(add, 2));

    // the add screen opened again lists both from the server
    FoodAddAct again = start(FoodAddAct.class, toAdd);
    TestServer.idleUntil(() -> tab(again, 1).contains("苹果") && tab(again, 2).contains("燕麦粥"));
    assertEquals("苹果 52千卡/100克;", tab(again, 1));
    assertEquals("燕麦粥 299千卡/100克;", tab(again, 2));

    // in its own unit a 碗 weighs 250 g: 299 * 250 / 100 kcal, picked and again when the lunch entry is changed
    ListView customs = tabList(again, 2);
    customs.performItemClick(customs.getAdapter().getView(0, null, customs), 0, 0);
    Dialog bowl = ShadowDialog.getLatestDialog();
    bowl.findViewById(R.id.tv_botm_unit2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("747.0千卡", text(bowl, R.id.tv_cal_label));
    bowl.findViewById(R.id.tv_complete).performClick();
    TestServer.idleUntil(() -> text(index, R.id.tv_wu_total).equals("747"));
    ListView lunch = index.findViewById(R.id.lv_wu);
    lunch.performItemClick(lunch.getAdapter().getView(0, null, lunch), 0, 0);
    Dialog logged = ShadowDialog.getLatestDialog();
    TestServer.idleUntil(() -> text(logged, R.id.tv_cal).startsWith("299"));   // the food's own detail
    logged.findViewById(R.id.tv_botm_unit2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("747.0千卡", text(logged, R.id.tv_cal_label));
  }

  /**
   * No screen saves a meal as a whole: each food goes to the day on its own from its portion dialog, which
   * never refuses. What the diet screens refuse: a custom food missing name, unit, portion or energy (in that
   * order, nothing sent), and a target weight not below the current one.
   */
  @Test public void customFoodNeedsNameUnitPortionAndEnergy() {
    signIn("13960000024", 60f, 165f);
    CustomizeAddAct custom = start(CustomizeAddAct.class, new Intent());
    String[] fields = {"燕麦粥", "碗", "250"};
    int[] ids = {R.id.et_name, R.id.et_unit, R.id.et_fen};
    String[] refusals = {"请输入食物名称", "请输入食物单位", "请输入份量", "请输入热量"};
    for (int i = 0; i < refusals.length; i++) {
      custom.findViewById(R.id.tv_save).performClick();
      assertEquals(refusals[i], toast());
      if (i < fields.length) ((EditText) custom.findViewById(ids[i])).setText(fields[i]);
    }
    assertFalse(custom.isFinishing());
    assertEquals(0, TestServer.get().records("13960000024", "diyFood").size());
  }

  @Test public void questionnaireRefusesATargetNotBelowTheWeightAndKeepingWeightSkipsIt() {
    UserInfoEntity woman = signIn("13960000025", 55f, 160f);
    woman.gender = 2;
    fortyYearsOld(woman);
    CaloriseIndexAct index = start(CaloriseIndexAct.class, new Intent());
    index.findViewById(R.id.right_layer).performClick(); // no target yet: the questionnaire
    CaloriesQuestionAct q = start(CaloriesQuestionAct.class, shadowOf(index).getNextStartedActivity());
    q.findViewById(R.id.tv_xia).performClick();
    q.findViewById(R.id.tv_xia).performClick(); // 0.3 kg a week → page 3, 60.5 kg preselected
    q.findViewById(R.id.tv_xia).performClick();
    assertEquals("目标体重需低于当前体重55.0kg", toast());
    assertEquals("热量测评（3/4）", text(q, R.id.tv_title));

    q.findViewById(R.id.tv_shang).performClick(); // back to page 2: keep the weight
    wheelUp(q, R.id.pv_one, -1);
    q.findViewById(R.id.tv_xia).performClick();
    assertEquals("热量测评（4/4）", text(q, R.id.tv_title));
    q.findViewById(R.id.tv_shang).performClick(); // back skips page 3
    assertEquals("热量测评（2/4）", text(q, R.id.tv_title));
    assertEquals("保持体重", text(q, R.id.tv_answer)); // the page shows and preselects the kept answer
    q.findViewById(R.id.tv_xia).performClick();
    q.findViewById(R.id.tv_xia).performClick(); // AF 1.2, no deficit
    TestServer.idleUntil(q::isFinishing);
    assertEquals(1, shadowOf(q).getResultCode()); // not from the Me tab: back to the caller

    CaloriesTargetAct target = start(CaloriesTargetAct.class, new Intent());
    // 655 + 9.6*55 + 1.7*160 - 4.7*40 = 1267, *1.2
    assertEquals(String.valueOf((int) (1267 * 1.2)), text(target, R.id.tv_calories));
    assertEquals(View.GONE, target.findViewById(R.id.weight_card).getVisibility());
  }

  private static int catalogId(String name) throws Exception {
    String base = HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX;
    String hits = TestServer.call(cb -> OkHttpManager.getInstance().getByAsyn(base + "diet/fuzzy",
        TestServer.params("foodName", name, "recordNumber", 20, "page", 1), cb));
    return new JSONObject(hits).getJSONArray("errDesc").getJSONObject(0).getInt("id");
  }

  /** Logs a food as the add screens send it. */
  private static void log(String name, int quantity, int caloric, int dinnerType, Calendar day) throws Exception {
    int id = catalogId(name);
    String base = HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX;
    TestServer.call(cb -> OkHttpManager.getInstance().postByAsyn(base + "diet/diet_records", TestServer.params("foodId", id,
        "foodName", name, "unit", "克", "quantity", quantity, "caloric", caloric, "healthLevel", 0, "dinnerType", dinnerType,
        "year", day.get(Calendar.YEAR), "month", day.get(Calendar.MONTH) + 1, "day", day.get(Calendar.DAY_OF_MONTH), "isDiy", 0), cb));
  }

  @Test public void loggedFoodChangesPortionIsDeletedAndEachDayKeepsItsOwn() throws Exception {
    UserInfoEntity user = signIn("13960000026", 70f, 170f);
    user.dmType = 2; // diabetic: breakfast 20 %, lunch 40 %, dinner the rest, snack 90
    UserUtil.saveUser(user);
    Calendar today = Calendar.getInstance();
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DATE, -1);
    log("米饭", 100, 116, 1, today);
    log("苹果", 200, 104, 4, yesterday);

    CaloriseIndexAct index = start(CaloriseIndexAct.class, new Intent());
    TestServer.idleUntil(() -> text(index, R.id.tv_zao_total).equals("116"));
    int day = FoodUtils.getOneDayCal();
    assertEquals("建议摄入" + (int) (day * 0.2) + "千卡", text(index, R.id.tv_zao_value));
    assertEquals("建议加餐90千卡以内", text(index, R.id.tv_jia_value));

    // tap: the portion dialog, 150 g instead of 100 → 150 * 116 / 100
    ListView zao = index.findViewById(R.id.lv_zao);
    zao.performItemClick(zao.getAdapter().getView(0, null, zao), 0, 0);
    Dialog rice = ShadowDialog.getLatestDialog();
    TestServer.idleUntil(() -> text(rice, R.id.tv_cal).equals("116千卡/100克"));
    View ruler = rice.findViewById(R.id.ruleView);
    float space = 8 * ruler.getResources().getDisplayMetrics().density;
    drag(ruler, 600, 10, 600 - 50 * space, 10);
    shadowOf(Looper.getMainLooper()).idle();
    rice.findViewById(R.id.tv_complete).performClick();
    TestServer.idleUntil(() -> text(index, R.id.tv_zao_total).equals("174"));
    assertEquals("174", text(index, R.id.tv_zao_total));
    assertEquals("150克", ((TextView) zao.getAdapter().getView(0, null, zao).findViewById(R.id.tv_unit)).getText().toString());

    // long press: confirm → gone
    zao.getOnItemLongClickListener().onItemLongClick(zao, zao.getAdapter().getView(0, null, zao), 0, 0);
    MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
    confirm.getActionButton(DialogAction.POSITIVE).performClick();
    TestServer.idleUntil(() -> text(index, R.id.tv_zao_total).equals("0"));
    assertEquals("-0", text(index, R.id.tv_cal_food));
    assertEquals(1, TestServer.get().records("13960000026", "diet").size()); // yesterday's

    // the day before has its own snack
    index.findViewById(R.id.iv_zuo).performClick();
    TestServer.idleUntil(() -> text(index, R.id.tv_jia_total).equals("104"));
    assertEquals("104", text(index, R.id.tv_jia_total));
    assertEquals("0", text(index, R.id.tv_zao_total));
  }
}

/*
 * Drives the app's health screens end to end against the test server. Each test first posts
 * records through the app's HTTP client, using record and HealthRig.post, then starts MainAct and
 * reads what is shown. It checks the health tab's pager pages, the record lists and the screens of
 * a user who shares with the current one. The helpers page and list find the fragment for a pager
 * index and return its view or its laid-out ListView, after settle has let the server replies
 * land. tearDown closes every screen a test opened and resets the library's link statics, so each
 * test starts from the same state.
 */
package com.alberia.hs.ui;

import static com.alberia.hs.ui.HealthRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.TestServer;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.calorise.CaloriseIndexAct2;
import com.alberia.hs.ui.data.DataRecordAct;
import com.alberia.hs.ui.data.DataRecordAct2;
import com.alberia.hs.ui.me.ShareToMeAct;
import com.alberia.hs.ui.me.TJBGAct2;
import com.alberia.hs.ui.sport.RunHistoryAct2;
import com.google.gson.JsonArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.alberia.hs.R;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.data.DataETBSaveAct;
import com.alberia.hs.ui.data.DataETBTestAct;
import com.alberia.hs.ui.data.DataXueZhiAct;
import com.alberia.hs.ui.health.HealthMoreFrag;
import com.alberia.hs.ui.health.HealthTangFrag;
import com.alberia.hs.ui.health.HealthYaFrag;
import com.alberia.hs.ui.health.HealthZhiFrag;
import com.alberia.hs.ui.main.IndexHealthFrag;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.DateUtil;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 19, 20, 32: what was saved, as the health tab, the record lists and a friend's view show it. */
@RunWith(RobolectricTestRunner.class)
public class HealthViewJobsTest {
  /**
   * The controller startMain returned; page and the later screen lookups read MainAct out of it.
   */
  private ActivityController<MainAct> main;

  /**
   * Runs after each test, including a failing one, so screens and BLE status flags do not carry
   * into the next test.
   */
  @After public void tearDown() {
    close();
  }

  /** Saves a record of daysAgo days back, with the time and date fields the save screens send. */
  static void record(String url, int daysAgo, Object... fields) {
    // Starts from the current instant and moves back whole days, so the time sent keeps today's
    // clock time. With daysAgo 0 the record is stamped now, and Calendar rolls month and year too
    // when the shift crosses a boundary.
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, -daysAgo);
    // Eight slots follow the caller's name/value pairs: four names and four values for time, year,
    // month and day. For example, fields {"cholesterolTotal", 6.3f, "isDiy", 1} gives a 12-element
    // array.
    Object[] params = new Object[fields.length + 8];
    System.arraycopy(fields, 0, params, 0, fields.length);
    int k = fields.length;
    params[k++] = "time";
    // The time is formatted with a fixed locale rather than the JVM default, so the string the
    // server gets does not depend on the machine running the tests.
    params[k++] = DateUtil.getTimeFormat(c.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    params[k++] = "year";
    params[k++] = c.get(Calendar.YEAR);
    params[k++] = "month";
    // Calendar.MONTH counts from 0, so one is added: a record dated in March sends month 3.
    params[k++] = c.get(Calendar.MONTH) + 1;
    params[k++] = "day";
    // The last slot, so k is not advanced; params is now exactly full.
    params[k] = c.get(Calendar.DAY_OF_MONTH);
    // post fails the test unless the reply's body contains a ret beginning with 20.
    post(url, params);
  }

  /** The health tab's page i, shown. */
  private View page(int i, Class<? extends Fragment> type) {
    // Switching the pager item and then settling lets that page's fragment be created and its
    // requests answered before its view is looked up.
    ViewPager pager = main.get().findViewById(R.id.viewPager);
    pager.setCurrentItem(i);
    settle();
    // Takes the first fragment MainAct's support manager holds as the health tab; its pages live
    // in that fragment's child manager.
    IndexHealthFrag tab = (IndexHealthFrag) main.get().getSupportFragmentManager().getFragments().get(0);
    // Matched by type rather than by position in the list. If no child of that type exists yet,
    // the test fails instead of returning a null view.
    for (Fragment f : tab.getChildFragmentManager().getFragments()) {
      if (type.isInstance(f)) return f.getView();
    }
    throw new AssertionError(type.getSimpleName() + " is not shown");
  }

  /**
   * Three cholesterol readings, 40, 10 and 0 days back, all fall inside the 90-day series, so the
   * chart draws three points. The card shows the newest, 5.6, while the high and low labels show
   * 6.3 and 4.2.
   */
  @Test public void job19_healthTabShowsTheLatestValuesAndTheir90DaySeries() {
    user("13912190001", "Qian", 1, 172f, 68f, "1982-02-02");
    record(HttpConstants.RECORD_XZ_URL, 40, "cholesterolTotal", 6.3f, "isDiy", 1);
    record(HttpConstants.RECORD_XZ_URL, 10, "cholesterolTotal", 4.2f, "isDiy", 1);
    record(HttpConstants.RECORD_XZ_URL, 0, "cholesterolTotal", 5.6f, "isDiy", 0);
    record(HttpConstants.RECORD_XT_URL, 0, "breakfastGlyxBf", 5.8f, "isDiy", 0);
    record(HttpConstants.RECORD_XY_URL, 0, "systolicPressure", 250, "diastolicPressure", 100, "isDiy", 0);
    record(HttpConstants.RECORD_NS_URL, 0, "uricAcidValue", 380, "isDiy", 1);
    record(HttpConstants.RECORD_BMI_URL, 0, "weight", 70f, "fatMass", 20f, "isDiy", 0);
    record(HttpConstants.RECORD_ECG_URL, 0, "ahr", 72, "maxhr", 110, "minhr", 55, "timelong", 60, "isDiy", 1);
    // The records are on the server before MainAct starts, so its start-up requests fetch them.
    main = startMain();

    View zhi = page(0, HealthZhiFrag.class);
    assertEquals("5.6", text(zhi.findViewById(R.id.cardview), R.id.tv_value));
    assertTrue(text(zhi, R.id.tv_high_value).contains("6.3"));
    assertTrue(text(zhi, R.id.tv_low_value).contains("4.2"));
    // points returns the centres of the blobs drawn in the theme colour, left to right. Screen y
    // grows downward, so a higher value has a smaller y.
    List<float[]> points = points(zhi.findViewById(R.id.lineChart), main.get().getResources().getColor(R.color.main_theme_color));
    assertEquals(3, points.size());                              // oldest left: 6.3, 4.2, 5.6
    // With the values 6.3, 4.2 and 5.6 in that order, the first point has the smallest y and the
    // second the largest, so y0 < y2 < y1.
    assertTrue(points.get(0)[1] < points.get(2)[1] && points.get(2)[1] < points.get(1)[1]);

    View tang = page(1, HealthTangFrag.class);
    assertEquals("5.8", text(tang.findViewById(R.id.cardview), R.id.tv_value));
    // The second label must be xuezhi_label_1 formatted with the kongfu string, for the
    // breakfastGlyxBf value posted above.
    assertEquals(main.get().getString(R.string.xuezhi_label_1, main.get().getString(R.string.kongfu)), text(tang, R.id.tv_label2));
    View ya = page(2, HealthYaFrag.class);
    assertEquals("250", text(ya, R.id.tv_shuo));
    assertEquals("100", text(ya, R.id.tv_shu));
    assertEquals(main.get().getString(R.string.ya_health_6), text(ya, R.id.tv_health)); // 250 ends the last band: severe
    View bands = ya.findViewById(R.id.indicator_view);            // sized again for the titles of the bands it got
    // Measuring again at the shown width with an unspecified height gives the height the content
    // asks for. If it equals the shown height, the view was laid out again after its band titles
    // arrived.
    int shownHeight = bands.getHeight();
    bands.measure(View.MeasureSpec.makeMeasureSpec(bands.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
    assertEquals(bands.getMeasuredHeight(), shownHeight);
    View more = page(3, HealthMoreFrag.class);
    assertEquals("380", text(more.findViewById(R.id.cardview), R.id.tv_value));
    assertEquals("70.0", text(more, R.id.tv_bmi_weight));
    assertEquals("72", text(more, R.id.tv_avg_hr));

    // a new reading, entered from the cholesterol card, refreshes its page
    zhi = page(0, HealthZhiFrag.class);
    // Runs the whole entry flow from the card's tv_celiang button: the test screen, the entry
    // form, the pick dialog and then the save screen.
    zhi.findViewById(R.id.cardview).findViewById(R.id.tv_celiang).performClick();
    DataETBTestAct test = next(main.get(), DataETBTestAct.class);
    // The test screen's top-right title is what starts DataXueZhiAct; next fails if some other
    // screen was started.
    clickTopRight(test);
    DataXueZhiAct form = next(test, DataXueZhiAct.class);
    form.findViewById(R.id.dan_layer).performClick();              // opens at 4.0
    // Negative rows move to later rows. Six rows on the left wheel and nine on the right take 4.0
    // to 10.9: 4 + 6 = 10 and .0 + .9 = .9.
    drag(picker(R.id.lv_left), -6);
    drag(picker(R.id.lv_right), -9);                               // the wheels' top, 10.9, where the last band ends
    confirm();
    // Saving posts the reading and opens DataETBSaveAct, whose tv_health must show the xz_health_4
    // text for 10.9.
    form.findViewById(R.id.tv_save).performClick();
    DataETBSaveAct saved = next(form, DataETBSaveAct.class);
    assertEquals(saved.getString(R.string.xz_health_4), text(saved.findViewById(android.R.id.content), R.id.tv_health));
    // zhi is still the page view fetched before the flow. The new value appearing there shows the
    // page refreshed without the test switching pages again.
    assertEquals("10.9", text(zhi.findViewById(R.id.cardview), R.id.tv_value));
    assertTrue(text(zhi, R.id.tv_high_value).contains("10.9"));
  }

  /**
   * Seven records, one for each list tab plus a second cholesterol reading three days old. So the
   * first tab lists two rows and every other tab lists one.
   */
  @Test public void job20_recordsListShowsThemAndDeletingOneRemovesItFromTheServer() {
    user("13912200001", "Feng", 2, 165f, 58f, "1991-11-11");
    record(HttpConstants.RECORD_XZ_URL, 3, "cholesterolTotal", 4.2f, "isDiy", 1);
    record(HttpConstants.RECORD_XZ_URL, 0, "cholesterolTotal", 5.6f, "isDiy", 0);
    record(HttpConstants.RECORD_XT_URL, 0, "lunchGlyxAf", 7.1f, "isDiy", 1);
    record(HttpConstants.RECORD_NS_URL, 0, "uricAcidValue", 310, "isDiy", 1);
    record(HttpConstants.RECORD_ECG_URL, 0, "ahr", 76, "maxhr", 120, "minhr", 58, "timelong", 60, "isDiy", 1);
    record(HttpConstants.RECORD_XY_URL, 0, "systolicPressure", 118, "diastolicPressure", 76, "isDiy", 1);
    record(HttpConstants.RECORD_BMI_URL, 0, "weight", 58.5f, "fatMass", 24f, "isDiy", 1);
    main = startMain();
    View zhi = page(0, HealthZhiFrag.class);
    zhi.findViewById(R.id.cardview).findViewById(R.id.tv_check).performClick();
    DataRecordAct records = next(main.get(), DataRecordAct.class);

    // The expected text for each tab, in tab order. Each value is checked with contains, so the
    // first one includes its unit and the others give only the number.
    String[] shown = {"5.6mmol/L", "7.1", "310", "76", "118", "58.5"};
    int[] tabs = {R.id.tab1_layer, R.id.tab2_layer, R.id.tab3_layer, R.id.tab4_layer, R.id.tab5_layer, R.id.tab6_layer};
    // Walks the tabs from last to first, clicking each one so its fragment exists before list
    // looks it up.
    for (int i = 5; i >= 0; i--) {
      records.findViewById(tabs[i]).performClick();
      settle();
      ListView list = list(records, i);
      // Only the first tab holds two records.
      assertEquals(i == 0 ? 2 : 1, list.getChildCount());
      assertTrue(shown[i] + " in " + text(list.getChildAt(0), R.id.tv_value), text(list.getChildAt(0), R.id.tv_value).contains(shown[i]));
    }

    ListView lipids = list(records, 0);
    assertEquals("4.2mmol/L", text(lipids.getChildAt(1), R.id.tv_value));   // newest first
    // Position 1 is the older 4.2 reading.
    shadowOf(lipids).performItemClick(1);                                     // opens it, read-only
    DataETBSaveAct shownRecord = next(records, DataETBSaveAct.class);
    assertEquals("4.2", text(shownRecord.findViewById(R.id.cardview), R.id.tv_value));
    // Opening a record only reads it; the server still holds both lipid rows.
    assertEquals(2, TestServer.get().records("13912200001", "lipid").size());

    // A long press on row 0, the newest 5.6 reading, asks for confirmation, and the positive
    // button deletes it.
    lipids.getOnItemLongClickListener().onItemLongClick(lipids, lipids.getChildAt(0), 0, 0);
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    settle();
    JsonArray left = TestServer.get().records("13912200001", "lipid");
    assertEquals(1, left.size());
    // The row left is the 4.2 reading, compared with a tolerance because it is read back as a
    // double.
    assertEquals(4.2, left.get(0).getAsJsonObject().get("cholesterolTotal").getAsDouble(), 0.001);
    // Fetched again so populateItems lays out the adapter's rows as they are after the delete.
    lipids = list(records, 0);
    assertEquals(1, lipids.getChildCount());
    assertEquals("4.2mmol/L", text(lipids.getChildAt(0), R.id.tv_value));
    // The cholesterol card falls back to the older reading once the newest one is gone.
    assertEquals("4.2", text(zhi.findViewById(R.id.cardview), R.id.tv_value)); // the health tab follows

    // a glucose delete refused (the record went meanwhile) after the screen was left: nothing to show it on
    records.findViewById(R.id.tab2_layer).performClick();
    settle();
    ListView glucose = list(records, 1);
    // Takes the id of the single glucose record from the server and deletes it directly through
    // the client. The screen's own delete that follows then finds nothing to remove.
    String gone = HttpConstants.RECORD_XT_URL + "/" + TestServer.get().records("13912200001", "glucose").get(0).getAsJsonObject().get("id").getAsInt();
    TestServer.call(cb -> OkHttpManager.getInstance().deleteByAsyn(gone, TestServer.params(), cb));
    glucose.getOnItemLongClickListener().onItemLongClick(glucose, glucose.getChildAt(0), 0, 0);
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    // The screens are closed before the refusal can arrive. The final settle lets that reply be
    // handled with no screen left, and the test passes only if that handling throws nothing.
    close();
    settle();
  }

  /** The list of the record screen's tab i, laid out. */
  private static ListView list(android.app.Activity records, int tab) {
    // Compares the fragment the pager's adapter gives for this tab with each fragment the
    // activity's manager holds; fragments without a view are skipped.
    ViewPager pager = records.findViewById(R.id.viewPager);
    for (Fragment f : ((FragmentActivity) records).getSupportFragmentManager().getFragments()) {
      if (f.getView() != null && pager.getAdapter() != null
          && ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab) == f) {
        ListView list = f.getView().findViewById(R.id.lv_data);
        // populateItems lays out the adapter's rows, so getChildCount and getChildAt reflect the
        // data without a real layout pass.
        shadowOf(list).populateItems();
        return list;
      }
    }
    throw new AssertionError("tab " + tab + " is not shown");
  }

  /**
   * The friend posts one lipid record, one run an hour ago, a food entry for today and one report,
   * then shares with the current user; the stranger posts a record but shares nothing. Each user
   * call signs that user in, so the signIn calls that follow switch the session to the friend to
   * create the share, and then back.
   */
  @Test public void job32_friendsSharedDataOpensReadOnlyAndANonSharerIsRefused() throws Exception {
    UserInfoEntity friend = user("13912320002", "Friend", 1, 178f, 75f, "1988-08-08");
    record(HttpConstants.RECORD_XZ_URL, 1, "cholesterolTotal", 5.1f, "isDiy", 1);
    post(HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX + "sport/add", "timestamp", System.currentTimeMillis() - 3600_000L,
        "distance", 5000f, "time", 1800, "calorie", 320f, "sportType", 1, "ahr", 140);
    Calendar today = Calendar.getInstance();
    post(HttpConstants.GET_FOOD_RECORD, "foodId", 1, "foodName", "米饭", "unit", "碗", "quantity", 1, "caloric", 174,
        "dinnerType", 1, "year", today.get(Calendar.YEAR), "month", today.get(Calendar.MONTH) + 1, "day", today.get(Calendar.DAY_OF_MONTH));
    post(HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX + "report/add", "title", "年度体检",
        "timestamp", System.currentTimeMillis(), "pictureUrl", "[]");
    UserInfoEntity stranger = user("13912320003", "Stranger", 2, 160f, 50f, "1990-01-01");
    record(HttpConstants.RECORD_XZ_URL, 1, "cholesterolTotal", 6.6f, "isDiy", 1);
    UserInfoEntity me = user("13912320001", "Me", 2, 162f, 52f, "1992-02-02");
    TestServer.signIn("13912320002", "secret1");
    // The share is created from the friend's session, naming the current user as toUid.
    post(HttpConstants.ADD_SHARE_URL, "toUid", me.id);
    TestServer.signIn("13912320001", "secret1");

    main = startMain();
    main.get().findViewById(R.id.btn_share).performClick();
    ShareToMeAct shares = next(main.get(), ShareToMeAct.class);
    ListView people = shares.findViewById(R.id.dataShareRl);
    shadowOf(people).populateItems();
    assertEquals(1, people.getChildCount());
    assertEquals("Friend", text(people.getChildAt(0), R.id.tv_name));

    // records, read-only
    DataRecordAct2 records = menu(shares, people, R.id.btn_3, DataRecordAct2.class);
    ListView lipids = list(records, 0);
    assertEquals(1, lipids.getChildCount());
    assertEquals("5.1mmol/L", text(lipids.getChildAt(0), R.id.tv_value));
    // No long-click listener means rows in a shared list offer no delete.
    assertNull(lipids.getOnItemLongClickListener());
    // runs
    RunHistoryAct2 runs = menu(shares, people, R.id.btn_2, RunHistoryAct2.class);
    ExpandableListView runList = runs.findViewById(R.id.mExpandableListView);
    // One group with one child: the single run that was posted.
    assertEquals(1, runList.getExpandableListAdapter().getGroupCount());
    assertEquals(1, runList.getExpandableListAdapter().getChildrenCount(0));
    // diet of today
    CaloriseIndexAct2 diet = menu(shares, people, R.id.btn_1, CaloriseIndexAct2.class);
    // Today's food entry is the one item in lv_zao.
    assertEquals(1, ((ListView) diet.findViewById(R.id.lv_zao)).getAdapter().getCount());
    // reports
    TJBGAct2 reports = menu(shares, people, R.id.btn_4, TJBGAct2.class);
    ListView reportList = reports.findViewById(R.id.dataShareRl);
    shadowOf(reportList).populateItems();
    assertEquals(1, reportList.getChildCount());

    // a user who shares nothing with me: the server refuses, the screen shows nothing of theirs
    assertEquals(403, ret(HttpConstants.RECORD_XZ_LIST, "page", 1, "numbers", 20, "fromUid", stranger.id));
    // Opens DataRecordAct2 directly with the stranger's id, the way the menu opens it with the
    // friend's; the first tab must stay empty.
    Intent intent = new Intent(shares, DataRecordAct2.class).putExtra("index", 0).putExtra("fromUid", stranger.id);
    DataRecordAct2 refused = open(DataRecordAct2.class, intent).get();
    assertEquals(0, list(refused, 0).getChildCount());

    // a long press cancels the relation
    people.getOnItemLongClickListener().onItemLongClick(people, people.getChildAt(0), 0, 0);
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    // Lets the cancel request finish. After that, the server no longer holds the share and the
    // adapter is empty.
    settle();
    assertFalse(TestServer.get().shares("13912320002", "13912320001"));
    assertEquals(0, people.getAdapter().getCount());
  }

  /** Taps the person, then the menu item; the popup's choice opens its screen. */
  private static <T extends android.app.Activity> T menu(ShareToMeAct shares, ListView people, int item, Class<T> screen) {
    // Tapping the first row must show a popup. Choosing an item must close it and start the
    // expected screen, which next then opens and returns.
    shadowOf(people).performItemClick(0);
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    popup.getContentView().findViewById(item).performClick();
    assertFalse(popup.isShowing());
    return next(shares, screen);
  }
}

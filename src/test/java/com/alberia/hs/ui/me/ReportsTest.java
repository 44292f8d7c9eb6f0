/*
 * Exercises the check-up report screens end to end under Robolectric: the list (TJBGAct), the
 * create or edit form (TJBGCreateAct), the photo grid (TJBGCreatePhotoAct), its read-only viewer,
 * the single-image screen, and EditInputAct for the title. The helpers play the system's part.
 * They take the intent a screen started and build the target activity from it. They then hand a
 * finished screen's result back with receiveResult, so each child must have finished before back
 * is called. Server state is read per phone number from the shared StubServer, and some records
 * are seeded directly through OkHttpManager; pick and grid are also used by FeedbackTest.
 */
package com.alberia.hs.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.login.EditInputAct;
import com.alberia.hs.utils.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/**
 * Job 33: check-up reports. A report is created with two photos picked in the gallery (the test plays
 * the gallery), then listed, opened, edited (rename, drop a photo) and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
  /**
   * Shared stub server; each test signs in with its own phone number so that records stay apart.
   */
  private final StubServer server = TestServer.get();

  /** A small JPEG of one colour, as a photo in the gallery. */
  private static File jpeg(int color) throws Exception {
    // An eight-by-eight bitmap of one colour is enough for a decoder to read that colour back at
    // any pixel.
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    // The colour goes into the file name, so photos of different colours sit side by side, while a
    // second photo of the same colour overwrites the first.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + color + ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /** Taps the add cell that ends the grid and plays the gallery, which hands back a new photo. */
  static void pick(Activity screen, RecyclerView grid, int color) throws Exception {
    // The add cell is the grid's last child; its image view takes the tap that opens the gallery.
    grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_item).performClick();
    Intent gallery = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    // The gallery's answer is an OK result for the same intent, carrying a file URI of a freshly
    // written JPEG.
    shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(color))));
  }

  /** Uploads a small JPEG as the app does (postFiles, part "picture") and returns its URL. */
  private static String photo(int color) throws Exception {
    File file = jpeg(color);
    String reply = TestServer.call(cb -> OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL,
        Collections.emptyMap(), Collections.singletonMap("picture", file), cb));
    // The upload reply carries the stored image's URL in errDesc; optString yields an empty string
    // if that key is absent.
    return new JSONObject(reply).optString("errDesc");
  }

  private static void addReport(String title, String date, List<String> photos) {
    // Seeds a report straight through the app's HTTP client. The date string goes through
    // DateUtil.strToTime, and the photo list is sent as a JSON array string, the same form in
    // which picture_url comes back.
    TestServer.call(cb -> OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_TJ_USER, TestServer.params(
        "title", title, "timestamp", DateUtil.strToTime(date), "pictureUrl", new Gson().toJson(photos)), cb));
  }

  /** Starts what `from` started and returns it (with its intent and request code). */
  private static <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
    // Takes the next for-result start from the queue, so calls must follow the order in which
    // screens were started; the class and request code are checked before the activity is built.
    ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
    assertEquals(type.getName(), started.intent.getComponent().getClassName());
    assertEquals(requestCode, started.requestCode);
    return Robolectric.buildActivity(type, started.intent).setup().get();
  }

  /** Hands a finished screen's result back to the screen that started it. */
  private static void back(Activity to, Activity from) {
    // A child's result is only final once it has finished.
    assertTrue(from.isFinishing());
    // The child's own intent serves as the request, together with the result code and data it set
    // before finishing.
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  private static View row(ListView list, String title) {
    // Only row 0 is checked: this waits until the list has drawn and its first row carries the
    // title.
    TestServer.idleUntil(() -> list.getChildCount() > 0
        && title.equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString()));
    return list.getChildAt(0);
  }

  private static void longPress(ListView list, int menuButton) {
    // Calls the long-click listener directly on row 0 instead of dispatching touches, then taps a
    // button in the popup menu that opens.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
    PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    menu.getContentView().findViewById(menuButton).performClick();
  }

  /** The grid once it shows `size` cells (on the photo screen, the pictures and the add cell). */
  static RecyclerView grid(Activity photos, int size) {
    RecyclerView grid = photos.findViewById(R.id.image_lists);
    // Waits for the drawn children, then checks that the adapter agrees, so a grid still laying
    // out cannot pass.
    TestServer.idleUntil(() -> grid.getChildCount() == size);
    assertEquals(size, grid.getAdapter().getItemCount());
    return grid;
  }

  private static void name(TJBGCreateAct create, String title) {
    create.findViewById(R.id.tv_name).performClick();
    // The title editor is started for a result with request code 100; tv_name shows the new title
    // once that result comes back.
    EditInputAct input = next(create, EditInputAct.class, 100);
    ((EditText) input.findViewById(R.id.et_input)).setText(title);
    input.findViewById(R.id.right_layer).performClick();
    back(create, input);
    assertEquals(title, ((TextView) create.findViewById(R.id.tv_name)).getText().toString());
  }

  private static void pickToday(TJBGCreateAct create) {
    create.findViewById(R.id.time_layer).performClick();
    ArrayList<View> texts = new ArrayList<>();
    // The date picker is the latest dialog; its confirm button is found by its label, and the
    // first match is tapped, keeping the preset date, which the tests then expect to be today.
    ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(
        texts, create.getString(R.string.confirm_label), View.FIND_VIEWS_WITH_TEXT);
    texts.get(0).performClick();
  }

  /** Leaves the photo screen choosing "upload" and waits until the server has answered. */
  private static void upload(TJBGCreatePhotoAct photos) {
    // Leaving through the top bar with photos present opens a prompt whose negative button, not
    // its positive one, means upload.
    photos.findViewById(R.id.left_layer).performClick();
    MaterialDialog leave = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(photos.getString(R.string.upload), leave.getActionButton(DialogAction.NEGATIVE).getText().toString());
    leave.getActionButton(DialogAction.NEGATIVE).performClick();
    // The screen finishes only after the server has answered, so waiting on isFinishing waits for
    // the upload.
    TestServer.idleUntil(photos::isFinishing);
  }

  @Test public void createListOpenEditAndDeleteAReport() throws Exception {
    String phone = "13910001001";
    TestServer.signIn(phone, "secret1");
    TJBGAct reports = Robolectric.buildActivity(TJBGAct.class).setup().get();
    ListView list = reports.findViewById(R.id.dataShareRl);

    // create: today, a title, two photos from the gallery, upload
    reports.findViewById(R.id.addSharePersonCB).performClick();
    // Both the form and the photo screen are started with request code 111.
    TJBGCreateAct create = next(reports, TJBGCreateAct.class, 111);
    pickToday(create);
    name(create, "2023体检");
    create.findViewById(R.id.right_layer).performClick();
    TJBGCreatePhotoAct added = next(create, TJBGCreatePhotoAct.class, 111);
    // One cell (the add cell) before the first pick, two before the second, and three after: two
    // photos plus the add cell.
    pick(added, grid(added, 1), Color.RED);
    pick(added, grid(added, 2), Color.BLUE);
    grid(added, 3);
    upload(added);
    // Results travel back in reverse order: from the photo screen to the form, then from the form
    // to the list.
    back(create, added);
    back(reports, create);
    View item = row(list, "2023体检");
    String today = DateUtil.getTimeFormat(System.currentTimeMillis(), "yyyy-MM-dd", Locale.CHINA);
    assertEquals(today, ((TextView) item.findViewById(R.id.tv_date)).getText().toString());
    // picture_url is stored as a JSON array string; its second entry is the blue photo, which
    // later steps check.
    JsonArray pictures = new Gson().fromJson(
        server.records(phone, "report").get(0).getAsJsonObject().get("picture_url").getAsString(), JsonArray.class);
    assertEquals(2, pictures.size());
    String blue = pictures.get(1).getAsString();
    assertTrue(blue.startsWith("http"));

    // open: the photos, read-only
    list.performItemClick(item, 0, list.getItemIdAtPosition(0));
    Intent open = shadowOf(reports).getNextStartedActivity();
    TJBGCreatePhotoAct2 viewer = Robolectric.buildActivity(TJBGCreatePhotoAct2.class, open).setup().get();
    // The viewer's grid has exactly the two photos and no add cell; tapping the second opens the
    // full image by URL with deletion switched off.
    grid(viewer, 2).getChildAt(1).findViewById(R.id.iv_item).performClick();
    Intent big = shadowOf(viewer).getNextStartedActivity();
    assertEquals(blue, big.getStringExtra("path"));
    assertFalse(big.getBooleanExtra("isshowDel", true));

    // edit: rename, drop the first photo, upload
    longPress(list, R.id.btn_take_photo);
    // The edit form comes from the long-press menu with the same request code and shows the stored
    // date.
    TJBGCreateAct edit = next(reports, TJBGCreateAct.class, 111);
    assertEquals(today, ((TextView) edit.findViewById(R.id.tv_time)).getText().toString());
    edit.findViewById(R.id.tv_name).performClick();
    EditInputAct input = next(edit, EditInputAct.class, 100);
    // The title editor opens already filled with the stored title.
    assertEquals("2023体检", ((EditText) input.findViewById(R.id.et_input)).getText().toString());
    ((EditText) input.findViewById(R.id.et_input)).setText("2023复查");
    input.findViewById(R.id.right_layer).performClick();
    back(edit, input);
    assertEquals("2023复查", ((TextView) edit.findViewById(R.id.tv_name)).getText().toString());

    edit.findViewById(R.id.right_layer).performClick();
    TJBGCreatePhotoAct photos = next(edit, TJBGCreatePhotoAct.class, 111);
    // Three cells again (two photos and the add cell); tapping the first, red, photo opens the
    // image screen with request code 272.
    grid(photos, 3).getChildAt(0).findViewById(R.id.iv_item).performClick();
    ShowImageActivity shown = next(photos, ShowImageActivity.class, 272);
    shown.findViewById(R.id.right_layer).performClick();
    MaterialDialog sure = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(shown.getString(R.string.del_photo_label), sure.getContentView().getText().toString());
    // Confirming the delete finishes the image screen; its result drops the photo, leaving one
    // photo and the add cell.
    sure.getActionButton(DialogAction.POSITIVE).performClick();
    back(photos, shown);
    grid(photos, 2);

    photos.findViewById(R.id.left_layer).performClick();
    // Cancelling the prompt must leave the screen open, so the tap inside upload finds a fresh
    // prompt.
    ShadowDialog.getLatestDialog().cancel(); // tapped beside the prompt, then back again
    upload(photos);
    back(edit, photos);
    back(reports, edit);
    row(list, "2023复查");
    JsonArray stored = server.records(phone, "report");
    assertEquals(1, stored.size());
    JsonObject report = stored.get(0).getAsJsonObject();
    assertEquals("2023复查", report.get("title").getAsString());
    // Only the blue URL remains, still in JSON string form.
    assertEquals(new Gson().toJson(Collections.singletonList(blue)), report.get("picture_url").getAsString());

    // delete
    longPress(list, R.id.btn_pick_photo);
    // After the delete, the list shows its empty hint once the server has answered.
    TestServer.idleUntil(() -> reports.findViewById(R.id.noDataHintLL).getVisibility() == View.VISIBLE);
    assertEquals("删除成功", DataShareTest.toast());
    assertEquals(0, server.records(phone, "report").size());
  }

  @Test public void aNewReportNeedsDateAndNameAndLeavingThePhotosWithoutUploadSavesNothing() throws Exception {
    String phone = "13910001002";
    TestServer.signIn(phone, "secret1");
    TJBGAct reports = Robolectric.buildActivity(TJBGAct.class).setup().get();
    // A fresh account has no reports, so the empty hint must appear first.
    TestServer.idleUntil(() -> reports.findViewById(R.id.noDataHintLL).getVisibility() == View.VISIBLE);
    reports.findViewById(R.id.addSharePersonCB).performClick();
    TJBGCreateAct create = next(reports, TJBGCreateAct.class, 111);

    create.findViewById(R.id.right_layer).performClick();
    // Going on with neither date nor name is refused with one toast; with a date but no name it is
    // refused with the other.
    assertEquals(create.getString(R.string.tjbg_label_5), DataShareTest.toast());
    pickToday(create);
    String today = DateUtil.getTimeFormat(System.currentTimeMillis(), "yyyy-MM-dd", Locale.CHINA);
    assertEquals(today, ((TextView) create.findViewById(R.id.tv_time)).getText().toString());
    create.findViewById(R.id.right_layer).performClick();
    assertEquals(create.getString(R.string.tjbg_label_6), DataShareTest.toast());

    name(create, "入职体检");
    create.findViewById(R.id.right_layer).performClick();
    TJBGCreatePhotoAct photos = next(create, TJBGCreatePhotoAct.class, 111);
    grid(photos, 1);
    // With no photos, leaving the photo screen asks nothing and finishes at once (back checks
    // this), while the form stays open.
    photos.findViewById(R.id.left_layer).performClick();
    back(create, photos);
    assertFalse(create.isFinishing());
    // Nothing was uploaded, so the server holds no report for this phone.
    assertEquals(0, server.records(phone, "report").size());

    // the back key on a report with photos asks as the top bar does; "exit" sends nothing
    String green = photo(Color.GREEN);
    // A report with one photo is seeded on the server, then the photo screen is opened directly
    // with the extras an edit carries.
    addReport("复查", "2024-01-02", Collections.singletonList(green));
    JsonObject kept = server.records(phone, "report").get(0).getAsJsonObject();
    Intent edit = new Intent(RuntimeEnvironment.getApplication(), TJBGCreatePhotoAct.class)
        .putExtra("title", "复查").putExtra("timestamp", kept.get("timestamp").getAsLong())
        .putExtra("id", kept.get("id").getAsInt()).putExtra("pic", kept.get("picture_url").getAsString());
    TJBGCreatePhotoAct again = Robolectric.buildActivity(TJBGCreatePhotoAct.class, edit).setup().get();
    // onKeyDown returns true for the back key: the screen handles it itself and shows the same
    // prompt as the top bar.
    assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    MaterialDialog leave = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(again.getString(R.string.exit), leave.getActionButton(DialogAction.POSITIVE).getText().toString());
    leave.getActionButton(DialogAction.POSITIVE).performClick();
    assertTrue(again.isFinishing());
    // A short pause gives any request sent on exit time to reach the server before the record is
    // compared.
    Thread.sleep(200);
    // The whole stored record must be unchanged, not just the number of records.
    assertEquals(kept, server.records(phone, "report").get(0));
  }
}

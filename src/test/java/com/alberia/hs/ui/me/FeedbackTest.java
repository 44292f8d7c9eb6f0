/*
 * Drives the feedback and help flows that start from the settings screen under Robolectric, and
 * checks both the screens and what the shared StubServer stored. The first test chains settings,
 * the feedback form and the success screen by building each activity from the intent the previous
 * one started. It borrows ReportsTest's gallery helpers to attach a photo. The other tests check
 * the empty-text refusal, the leave prompt and the help popup.
 */
package com.alberia.hs.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.view.HelpPopWindow;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/**
 * Jobs 34 and 35 (from the settings screen): send feedback, where the success screen follows the
 * server's answer (an image picked in the gallery goes up first); read the help sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  /**
   * Shared across tests, so each test counts feedback records from the size it found at its start
   * rather than from zero.
   */
  private final StubServer server = TestServer.get();

  @Test public void sentFeedbackReachesTheServerBeforeTheSuccessScreen() throws Exception {
    int before = server.feedback().size();
    SettingAct settings = Robolectric.buildActivity(SettingAct.class).setup().get();
    settings.findViewById(R.id.feedback_layer).performClick();
    SendFeedBackAct feedback = Robolectric.buildActivity(SendFeedBackAct.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    ((EditText) feedback.findViewById(R.id.feedback_content_edit)).setText(" The ECG page froze ");
    // The counter shows the trimmed length: "The ECG page froze" is 18 characters, while the
    // surrounding spaces would make 20; 400 is the limit shown.
    assertEquals("18/400", ((TextView) feedback.findViewById(R.id.tv_count)).getText().toString());
    // At first the grid holds only the add cell; after the pick it must reach two cells, the photo
    // and the add cell again.
    ReportsTest.pick(feedback, ReportsTest.grid(feedback, 1), Color.YELLOW);
    ReportsTest.grid(feedback, 2);

    feedback.findViewById(R.id.sentBt).performClick();
    // Nothing starts at the tap, because the success screen waits for the server's reply to the
    // upload and the post.
    assertNull(shadowOf(feedback).peekNextStartedActivity());
    // Runs the looper and network until the form closes itself, which happens once the reply has
    // arrived.
    TestServer.idleUntil(feedback::isFinishing);
    Intent next = shadowOf(feedback).getNextStartedActivity();
    assertEquals(FeedBackSuccessfulActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(before + 1, server.feedback().size());
    JsonObject sent = server.feedback().get(before).getAsJsonObject();
    // The text goes to the server as typed, with its spaces kept, even though the counter ignored
    // them.
    assertEquals(" The ECG page froze ", sent.get("suggest").getAsString());
    // pictureurl holds a JSON array encoded as a string, so it is parsed a second time.
    JsonArray pictures = new Gson().fromJson(sent.get("pictureurl").getAsString(), JsonArray.class);
    assertEquals(1, pictures.size());
    try (InputStream image = new URL(pictures.get(0).getAsString()).openStream()) {
      int pixel = BitmapFactory.decodeStream(image).getPixel(0, 0);
      // JPEG compression shifts colours, so yellow is tested by ranges (high red and green, low
      // blue) rather than by an exact value.
      assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60);
    }

    // The success screen's own sentBt closes it.
    FeedBackSuccessfulActivity done = Robolectric.buildActivity(FeedBackSuccessfulActivity.class, next).setup().get();
    done.findViewById(R.id.sentBt).performClick();
    assertTrue(done.isFinishing());
  }

  @Test public void emptyTextIsRefusedAndLeavingWithTextAsksFirst() {
    int before = server.feedback().size();
    SendFeedBackAct feedback = Robolectric.buildActivity(SendFeedBackAct.class).setup().get();
    feedback.findViewById(R.id.sentBt).performClick();
    // An empty text only raises a toast; the form stays open and nothing reaches the server.
    assertEquals(feedback.getString(R.string.feedback_empty), DataShareTest.toast());
    assertFalse(feedback.isFinishing());
    assertEquals(before, server.feedback().size());

    ((EditText) feedback.findViewById(R.id.feedback_content_edit)).setText("draft");
    feedback.findViewById(R.id.left_layer).performClick();
    // Leaving with a draft opens a MaterialDialog; its negative button keeps the form open.
    MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(feedback.getString(R.string.feed_back_tips), ask.getContentView().getText().toString());
    assertEquals(feedback.getString(R.string.cancel_label), ask.getActionButton(DialogAction.NEGATIVE).getText().toString());
    ask.getActionButton(DialogAction.NEGATIVE).performClick();
    assertFalse(feedback.isFinishing());
    // A second attempt asks again, and this time the positive button closes the form without
    // sending the draft.
    feedback.findViewById(R.id.left_layer).performClick();
    ask = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(feedback.getString(R.string.exit), ask.getActionButton(DialogAction.POSITIVE).getText().toString());
    ask.getActionButton(DialogAction.POSITIVE).performClick();
    assertTrue(feedback.isFinishing());
    assertEquals(before, server.feedback().size());
  }

  @Test public void helpSheetOpensFromSettingsAndCloses() {
    SettingAct settings = Robolectric.buildActivity(SettingAct.class).setup().get();
    settings.findViewById(R.id.help_layer).performClick();
    // The popup comes from the application's shadow, which holds the latest popup shown anywhere
    // in the app.
    PopupWindow help = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(help instanceof HelpPopWindow && help.isShowing());
    ArrayList<View> text = new ArrayList<>();
    // Exactly one view in the sheet must carry this heading text.
    help.getContentView().findViewsWithText(text, "使用帮助", View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, text.size());
    // The sheet's cancel button dismisses the popup.
    help.getContentView().findViewById(R.id.btn_cancel).performClick();
    assertFalse(help.isShowing());
  }
}

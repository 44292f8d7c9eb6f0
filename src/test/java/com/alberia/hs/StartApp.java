/*
 * main picks a free port for hs.server and runs the start test through JUnit, exiting with 0 only
 * on success. The test launches the app's launcher intent, moves Robolectric's clock past the
 * splash, and builds whichever activity the splash started. On MainAct it also opens the me tab.
 * show builds each activity, waits for the server's first answers, and passes the activity and any
 * showing dialog to print. print renders the view to a PNG and lists its visible texts.
 */
package com.alberia.hs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alberia.hs.ui.main.MainAct;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: the stand-in server, then the manifest's launcher (LaunchAct) under Robolectric. It lets
 * the 2-s splash pass and follows to the screen the app opens, writing a PNG of each screen to
 * target/screens/ and printing its class and visible texts. -Dstart.session=true first signs a user in
 * through the server (with a complete profile), so the app opens MainAct.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
  public static void main(String[] args) throws Exception {
    // This runs before any app class loads, so FileDownloadUtil's static BASE_URL, read once from
    // this property, sees the chosen port. Binding port 0 lets the OS pick a free port, and
    // closing the socket releases it.
    if (System.getProperty("hs.server") == null) {
      try (ServerSocket s = new ServerSocket(0)) {
        System.setProperty("hs.server", "http://127.0.0.1:" + s.getLocalPort() + "/");
      }
    }
    System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    System.out.println("stand-in server: " + TestServer.get().baseUrl());
    if (Boolean.getBoolean("start.session")) {
      TestServer.signInWithProfile("13900000001", "secret1");
      System.out.println("signed in: 13900000001 / secret1");
    }
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity screen = show(intent, 1);
    // idleFor advances the main looper's clock by 2 s, which runs the splash's delayed work so it
    // can start the next screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // getNextStartedActivity returns the intent the splash asked for. Robolectric does not run
    // that activity itself, so show builds it from the intent.
    screen = show(shadowOf(screen).getNextStartedActivity(), 2);
    if (screen instanceof MainAct) { // and its other tab
      screen.findViewById(R.id.btn_me).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      print("MainAct, me tab", screen.getWindow().getDecorView(), "3-MainAct-me.png");
    }
  }

  private static Activity show(Intent intent, int n) throws Exception {
    Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
        .asSubclass(Activity.class), intent).setup().get();
    // The deadline is 0.7 s of wall-clock time. TestServer keeps the main thread idling until
    // then, so responses that arrive during the wait are handled before the screen is drawn.
    long settled = System.nanoTime() + 700_000_000L; // the screen's first HTTP answers arrive
    TestServer.idleUntil(() -> System.nanoTime() > settled);
    String name = activity.getClass().getSimpleName();
    print(name, activity.getWindow().getDecorView(), n + "-" + name + ".png");
    // The latest dialog may belong to an earlier screen. The isShowing check keeps dismissed
    // dialogs out.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      print(name + " dialog", dialog.getWindow().getDecorView(), n + "-" + name + "-dialog.png");
    }
    return activity;
  }

  private static void print(String title, View view, String file) throws Exception {
    // The view must already be laid out: a width or height of 0 makes createBitmap throw
    // IllegalArgumentException.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File out = new File("target/screens", file);
    // target/screens is relative to the working directory and is created on first use.
    out.getParentFile().mkdirs();
    try (FileOutputStream os = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    List<String> texts = new ArrayList<>();
    texts(view, texts);
    System.out.println("screen: " + title + " -> " + out.getPath());
    System.out.println("  " + String.join(" | ", texts));
  }

  private static void texts(View v, List<String> out) {
    // A view that is not shown is skipped together with all of its children.
    if (!v.isShown()) return;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      // Text wins over the hint. Newlines become spaces so each view's text stays on the one
      // printed line. A hint is shown in brackets to mark an empty field.
      if (t.getText().length() > 0) out.add(t.getText().toString().replace('\n', ' '));
      else if (t.getHint() != null) out.add("[" + t.getHint() + "]");
    }
    if (v instanceof ViewGroup) {
      // Walks depth-first in child order, so texts come out in layout order.
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
  }
}

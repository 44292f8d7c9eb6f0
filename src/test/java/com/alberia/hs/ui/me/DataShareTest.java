/*
 * Tests data sharing from DataShareAct: a friend account signs in and gets a nickname, then the
 * test user signs in and searches for the friend by phone number in SearchPersonActivity. The
 * first test adds the found user, returns the result to the share list and removes the share
 * through the long-press confirmation dialog. The second covers an unknown number and a search for
 * oneself. Assertions check toasts, list rows and the server's share record.
 */
package com.alberia.hs.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Job 31: share my data with a user found by search, and stop sharing. */
@RunWith(RobolectricTestRunner.class)
public class DataShareTest {
  /**
   * The server the app talks to; shares(from, to) tells whether a share exists between two
   * accounts.
   */
  private final StubServer server = TestServer.get();

  /**
   * Library toasts carry their own layout; the text is read from its toast_message view.
   */
  static String toast() {
    return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.jalroto.amsu_lib_ble2.R.id.toast_message)).getText().toString();
  }

  /** A user named `nickname`, then me signed in. */
  private void friendAndMe(String friend, String nickname, String me) {
    // The friend's session must be active for the nickname update; the last signIn leaves the test
    // user as the session the screens use.
    TestServer.signIn(friend, "secret1");
    TestServer.call(cb -> OkHttpManager.getInstance().putByAsyn(HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX + "user",
        TestServer.params("nickname", nickname), cb));
    TestServer.signIn(me, "secret1");
  }

  private static SearchPersonActivity search(DataShareAct shares, String text) {
    shares.findViewById(R.id.addSharePersonCB).performClick();
    // The search screen must be opened for a result; the same intent builds it, so getIntent later
    // carries the original request.
    ShadowActivity.IntentForResult started = shadowOf(shares).getNextStartedActivityForResult();
    assertEquals(SearchPersonActivity.class.getName(), started.intent.getComponent().getClassName());
    SearchPersonActivity search = Robolectric.buildActivity(SearchPersonActivity.class, started.intent).setup().get();
    typeAndSearch(search, text);
    return search;
  }

  private static void typeAndSearch(SearchPersonActivity search, String text) {
    // Clearing earlier toasts keeps the wait below from being satisfied by an old one.
    ShadowToast.reset();
    ((EditText) search.findViewById(R.id.searchContentEt)).setText(text);
    search.findViewById(R.id.searchStartTv).performClick();
    // A search ends with either a toast (an error) or at least one result row.
    TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null || ((ListView) search.findViewById(R.id.searchPersonRl)).getCount() > 0);
  }

  private static View row(ListView list) {
    // Waits for the ListView to lay out a child; getCount alone does not mean views exist.
    TestServer.idleUntil(() -> list.getChildCount() > 0);
    return list.getChildAt(0);
  }

  @Test public void shareWithAFoundUserThenStop() {
    friendAndMe("13910000002", "Bob", "13910000001");
    DataShareAct shares = Robolectric.buildActivity(DataShareAct.class).setup().get();
    // The empty hint shows once the initial load returns no shares.
    TestServer.idleUntil(() -> shares.findViewById(R.id.noDataHintLL).getVisibility() == View.VISIBLE);

    SearchPersonActivity search = search(shares, "13910000002");
    View found = row(search.findViewById(R.id.searchPersonRl));
    assertEquals("Bob", ((TextView) found.findViewById(R.id.tv_name)).getText().toString());
    found.findViewById(R.id.tv_add).performClick();
    TestServer.idleUntil(search::isFinishing);
    assertEquals("分享成功", toast());
    assertTrue(server.shares("13910000001", "13910000002"));

    // back on the list, which reloads for request 111
    shadowOf(shares).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    ListView list = shares.findViewById(R.id.dataShareRl);
    View person = row(list);
    assertEquals("Bob", ((TextView) person.findViewById(R.id.tv_name)).getText().toString());
    assertEquals(View.VISIBLE, shares.findViewById(R.id.contentLayout).getVisibility());

    // Calls the long-click listener directly with the first row's view, position and id.
    list.getOnItemLongClickListener().onItemLongClick(list, person, 0, list.getItemIdAtPosition(0));
    MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
    // The confirmation text is data_share_txt_18 formatted with the friend's nickname.
    assertEquals(shares.getString(R.string.data_share_txt_18, "Bob"), confirm.getContentView().getText().toString());
    confirm.getActionButton(DialogAction.POSITIVE).performClick();
    TestServer.idleUntil(() -> shares.findViewById(R.id.noDataHintLL).getVisibility() == View.VISIBLE);
    assertEquals("已取消分享", toast());
    assertFalse(server.shares("13910000001", "13910000002"));
  }

  @Test public void sharingWithOneselfOrAnUnknownUserIsRefused() {
    friendAndMe("13910000004", "Carl", "13910000003");
    DataShareAct shares = Robolectric.buildActivity(DataShareAct.class).setup().get();

    // An unregistered number produces the data_share_txt_7 toast and no rows.
    SearchPersonActivity search = search(shares, "13910009999");
    assertEquals(search.getString(R.string.data_share_txt_7), toast());
    assertEquals(0, ((ListView) search.findViewById(R.id.searchPersonRl)).getCount());

    // Searching one's own number does list a row; the refusal only comes on adding it.
    typeAndSearch(search, "13910000003");
    ShadowToast.reset();
    row(search.findViewById(R.id.searchPersonRl)).findViewById(R.id.tv_add).performClick();
    TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals("不能分享给自己", toast());
    assertFalse(search.isFinishing());
    // A refused add leaves the search screen open with no result set.
    assertNull(shadowOf(search).getResultIntent());
  }
}

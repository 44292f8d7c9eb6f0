/*
 * Drives the start, login, registration, WeChat binding, password reset, profile, sign-out and
 * account-deletion flows through real activities under Robolectric, with the shared StubServer
 * answering the HTTP calls. Each screen is built with open(), which records its controller so
 * closeScreens can tear it down after the test. next() and started() follow the Intents a screen
 * fires, idling the main looper until the asynchronous HTTP answer has led to them, and
 * returnResult feeds a finished screen's result back to its caller. Server state persists across
 * tests, so each test here uses its own phone number.
 */
package com.alberia.hs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.TestServer;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.login.AccountLoginAct;
import com.alberia.hs.ui.login.EditInputAct;
import com.alberia.hs.ui.login.EditUserInfoAct;
import com.alberia.hs.ui.login.EditUserOtherInfoAct;
import com.alberia.hs.ui.login.EditUserPhoneAct;
import com.alberia.hs.ui.login.EditUserPwdAct;
import com.alberia.hs.ui.login.LoginMainAct;
import com.alberia.hs.ui.login.RegisterAct;
import com.alberia.hs.ui.login.ResetPwdAct;
import com.alberia.hs.ui.login.SelectAct;
import com.alberia.hs.ui.login.country.CountryActivity;
import com.alberia.hs.ui.main.LaunchAct;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.ui.main.WebViewAct;
import com.alberia.hs.ui.me.AboutAct;
import com.alberia.hs.ui.me.HealthAct;
import com.alberia.hs.ui.me.HealthEditAct;
import com.alberia.hs.ui.me.LogoutMainAct;
import com.alberia.hs.ui.me.LogoutMainAct2;
import com.alberia.hs.ui.me.SettingAct;
import com.alberia.hs.utils.RunSetUtil;
import com.alberia.hs.utils.SmsTimeUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.view.PickerView;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Jobs 1-10: start, account and profile, through the screens as the app joins them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
  /**
   * Set once in startServer. Tests use it to read issued SMS and WeChat codes and the stored user
   * records.
   */
  private static StubServer server;
  private final Context app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<?>> opened = new ArrayList<>();

  @BeforeClass public static void startServer() {
    server = TestServer.get();
  }

  /**
   * Destroyed screens leave EventBus and SMSSDK, so later tests' events reach only their own screens; the SMS
   * countdown's timer thread (60 s, app-wide) is stopped so it doesn't tick into later tests.
   */
  @After public void closeScreens() {
    // Goes through close(), which ignores screens a test has already closed.
    for (ActivityController<?> c : opened) close(c);
    try {
      SmsTimeUtils.setSendEnabled();
    } catch (NullPointerException noCountdownYet) {
      // no screen has started one in this JVM
    }
  }

  @Test public void launchOpensLoginWithoutSessionAndMainWithOne() {
    // With no stored user the splash routes to the login screen. This is the first of four
    // launches, each made after a different local login state.
    Intent next = launch();
    assertEquals(LoginMainAct.class.getName(), next.getComponent().getClassName());

    // job 2: the agreement on first launch; cancel closes the login screen, confirm is remembered
    LoginMainAct login = open(LoginMainAct.class, next);
    // On the first open the agreement dialog shows. Cancel finishes the screen, and the second
    // open below shows the dialog again, so cancel stored nothing.
    Dialog tips = ShadowDialog.getLatestDialog();
    assertTrue(tips.isShowing());
    tips.findViewById(R.id.tv_cancel).performClick();
    assertTrue(login.isFinishing());
    login = open(LoginMainAct.class, next);
    tips = ShadowDialog.getLatestDialog();
    tips.findViewById(R.id.tv_confirm).performClick();
    assertFalse(tips.isShowing());
    // Third open, after confirming. The latest dialog is still the one from the second open, so no
    // new agreement dialog appeared.
    login = open(LoginMainAct.class, next);
    assertSame(tips, ShadowDialog.getLatestDialog());
    login.findViewById(R.id.tv_user).performClick();
    WebViewAct page = next(login, WebViewAct.class);
    assertEquals(app.getString(R.string.me_xieyi_label), text(page, R.id.tv_title));
    // Checks only that the loaded URL contains the agreement page's name, not the full path.
    assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_asset_web)).getLastLoadedUrl().contains("yonghuxieyi"));

    TestServer.signIn("13911000001", "secret1"); // session, profile not filled in yet
    // A session whose profile is still empty routes to EditUserInfoAct, not MainAct.
    assertEquals(EditUserInfoAct.class.getName(), launch().getComponent().getClassName());
    assertTrue(new RunSetUtil().getRunOepn()); // a new account's run settings
    TestServer.signInWithProfile("13911000001", "secret1");
    assertEquals(MainAct.class.getName(), launch().getComponent().getClassName());
    // A user saved with only a WeChat identifier and no phone routes to the phone-binding screen.
    // The identifier goes in the argument where signIn passes the phone.
    UserInfoEntity weChatOnly = new UserInfoEntity();
    weChatOnly.identifier = "oWeChatWithoutPhone";
    UserUtil.saveUser(weChatOnly, weChatOnly.identifier);
    assertEquals(EditUserPhoneAct.class.getName(), launch().getComponent().getClassName());
  }

  @Test public void registerWithTheServersSmsCode() {
    String phone = "13911000003";
    AccountLoginAct account = accountLogin();
    account.findViewById(R.id.right_layer).performClick();
    RegisterAct register = next(account, RegisterAct.class);
    type(register, R.id.et_phone, phone);
    // Asking for a code shows the verify_tips2 toast. From then on the server holds the code for
    // zone 86 and this phone.
    assertEquals(app.getString(R.string.verify_tips2), toastAfter(() -> click(register, R.id.tv_verify)));
    String code = server.smsCode("86", phone);
    type(register, R.id.et_pwd, "secret1");
    // Builds a wrong code by adding one and wrapping to four digits. For example 0417 becomes 0418
    // and 9999 becomes 0000, so it never equals the issued code.
    type(register, R.id.et_verify, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
    assertEquals("验证码错误", toastAfter(() -> click(register, R.id.tv_register)));
    assertFalse(register.isFinishing());
    // The rejected attempt leaves the screen open and creates no server record.
    assertNull(server.user(phone));

    type(register, R.id.et_verify, code);
    // toastAfter is used here only to wait for the answer; its text is not checked.
    toastAfter(() -> click(register, R.id.tv_register));
    assertTrue(register.isFinishing());
    assertEquals("86", server.user(phone).get("zone").getAsString());
    assertNull(UserUtil.getUser()); // no login yet

    // Reopening with the same Intent makes a second attempt. The server refuses a code for a phone
    // that is already registered, so the stored code stays the same.
    RegisterAct again = open(RegisterAct.class, register.getIntent());
    type(again, R.id.et_phone, phone);
    assertEquals("该手机号已注册", toastAfter(() -> click(again, R.id.tv_verify)));
    assertEquals(code, server.smsCode("86", phone)); // no new code
  }

  @Test public void logInWithPhoneAndPassword() {
    String phone = "13911000004";
    TestServer.signInWithProfile(phone, "secret1");
    // Drops the local user and cookies but keeps the server account, so the login screen has to
    // open a new session.
    signOutLocally();
    AccountLoginAct account = accountLogin();
    type(account, R.id.et_phone, phone);
    // A five-character password is rejected with the login_pwd_length toast.
    type(account, R.id.et_pwd, "12345");
    assertEquals(app.getString(R.string.login_pwd_length), toastAfter(() -> click(account, R.id.tv_login)));
    type(account, R.id.et_pwd, "secret2");
    // A wrong password of valid length is rejected with an error text, and no user is stored.
    assertEquals("密码错误", toastAfter(() -> click(account, R.id.tv_login)));
    assertNull(UserUtil.getUser());

    type(account, R.id.et_pwd, "secret1");
    click(account, R.id.tv_login);
    assertEquals(MainAct.class.getName(), started(account).getComponent().getClassName());
    assertTrue(account.isFinishing());
    assertEquals("Ann", UserUtil.getUser().nickname);
    // The one saved cookie is the new session, replacing the one that signOutLocally cleared.
    assertEquals(1, new SharedPrefsCookiePersistor(app).loadAll().size());
  }

  @Test public void logInWithWeChatThenBindAPhoneAndSetAPassword() throws Exception {
    String phone = "13911000005";
    LoginMainAct login = open(LoginMainAct.class, new Intent(app, LoginMainAct.class));
    // No WeChat app is installed under Robolectric, so the button only shows a toast. The flow
    // goes on by delivering the SDK's response Intent directly.
    assertEquals(app.getString(R.string.login_wx_error), toastAfter(() -> click(login, R.id.wx_btn))); // no WeChat app here
    // server.weChatCode issues a code tied to that nickname. Because this identity has no phone
    // yet, the login screen then starts the phone-binding screen.
    answerAsWeChat(server.weChatCode("小微"));
    EditUserPhoneAct bind = next(login, EditUserPhoneAct.class);
    String openid = UserUtil.getUser().identifier;
    assertEquals("小微", UserUtil.getUser().nickname);

    click(bind, R.id.qu_layer);
    CountryActivity countries = next(bind, CountryActivity.class);
    ListView list = countries.findViewById(R.id.list_view);
    // Row 1 of the country list is +852. Clicking it and returning the result sets the zone that
    // the code and the user are stored under.
    assertEquals("+852", text(list.getChildAt(1), R.id.tv_right));
    list.performItemClick(list.getChildAt(1), 1, 1);
    returnResult(bind, countries);
    type(bind, R.id.et_phone, phone);
    assertEquals(app.getString(R.string.verify_tips2), toastAfter(() -> click(bind, R.id.tv_verify)));
    // Reading the code under zone 852 proves that the picked zone reached the code request.
    type(bind, R.id.et_verify, server.smsCode("852", phone));
    click(bind, R.id.tv_register);
    EditUserPwdAct password = next(bind, EditUserPwdAct.class);
    type(password, R.id.et_pwd, "secret1");
    click(password, R.id.tv_register);
    assertEquals(EditUserInfoAct.class.getName(), started(password).getComponent().getClassName());
    JsonObject user = server.user(phone);
    // The server record now joins the WeChat identifier and nickname with the new phone and zone.
    assertEquals(openid, user.get("identifier").getAsString());
    assertEquals("小微", user.get("nickname").getAsString());
    assertEquals("852", user.get("zone").getAsString());
    // A separate phone login with the new password returns 200, so the password set on
    // EditUserPwdAct was stored.
    String loggedIn = TestServer.call(cb -> OkHttpManager.getInstance().getByAsyn(HttpConstants.PHONE_LOGIN_URL,
        TestServer.params("phone", phone, "userpwd", "secret1"), cb));
    assertEquals(200, new JSONObject(loggedIn).getInt("ret"));

    // the bound WeChat identity logs in at once (profile still to fill in)
    close(opened.get(0));
    LoginMainAct again = open(LoginMainAct.class, new Intent(app, LoginMainAct.class));
    answerAsWeChat(server.weChatCode("小微"));
    // Now the identity has a phone, so the app skips binding and goes straight to the profile
    // form.
    assertEquals(EditUserInfoAct.class.getName(), started(again).getComponent().getClassName());
    assertEquals(phone, UserUtil.getUser().phone);
  }

  @Test public void resetAForgottenPassword() {
    String phone = "13911000006";
    TestServer.signIn(phone, "secret1");
    signOutLocally();
    AccountLoginAct account = accountLogin();
    account.findViewById(R.id.tv_forget).performClick();
    ResetPwdAct reset = next(account, ResetPwdAct.class);
    // An unregistered number is refused, and no code is issued for it, as the next assertion
    // checks.
    type(reset, R.id.et_phone, "13911000060");
    assertEquals("号码未注册", toastAfter(() -> click(reset, R.id.tv_verify)));
    assertNull(server.smsCode("86", "13911000060"));

    type(reset, R.id.et_phone, phone);
    toastAfter(() -> click(reset, R.id.tv_verify));
    type(reset, R.id.et_verify, server.smsCode("86", phone));
    type(reset, R.id.et_pwd, "newpwd1");
    click(reset, R.id.tv_register);
    // The reset answer arrives asynchronously. The test waits until the screen finishes before
    // asserting it.
    TestServer.idleUntil(reset::isFinishing);
    assertTrue(reset.isFinishing());

    // Reuses the AccountLoginAct opened earlier. Logging in with the new password, with the
    // profile still empty, leads to EditUserInfoAct.
    type(account, R.id.et_phone, phone);
    type(account, R.id.et_pwd, "newpwd1");
    click(account, R.id.tv_login);
    assertEquals(EditUserInfoAct.class.getName(), started(account).getComponent().getClassName());
  }

  @Test public void completeTheFirstProfile() throws Exception {
    String phone = "13911000007";
    TestServer.signIn(phone, "secret1");
    signOutLocally();
    AccountLoginAct account = accountLogin();
    type(account, R.id.et_phone, phone);
    type(account, R.id.et_pwd, "secret1");
    click(account, R.id.tv_login);
    EditUserInfoAct info = next(account, EditUserInfoAct.class);
    // Submitting with no nickname shows the user_nick_hint toast and starts nothing.
    assertEquals(app.getString(R.string.user_nick_hint), toastAfter(() -> click(info, R.id.tv_login)));

    // avatar: gallery, then the system cropper writes the 480x480 picture where the screen asks
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The avatar click opens a popup window, and its pick button starts the gallery Intent.
    click(info, R.id.iv_head);
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
    Intent gallery = started(info);
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    // Returns a content Uri as the picked image. The screen answers by starting a crop Intent,
    // read on the next line.
    shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    Intent crop = started(info);
    assertEquals(480, crop.getIntExtra("outputX", 0));
    // Nothing handles started Intents under Robolectric, so the test writes a JPEG itself to the
    // output path the crop Intent names. The RESULT_OK below then lets the screen use that file.
    try (OutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
      Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());

    click(info, R.id.nick_layer);
    EditInputAct input = next(info, EditInputAct.class);
    type(input, R.id.et_input, "Ann");
    click(input, R.id.right_layer);
    // Hands the nickname screen's result Intent to the form.
    returnResult(info, input);
    click(info, R.id.sex_layer);
    SelectAct sex = next(info, SelectAct.class);
    ListView choices = sex.findViewById(R.id.list_view);
    assertEquals(app.getString(R.string.female), text(choices.getChildAt(1), R.id.tv_name));
    // Row 1 is female, which the server stores as gender 2, checked below.
    choices.performItemClick(choices.getChildAt(1), 1, 1);
    returnResult(info, sex);
    click(info, R.id.height_layer);
    pick(R.id.lv_data, 75); // 90 + 75 = 165 cm
    click(info, R.id.weight_layer);
    pick(R.id.lv_left, 28); // 30 + 28
    pick(R.id.lv_right, 5); // .5 kg
    click(info, R.id.tv_login);

    EditUserOtherInfoAct other = next(info, EditUserOtherInfoAct.class);
    assertEquals(View.VISIBLE, other.findViewById(R.id.hy_layer).getVisibility()); // asked of women only
    click(other, R.id.tang_item2);
    click(other, R.id.huai_item1);
    // With tang_item2 and huai_item1 clicked, the server ends up with dmType 1 and isGravida 1.
    click(other, R.id.tv_complete);
    assertEquals(MainAct.class.getName(), started(other).getComponent().getClassName());
    JsonObject user = server.user(phone);
    assertEquals("Ann", user.get("nickname").getAsString());
    assertEquals(2, user.get("gender").getAsInt());
    assertEquals(165f, user.get("height").getAsFloat(), 0.01);
    assertEquals(58.5f, user.get("weight").getAsFloat(), 0.01);
    assertEquals(1, user.get("dmType").getAsInt());
    assertEquals(1, user.get("isGravida").getAsInt());
    assertTrue(user.get("headportrait").getAsString().startsWith(server.baseUrl() + "files/")); // uploaded first
    // The locally stored user no longer counts as new once the profile is complete.
    assertFalse(UserUtil.isNewUser());
  }

  @Test public void editTheHealthProfile() {
    String phone = "13911000008";
    // Keeps the birthday the server returned, to compare after the edit, which never opens the
    // birthday picker.
    long birthday = TestServer.signInWithProfile(phone, "secret1").birthday;
    HealthAct health = fromMeTab(R.id.health_item, HealthAct.class);
    assertEquals("Ann", text(health.findViewById(R.id.nick_layer), R.id.tv_right_label));
    click(health, R.id.right_layer);
    HealthEditAct edit = next(health, HealthEditAct.class);
    assertEquals("1990-05-20", text(edit.findViewById(R.id.bir_layer), R.id.tv_right_label)); // as entered, in any zone
    click(edit, R.id.nick_layer);
    EditInputAct input = next(edit, EditInputAct.class);
    type(input, R.id.et_input, "Bea");
    click(input, R.id.right_layer);
    returnResult(edit, input);
    click(edit, R.id.tang_layer);
    // Row 2 of the tang_layer picker gives dmType 2; row 1 of the huai_layer picker below gives
    // isGravida 1.
    pick(R.id.lv_data, 2);
    click(edit, R.id.huai_layer);
    pick(R.id.lv_data, 1);
    click(edit, R.id.weight_layer);
    // Left row 30 and right row 0 give 30 + 30 = 60.0 kg, the same base as in
    // completeTheFirstProfile, where row 28 gave 58.
    pick(R.id.lv_left, 30);
    pick(R.id.lv_right, 0);
    click(edit, R.id.right_layer);
    // Saving waits for the HTTP answer. Only then does the edit screen finish, so its result can
    // go back to HealthAct.
    TestServer.idleUntil(edit::isFinishing);
    returnResult(health, edit);

    assertEquals("Bea", text(health.findViewById(R.id.nick_layer), R.id.tv_right_label));
    // The sex row shows female plus the pregnancy label, because isGravida is 1.
    assertEquals(app.getString(R.string.female) + "(" + app.getString(R.string.user_yunfu_label) + ")",
        text(health.findViewById(R.id.sex_layer), R.id.tv_right_label));
    assertEquals(app.getString(R.string.user_info_label4), text(health.findViewById(R.id.tang_layer), R.id.tv_right_label));
    JsonObject user = server.user(phone);
    assertEquals("Bea", user.get("nickname").getAsString());
    assertEquals(2, user.get("dmType").getAsInt());
    assertEquals(1, user.get("isGravida").getAsInt());
    assertEquals(60f, user.get("weight").getAsFloat(), 0.01);
    assertEquals(birthday, user.get("birthday").getAsLong()); // not re-picked: kept
  }

  @Test public void signOut() {
    TestServer.signInWithProfile("13911000009", "secret1");
    SettingAct setting = fromMeTab(R.id.setting_item, SettingAct.class);
    click(setting, R.id.logout_layer);
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    Intent login = shadowOf(setting).getNextStartedActivity();
    assertEquals(LoginMainAct.class.getName(), login.getComponent().getClassName());
    // The flags must equal NEW_TASK | CLEAR_TASK exactly, so the back stack is cleared.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    assertNull(UserUtil.getUser());
    // Sign-out clears both the stored user and the saved cookies, so the next launch routes to
    // login.
    assertTrue(new SharedPrefsCookiePersistor(app).loadAll().isEmpty());
    assertEquals(LoginMainAct.class.getName(), launch().getComponent().getClassName());
  }

  @Test public void deleteTheAccountWithAnSmsCode() {
    String phone = "13911000010";
    TestServer.signInWithProfile(phone, "secret1");
    SettingAct setting = fromMeTab(R.id.setting_item, SettingAct.class);
    click(setting, R.id.about_layer);
    AboutAct about = next(setting, AboutAct.class);
    assertEquals("v1.0", text(about, R.id.tv_version));
    assertEquals("很抱歉未检测到您下载【" + app.getString(R.string.app_name) + "】的应用市场(应用宝)",
        toastAfter(() -> click(about, R.id.score_item))); // the manifest's channel, tencent, without its store
    PackageInfo store = new PackageInfo();
    store.packageName = "com.tencent.android.qqdownloader";
    // Installing a package under the store's name makes the rating click build a market Intent
    // bound to it instead of showing the toast.
    shadowOf(app.getPackageManager()).installPackage(store);
    click(about, R.id.score_item);
    Intent market = started(about);
    assertEquals("market://details?id=com.alberia.hs", market.getDataString());
    assertEquals(store.packageName, market.getPackage());
    click(about, R.id.logout_item);
    LogoutMainAct2 notice = next(about, LogoutMainAct2.class);
    click(notice, R.id.tv_login);
    LogoutMainAct delete = next(notice, LogoutMainAct.class);
    // The delete screen formats zone and phone into logout_label7.
    assertEquals(String.format(app.getString(R.string.logout_label7), "+86 " + phone), text(delete, R.id.tv_phone));
    assertEquals(app.getString(R.string.verify_tips2), toastAfter(() -> click(delete, R.id.tv_verify)));
    String code = server.smsCode("86", phone);
    // The same wrap-around wrong code as in registration. After the error toast the account is
    // still on the server.
    type(delete, R.id.et_verify, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
    assertEquals("验证码错误", toastAfter(() -> click(delete, R.id.tv_register)));
    assertNotNull(server.user(phone));

    type(delete, R.id.et_verify, code);
    click(delete, R.id.tv_register);
    Intent login = started(delete);
    assertEquals(LoginMainAct.class.getName(), login.getComponent().getClassName());
    // Only CLEAR_TASK is required here, unlike signOut, which compares the whole flag set.
    assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertNull(server.user(phone));
    assertNull(UserUtil.getUser());
    assertTrue(new SharedPrefsCookiePersistor(app).loadAll().isEmpty());
  }

  // ---- the WeChat app, screens, views ----

  /** What the WeChat app sends back after the user grants LoginMainAct's SendAuth.Req: the SDK's intent to WXEntryActivity. */
  private void answerAsWeChat(String code) {
    // Builds the SendAuth response with ERR_OK and the server-issued code. toBundle below turns
    // its fields into extras.
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    resp.code = code;
    resp.state = "wechat_sdk_微信登录";
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
    // Adds the SDK's token, version, sender package and check-sum extras next to the response
    // bundle, naming com.tencent.mm as the sender.
    Intent intent = new Intent().setClassName(app, "com.alberia.hs.wxapi.WXEntryActivity").putExtras(bundle)
        .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        .putExtra(ConstantsAPI.SDK_VERSION, sdk)
        .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
        .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(null, sdk, "com.tencent.mm"));
    // Opening WXEntryActivity through open() runs the app's response handling and records the
    // screen for teardown.
    open(com.alberia.hs.wxapi.WXEntryActivity.class, intent);
  }

  /** LaunchAct as the launcher starts it; the screen it opens after the 2-s splash. */
  private Intent launch() {
    // Uses the package manager's launcher Intent, as a real launch would.
    LaunchAct splash = open(LaunchAct.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    // Moves the main looper clock on by 2 s so the splash's delayed navigation runs. Without it
    // the splash never finishes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(splash.isFinishing());
    return shadowOf(splash).getNextStartedActivity();
  }

  private AccountLoginAct accountLogin() {
    LoginMainAct login = open(LoginMainAct.class, new Intent(app, LoginMainAct.class));
    click(login, R.id.account_btn);
    return next(login, AccountLoginAct.class);
  }

  private <T extends Activity> T fromMeTab(int item, Class<T> cls) {
    MainAct main = open(MainAct.class, new Intent(app, MainAct.class));
    while (shadowOf(main).getNextStartedActivity() != null) ; // its permission request (MainActJobsTest's part)
    click(main, R.id.btn_me);
    // Idles after the tab switch so its posted work runs before item is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    click(main, item);
    return next(main, cls);
  }

  private void signOutLocally() {
    // Clears the locally stored user and the saved cookies but leaves the server account, so the
    // same phone can log in again.
    UserUtil.loginOut();
    new SharedPrefsCookiePersistor(app).clear();
  }

  private <T extends Activity> T open(Class<T> cls, Intent intent) {
    // setup() drives the activity through create, start and resume. The controller is kept for
    // teardown.
    ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
    opened.add(c);
    return c.get();
  }

  private static void close(ActivityController<?> c) {
    try {
      // A second pass over an activity already destroyed throws. That exception is swallowed, so
      // closing twice does not fail the test.
      c.pause().stop().destroy();
    } catch (RuntimeException alreadyGone) {
      // finished and destroyed before
    }
  }

  /** The screen `from` starts next (after its HTTP answers), opened with the Intent it sent. */
  private <T extends Activity> T next(Activity from, Class<T> cls) {
    // Fails if the next Intent names a different screen class, before anything is opened.
    Intent intent = started(from);
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return open(cls, intent);
  }

  private static Intent started(Activity from) {
    // peek waits without taking the Intent; get then takes it, so the next call sees the following
    // one. idleUntil runs up to 1000 rounds of 10 ms, about 10 s.
    TestServer.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).getNextStartedActivity();
    // On timeout the message carries the latest toast, which shows what the screen reported
    // instead.
    assertNotNull("nothing started; last toast: " + toast(), intent);
    return intent;
  }

  private static void returnResult(Activity caller, Activity finished) {
    assertTrue(finished.isFinishing());
    // Passes the finished screen's own Intent as the request, together with its result code and
    // data.
    shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
  }

  /** Turns a picker of the bottom dialog to the row and confirms (the weight dialog: both pickers, then confirm). */
  private static void pick(int picker, int row) {
    // Takes the latest dialog, so call this right after the click that opened the picker.
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((PickerView) dialog.findViewById(picker)).setSelected(row);
    // Picking lv_left only turns the left picker, so the weight dialog needs lv_left first and
    // then lv_right, which confirms.
    if (picker != R.id.lv_left) dialog.findViewById(R.id.tv_confirm).performClick();
  }

  private static String toastAfter(Runnable action) {
    // Waits until a different Toast object is the latest. If the action shows none, idleUntil
    // gives up after about 10 s and the old toast's text is returned.
    Toast before = ShadowToast.getLatestToast();
    action.run();
    TestServer.idleUntil(() -> ShadowToast.getLatestToast() != before);
    return toast();
  }

  private static String toast() {
    Toast t = ShadowToast.getLatestToast();
    // Reads the text at toast_message in the toast's view, or returns null if no toast has been
    // shown yet.
    return t == null ? null : text(t.getView(), R.id.toast_message);
  }

  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  private static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }
}

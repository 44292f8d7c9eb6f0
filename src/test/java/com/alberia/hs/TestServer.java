package com.alberia.hs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.utils.UserUtil;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import okhttp3.Call;
import org.json.JSONException;
import org.json.JSONObject;
import stubserver.StubServer;

/**
 * The stand-in server that all tests share, on the port the build reserved: surefire sets hs.server to
 * it, so HttpConstants points every URL there whichever class loads first.
 */
public final class TestServer {
  private static StubServer server;

  public static synchronized StubServer get() {
    if (server == null) server = StubServer.start(URI.create(System.getProperty("hs.server")).getPort());
    return server;
  }

  /**
   * Registers the phone on the server with the SMS code it issued (if new), logs in through the app's
   * OkHttpManager, so the session cookie lands in the app's cookie jar, and stores the user as the
   * login screen does. Returns the stored user.
   */
  public static UserInfoEntity signIn(String phone, String password) {
    get();
    String base = HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX;
    call(cb -> OkHttpManager.getInstance().postByAsyn(base.replace("HongShan/", "sms/code"), params("zone", "86", "phone", phone), cb));
    call(cb -> OkHttpManager.getInstance().postByAsyn(base + "user/phone", params("zone", "86", "phone", phone,
        "userpwd", password, "code", server.smsCode("86", phone), "mobtype", 2), cb));
    String login = call(cb -> OkHttpManager.getInstance().getByAsyn(base + "user/login", params("phone", phone, "userpwd", password), cb));
    try {
      UserInfoEntity user = new Gson().fromJson(new JSONObject(login).getJSONObject("errDesc").toString(), UserInfoEntity.class);
      UserUtil.saveUser(user, phone);
      return user;
    } catch (JSONException e) {
      throw new AssertionError(login, e);
    }
  }

  /**
   * signIn, then fills in the profile on the server (nickname Ann, female, 165 cm, 58.5 kg, born 1990-05-20)
   * and stores the user the server returns, so the app counts the user as an existing one (LaunchAct opens MainAct).
   */
  public static UserInfoEntity signInWithProfile(String phone, String password) {
    signIn(phone, password);
    String edited = call(cb -> OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL, params("nickname", "Ann",
        "gender", 2, "height", 165, "weight", 58.5, "birthday", "1990-05-20"), cb));
    try {
      UserInfoEntity user = new Gson().fromJson(new JSONObject(edited).getJSONObject("errDesc").toString(), UserInfoEntity.class);
      UserUtil.saveUser(user, phone);
      return user;
    } catch (JSONException e) {
      throw new AssertionError(edited, e);
    }
  }

  /** Runs one request of the app's OkHttpManager and returns the body its callback got. */
  public static String call(Consumer<OkHttpManager.OkHttpCallback> request) {
    String[] body = {null};
    request.accept(new OkHttpManager.OkHttpCallback() {
      @Override public void onSuccess(Call call, String responseBody) {
        body[0] = responseBody;
      }

      @Override public void onFailure(IOException e) {
        body[0] = "failed: " + e;
      }
    });
    idleUntil(() -> body[0] != null);
    return body[0];
  }

  public static Map<String, Object> params(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  /** Lets the main looper run until the condition holds (HTTP answers arrive on other threads). */
  public static void idleUntil(BooleanSupplier condition) {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private TestServer() {}
}

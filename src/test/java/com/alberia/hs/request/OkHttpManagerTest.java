package com.alberia.hs.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import okhttp3.Call;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.alberia.hs.TestServer;
import stubserver.StubServer;

/** Requests reach the server as the app sends them, and the login session persists (LaunchAct's check). */
@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {
  private static StubServer server;

  @BeforeClass public static void startServer() {
    server = TestServer.get();
  }

  /** Runs the request and returns the body handed to the callback on the main thread. */
  private static String await(Consumer<OkHttpManager.OkHttpCallback> request) throws InterruptedException {
    String[] result = {null};
    request.accept(new OkHttpManager.OkHttpCallback() {
      @Override public void onSuccess(Call call, String body) {
        result[0] = body;
      }

      @Override public void onFailure(IOException e) {
        result[0] = "failed: " + e;
      }
    });
    for (int i = 0; result[0] == null && i < 1000; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return result[0];
  }

  private static Map<String, Object> params(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  @Test public void formAndQueryReachTheServerAndTheSessionPersists() throws Exception {
    OkHttpManager http = OkHttpManager.getInstance();
    String base = HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX;
    String phone = "13812345678";
    await(cb -> http.postByAsyn(server.baseUrl() + "sms/code", params("zone", "86", "phone", phone), cb));
    String code = server.smsCode("86", phone);
    assertNotNull(code);
    assertEquals(200, new JSONObject(await(cb -> http.postByAsyn(base + "user/phone",
        params("zone", "86", "phone", phone, "userpwd", "secret1", "code", code), cb))).getInt("ret"));

    JSONObject login = new JSONObject(await(cb -> http.getByAsyn(base + "user/login",
        params("phone", phone, "userpwd", "secret1"), cb)));
    assertEquals(phone, login.getJSONObject("errDesc").getString("phone"));
    assertEquals(1, new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).loadAll().size());

    assertEquals(200, new JSONObject(await(cb -> http.putByAsyn(base + "user", params("nickname", "Ann"), cb))).getInt("ret"));
    assertEquals("Ann", server.user(phone).get("nickname").getAsString());
  }
}

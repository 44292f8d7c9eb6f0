package com.alberia.hs.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alberia.hs.TestServer;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** Requests reach the server as the app sends them, and the login session persists (LaunchAct's check). */
@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {
  private static StubServer server;

  @BeforeClass public static void startServer() {
    server = TestServer.get();
  }

  @Test public void formAndQueryReachTheServerAndTheSessionPersists() throws Exception {
    OkHttpManager http = OkHttpManager.getInstance();
    String base = HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX;
    String phone = "13812345678";
    TestServer.call(cb -> http.postByAsyn(server.baseUrl() + "sms/code", TestServer.params("zone", "86", "phone", phone), cb));
    String code = server.smsCode("86", phone);
    assertNotNull(code);
    assertEquals(200, new JSONObject(TestServer.call(cb -> http.postByAsyn(base + "user/phone",
        TestServer.params("zone", "86", "phone", phone, "userpwd", "secret1", "code", code), cb))).getInt("ret"));

    JSONObject login = new JSONObject(TestServer.call(cb -> http.getByAsyn(base + "user/login",
        TestServer.params("phone", phone, "userpwd", "secret1"), cb)));
    assertEquals(phone, login.getJSONObject("errDesc").getString("phone"));
    assertEquals(1, new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).loadAll().size());

    assertEquals(200, new JSONObject(TestServer.call(cb -> http.putByAsyn(base + "user", TestServer.params("nickname", "Ann"), cb))).getInt("ret"));
    assertEquals("Ann", server.user(phone).get("nickname").getAsString());
  }
}

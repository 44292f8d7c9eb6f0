/*
 * Checks OkHttpManager against the shared StubServer that TestServer starts. One test sends the
 * SMS-code, register, login and edit requests in order and checks the session cookie saved by the
 * persistent cookie jar. The other checks that a failed download leaves an existing file
 * unchanged. The @BeforeClass hook makes sure the server is running before any request goes out.
 */
package com.alberia.hs.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alberia.hs.TestServer;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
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
    // TestServer.get() starts the server once per JVM and hands the same instance to every test
    // class, so users and codes registered by other classes stay on it.
    server = TestServer.get();
  }

  @Test public void formAndQueryReachTheServerAndTheSessionPersists() throws Exception {
    OkHttpManager http = OkHttpManager.getInstance();
    String base = HttpConstants.BASE_USER_URL + HttpConstants.BASE_PREFIX;
    String phone = "13812345678";
    // The code request goes straight to server.baseUrl(). The server records the code it issues,
    // so the next line can read it back without any text message.
    TestServer.call(cb -> http.postByAsyn(server.baseUrl() + "sms/code", TestServer.params("zone", "86", "phone", phone), cb));
    String code = server.smsCode("86", phone);
    assertNotNull(code);
    // Registration has to follow the code request, because the server checks the code against the
    // one it issued for this zone and phone. A ret of 200 marks success.
    assertEquals(200, new JSONObject(TestServer.call(cb -> http.postByAsyn(base + "user/phone",
        TestServer.params("zone", "86", "phone", phone, "userpwd", "secret1", "code", code), cb))).getInt("ret"));

    JSONObject login = new JSONObject(TestServer.call(cb -> http.getByAsyn(base + "user/login",
        TestServer.params("phone", phone, "userpwd", "secret1"), cb)));
    assertEquals(phone, login.getJSONObject("errDesc").getString("phone"));
    // Exactly one cookie is saved after login. The PUT below goes through the same OkHttpManager
    // and its cookie jar.
    assertEquals(1, new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).loadAll().size());

    // Sends only a nickname, then reads the server's stored record to prove the form value
    // arrived.
    assertEquals(200, new JSONObject(TestServer.call(cb -> http.putByAsyn(base + "user", TestServer.params("nickname", "Ann"), cb))).getInt("ret"));
    assertEquals("Ann", server.user(phone).get("nickname").getAsString());
  }

  /** A replay file already downloaded stays whole when a later download of it gets an error status. */
  @Test public void aFailedDownloadKeepsTheCopyAlreadyThere() throws Exception {
    File dir = RuntimeEnvironment.getApplication().getCacheDir();
    File copy = new File(dir, "replay.ecg");
    // Fills the target file with three known bytes, so the final check can tell whether the
    // download overwrote or truncated it.
    Files.write(copy.toPath(), new byte[] {1, 2, 3});
    CompletableFuture<Exception> failed = new CompletableFuture<>();
    // The server has no files/missing.ecg, so it answers with an error status. The listener
    // completes the future with the exception on failure and with null on success, so
    // assertNotNull fails if success was reported.
    OkHttpManager.getInstance().download(server.baseUrl() + "files/missing.ecg", dir.getPath(), "replay.ecg",
        new OkHttpManager.OnDownloadListener() {
          @Override public void onDownloadSuccess(File file) {
            failed.complete(null);
          }

          @Override public void onDownloading(int progress) {
          }

          @Override public void onDownloadFailed(Exception e) {
            failed.complete(e);
          }
        });
    // Blocks on the future for up to 10 s instead of idling the main looper. If no callback comes,
    // get throws TimeoutException and the test fails.
    assertNotNull(failed.get(10, TimeUnit.SECONDS));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
  }
}

// Stand-in for the Mob SMS verification SDK (cn.smssdk), not served here. getVerificationCode asks the app's
// stand-in server (system property hs.server, route POST /sms/code) to issue a code for zone + phone; the server
// prints it as the "SMS" and checks it itself when the app sends it on.
package cn.smssdk;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Reports EVENT_GET_VERIFICATION_CODE on a worker thread: RESULT_COMPLETE with data false (a code was sent,
     * no smart verification), or RESULT_ERROR with data a String: JSON {"detail": the server's message}, or the
     * network error's text.
     */
    public static void getVerificationCode(String templateCode, final String zone, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                Object data;
                try {
                    Request request = new Request.Builder().url(System.getProperty("hs.server") + "sms/code")
                            .post(new FormBody.Builder().add("zone", zone).add("phone", phone).build()).build();
                    JSONObject reply = new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
                    result = reply.optInt("ret") == 200 ? RESULT_COMPLETE : RESULT_ERROR;
                    data = result == RESULT_COMPLETE ? (Object) false
                            : new JSONObject().put("detail", reply.optString("errDesc")).toString();
                } catch (Exception e) {
                    result = RESULT_ERROR;
                    data = e.toString();
                }
                for (EventHandler handler : handlers) {
                    handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
                }
            }
        }).start();
    }
}

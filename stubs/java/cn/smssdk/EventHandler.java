// Stand-in for the Mob SMS verification SDK (cn.smssdk), not served here: the callback the app subclasses.
package cn.smssdk;

public class EventHandler {
    /** Called off the main thread, as the SDK does; callers re-post to the main looper. */
    public void afterEvent(int event, int result, Object data) {
    }
}

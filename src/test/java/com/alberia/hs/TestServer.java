package com.alberia.hs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.URI;
import java.util.function.BooleanSupplier;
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

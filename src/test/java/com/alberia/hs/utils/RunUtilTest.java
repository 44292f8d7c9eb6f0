/*
 * Checks the RunUtil singleton's heart-rate recovery verdict against synthetic falling curves, and
 * its pace text conversions both ways.
 */
package com.alberia.hs.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The run report's heart-rate recovery verdict (job 26) and its split-time labels. */
@RunWith(RobolectricTestRunner.class)
public class RunUtilTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Builds size samples that fall linearly from first over indices 0 to 29 with integer division,
   * then sit at first − drop; falling(150, 30, 31) gives 150, 149, …, 121, 120.
   */
  private static ArrayList<Integer> falling(int first, int drop, int size) {
    ArrayList<Integer> list = new ArrayList<>();
    for (int i = 0; i < size; i++) list.add(i < 30 || size <= 30 ? first - drop * Math.min(i, 30) / 30 : first - drop);
    return list;
  }

  @Test public void heartRateRecoveryBands() {
    // Ten samples give an empty verdict, while 31 samples pick a text by drop: 10 gives
    // hrv_value_1, 30 gives hrv_value_3, 70 gives hrv_value_2.
    assertEquals("", RunUtil.INSTANCE.calculateHeartRateRecovery(context, falling(150, 30, 10)));
    assertEquals(context.getString(com.alberia.hs.R.string.hrv_value_3),
        RunUtil.INSTANCE.calculateHeartRateRecovery(context, falling(150, 30, 31)));
    assertEquals(context.getString(com.alberia.hs.R.string.hrv_value_1),
        RunUtil.INSTANCE.calculateHeartRateRecovery(context, falling(150, 10, 31)));
    assertEquals(context.getString(com.alberia.hs.R.string.hrv_value_2),
        RunUtil.INSTANCE.calculateHeartRateRecovery(context, falling(150, 70, 31)));
  }

  @Test public void splitTimeRoundTrips() {
    // 6'40'' is 6 × 60 + 40 = 400 seconds, and getSplitTime2 formats 400 back to the same text.
    assertEquals(400, RunUtil.INSTANCE.getSplitTime("6'40''"));
    assertEquals("6'40''", RunUtil.INSTANCE.getSplitTime2(400));
  }
}

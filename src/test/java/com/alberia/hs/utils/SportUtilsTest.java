/*
 * Checks the pace statistics and the duration formatting of the static SportUtils helpers.
 */
package com.alberia.hs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** The run report's pace summary and duration text. */
public class SportUtilsTest {

  @Test public void paceMaxMinAverageSkipZeros() {
    // The result reads max, min, average; the zero is skipped, so the average is 1200 / 3 = 400,
    // not 300.
    assertArrayEquals(new int[] {440, 360, 400},
        SportUtils.setPaceMaxMinAverage(new ArrayList<>(Arrays.asList(400, 0, 360, 440))));
  }

  @Test public void durationAsHoursMinutesSeconds() {
    assertEquals("00:00:00", SportUtils.sportTime(0));
    assertEquals("00:00:59", SportUtils.sportTime(59));
    // 3725 s is 1 h 2 min 5 s, and 100 hours caps at 99:59:59.
    assertEquals("01:02:05", SportUtils.sportTime(3725));
    assertEquals("99:59:59", SportUtils.sportTime(100 * 3600));
  }
}

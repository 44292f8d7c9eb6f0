/*
 * Checks that HealthUtils turns level numbers into string resources, and that averages come from
 * the in-memory MPApp.avgEntity before the saved cache. The glucose texts depend on the diabetes
 * type of the user saved through UserUtil, so the default text is asserted before any user is
 * saved.
 */
package com.alberia.hs.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.UserInfoEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The verdict texts of the health pages (jobs on blood pressure, glucose, lipids) and the cached averages. */
@RunWith(RobolectricTestRunner.class)
public class HealthUtilsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test public void pressureAndLipidTextsFollowTheLevel() {
    // Level n picks ya_health_(n+1) for 0 to 5, and a level past that gives an empty string;
    // lipids behave the same way.
    assertEquals(context.getString(R.string.ya_health_1), HealthUtils.getXueYaHealth(context, 0));
    assertEquals(context.getString(R.string.ya_health_4), HealthUtils.getXueYaHealth(context, 3));
    assertEquals(context.getString(R.string.ya_health_6), HealthUtils.getXueYaHealth(context, 5));
    assertEquals("", HealthUtils.getXueYaHealth(context, 6));
    assertEquals(context.getString(R.string.xz_health_2), HealthUtils.getXueZhiHealth(context, 1));
    assertEquals("", HealthUtils.getXueZhiHealth(context, 4));
  }

  @Test public void glucoseTextsFollowTheDiabetesType() {
    assertEquals(context.getString(R.string.tang_health_2), HealthUtils.getXueTangHealth(context, 1));
    UserInfoEntity user = new UserInfoEntity();
    user.dmType = Constants.DM_TYPE_2;
    UserUtil.saveUser(user, "13800000001");
    // Once a type-2 user is saved, the same levels pick the tang_health_22 and tang_health_44
    // texts.
    assertEquals(context.getString(R.string.tang_health_22), HealthUtils.getXueTangHealth(context, 1));
    assertEquals(context.getString(R.string.tang_health_44), HealthUtils.getXueTangHealth(context, 3));
  }

  @Test public void averagesComeFromMemoryElseTheSavedCache() {
    // MPApp.avgEntity is static, so it is cleared to start with neither memory nor cache.
    MPApp.avgEntity = null;
    assertEquals(0f, HealthUtils.getNSAvg(), 0f);
    HealthAvgEntity avg = new HealthAvgEntity();
    avg.uricAcidValue = 360f;
    avg.cholesterolTotal = 5.2f;
    HealthUtils.saveAvgCache(avg);
    avg.uricAcidValue = 400f;
    // The change made after saving shows through, so memory holds the saved object itself.
    assertEquals(400f, HealthUtils.getNSAvg(), 0f);
    MPApp.avgEntity = null;
    // With memory cleared, the cache still gives 360, the value at save time.
    assertEquals(360f, HealthUtils.getNSAvg(), 0f);
    assertEquals(5.2f, HealthUtils.getXTAvg(), 0f);
  }
}

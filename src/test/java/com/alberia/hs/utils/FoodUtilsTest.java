/*
 * Pins down the diet figures by feeding fixed inputs to the static FoodUtils helpers and checking
 * exact results. The daily-need test depends on UserUtil state, so its first assertion must run
 * before a user is saved.
 */
package com.alberia.hs.utils;

import static org.junit.Assert.assertEquals;

import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.CalQuestionEntity;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.entity.UserInfoEntity;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The diet log's calorie rules: meal levels, daily need, the weight-loss target and list sums. */
@RunWith(RobolectricTestRunner.class)
public class FoodUtilsTest {

  /**
   * These edges pin three bands: below 220 gives 0, 220 through 450 gives 1, and above 450 gives
   * 2.
   */
  @Test public void mealLevelBands() {
    assertEquals(0, FoodUtils.getHealthLevel(219, 100));
    assertEquals(1, FoodUtils.getHealthLevel(220, 100));
    assertEquals(1, FoodUtils.getHealthLevel(300, 80));
    assertEquals(1, FoodUtils.getHealthLevel(450, 100));
    assertEquals(2, FoodUtils.getHealthLevel(451, 100));
  }

  @Test public void dailyNeedFromTheSavedUser() {
    // With no saved user yet, the fallback figure 1795 comes back; the saved profile below changes
    // it to 1576.
    assertEquals(1795, FoodUtils.getOneDayCal());
    UserInfoEntity user = new UserInfoEntity();
    user.gender = Constants.USER_SEX_FEMALE;
    user.weight = 55;
    user.height = 160;
    Calendar birthday = Calendar.getInstance();
    birthday.add(Calendar.YEAR, -30);
    user.birthday = birthday.getTimeInMillis();
    UserUtil.saveUser(user, "13800000002");
    assertEquals(1576, FoodUtils.getOneDayCal());
  }

  @Test public void weightLossTargetSubtractsTheWeeklyDeficit() {
    FoodUtils.saveQuestionEntity(1.2f, 70f, 65f, 0.5f);
    CalQuestionEntity target = FoodUtils.getQuestionEntity();
    // 10 equals (70 − 65) / 0.5.
    assertEquals(10, target.week);
    assertEquals(1326, target.recommendCal);
  }

  @Test public void listTotalAddsTheCalories() {
    FoodEntity rice = new FoodEntity("rice", "bowl", "100", 0, "116", "25.9", "0.3", "2.6", 0);
    FoodEntity egg = new FoodEntity("egg", "piece", "50", 0, "72.0", "0.4", "4.8", "6.3", 0);
    // 188 is 116 + 72.0, the fifth constructor argument of each food, and a null list counts as 0.
    assertEquals(188, FoodUtils.getListTotalCal(Arrays.asList(rice, egg)));
    assertEquals(0, FoodUtils.getListTotalCal(null));
  }
}

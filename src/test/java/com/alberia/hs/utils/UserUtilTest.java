/*
 * Follows the stored user through save, read and logout with UserUtil, starting from an empty
 * store where getUser is null and isNewUser is true.
 */
package com.alberia.hs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alberia.hs.entity.UserInfoEntity;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logged-in user kept on the phone (login, profile, logout). */
@RunWith(RobolectricTestRunner.class)
public class UserUtilTest {

  @Test public void savedUserIsTheCurrentOneUntilLogout() {
    assertNull(UserUtil.getUser());
    assertTrue(UserUtil.isNewUser());
    UserInfoEntity user = new UserInfoEntity();
    user.phone = "13800000003";
    user.gender = 2;
    user.height = 170;
    Calendar birthday = Calendar.getInstance();
    birthday.add(Calendar.YEAR, -30);
    user.birthday = birthday.getTimeInMillis();
    UserUtil.saveUser(user, "13800000003");

    UserInfoEntity saved = UserUtil.getUser();
    assertEquals("13800000003", saved.phone);
    // age is derived on save from a birthday exactly 30 years back.
    assertEquals(30, saved.age);
    assertEquals(2, UserUtil.getSex());
    assertFalse(UserUtil.isNewUser());

    UserUtil.loginOut();
    assertNull(UserUtil.getUser());
    // After logout getSex falls back to 1, where the saved user gave 2.
    assertEquals(1, UserUtil.getSex());
  }
}

/*
 * Keeps the logged-in user's profile in SharedPreferencesUtil. The login name is stored under
 * Constants.USER_LOGIN_NAME and serves as the key for the profile object. An unsaved edit draft is
 * stored as Gson JSON under the name plus EDIT_KEY. Every read first resolves the current name, so
 * after loginOut blanks it, getUser, getUserPhone and getUseZone find no profile. saveUser(user,
 * name) must run before the one-argument overload has a name to write under.
 */
package com.alberia.hs.utils;

import android.text.TextUtils;

import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserUtil {

    public static final String EDIT_KEY = "_edit_save";

    public static void saveEdit(UserInfoEntity userInfoEntity){
        if (userInfoEntity != null){

            String string = new Gson().toJson(userInfoEntity);
            // The draft key is per user, e.g. a login name N gives the key N_edit_save.
            String key = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME) + EDIT_KEY;
            SharedPreferencesUtil.putStringValueFromSP(key, string);
        }
    }

    public static UserInfoEntity getEdit(){
        String string = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME) + EDIT_KEY;
        String jsonStr = SharedPreferencesUtil.getStringValueFromSP(string);
        // Returns null when no draft is stored for the current name.
        if (!TextUtils.isEmpty(jsonStr)){
            return (UserInfoEntity) new Gson().fromJson(jsonStr, new TypeToken<UserInfoEntity>() {
            }.getType());
        }
        return null;
    }

    public static void saveUser(UserInfoEntity user, String name) {
        // Passes birthday to setAge on every save, before the object is written.
        if (user != null) {
            user.setAge(user.birthday);
        }
        // Writes the login name first, so that later reads by getUser resolve to this profile.
        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_LOGIN_NAME, name);
        SharedPreferencesUtil.putObjectToSP(name, user);

    }

    public static  String getUserPhone() {
        UserInfoEntity user = getUser();
        if (user == null) {
            return "";
        }
        return user.phone;
    }

    public static  String getUseZone() {
        UserInfoEntity user = getUser();
        if (user == null) {
            return "";
        }
        return user.zone;
    }

    public static void saveUser(UserInfoEntity user) {
        if (user != null) {
            user.setAge(user.birthday);
        }
        SharedPreferencesUtil.putObjectToSP(SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME), user);
    }

    public static  UserInfoEntity getUser() {
        String name = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
        // An empty name means logged out or never logged in.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return (UserInfoEntity) SharedPreferencesUtil.getObjectFromSP(name, UserInfoEntity.class);
    }

    public static int getHuaiYun() {
        // Reads without the empty-name check and falls back to Constants.MEIHUAIYUN_TYPE when no
        // profile is found.
        UserInfoEntity userInfo = (UserInfoEntity) SharedPreferencesUtil.getObjectFromSP(SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME), UserInfoEntity.class);
        if (userInfo != null) {
            return userInfo.isGravida;
        }
        return Constants.MEIHUAIYUN_TYPE;
    }

    public static int getSex() {
        // Falls back to 1 when no profile is found.
        UserInfoEntity userInfo = (UserInfoEntity) SharedPreferencesUtil.getObjectFromSP(SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME), UserInfoEntity.class);
        if (userInfo != null) {
            return userInfo.gender;
        }
        return 1;
    }

    public static void loginOut() {
        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_LOGIN_NAME, "");
    }

    public static boolean isNewUser() {
        UserInfoEntity user = getUser();
        // A missing profile, or one whose height or birthday is still 0, counts as new.
        return user == null || user.height == 0 || user.birthday == 0;
    }

    public static String formatBirthday(long birthday) {
        try {
            String tm;
            // birthday is epoch milliseconds, and a formatting error returns an empty string.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            tm = df.format(birthday);
            return tm;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}

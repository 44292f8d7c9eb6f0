/*
 * Lets the user edit their profile on one screen and save it to the server: nickname, sex, height,
 * weight, birthday, diabetes type, pregnancy status and avatar. The profile is loaded from
 * UserUtil into the shared user field. Picker dialogs and the results of other activities change
 * that field in place and copy each value into the matching row's right-hand text. Choosing an
 * avatar runs a permission check, then the camera or the gallery, then the system cropper, and
 * leaves the cropped file's path in mUpLoadPicture. Saving first uploads a new avatar, if there is
 * one, and then sends the profile; on success it stores the user locally and finishes with result
 * code 1.
 */
package com.alberia.hs.ui.me;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.SelectEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.login.EditInputAct;
import com.alberia.hs.ui.login.SelectAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.ImageUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.BottomSelectDialog;
import com.alberia.hs.view.CircleImageView;
import com.alberia.hs.view.CommonItemView;
import com.alberia.hs.view.DoubleSelectDialog;
import com.alberia.hs.view.SelectPicPopupWindow;
import com.alberia.hs.view.datepicker.DatePicker;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Every editable row uses this activity as its click listener, and onClick dispatches on the view
 * id. Request codes 100 and 110 come back from the editing activities, and the three image codes
 * come back from the camera, gallery and cropper; all of them arrive in onActivityResult.
 */
public class HealthEditAct extends BaseAct implements View.OnClickListener {
    private final String TAG = "HealthEditAct";
    /**
     * The gallery, camera and crop request codes are kept apart from 100 (nickname) and 110 (sex),
     * because onActivityResult handles all of them in one switch.
     */
    private static final int CODE_GALLERY_REQUEST = 1001;
    private static final int CODE_CAMERA_REQUEST = 1002;
    private static final int CODE_RESULT_REQUEST = 1003;
    /**
     * Output size in pixels requested from the cropper; with the 1:1 aspect set in cropRawPhoto
     * the crop comes out as a 480 by 480 square.
     */
    private static int output_X = 480;
    private static int output_Y = 480;
    /**
     * The camera writes to this name under the external storage root, and the CODE_CAMERA_REQUEST
     * branch rebuilds the same path to find the photo.
     */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    /**
     * Suffix of the crop output; cropRawPhoto puts the current millisecond count in front of it,
     * so each crop gets its own file.
     */
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";
    private SelectPicPopupWindow menuWindow;
    private CircleImageView avatarIv;
    private CommonItemView nickItem;
    private CommonItemView sexItem;
    private CommonItemView heightItem;
    private CommonItemView weightItem;
    private CommonItemView birItem;
    private CommonItemView tangItem;
    private CommonItemView huaiItem;
    private View huaiLine ;
    private final int REQUEST_EDIT_NICKNAME = 100;
    /**
     * Holds "year-month-day" as built by the date picker. It stays null until a date is picked on
     * this screen, and it is the birthday value sent on save.
     */
    private String uploadBirthday;
    /**
     * The profile under edit. Dialogs, result handlers and both network requests read and change
     * this one object.
     */
    private UserInfoEntity user;

    /**
     * Request codes for the two runtime permission prompts; onRequestPermissionsResult uses them
     * to decide whether to open the camera or the gallery.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0;
    private final int PERMISSION_READ = 1;

    /**
     * File URI the cropper is told to write to. It is set in cropRawPhoto and read back in the
     * CODE_RESULT_REQUEST branch, so the crop result must reach the same instance that started it.
     */
    private Uri mUriPath;
    private String mExtStorDir;

    /**
     * Local path of the latest cropped image. On save, a non-empty value that differs from
     * mOldPicture sends the flow through the avatar upload first.
     */
    private String mUpLoadPicture = "";
    /**
     * Head portrait value taken from the stored user in initData, used as the baseline when
     * deciding whether the avatar changed.
     */
    private String mOldPicture = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_health_edit);
        // initView must run before initData, because initData writes into the row views that
        // initView looks up.
        initView();
        initData();
    }

    private void initView() {
        topbarView = findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty nickname stops the save with a hint toast, and nothing is sent.
                if(TextUtils.isEmpty(user.nickname)){
                    AppToastUtil.showShortToast(HealthEditAct.this,getString(R.string.user_nick_hint));
                    return;
                }
                // If a new avatar was cropped, it is uploaded first, and that upload's success
                // callback then calls doRequestNewOrEdit. Otherwise the profile is sent at once.
                if (!TextUtils.isEmpty(mUpLoadPicture) && !mOldPicture.equals(mUpLoadPicture)) {
                    doRequestUploadHead(mUpLoadPicture);
                } else {
                    doRequestNewOrEdit();
                }
            }
        });

        avatarIv = findViewById(R.id.iv_head);
        avatarIv.setOnClickListener(this);
        nickItem = findViewById(R.id.nick_layer);
        nickItem.setOnClickListener(this);
        sexItem = findViewById(R.id.sex_layer);
        sexItem.setOnClickListener(this);
        heightItem = findViewById(R.id.height_layer);
        heightItem.setOnClickListener(this);
        weightItem = findViewById(R.id.weight_layer);
        weightItem.setOnClickListener(this);
        birItem = findViewById(R.id.bir_layer);
        birItem.setOnClickListener(this);
        tangItem = findViewById(R.id.tang_layer);
        tangItem.setOnClickListener(this);
        huaiItem = findViewById(R.id.huai_layer) ;
        huaiLine = findViewById(R.id.huai_line) ;
        huaiItem.setOnClickListener(this);
    }

    private void initData() {
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        loadDialogUtils = new LoadDialogUtils(this);
        // When no user is stored, an empty entity is used, so the rows and the later dialogs still
        // have an object to read and write.
        user = UserUtil.getUser();
        if(user == null){
            user = new UserInfoEntity();
        }
        nickItem.setRightText(user.nickname);
        birItem.setRightText(DateUtil.getTimeFormat(user.birthday,"yyyy-MM-dd", Locale.CHINA));
        weightItem.setRightText(user.weight + getString(R.string.weight_unit));
        heightItem.setRightText(user.height + getString(R.string.height_unit));
        // Any gender value other than the female constant is shown with the male label.
        String sex = String.valueOf(getString((user.gender == Constants.USER_SEX_FEMALE ? R.string.female : R.string.male)));
        sexItem.setRightText(sex);
        // This hides the pregnancy row for a male profile and clears its value before the rows are
        // filled in below.
        switchSex(user.gender);
        // A dmType that matches none of the five constants leaves the row's text unchanged.
        if(user.dmType == Constants.DM_TYPE_NONE){
            tangItem.setRightText(getString(R.string.user_info_label2));
        }else if(user.dmType == Constants.DM_TYPE_1){
            tangItem.setRightText(getString(R.string.user_info_label3));
        }else if(user.dmType == Constants.DM_TYPE_2){
            tangItem.setRightText(getString(R.string.user_info_label4));
        }else if(user.dmType == Constants.DM_TYPE_REN){
            tangItem.setRightText(getString(R.string.user_info_label5));
        }else if(user.dmType == Constants.DM_TYPE_OTHER){
            tangItem.setRightText(getString(R.string.user_info_label6));
        }
        huaiItem.setRightText(getString(user.isGravida == Constants.HUAIYUN_TYPE ? R.string.user_info_label9 : R.string.user_info_label8));
        // Recorded before any editing, so the save handler can tell a newly cropped avatar from
        // the existing one.
        mOldPicture = user.headportrait;
        if (!TextUtils.isEmpty(user.headportrait))
            Glide.with(this).load(user.headportrait).into(avatarIv);
    }

    /**
     * Called on load and after a sex is chosen. For a male profile it forces the not-pregnant
     * value, so the profile is saved with that value cleared even though its row is hidden.
     */
    private void switchSex(int gender) {
        if(gender == Constants.USER_SEX_MALE){
            user.isGravida = Constants.MEIHUAIYUN_TYPE ;
            huaiItem.setVisibility(View.GONE) ;
            huaiLine.setVisibility(View.GONE) ;
        }else{
            huaiItem.setVisibility(View.VISIBLE);
            huaiLine.setVisibility(View.VISIBLE) ;
        }
    }

    /**
     * Opens the free-text editor with a title and the current value. The result comes back under
     * the "input" extra with the given request code.
     */
    private void gotoIunputAct(int code, String name, String value) {
        Intent intent = new Intent(this, EditInputAct.class);
        intent.putExtra("title", name);
        intent.putExtra("value", value);
        startActivityForResult(intent, code);
    }

    /**
     * Opens the option list. The request code is also passed as the "type" extra, and the choice
     * comes back as a SelectEntity under "entity".
     */
    private void gotoSelectAct(int code, String name, String select) {
        Intent intent = new Intent(this, SelectAct.class);
        intent.putExtra("title", name);
        intent.putExtra("select", select);
        intent.putExtra("type", code);
        startActivityForResult(intent, code);
    }

    private void chooseHeightDialog(){
        String dialogTitle = getString(R.string.user_height_hint) + "/" + getString(R.string.height_unit_cn);
        int currentHeight = (int) user.height;
        // A height of 0 is treated as unset, and the list starts at 160.
        if(currentHeight == 0){
            currentHeight = 160;
        }

        ArrayList<String> data = new ArrayList<>();
        int selectedIndex = 0;
        int tempIndex = 0;
        // Offers 90 to 220 and finds the current height's row; for example, 175 gives index 175 -
        // 90 = 85. A height outside the range leaves index 0, which is 90.
        for(int i = 90; i <= 220; i ++){
            if(currentHeight == i){
                selectedIndex = tempIndex;
            }
            data.add(i + "");
            tempIndex++;
        }

        showSelectDialog(dialogTitle, selectedIndex, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String str) {
                // The chosen text is always one of the generated integers, so parseInt gets a
                // plain number.
                user.height = Integer.parseInt(str);
                heightItem.setRightText(str + getString(R.string.height_unit));
            }
            @Override
            public void cancelClick() {
            }
        });
    }

    //选择是否怀孕
    private void chooseHuaiYunDialog(){
        String dialogTitle = getString(R.string.user_info_label7);
        ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.user_info_label8));
        data.add(getString(R.string.user_info_label9));
        // The list always opens on the first row (not pregnant), whatever the current value is.
        showSelectDialog(dialogTitle, 0, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String str) {
                // The chosen label is mapped back to a constant by comparing its text; any label
                // other than "not pregnant" means pregnant.
                if(TextUtils.equals(str, getString(R.string.user_info_label8))){
                    user.isGravida = Constants.MEIHUAIYUN_TYPE;
                }else{
                    user.isGravida = Constants.HUAIYUN_TYPE;
                }
                huaiItem.setRightText(str);
            }
            @Override
            public void cancelClick() {
            }
        });
    }

    //选择糖尿病类型
    private void chooseTangDialog() {
        String dialogTitle = getString(R.string.user_info_label1);
        ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.user_info_label2));
        data.add(getString(R.string.user_info_label3));
        data.add(getString(R.string.user_info_label4));
        data.add(getString(R.string.user_info_label5));
        data.add(getString(R.string.user_info_label6));

        // The stored dmType is passed straight in as the starting row index, so the first row
        // shown depends on that value lining up with the order of the list above.
        showSelectDialog(dialogTitle, user.dmType, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String str) {
                // Each of the five labels is compared with the chosen text to get back its
                // constant. Because the labels come from the same strings, one of them matches.
                if(TextUtils.equals(str, getString(R.string.user_info_label2))){
                    user.dmType = Constants.DM_TYPE_NONE;
                }else if(TextUtils.equals(str, getString(R.string.user_info_label3))){
                    user.dmType = Constants.DM_TYPE_1;
                }else if(TextUtils.equals(str, getString(R.string.user_info_label4))){
                    user.dmType = Constants.DM_TYPE_2;
                }else if(TextUtils.equals(str, getString(R.string.user_info_label5))){
                    user.dmType = Constants.DM_TYPE_REN;
                }else if(TextUtils.equals(str, getString(R.string.user_info_label6))){
                    user.dmType = Constants.DM_TYPE_OTHER;
                }
                tangItem.setRightText(str);
            }
            @Override
            public void cancelClick() {
            }
        });
    }

    private void chooseWeightDialog(){
        String dialogTitle = getString(R.string.data_weight3);
        // These defaults of 60.5 stay in force when the current weight cannot be split into two
        // integer parts.
        int currentIntegerWeight = 60;
        int currentPointDecimalWeight = 5;
        try {
            // The weight's text form is split at the decimal point; for example, 65.5 becomes "65"
            // and "5". A value such as 65.25 gives 25, which is outside the 0 to 9 wheel, so that
            // wheel starts at row 0.
            String[] finalValueSplits = String.valueOf(user.weight).split("\\.");
            currentIntegerWeight = Integer.parseInt(finalValueSplits[0]);
            currentPointDecimalWeight = Integer.parseInt(finalValueSplits[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> integerData = new ArrayList<>();
        int selectedIntegerIndex = 0;
        int tempIntegerIndex = 0;
        // The whole-number wheel runs from 30 to 200, so 65 gives index 35. A weight of 0 has no
        // matching row and starts at 30.
        for (int i = 30; i <= 200; i++) {
            integerData.add(i + "");
            if (currentIntegerWeight == i) {
                selectedIntegerIndex = tempIntegerIndex;
            }
            tempIntegerIndex++;
        }

        ArrayList<String> pointDecimalData = new ArrayList<>();
        int selectedPointDecimalIndex = 0;
        int tempPointDecimalIndex = 0;
        for (int i = 0; i <= 9; i++) {
            pointDecimalData.add(i + "");
            if (currentPointDecimalWeight == i) {
                selectedPointDecimalIndex = tempPointDecimalIndex;
            }
            tempPointDecimalIndex++;
        }

        DoubleSelectDialog dialog = new DoubleSelectDialog(HealthEditAct.this, R.style.BottomDialog);
        dialog.isShowPoint(true);
        dialog.initData(dialogTitle, integerData, selectedIntegerIndex, pointDecimalData, selectedPointDecimalIndex, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String str1, String str2) {
                try {
                    // The two wheels are joined back into one decimal, for example "72" and "3"
                    // into 72.3. A parse failure is caught, and both the user and the row are left
                    // unchanged.
                    String finalValue = str1 + "." + str2;
                    user.weight = Float.parseFloat(finalValue);
                    weightItem.setRightText(finalValue + getString(R.string.weight_unit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void cancelClick() {
            }
        });

        //对话框设置
        dialog.show();//显示对话框
        // After the dialog is shown, its window is stretched to the full screen width and docked
        // at the bottom, giving a bottom-sheet style; showSelectDialog does the same.
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
        lp.width = CommonUtil.getScreenWidth(this);   //宽度
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Shared helper for the single-column pickers. The caller's listener receives the chosen row's
     * text.
     */
    private void showSelectDialog(String title, int selectedIndex, ArrayList<String> data, BottomSelectDialog.IBottomDialogInteface inderface){
        BottomSelectDialog dialog = new BottomSelectDialog(HealthEditAct.this, R.style.BottomDialog);
        dialog.initData(title, data, selectedIndex, inderface);

        //对话框设置
        dialog.show();//显示对话框
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
        lp.width = CommonUtil.getScreenWidth(this);   //宽度
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void showBirDialog() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the 1 to 12 month the picker uses.
        int currentMonth = cal.get(Calendar.MONTH) + 1;
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        Calendar userCal = Calendar.getInstance();
        // The stored birthday is in epoch milliseconds; a value of 0 puts the first selection near
        // the start of 1970.
        userCal.setTimeInMillis(user.birthday);
        int userBirthYear = userCal.get(Calendar.YEAR);
        int userBirthMonth = userCal.get(Calendar.MONTH) + 1;
        int userBirthDay = userCal.get(Calendar.DAY_OF_MONTH);

        DatePicker picker = new DatePicker(this);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));
        // Only dates from January 1, one hundred years back, up to today can be picked.
        picker.setRangeEnd(currentYear, currentMonth, currentDay);//结束范围：今天
        picker.setRangeStart(currentYear - 100, 1, 1);//开始范围：一百年前
        picker.setSelectedItem(userBirthYear, userBirthMonth, userBirthDay);
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picked parts are joined into the string that is sent on save, then converted
                // by DateUtil.strToTime into the stored birthday.
                uploadBirthday = year + "-" + month + "-" + day;
                user.birthday = DateUtil.strToTime(uploadBirthday);
                birItem.setRightText(uploadBirthday);
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                // While any wheel moves, the title shows the date as it is being built, combining
                // the moved wheel's value with the other two selections.
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });

        picker.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_head:
                // 隐藏输入法
                CommonUtil.hideSoftKeyboard(this);
                // 显示窗口
                menuWindow = new SelectPicPopupWindow(HealthEditAct.this, new SelectPicPopupWindow.OnItemClickInteface() {

                    @Override
                    public void onitemClick(int position) {
                        switch (position) {
                            case 0:
                                // Row 0 leads to the camera, after checking camera and storage
                                // permissions; row 1 leads to the gallery, after checking storage
                                // permission.
                                checkStoragePermission(); //打开相机
                                break;
                            case 1:
                                checkReadPermission(); // 打开相册
                                break;
                        }
                        // The popup is closed after either choice. If permission still has to be
                        // granted, the next step continues from onRequestPermissionsResult.
                        menuWindow.dismiss();
                    }
                }, getString(R.string.user_photo_label), getString(R.string.user_pick_label));
                menuWindow.showAtLocation((View) findViewById(R.id.main_layer), Gravity.BOTTOM
                        | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.nick_layer:
                gotoIunputAct(REQUEST_EDIT_NICKNAME, getString(R.string.user_nick_label), user.nickname);
                break;
            case R.id.sex_layer:
                // Request code 110 marks the sex picker's result in onActivityResult; the current
                // gender is passed as text so the list can mark it.
                gotoSelectAct(110, getString(R.string.user_sex_label), String.valueOf(user.gender));
                break;
            case R.id.height_layer:
                chooseHeightDialog();
                break;
            case R.id.weight_layer:
                chooseWeightDialog();
                break;
            case R.id.bir_layer:
                showBirDialog();
                break;
            case R.id.tang_layer:
                chooseTangDialog();
                break;
            case R.id.huai_layer:
                chooseHuaiYunDialog();
                break;

        }
    }


    private void doRequestUploadHead(String filePath) {
        if (filePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // RGB_565 uses 2 bytes per pixel, and a sample size of 6 is rounded down to 4 by the
            // decoder. A 480 by 480 crop therefore decodes to about 120 by 120 before compression.
            options.inSampleSize = 6;
            filePath = filePath.replaceAll("file:/", "");

            Bitmap bm = BitmapFactory.decodeFile(filePath, options);

            // The decoded bitmap is compressed by ImageUtils and written to a file, which is
            // posted under the key "picture" with no other parameters.
            Bitmap bitmap = ImageUtils.compressImage(bm);
            File pictureFile = ImageUtils.saveBitmapFile(bitmap, HealthEditAct.this);
            HashMap<String, File> map = new HashMap<>();
            map.put("picture", pictureFile);
            loadDialogUtils.startLoading("");
            // The loading dialog opened above is closed by doRequestNewOrEdit's callbacks, or by
            // the failure, non-success and exception paths here.
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<>(), map, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int retId = jsonObject.optInt("ret");
                        // On success the server returns the uploaded image's URL in "errDesc". It
                        // goes into user.headportrait, so the profile request that follows sends
                        // the new avatar.
                        if (retId == HttpConstants.serverRequestOK) {
                            String headurl = jsonObject.optString("errDesc");
                            user.headportrait = headurl;
                            doRequestNewOrEdit();
                        } else {
                            loadDialogUtils.closeDialog();
                            AppToastUtil.showShortToast(HealthEditAct.this, jsonObject.optString("errDesc"));
                        }
                    } catch (Exception e) {
                        loadDialogUtils.closeDialog();
                        e.printStackTrace();
                        AppToastUtil.showShortToast(HealthEditAct.this, getString(R.string.network_error));
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    LogUtil.i(TAG, "onError:" + e);
                    AppToastUtil.showShortToast(HealthEditAct.this, getString(R.string.network_error));
                    loadDialogUtils.closeDialog();
                }
            });
        }
    }

    /**
     * Sends every profile field from user, whether or not it was edited, with a PUT to the edit
     * endpoint.
     */
    private void doRequestNewOrEdit() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("nickname", user.nickname);
        params.put("gender", user.gender);
        params.put("weight", user.weight);
        params.put("height", user.height);
        // The birthday comes from uploadBirthday, not user.birthday, so the map holds null for it
        // unless a date was picked on this screen.
        params.put("birthday", uploadBirthday);
        params.put("headportrait", user.headportrait);
        params.put("isGravida", user.isGravida);
        params.put("dmType", user.dmType);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    // The dialog is closed before the response is parsed, so a parse error still
                    // clears it.
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    String errStr = jsonObject.optString("errDesc");

                    // Success here is the literal 200, while the upload callback compares against
                    // HttpConstants.serverRequestOK.
                    if (ret == 200) {
                        // Only after the server accepts the change is the edited user saved
                        // locally; the activity then finishes with result code 1 for the screen
                        // that opened it.
                        UserUtil.saveUser(user);
                        Intent intent = new Intent();
                        setResult(1, intent);
                        finish();
                    } else {
                        AppToastUtil.showShortToast(HealthEditAct.this, errStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(HealthEditAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "doRequestNewOrEdit onFailure:" + e.toString());
                AppToastUtil.showShortToast(HealthEditAct.this, getString(R.string.network_error));
            }
        });

    }

    private void choseHeadImageFromGallery() {
        // The picker's reply comes back as CODE_GALLERY_REQUEST, and its data URI goes straight to
        // cropRawPhoto.
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    private void choseHeadImageFromCameraCapture() {
        String mExtStorDir = this.mExtStorDir ;
        // 判断存储卡是否可用，存储照片文件
        if (ImageUtils.hasSdcard()) {
            File path = new File(mExtStorDir);
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(mExtStorDir, IMAGE_FILE_NAME);
            Uri imageUri;
            Intent intentFromCapture = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //参数2 要跟清单文件中的authorities一致
                imageUri = FileProvider.getUriForFile(this, "com.alberia.hs.hs", file);
            } else {
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = Uri.fromFile(file);
            }
            // The camera writes the full-size photo to this URI, and no thumbnail is read from the
            // result intent.
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
            startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);

        }
    }

    /**
     * Turns a file path into a MediaStore content URI for the cropper. It first looks up an
     * existing row by its DATA path; if there is none and the file exists, it inserts a row;
     * otherwise it returns null.
     */
    public Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // Registers the file with MediaStore and returns the URI of the new row, so a
                // photo the media scanner has not indexed yet can still be cropped.
                return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * The camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is missing, both are
     * requested together under code 0; otherwise capture starts at once.
     */
    private void checkStoragePermission() {
        int write_permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera_permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (write_permission == PackageManager.PERMISSION_DENIED || camera_permission == PackageManager.PERMISSION_DENIED) {
            //请求动态权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ_AND_CAMERA);
        } else {
            //执行拍照
            choseHeadImageFromCameraCapture();
        }
    }

    private void checkReadPermission() {
        // The gallery path is gated on WRITE_EXTERNAL_STORAGE, requested under code 1.
        int read_permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (read_permission == PackageManager.PERMISSION_DENIED) {
            //请求动态权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ);
        } else {
            //打开相册
            choseHeadImageFromGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ: {
                // For the gallery request only the first result is checked, matching the single
                // permission asked for in checkReadPermission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //执行读存储卡
                    choseHeadImageFromGallery();
                }
            }
                break;
            case PERMISSION_READ_AND_CAMERA: {
                // For the camera request, any denied entry shows an error toast and returns before
                // capture; capture starts only when every result was granted.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        //用户拒绝了权限
                        Toast.makeText(this, getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                //执行拍照
                choseHeadImageFromCameraCapture();
            }
                break;
        }
    }

    // 裁剪原始的图片
    public void cropRawPhoto(Uri uri) {
        String mExtStorDir = this.mExtStorDir ;

        // Starts the system crop activity with a square 1:1 frame sized by output_X and output_Y.
        // The result comes back as CODE_RESULT_REQUEST.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        // Intent extras are keyed by name, so the later put of false replaces this true. The
        // cropper then writes to EXTRA_OUTPUT instead of returning the bitmap in the result.
        intent.putExtra("return-data", true);

        // 裁剪结果写入带时间戳的文件
        String sSystemTime = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        // The output file sits under the storage root and is named with the current millisecond
        // count plus the crop suffix. Its URI is kept in mUriPath for the result handler.
        mUriPath = Uri.parse("file://" + new File(mExtStorDir, sSystemTime).getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("return-data", false);

        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * The cropped bitmap is shown only when the cropper returned an intent. The file path is
     * recorded before this call either way.
     */
    private void setImageToHeadView(Intent intent, Bitmap photo) {
        if (intent != null) {
            try {
                avatarIv.setImageBitmap(photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A cancelled result returns before the switch and also skips the call to super at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 用户没有进行有效的操作，返回
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 110:
                if (data != null && data.hasExtra("entity")) {
                    SelectEntity entity = (SelectEntity) data.getParcelableExtra("entity");
                    if (entity != null) {
                        // The option's value text is parsed to an int gender, and the row shows
                        // the option's display name; switchSex then shows or hides the pregnancy
                        // row.
                        int sex = CommonDataUtil.parseIntValue(entity.value);
                        user.gender = sex;
                        sexItem.setRightText(entity.name);
                        switchSex(user.gender);
                    }
                }
                break;
            case REQUEST_EDIT_NICKNAME:
                if (data != null) {
                    String input = data.getStringExtra("input");
                    // Whatever text the editor returns becomes the nickname; the save handler
                    // rejects an empty one.
                    user.nickname = input;
                    nickItem.setRightText(input);
                }
                break;
            case CODE_GALLERY_REQUEST:// 从相册
                if (data != null) {
                    // The picked image's URI goes to the cropper as it is. The avatar is not
                    // updated until the crop result arrives.
                    Uri uri = data.getData();
                    cropRawPhoto(uri);
                }
                break;
            case CODE_CAMERA_REQUEST: // 自己拍照
                // 判断存储卡是否可以用，可用进行存储
                if (ImageUtils.hasSdcard()) {
                    // This rebuilds the same path the camera was told to write to, since
                    // mExtStorDir came from the same storage root, and converts it to a content
                    // URI for the cropper.
                    cropRawPhoto(getImageContentUri(new File(Environment.getExternalStorageDirectory(),
                            IMAGE_FILE_NAME)));
                } else {
                    Toast.makeText(getApplication(), getString(R.string.user_nocard_tips), Toast.LENGTH_LONG).show();
                }
                break;
            case CODE_RESULT_REQUEST:
                try {
                    // Reads back the file the cropper wrote to mUriPath. Its local path becomes
                    // mUpLoadPicture, which makes the next save upload it.
                    InputStream is = getContentResolver().openInputStream(mUriPath);
                    mUpLoadPicture = ImageUtils.getPathFromUri(this, mUriPath);
                    Bitmap bmp = BitmapFactory.decodeStream(is);// 将图片流转换成bitmap
                    is.close();
                    setImageToHeadView(data, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

        }
        // Reached for every non-cancelled result, after the request-specific handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Lets the user fill in or change their profile (nickname, gender, height, weight, birthday and
 * avatar) before moving on to EditUserOtherInfoAct. The current user from UserUtil is copied into
 * the mutable field user. Each row then either opens a child activity for a result or shows a
 * bottom dialog, and both routes write the chosen value back into user and the row's label. The
 * avatar goes through a chain: a permission check, then a camera capture or gallery pick, then a
 * crop intent, whose output file is decoded into the view and recorded as headportrait. The submit
 * button checks nickname, height and weight, forwards user and the birthday string, and then
 * finishes.
 */
package com.alberia.hs.ui.login;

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
import android.view.WindowManager;
import android.widget.Toast;

import com.alberia.hs.R;
import com.alberia.hs.entity.SelectEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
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
import com.alberia.hs.view.TopbarView;
import com.alberia.hs.view.datepicker.DatePicker;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 编辑用户信息
 */
public class EditUserInfoAct extends BaseAct implements View.OnClickListener {

    /**
     * Request codes for gallery pick, camera capture and crop. onActivityResult switches on them
     * together with 100 (nickname) and 110 (gender), so all five must stay distinct.
     */
    private static final int CODE_GALLERY_REQUEST = 1001;
    private static final int CODE_CAMERA_REQUEST = 1002;
    private static final int CODE_RESULT_REQUEST = 1003;
    /**
     * The camera writes its photo to this fixed name under the external storage root. The camera
     * result branch rebuilds the same path to find the file, so both places must use this name.
     */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    /**
     * Suffix of the crop output file. cropRawPhoto puts the current millisecond count in front of
     * it, so each crop gets a new name of the form <millis>bala_crop.jpg.
     */
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";
    private final String TAG = EditUserInfoAct.class.getSimpleName();

    /**
     * Built anew on each avatar tap. Its item listener dismisses it after dispatching the choice.
     */
    private SelectPicPopupWindow menuWindow;

    private CircleImageView avatarIv;
    private CommonItemView birItem, sexItem, heightItem, nickItem, weightItem;
    /**
     * Root path of external storage, set in initData. The camera capture file and the crop output
     * file are both placed here.
     */
    private String mExtStorDir;

    /**
     * Working copy that every dialog and result handler edits in place, and that is passed whole
     * to the next screen on submit. It is never null once loadUserInfo has run, because a blank
     * entity replaces a missing user.
     */
    private UserInfoEntity user;
    /**
     * Birthday as the text shown on the row and forwarded under the extra "uploadBirthday". The
     * date picker updates it together with user.birthday.
     */
    private String uploadBirthday;
    /**
     * Where the crop activity is told to write. It is set in cropRawPhoto and read back when
     * CODE_RESULT_REQUEST returns.
     */
    private Uri mUriPath;
    /**
     * Crop output size in pixels. Together with the 1:1 aspect extras this gives a 480x480 avatar.
     */
    private static int output_X = 480;
    private static int output_Y = 480;
    /**
     * Request code for the nickname editor. The gender selector uses the literal 110 instead.
     */
    private final int REQUEST_EDIT_NICKNAME = 100;
    /**
     * Permission request codes matched in onRequestPermissionsResult: 0 for the camera route and 1
     * for the gallery route.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0;
    private final int PERMISSION_READ = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_info);
        // initView must run before initData, because loadUserInfo writes into the views that
        // initView looks up.
        initView();
        initData();
    }

    private void initView() {
        // topbarView is not declared in this class, so it is an inherited field. It is assigned
        // here so that loadUserInfo can configure it.
        topbarView = findViewById(R.id.topbar);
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
        // The submit button. Its click runs the validation and navigation branch in onClick.
        findViewById(R.id.tv_login).setOnClickListener(this);
    }

    private void initData() {
        // loadDialogUtils is likewise an inherited field that is assigned here.
        loadDialogUtils = new LoadDialogUtils(this);
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        loadUserInfo();
    }

    private void loadUserInfo() {
        // A missing stored user is replaced by a fresh entity, so later code can dereference user
        // without null checks.
        user = UserUtil.getUser();
        if (user == null) {
            user = new UserInfoEntity();
        }
        // Hides the top bar's back control on this screen.
        topbarView.isShowBack(false);
        nickItem.setRightText(user.nickname);
        uploadBirthday = UserUtil.formatBirthday(user.birthday);
        birItem.setRightText(uploadBirthday);
        // The unit is appended even when height is 0, so an unset height shows as "0" plus the
        // unit.
        heightItem.setRightText(user.height + getString(R.string.height_unit));
        // Only gender 2 shows as female. Every other value, including an unset one, shows as male.
        sexItem.setRightText(getString(user.gender == 2 ? R.string.female : R.string.male));
        // The remote avatar is loaded only when both identifier and headportrait are non-empty.
        // Otherwise the image from the layout stays.
        if (!TextUtils.isEmpty(user.identifier) && !TextUtils.isEmpty(user.headportrait)) {
            Glide.with(this).load(user.headportrait).into(avatarIv);
        }
    }

    /**
     * Opens EditInputAct with a title and the current value. The reply arrives in onActivityResult
     * under requestCode, with the text in the extra "input".
     */
    private void gotoIunputAct(int requestCode, String title, String value) {
        Intent intent = new Intent(this, EditInputAct.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        startActivityForResult(intent, requestCode);
    }

    /**
     * requestCode also travels as the extra "type". The reply carries a SelectEntity in the extra
     * "entity".
     */
    private void gotoSelectAct(int requestCode, String title, String select) {
        Intent intent = new Intent(this, SelectAct.class);
        intent.putExtra("title", title);
        intent.putExtra("select", select);
        intent.putExtra("type", requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nick_layer:
                gotoIunputAct(REQUEST_EDIT_NICKNAME, getString(R.string.user_nick_label), user.nickname);
                break;
            case R.id.sex_layer:
                // 110 is the gender request code. The current gender is sent as a string so
                // SelectAct can mark it as selected.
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
            case R.id.iv_head:
                // Hides the keyboard before the bottom popup appears.
                CommonUtil.hideSoftKeyboard(EditUserInfoAct.this);
                menuWindow = new SelectPicPopupWindow(this, new SelectPicPopupWindow.OnItemClickInteface() {
                    @Override
                    public void onitemClick(int viewId) {
                        // Choice 0 takes the camera route, which needs camera and storage
                        // permission. Choice 1 takes the gallery route. Any other id only
                        // dismisses the popup.
                        switch (viewId) {
                            case 0:
                                checkStoragePermission();
                                break;
                            case 1:
                                checkReadPermission();
                                break;
                        }
                        menuWindow.dismiss();
                    }
                }, getString(R.string.user_photo_label), getString(R.string.user_pick_label));
                // The popup is anchored to main_layer at the bottom centre of the screen.
                menuWindow.showAtLocation((View) findViewById(R.id.main_layer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.tv_login:
                // Fields are checked in this order: nickname, height, weight. The first failure
                // shows a toast and stops. Gender and birthday are not checked.
                if (TextUtils.isEmpty(user.nickname)) {
                    AppToastUtil.showShortToast(this, getString(R.string.user_nick_hint));
                    return;
                }
                // A height or weight of 0 counts as not yet chosen.
                if (user.height == 0) {
                    AppToastUtil.showShortToast(this, getString(R.string.user_height_hint));
                    return;
                }
                if (user.weight == 0) {
                    AppToastUtil.showShortToast(this, getString(R.string.user_weight_hint));
                    return;
                }

                Intent intent = new Intent(this, EditUserOtherInfoAct.class);
                intent.putExtra("entity", user);
                intent.putExtra("uploadBirthday", uploadBirthday);
                startActivity(intent);
                // finish removes this screen from the back stack, so going back from the next
                // screen does not return here.
                finish();
                CommonUtil.hideSoftKeyboard(EditUserInfoAct.this);
                break;
        }
    }

    private void showBirDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);//当前年
        // Calendar.MONTH is zero-based. Adding 1 gives the 1–12 range the picker uses, e.g. March
        // is 2 and becomes 3.
        int month = calendar.get(Calendar.MONTH) + 1;//0-11
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);//1-31

        final DatePicker picker = new DatePicker(this);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));
        // Selectable dates run from 1 January a hundred years back up to today, so no future
        // birthday can be picked. Today is preselected.
        picker.setRangeEnd(year, month, currentDay);//结束日期
        picker.setRangeStart(year - 100, 1, 1);//开始日期
        picker.setSelectedItem(year, month, currentDay);//默认选中
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // Only a confirmed pick changes state. The string built from the picker's pieces
                // is shown on the row and turned into the stored birthday value by
                // DateUtil.strToTime.
                uploadBirthday = year + "-" + month + "-" + day;
                user.birthday = DateUtil.strToTime(uploadBirthday);
                birItem.setRightText(uploadBirthday);
            }
        });
        // Keeps the dialog title in step with the wheels while the user scrolls. These callbacks
        // touch nothing but the title.
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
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


    private void showSelectDialog(String title, int position, ArrayList<String> datas, BottomSelectDialog.IBottomDialogInteface iBottomDialogInteface) {
        BottomSelectDialog bottomSelectDialog = new BottomSelectDialog(this, R.style.BottomDialog);
        bottomSelectDialog.initData(title, datas, position, iBottomDialogInteface);
        bottomSelectDialog.show();
        // The window width and gravity are adjusted after show(), so the dialog spans the full
        // screen width at the bottom.
        WindowManager.LayoutParams layoutParams = bottomSelectDialog.getWindow().getAttributes();
        layoutParams.width = CommonUtil.getScreenWidth(this);
        bottomSelectDialog.getWindow().setAttributes(layoutParams);
        bottomSelectDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void chooseHeightDialog() {
        String title = getString(R.string.user_height_hint) + "/" + getString(R.string.height_unit_cn);
        ArrayList<String> data = new ArrayList<>();
        // The cast drops any fraction. An unset height (0) preselects 160.
        int defaultHeight = (int) user.height;
        if (defaultHeight == 0) defaultHeight = 160;
        int defaultPosition = 0;
        int i = 0;
        // Builds 131 entries from 90 to 220, where the index equals height minus 90; e.g. 160
        // gives position 70. A height outside this range leaves position 0, which is 90.
        for (int j = 90; j <= 220; j++) {
            i++;
            if (defaultHeight == j) {
                defaultPosition = i - 1;
            }
            data.add(j + "");
        }
        showSelectDialog(title, defaultPosition, data, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String height) {
                // Every label is a plain integer string, so parseInt accepts any chosen entry.
                user.height = Integer.parseInt(height);
                heightItem.setRightText(height + getString(R.string.height_unit));
            }

            @Override
            public void cancelClick() {
            }
        });
    }

    private void chooseWeightDialog() {
        String title = getString(R.string.data_weight3);
        ArrayList<String> data = new ArrayList<>();
        // The preselected weight is always 60, whatever user.weight holds. It sits at index 30
        // among the 171 entries from 30 to 200.
        int defaultWeight = 60;
        int defaultPosition = 0;
        int i = 0;
        for (int j = 30; j <= 200; j++) {
            i++;
            if (defaultWeight == j) {
                defaultPosition = i - 1;
            }
            data.add(j + "");
        }
        ArrayList<String> data2 = new ArrayList<>();
        int defaultPosition2 = 0;
        // Second wheel for the tenths digit, 0 through 9, starting at 0.
        for (int j = 0; j <= 9; j++) {
            data2.add(j + "");
        }
        DoubleSelectDialog dialog = new DoubleSelectDialog(this, R.style.BottomDialog);
        dialog.isShowPoint(true);
        dialog.initData(title, data, defaultPosition, data2, defaultPosition2, new DoubleSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String interger, String decimal) {
                try {
                    // The two wheels are joined with a point, e.g. "72" and "5" give "72.5",
                    // stored as 72.5f. A parse failure is caught and leaves user.weight unchanged.
                    String weight = interger + "." + decimal;
                    user.weight = Float.parseFloat(weight);
                    weightItem.setRightText(weight + getString(R.string.weight_unit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelClick() {
            }
        });
        dialog.show();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * 从相册获取图片
     */
    private void choseHeadImageFromGallery() {
        // An ACTION_PICK over MediaStore images. The returned data URI is handed to cropRawPhoto.
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 设置文件类型
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    /**
     * 从相机拍照获取图片
     */
    private void choseHeadImageFromCameraCapture() {
        String sdStatus = mExtStorDir;
        // Returns without any message when ImageUtils reports no card.
        if (!ImageUtils.hasSdcard()) {
            return;
        }
        File fileDir = new File(sdStatus);
        // Creates the directory when it is absent, so the camera app has a place to write.
        if (!fileDir.exists()) {
            //防止获取不到路径
            fileDir.mkdirs();
        }
        File cameraFile = new File(sdStatus, IMAGE_FILE_NAME);
        Uri imageUri;
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {//安卓7.0及以上
            imageUri = FileProvider.getUriForFile(this, "com.alberia.hs.hs", cameraFile);
        } else {
            intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = Uri.fromFile(cameraFile);
        }
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
    }

    public Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        // moveToFirst is false when no row matches. Both branches close the cursor before
        // returning.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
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
                return getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * 检查写入权限
     */
    private void checkStoragePermission() {
        // The camera route needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is missing,
        // both are requested together, and the capture resumes in onRequestPermissionsResult.
        int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (writePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ_AND_CAMERA);
        } else {
            choseHeadImageFromCameraCapture();
        }
    }

    /**
     * 检查读取权限
     */
    private void checkReadPermission() {
        // The gallery route checks only WRITE_EXTERNAL_STORAGE. Once granted, the gallery opens
        // directly or from the permission callback.
        int readPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ);
        } else {
            choseHeadImageFromGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_AND_CAMERA:
                // The first denied entry shows an error toast and returns, so the camera opens
                // only when no entry was denied.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                choseHeadImageFromCameraCapture();
                break;
            case PERMISSION_READ://读取存储卡
                // The gallery opens only if the first result is granted. A denial is silent.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choseHeadImageFromGallery();
                }
                break;
        }
    }

    /**
     * 裁剪照片
     */
    public void cropRawPhoto(Uri uri) {
        // Sends the image to a crop activity. The result comes back under CODE_RESULT_REQUEST.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);

        // A later putExtra with the same key replaces the earlier value. "return-data" therefore
        // ends up false, and the cropped image is read from the output file rather than from the
        // result intent.
        intent.putExtra("return-data", true);

        // Putting the millisecond count in front gives each crop a fresh file name in mExtStorDir.
        String msec = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        File cropFile = new File(mExtStorDir, msec);
        String path = cropFile.getAbsolutePath();
        // Stored in a field because the crop result handler must reopen this exact file.
        mUriPath = Uri.parse("file://" + path);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);

        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * 设置图像到头像view
     */
    private void setImageToHeadView(Intent picData, Bitmap imageBitmap) {
        // The bitmap is shown only when the result intent is non-null. The image itself comes from
        // the decoded file, not from the intent.
        Bitmap bm = null;
        if (picData != null) {
            try {
                bm = imageBitmap;
                avatarIv.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result is ignored, which leaves user and the views unchanged. It also
        // skips the super call at the end.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            /** 头像 */
            case CODE_GALLERY_REQUEST: // 相册获取图片
                if (data != null) {
                    // The picked image's URI goes straight to cropping. A null intent skips it.
                    cropRawPhoto(data.getData());
                }
                break;
            case CODE_CAMERA_REQUEST: // 相机拍照
                if (ImageUtils.hasSdcard()) {
                    // Rebuilds the same capture path that choseHeadImageFromCameraCapture used,
                    // then converts it to a content URI before cropping.
                    File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
                    cropRawPhoto(getImageContentUri(tempFile));
                } else {
                    Toast.makeText(getApplication(), getString(R.string.user_nocard_tips), Toast.LENGTH_LONG).show();
                }
                break;
            case CODE_RESULT_REQUEST:
                try {
                    // Opens the crop output through the content resolver and records its path as
                    // the new headportrait before decoding. A missing file raises
                    // FileNotFoundException, which the IOException catch handles.
                    InputStream inputStream = getContentResolver().openInputStream(mUriPath);
                    user.headportrait = ImageUtils.getPathFromUri(this, mUriPath);
                    Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    setImageToHeadView(data, imageBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // The gender code comes from the selection's value, parsed by CommonDataUtil. The row
            // shows the selection's display name.
            case 110: {
                if (data != null && data.hasExtra("entity")) {
                    SelectEntity selectEntity = data.getParcelableExtra("entity");
                    if (selectEntity != null) {
                        user.gender = CommonDataUtil.parseIntValue(selectEntity.value);
                        sexItem.setRightText(selectEntity.name);
                    }
                }
                break;
            }
            case REQUEST_EDIT_NICKNAME: {
                if (data != null) {
                    // getStringExtra yields null when "input" is absent. That null is stored, and
                    // it then fails the nickname check on submit.
                    String name = data.getStringExtra("input");
                    user.nickname = name;
                    nickItem.setRightText(name);
                }
                break;
            }
        }

        // Reached only for results that were not cancelled, because of the early return above.
        super.onActivityResult(requestCode, resultCode, data);
    }

}

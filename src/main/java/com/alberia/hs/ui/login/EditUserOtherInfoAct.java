/*
 * Lets the user choose one of five "tang" options and one of two "huai" options, then sends the
 * profile to the server and opens the main screen. onCreate reads the user to edit from the
 * "entity" extra and the birthday string from the "uploadBirthday" extra. Each tap updates both
 * the on-screen mark and a field on that user. On "complete", a user with a non-empty identifier
 * goes straight to the PUT edit request. Otherwise a non-empty headportrait path is first uploaded
 * as a picture, and its server reference replaces the path before the same edit request runs.
 */
package com.alberia.hs.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.MainAct;
import com.alberia.hs.utils.ImageUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class EditUserOtherInfoAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "EditUserOtherInfoAct";

    /**
     * The five tang marks match tangSelect positions 0 to 4, and the two huai marks match the two
     * huai type constants, so at most one mark per group is visible.
     */
    private ImageView ivTang1, ivTang2, ivTang3, ivTang4, ivTang5, ivHuai1, ivHuai2;
    /**
     * The only assignment is from the "entity" extra, so without that extra this stays null. The
     * selections and the uploaded picture reference are written into it, and the whole object is
     * saved locally after a successful edit.
     */
    private UserInfoEntity user;
    private View hyLayer;
    /**
     * Sent as the "birthday" parameter in place of any birthday held on the user object.
     */
    private String uploadBirthday;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_other_info);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.isShowBack(false);
        ivTang1 = (ImageView) findViewById(R.id.iv_tang_1);
        findViewById(R.id.tang_item1).setOnClickListener(this);
        ivTang2 = (ImageView) findViewById(R.id.iv_tang_2);
        findViewById(R.id.tang_item2).setOnClickListener(this);
        ivTang3 = (ImageView) findViewById(R.id.iv_tang_3);
        findViewById(R.id.tang_item3).setOnClickListener(this);
        ivTang4 = (ImageView) findViewById(R.id.iv_tang_4);
        findViewById(R.id.tang_item4).setOnClickListener(this);
        ivTang5 = (ImageView) findViewById(R.id.iv_tang_5);
        findViewById(R.id.tang_item5).setOnClickListener(this);

        ivHuai1 = (ImageView) findViewById(R.id.iv_huai_1);
        findViewById(R.id.huai_item1).setOnClickListener(this);
        ivHuai2 = (ImageView) findViewById(R.id.iv_huai_2);
        findViewById(R.id.huai_item2).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);
        hyLayer = findViewById(R.id.hy_layer);
        if (getIntent().hasExtra("entity")) {
            user = getIntent().getParcelableExtra("entity");
        }
        // This local copy only decides whether hyLayer is shown: the sex picked on the previous
        // screen (the extra), else the stored user's. The edited and saved user is the field set above.
        UserInfoEntity user = this.user != null ? this.user : UserUtil.getUser();
        if (user != null) {
            //如果是男性，则隐藏孕育信息
            if (user.gender == Constants.USER_SEX_MALE) {
                hyLayer.setVisibility(View.GONE);
            }
        }
        // getStringExtra returns null when the extra is absent, and that null is then sent as the
        // birthday.
        uploadBirthday = getIntent().getStringExtra("uploadBirthday");
        // The loading dialog is started only in the head-upload path, but both request callbacks
        // close it.
        loadDialogUtils = new LoadDialogUtils(EditUserOtherInfoAct.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tang_item1:
                tangSelect(0);
                break;
            case R.id.tang_item2:
                tangSelect(1);
                break;
            case R.id.tang_item3:
                tangSelect(2);
                break;
            case R.id.tang_item4:
                tangSelect(3);
                break;
            case R.id.tang_item5:
                tangSelect(4);
                break;
            case R.id.huai_item1:
                huaiSelect(Constants.HUAIYUN_TYPE);
                break;
            case R.id.huai_item2:
                huaiSelect(Constants.MEIHUAIYUN_TYPE);
                break;
            // A non-empty identifier skips the head upload entirely. For a user with an empty
            // identifier and a non-empty headportrait, the picture is uploaded first and the edit
            // request follows from the upload callback.
            case R.id.tv_complete:
                if (!TextUtils.isEmpty(user.identifier)) {
                    doRequestNewOrEdit();
                } else {
                    editUserInfo(user != null ? user.headportrait : "");
                }
                break;
        }
    }

    /**
     * pos 0 to 4 maps to ivTang1 to ivTang5, so exactly one mark is shown. Any other value hides
     * all five. user.dmType is what gets sent, and saved on success.
     */
    private void tangSelect(int pos) {
        ivTang1.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
        ivTang2.setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
        ivTang3.setVisibility(pos == 2 ? View.VISIBLE : View.GONE);
        ivTang4.setVisibility(pos == 3 ? View.VISIBLE : View.GONE);
        ivTang5.setVisibility(pos == 4 ? View.VISIBLE : View.GONE);
        user.dmType = pos;
    }

    /**
     * pos is expected to be HUAIYUN_TYPE or MEIHUAIYUN_TYPE; any other value hides both marks but
     * is still stored in user.isGravida.
     */
    private void huaiSelect(int pos) {
        ivHuai1.setVisibility(pos == Constants.HUAIYUN_TYPE ? View.VISIBLE : View.GONE);
        ivHuai2.setVisibility(pos == Constants.MEIHUAIYUN_TYPE ? View.VISIBLE : View.GONE);
        user.isGravida = pos;
    }

    /**
     * An empty or null path needs no upload, so the edit request is sent directly.
     */
    private void editUserInfo(String headPath) {
        if (TextUtils.isEmpty(headPath)) {
            doRequestNewOrEdit();
        } else {
            doRequestUploadHead(headPath);
        }
    }

    /**
     * 上传头像
     */
    private void doRequestUploadHead(String headPath) {
        if (headPath == null)
            return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The decoder rounds the sample size down to a power of two, so 6 acts as 4. A 4000x3000
        // picture then decodes to about 1000x750 at 2 bytes per pixel under RGB_565.
        options.inSampleSize = 6;
        Bitmap bmpTmp = BitmapFactory.decodeFile(headPath.replaceAll("file:/", ""), options);
        // If decoding fails, nothing is sent and no dialog appears, so the tap has no visible
        // effect.
        if (null != bmpTmp) {
            Bitmap bitmap = ImageUtils.compressImage(bmpTmp);
            File headFile = ImageUtils.saveBitmapFile(bitmap, this);

            // The image goes in the multipart field "picture" with an empty map of text fields.
            Map<String, File> file = new HashMap<>();
            file.put("picture", headFile);

            // On upload success this dialog stays open through the edit request and is closed by
            // that request's callbacks. Upload errors close it here.
            loadDialogUtils.startLoading("");
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<String, String>(), file, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String body) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int serverRet = jsonObject.optInt("ret");
                        // A successful reply carries the uploaded picture's reference in errDesc.
                        // Storing it before doRequestNewOrEdit makes the edit send the reference
                        // rather than the local path.
                        if (serverRet == HttpConstants.serverRequestOK) {
                            String errDesc = jsonObject.optString("errDesc");
                            user.headportrait = errDesc;
                            doRequestNewOrEdit();
                        } else {
                            loadDialogUtils.closeDialog();
                            AppToastUtil.showShortToast(EditUserOtherInfoAct.this, jsonObject.optString("errDesc"));
                        }
                    } catch (Exception e) {
                        loadDialogUtils.closeDialog();
                        e.printStackTrace();
                        AppToastUtil.showShortToast(EditUserOtherInfoAct.this, getString(R.string.network_error));
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    LogUtil.i(TAG, "doRequestUploadHead onFailure:" + e.toString());
                    AppToastUtil.showShortToast(EditUserOtherInfoAct.this, getString(R.string.network_error));
                    loadDialogUtils.closeDialog();
                }
            });
        }
    }

    /**
     * 新建，編輯用戶信息
     */
    private void doRequestNewOrEdit() {
        // Builds the PUT body from the current user fields. It never starts the dialog itself and
        // only closes whatever dialog is showing.
        Map<String, Object> param = new HashMap<>();
        param.put("nickname", user.nickname);
        param.put("gender", user.gender);
        param.put("weight", user.weight);
        param.put("height", user.height);
        param.put("birthday", uploadBirthday);
        param.put("headportrait", user.headportrait);
        // The selections are sent from user.isGravida and user.dmType, which huaiSelect and
        // tangSelect update, so a group the user never tapped keeps the user's current value.
        int isGravida = user.isGravida;
        param.put("isGravida", isGravida);
        param.put("dmType", user.dmType);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL, param, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String body) {
                try {
                    LogUtil.d(TAG, body);
                    // Closing before parsing means a malformed body still dismisses the dialog
                    // before the error toast.
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(body);
                    int serverRet = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // Only ret 200 saves the user and leaves. Any other ret shows errDesc and
                    // keeps the screen open so the user can tap complete again.
                    if (serverRet == 200) {
                        UserUtil.saveUser(user);
                        startActivity(new Intent(EditUserOtherInfoAct.this, MainAct.class));
                        finish();
                    } else {
                        AppToastUtil.showShortToast(EditUserOtherInfoAct.this, errDesc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(EditUserOtherInfoAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                // On a transport failure nothing is saved and the screen stays, so the user can
                // retry.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "doRequestNewOrEdit onFailure:" + e.toString());
                AppToastUtil.showShortToast(EditUserOtherInfoAct.this, getString(R.string.network_error));
            }
        });
    }

}

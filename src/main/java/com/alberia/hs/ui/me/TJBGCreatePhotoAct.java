/*
 * Shows a three-column grid of pictures and, when the user leaves, offers to save them as a
 * record. The grid is backed by mImageUrls, which is seeded from the JSON list in the "pic" extra
 * and shared with RecyclerImageAdapter2. Leaving by the back arrow or the back key runs checkFor,
 * which splits the list into remote URLs (mPictureUrl) and local paths (uploadUrl) and asks the
 * user to confirm. startSend then uploads the local files one by one, and each success adds the
 * returned URL to mPictureUrl; uploadFeedback finally sends the title, the timestamp and the URL
 * list. mIndex and mUploading carry the upload chain's state from one callback to the next.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.RecyclerImageAdapter2;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.ImageUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.SpaceItemDecoration;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class TJBGCreatePhotoAct extends BaseAct {


    private final static String TAG = SendFeedBackAct.class.getSimpleName();
    private RecyclerView imageLists;
    private RecyclerImageAdapter2 mImageAdapter;
    /**
     * Backs the grid, and the adapter holds this same list, so a removal here followed by
     * notifyDataSetChanged shows at once. Paths starting with "http" count as already uploaded;
     * any other path counts as a local file.
     */
    private List<MediaBean> mImageUrls = new ArrayList<MediaBean>();
    /**
     * Index into uploadUrl of the next local file to upload. It grows only after an upload
     * succeeds; checkFor sets it back to 0.
     */
    private int mIndex = 0;
    /**
     * True while local files are being uploaded; checkFor does nothing until the chain ends.
     */
    private boolean mUploading = false;
    /**
     * URLs that go into the saved record: first the remote paths copied from the grid, then the
     * URL each upload returns in its errDesc field, in upload order.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();
    /**
     * Local file paths still to upload, in grid order; mIndex walks through this list.
     */
    private ArrayList<String> uploadUrl = new ArrayList<>();
    private String title;
    private long timestamp;
    /**
     * Record id. The -1 default, or any value up to 0, makes uploadFeedback create a new record,
     * while a positive id updates that record.
     */
    private int id;

    private String userPhoto;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tjbg_photo);
        initView();
        loadDialogUtils = new LoadDialogUtils(this);

        title = getIntent().getStringExtra("title");
        // Without a "timestamp" extra, the record gets the time this screen opened, in
        // milliseconds.
        timestamp = getIntent().getLongExtra("timestamp", System.currentTimeMillis());
        id = getIntent().getIntExtra("id", -1);

        userPhoto = getIntent().getStringExtra("pic");
        // Each string becomes a MediaBean whose original path is that string, so an empty array or
        // a null result leaves the grid empty.
        if (!TextUtils.isEmpty(userPhoto)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> list = gson.fromJson(userPhoto, type);
            if (list != null && list.size() > 0) {
                for (String s : list) {
                    MediaBean m = new MediaBean();
                    m.setOriginalPath(s);
                    mImageUrls.add(m);//添加到集合
                }
            }
        }


        //创建布局管理
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        imageLists.setLayoutManager(mLayoutManager);
        //创建适配器，并且设置
        mImageAdapter = new RecyclerImageAdapter2(this, mImageUrls);
        // Cell spacing is 10 dp converted to pixels for this screen's density.
        int dp10 = CommonUtil.dip2px(this, 10);
        imageLists.addItemDecoration(new SpaceItemDecoration(dp10));
        imageLists.setAdapter(mImageAdapter);


    }


    private void initView() {

        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkFor();
            }
        });
        imageLists = (RecyclerView) findViewById(R.id.image_lists);

    }

    /**
     * 上传图片
     */
    private void uploadImage(String imgUrl) {

        // An empty or null path ends the chain without sending the record, and clears mUploading
        // so that checkFor can run again.
        if (imgUrl == null || "".equals(imgUrl)) {
            mUploading = false;
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4, and a sample size above 1 decodes a
        // reduced image, so large photos take less memory before compression.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 6;
        Bitmap bm = BitmapFactory.decodeFile(imgUrl, options);

        Bitmap bitmap = ImageUtils.compressImage(bm);

        // The compressed bitmap is written to a file, which is sent as the multipart part named
        // "picture" with no other form fields.
        File file = ImageUtils.saveBitmapFile(bitmap, this);

        HashMap<String, File> fileHashMap = new HashMap<>();
        fileHashMap.put("picture", file);
        OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<String, Object>(), fileHashMap, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    int ret = object.optInt("ret");
                    // On success the server returns the stored picture's URL in errDesc, not an
                    // error text.
                    if (ret == HttpConstants.serverRequestOK) {
                        String errDesc = object.optString("errDesc");
                        mPictureUrl.add(errDesc);
                        int size = uploadUrl.size();
                        // mIndex moves on only after a success, and the next upload starts from
                        // this callback, so files go up one at a time. With two local files, index
                        // 0 uploads; its success gives 1 < 2, so index 1 uploads; that success
                        // gives 2, so the record is sent.
                        mIndex++;
                        if (mIndex < size) {
                            uploadImage(uploadUrl.get(mIndex));
                        } else {
                            uploadFeedback();
                        }
                    } else {
                        // A server error stops the chain. The URLs gathered so far stay in
                        // mPictureUrl until checkFor clears them on the next try.
                        mUploading = false;
                        AppToastUtil.showShortToast(TJBGCreatePhotoAct.this, object.optString("errDesc"));
                    }
                } catch (Exception e) {
                    mUploading = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure ends the chain the same way, so the user can press back again
                // and retry from the first file.
                mUploading = false;
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(TJBGCreatePhotoAct.this, getString(R.string.network_error));
            }
        });
    }

    /**
     * 上传反馈内容
     */
    private void uploadFeedback() {
        // The upload chain ends here. The record request below is tracked only by the loading
        // dialog, not by mUploading.
        mUploading = false;
        // A positive id sends a PUT to DEL_TJ_USER plus the id to change that record; otherwise
        // the same fields are POSTed to ADD_TJ_USER as a new record.
        if (id > 0) {
            Gson gson = new Gson();
            // The URL list goes as one JSON array string, so two URLs become ["u1","u2"] in the
            // single pictureUrl field.
            String pictureUrls = gson.toJson(mPictureUrl);
            Map<String, Object> params = new HashMap<>();
            params.put("pictureUrl", pictureUrls);
            params.put("title", title);
            params.put("timestamp", timestamp);

            String url = HttpConstants.DEL_TJ_USER + id;

            loadDialogUtils.startLoading("");
            OkHttpManager.getInstance().putByAsyn(url, params, new OkHttpManager.OkHttpCallback() {

                @Override
                public void onSuccess(Call call, String result) {
                    try {
                        // The dialog closes before parsing, so a malformed response still
                        // dismisses it; the exception is only printed.
                        loadDialogUtils.closeDialog();
                        JSONObject object = new JSONObject(result);
                        int ret = object.optInt("ret");
                        String errDesc = object.optString("errDesc");
                        if (ret == HttpConstants.serverRequestOK) {
                            Intent intent = new Intent();
                            // Result code 11 with an empty intent is what the caller receives when
                            // the record is saved. On any other ret the screen stays open and
                            // shows errDesc.
                            setResult(11, intent);
                            finish();
                        } else {
                            AppToastUtil.showShortToast(TJBGCreatePhotoAct.this, errDesc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    loadDialogUtils.closeDialog();
                    LogUtil.i(TAG, "onError:" + e);
                    AppToastUtil.showShortToast(TJBGCreatePhotoAct.this, getString(R.string.network_error));
                }
            });
        } else {
            Gson gson = new Gson();
            String pictureUrls = gson.toJson(mPictureUrl);
            Map<String, Object> params = new HashMap<>();
            params.put("pictureUrl", pictureUrls);
            params.put("title", title);
            params.put("timestamp", timestamp);

            loadDialogUtils.startLoading("");
            OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_TJ_USER, params, new OkHttpManager.OkHttpCallback() {

                @Override
                public void onSuccess(Call call, String result) {
                    try {
                        loadDialogUtils.closeDialog();
                        JSONObject object = new JSONObject(result);
                        int ret = object.optInt("ret");
                        String errDesc = object.optString("errDesc");
                        if (ret == HttpConstants.serverRequestOK) {
                            Intent intent = new Intent();
                            setResult(11, intent);
                            finish();
                        } else {
                            AppToastUtil.showShortToast(TJBGCreatePhotoAct.this, errDesc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    loadDialogUtils.closeDialog();
                    LogUtil.i(TAG, "onError:" + e);
                    AppToastUtil.showShortToast(TJBGCreatePhotoAct.this, getString(R.string.network_error));
                }
            });
        }
    }


    /**
     * Starts at mIndex. With no local files, the record is sent right away.
     */
    private void startSend() {
        int size = uploadUrl.size();
        // mUploading is set before the first upload, so further back presses are ignored until the
        // chain ends in success or failure.
        if (mIndex < size) {
            //上传图片
            mUploading = true;
            uploadImage(uploadUrl.get(mIndex));
        } else {
            //上传问题
            uploadFeedback();
        }
    }

    private void checkFor() {
        // While an upload chain runs, back presses do nothing.
        if (mUploading) {
            return;
        }
        // Because entries are sorted by prefix, remote URLs always come before uploaded ones in
        // mPictureUrl, whatever their order in the grid. The lists start empty on every call, so
        // leaving the prompt and coming back does not list a picture twice.
        mPictureUrl.clear();
        uploadUrl.clear();
        mIndex = 0;
        for (MediaBean bean : mImageUrls) {
            String path = bean.getOriginalPath();
            // Only the "http" prefix decides: such paths are kept as they are, and all others are
            // uploaded first.
            if (path.startsWith("http")) {
                mPictureUrl.add(path);
            } else {
                uploadUrl.add(path);
            }
        }
        // With pictures present the user chooses: one callback closes the screen without sending,
        // and the other calls startSend. With no pictures the screen closes directly, so an empty
        // grid never sends a record.
        if (mImageUrls.size() > 0) {
            DialogHelper.showHintDialog2(TJBGCreatePhotoAct.this, getString(R.string.feed_back_tips),
                    getString(R.string.upload), getString(R.string.exit), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            startSend();
                        }
                    }, R.color.main_theme_color);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter sees every activity result first.
        mImageAdapter.onActivityResult(requestCode, resultCode, data);
        // Result code 272 removes the grid entry at the index in the "potion" extra (position 0
        // when it is missing) and redraws the whole grid.
        if (272 == resultCode && data != null) {
            int position = data.getExtras().getInt("potion", 0);
            mImageUrls.remove(position);
            mImageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key asks as the top bar's back arrow does (checkFor also sorts the pictures
            // into the lists that startSend sends); returning true keeps the system from finishing.
            checkFor();
            return true;
        }
        return false;
    }

}

/*
 * Collects feedback text and optional images, then sends them to the server in two stages. Each
 * image is decoded at reduced size, compressed, saved to a file and uploaded; the next upload
 * starts only from the previous one's success callback. After the last image, uploadFeedback posts
 * the text together with the collected picture URLs. mIndex, mPictureUrl and mSending are the
 * state this chain shares: startSend resets them before each attempt, and every error branch
 * clears mSending so the send button works again. Leaving through the back area asks for
 * confirmation when anything has been entered.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.adapter.RecyclerImageAdapter;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.ImageUtils;
import com.alberia.hs.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class SendFeedBackAct extends BaseAct implements View.OnClickListener
{

    /**
     * Tag for the log lines written when a request fails.
     */
    private static final String TAG = "SendFeedBackAct";
    private EditText feedbackContentEdit;
    private TextView tvCount;
    private RecyclerView imageLists;

    private RecyclerImageAdapter mImageAdapter;
    /**
     * Images chosen for the feedback, in display and upload order; passed to the adapter at
     * creation, and entries are removed from it in onActivityResult.
     */
    private List<MediaBean> mImageUrls = new ArrayList<>();
    /**
     * Position in mImageUrls of the image currently uploading; advanced by one after each
     * successful upload until it reaches the list size.
     */
    private int mIndex = 0;
    /**
     * Picture URLs returned by the server in upload order, so entry i belongs to mImageUrls entry
     * i; cleared at the start of each send so a retry does not resend URLs from a failed attempt.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();
    /**
     * True while a send is in progress, and startSend ignores presses while it is set; the success
     * path leaves it set because the screen finishes.
     */
    private boolean mSending = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_feedback);
        initView();
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView()
    {
        findViewById(R.id.sentBt).setOnClickListener(this);
        findViewById(R.id.left_layer).setOnClickListener(this);

        tvCount = (TextView) findViewById(R.id.tv_count);
        feedbackContentEdit = (EditText) findViewById(R.id.feedback_content_edit);
        feedbackContentEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The counter uses the trimmed length, so surrounding spaces are not counted: "
                // hi  " displays 2/400. The counter only displays the length and does not limit
                // input.
                int length = feedbackContentEdit.getText().toString().trim().length();

                tvCount.setText(length + "/400");
            }
        });

        imageLists = (RecyclerView) findViewById(R.id.image_lists);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Horizontal orientation puts the selected thumbnails in a single scrolling row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageLists.setLayoutManager(linearLayoutManager);
        mImageAdapter = new RecyclerImageAdapter(this, mImageUrls);
        imageLists.setAdapter(mImageAdapter);

    }

    /**
     * Uploads one image as the multipart field "picture". On success it either recurses for the
     * next image or calls uploadFeedback, so uploads run strictly one after another. A null or
     * empty path ends the send by clearing mSending, with no request and no message.
     */
    private void uploadImage(String url)
    {
        if (url != null && !"".equals(url))
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4. Android rounds inSampleSize down to a
            // power of two, so 6 acts as 4: a 4000×3000 photo decodes as 1000×750, one sixteenth
            // of the pixels.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inSampleSize = 6;
            Bitmap bitmap = BitmapFactory.decodeFile(url, opt);
            // The reduced bitmap goes through ImageUtils and is written to a file, and that file,
            // not the original path, is what gets uploaded.
            bitmap = ImageUtils.compressImage(bitmap);
            File file = ImageUtils.saveBitmapFile(bitmap, this);
            Map<String, File> fileMap = new HashMap<>();
            fileMap.put("picture", file);
            Map<String, Object> params = new HashMap<>();
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, params, fileMap, new OkHttpManager.OkHttpCallback()
            {
                @Override
                public void onSuccess(Call call, String response)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        // optInt yields 0 when "ret" is missing, and that 0 is then compared like
                        // any other code.
                        int ret = jsonObject.optInt("ret");
                        if (ret == HttpConstants.serverRequestOK)
                        {
                            // On a successful upload, the picture URL is read from the "errDesc"
                            // field.
                            String pictureURl = jsonObject.optString("errDesc");
                            mPictureUrl.add(pictureURl);
                            int size = mImageUrls.size();
                            // mIndex is advanced before the size check: with 3 images, the third
                            // success makes mIndex 3, which equals size, so the text is sent
                            // instead of a fourth upload.
                            mIndex++;
                            if (mIndex < size)
                            {
                                uploadImage(mImageUrls.get(mIndex).getOriginalPath());
                            } else
                            {
                                uploadFeedback();
                            }
                        } else
                        {
                            // A rejected upload abandons the whole send; URLs already collected
                            // stay in mPictureUrl until startSend clears them on the next attempt.
                            mSending = false;
                            AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        mSending = false;
                        AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
                    }
                }

                @Override
                public void onFailure(IOException e)
                {
                    mSending = false;
                    LogUtil.i(TAG, "onError:" + e);
                    AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
                }
            });
        } else
        {
            mSending = false;
        }
    }

    /**
     * Posts the untrimmed text as "suggest" and the uploaded URLs as a JSON array string in
     * "pictureurl", e.g. ["u1","u2"], or [] when no image was chosen. A loading dialog is shown
     * only for this request, not during the image uploads.
     */
    private void uploadFeedback()
    {
        String suggest = feedbackContentEdit.getText().toString();
        Gson gson = new Gson();
        String picurl = gson.toJson(mPictureUrl);

        Map<String, Object> params = new HashMap<>();
        params.put("suggest", suggest);
        params.put("pictureurl", picurl);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.FEEDBACK_URL, params, new OkHttpManager.OkHttpCallback()
        {
            @Override
            public void onSuccess(Call call, String response)
            {
                try
                {
                    // Because the dialog is closed first, it is gone even when the response fails
                    // to parse and the catch block runs.
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK)
                    {
                        // Accepted feedback opens the success screen and finishes this one, so
                        // mSending is not reset on this path.
                        startActivity(FeedBackSuccessfulActivity.createIntent(SendFeedBackAct.this));
                        finish();
                    } else
                    {
                        mSending = false;
                        // A server rejection shows the server's own errDesc text rather than the
                        // generic network message.
                        AppToastUtil.showShortToast(SendFeedBackAct.this, errDesc);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    mSending = false;
                    AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e)
            {
                mSending = false;
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
            }
        });

    }

    /**
     * Rejects only completely empty text; whitespace-only text passes because it is not trimmed.
     * Uploads the images first (if any), then the text; uploadFeedback opens the success screen
     * when the server accepts it.
     */
    private void startSend()
    {
        if (TextUtils.isEmpty(feedbackContentEdit.getText().toString()))
        {
            AppToastUtil.showShortToast(this, getString(R.string.feedback_empty));
            return;
        }
        if (mSending) return;
        mSending = true;
        mIndex = 0;
        mPictureUrl.clear();
        if (mImageUrls.size() > 0) uploadImage(mImageUrls.get(0).getOriginalPath());
        else uploadFeedback();
    }

    /**
     * Handles the back area. The screen closes at once only when the text is exactly empty and no
     * image is selected; whitespace-only text or any image brings up the exit confirmation.
     */
    private void checkFor()
    {
        String content = feedbackContentEdit.getText().toString();
        int size = mImageUrls.size();
        if ("".equals(content) && size <= 0) finish();
        else
        {
            DialogHelper.showHintDialog2(this, getString(R.string.feed_back_tips), getString(R.string.cancel_label),
                    getString(R.string.exit), new MaterialDialog.SingleButtonCallback()
                    {
                        // Exit (positive) button: closes this screen and drops the entered text and images.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            finish();
                        }
                    }
                    , new MaterialDialog.SingleButtonCallback()
                    {
                        // Cancel button: no action of its own, so the screen stays open with its
                        // content.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                        }
                    }, R.color.main_theme_color);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter sees every result first, before the deletion case below is handled here.
        mImageAdapter.onActivityResult(requestCode, resultCode, data);
        // 272: result code returned when an image was deleted from the preview
        if (272 == resultCode && data != null)
        {
            // If "potion" is absent, the default 0 removes the first image.
            int index = data.getExtras().getInt("potion", 0);
            mImageUrls.remove(index);
            mImageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v)
    {
        // left_layer goes through the exit check and sentBt through the send guard.
        switch (v.getId())
        {
            case R.id.left_layer:
                checkFor();
                break;
            case R.id.sentBt:
                startSend();
                break;
        }
    }
}

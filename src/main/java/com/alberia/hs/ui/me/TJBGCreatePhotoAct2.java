/*
 * Displays the pictures from the "pic" extra, a JSON array of strings, in a three-column grid
 * through RecyclerImageAdapter3. No upload or send code runs here, and the top bar gets no back
 * listener.
 */
package com.alberia.hs.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.alberia.hs.R;
import com.alberia.hs.adapter.RecyclerImageAdapter3;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.SpaceItemDecoration;
import com.alberia.hs.view.TopbarView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TJBGCreatePhotoAct2 extends BaseAct {


    private final static String TAG = SendFeedBackAct.class.getSimpleName();
    private RecyclerView imageLists;
    private RecyclerImageAdapter3 mImageAdapter;
    /**
     * Handed to the adapter as is. It is filled before setAdapter, so the first layout already
     * shows every picture.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tjbg_photo);
        initView();
        loadDialogUtils = new LoadDialogUtils(this);

        String photo = getIntent().getStringExtra("pic");
        if (!TextUtils.isEmpty(photo)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> list = gson.fromJson(photo, type);
            // A JSON null gives a null list and leaves the grid empty; otherwise the list is
            // replaced by the decoded strings in their JSON order.
            if (list != null) {
                mPictureUrl.clear();
                mPictureUrl.addAll(list);
            }
        }

        //创建布局管理
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        imageLists.setLayoutManager(mLayoutManager);
        //创建适配器，并且设置
        mImageAdapter = new RecyclerImageAdapter3(this, mPictureUrl);
        // Adds 10 dp of spacing between cells, converted to pixels.
        int dp10 = CommonUtil.dip2px(this, 10);
        imageLists.addItemDecoration(new SpaceItemDecoration(dp10));
        imageLists.setAdapter(mImageAdapter);

    }

    /**
     * Only binds the views; unlike TJBGCreatePhotoAct, the top bar's back arrow gets no listener
     * here.
     */
    private void initView() {

        topbarView = (TopbarView) findViewById(R.id.topbar);
        imageLists = (RecyclerView) findViewById(R.id.image_lists);

    }


}

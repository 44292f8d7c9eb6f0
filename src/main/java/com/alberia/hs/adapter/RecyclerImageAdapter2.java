/*
 * Keeps the parent's pictures-plus-add-cell behaviour, its gallery and preview requests, and its
 * shared list. Only the cell layout changes, to item_report_image.
 */
package com.alberia.hs.adapter;

import android.app.Activity;

import com.alberia.hs.R;

import java.util.List;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

/**
 * 体检报告编辑页的图片网格（3 列）：与反馈页相同，点一张图打开可删除的大图。
 * 图片是网址或本地路径。
 */
public class RecyclerImageAdapter2 extends RecyclerImageAdapter {

    public RecyclerImageAdapter2(Activity activity, List<MediaBean> datas) {
        super(activity, datas);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_report_image;
    }
}

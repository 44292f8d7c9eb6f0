package com.alberia.hs.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alberia.hs.R;
import com.alberia.hs.ui.me.ShowImageActivity;
import com.alberia.hs.utils.RunUtil;

import java.util.List;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

/**
 * 反馈页的图片列表（横向）。点一张图打开大图，大图页删除时以结果码 272 和 "potion" 把位置交回页面，
 * 由页面从列表中移除。
 */
public class RecyclerImageAdapter extends RecyclerView.Adapter<RecyclerImageAdapter.ImageHolder> {

    /**
     * Request code of the preview; the screens act on its result code 272.
     */
    public static final int REQUEST_SHOW_IMAGE = 272;

    protected Activity activity;
    protected List<MediaBean> datas;

    public RecyclerImageAdapter(Activity activity, List<MediaBean> datas) {
        this.activity = activity;
        this.datas = datas;
    }

    protected int getItemLayout() {
        return R.layout.item_feedback_image;
    }

    @NonNull
    @Override
    public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(activity).inflate(getItemLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageHolder holder, int position) {
        final String path = datas.get(position).getOriginalPath();
        RunUtil.INSTANCE.displayImage(activity, path, holder.ivImage);
        holder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview offers delete and answers with the position it was given.
                activity.startActivityForResult(ShowImageActivity.createIntent(activity,
                        holder.getAdapterPosition(), path, true), REQUEST_SHOW_IMAGE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    public static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;

        public ImageHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_item);
        }
    }
}

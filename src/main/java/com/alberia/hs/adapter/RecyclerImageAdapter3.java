/*
 * Binds a grid of image URLs with no add cell. Each cell loads its URL, and a click starts
 * ShowImageActivity with false as the last argument. The activity is started with plain
 * startActivity, so no result comes back. The grid reuses RecyclerImageAdapter.ImageHolder and the
 * report cell layout.
 */
package com.alberia.hs.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alberia.hs.R;
import com.alberia.hs.ui.me.ShowImageActivity;
import com.alberia.hs.utils.RunUtil;

import java.util.ArrayList;

/**
 * 体检报告查看页的图片网格（只读）：点一张图打开大图，不提供删除。
 */
public class RecyclerImageAdapter3 extends RecyclerView.Adapter<RecyclerImageAdapter.ImageHolder> {

    private Context context;
    private ArrayList<String> datas;

    public RecyclerImageAdapter3(Context context, ArrayList<String> datas) {
        this.context = context;
        this.datas = datas;
    }

    @NonNull
    @Override
    public RecyclerImageAdapter.ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerImageAdapter.ImageHolder(LayoutInflater.from(context).inflate(R.layout.item_report_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerImageAdapter.ImageHolder holder, int position) {
        final String url = datas.get(position);
        RunUtil.INSTANCE.displayImage(context, url, holder.ivImage);
        holder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time through getAdapterPosition instead of being
                // captured when the cell is bound.
                context.startActivity(ShowImageActivity.createIntent(context, holder.getAdapterPosition(), url, false));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid, so onBindViewHolder is never called on it.
        return datas == null ? 0 : datas.size();
    }
}

/*
 * Binds a list of MediaBean pictures, shared with the screen, followed by one trailing add cell.
 * Positions below datas.size() are pictures, and the position equal to it is the add cell. Both
 * launches go through the hosting Activity's startActivityForResult, so their results arrive at
 * that activity rather than here. Subclasses change only the cell layout, through getItemLayout.
 */
package com.alberia.hs.adapter;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alberia.hs.R;
import com.alberia.hs.ui.me.ShowImageActivity;
import com.alberia.hs.utils.ImageUtils;
import com.alberia.hs.utils.RunUtil;

import java.util.List;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

/**
 * 反馈页的图片列表（横向）。点一张图打开大图，大图页删除时以结果码 272 和 "potion" 把位置交回页面，
 * 由页面从列表中移除。列表末尾的加号打开系统相册，页面把选中的结果交给 {@link #onActivityResult}。
 */
public class RecyclerImageAdapter extends RecyclerView.Adapter<RecyclerImageAdapter.ImageHolder> {

    /**
     * Request code of the preview; the screens act on its result code 272.
     */
    public static final int REQUEST_SHOW_IMAGE = 272;
    /**
     * Request code of the gallery opened by the add cell.
     */
    public static final int REQUEST_PICK_IMAGE = 1001;

    /**
     * Both the gallery and the preview are started from this activity, so their results come back
     * to it tagged with the request codes above.
     */
    protected Activity activity;
    /**
     * This is the screen's own list. Pictures added here and pictures the screen removes both act
     * on it, so the screen and the adapter always see the same pictures.
     */
    protected List<MediaBean> datas;

    public RecyclerImageAdapter(Activity activity, List<MediaBean> datas) {
        this.activity = activity;
        this.datas = datas;
    }

    /**
     * RecyclerImageAdapter2 overrides this for the report grid. The add cell and the pictures
     * share this one layout.
     */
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
        // With two pictures, positions 0 and 1 bind pictures and position 2 is the add cell. The
        // early return keeps position 2 from reaching datas.get, which would be out of range.
        if (position == datas.size()) {
            holder.ivImage.setImageResource(R.drawable.tianjia3);
            // A fresh listener is set on every bind, which replaces any picture listener left on a
            // recycled holder.
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
                }
            });
            return;
        }
        // The path is captured as final for the listener, but the position is not. The listener
        // reads getAdapterPosition at click time, so a cell moved by an earlier removal reports
        // its current index.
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
        // the pictures, then the add cell
        return datas.size() + 1;
    }

    /**
     * Adds the picture picked in the gallery as a local path; other results are left to the screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick that returns a URI is handled here. Other request codes,
        // cancellations and a null Intent fall through with nothing changed.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = ImageUtils.getPathFromUri(activity, data.getData());
            // A URI that ImageUtils cannot turn into a path is dropped without notice, leaving the
            // list as it was.
            if (path != null) {
                MediaBean bean = new MediaBean();
                bean.setOriginalPath(path);
                datas.add(bean);
                // Every cell is redrawn because the add cell also moves down one position.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the single image view of a cell; RecyclerImageAdapter3 reuses it for its read-only
     * grid.
     */
    public static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;

        public ImageHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_item);
        }
    }
}

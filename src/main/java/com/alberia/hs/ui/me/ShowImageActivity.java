/*
 * Shows one image loaded from a path through GlideImgHelper, and can optionally offer to delete
 * it. The caller starts it with the Intent built by createIntent. When the delete icon is shown
 * and the user confirms the dialog, the activity returns result code 272 with the caller's
 * position and then finishes. Cancelling the dialog leaves the activity open and sets no result.
 */
package com.alberia.hs.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.glide.GlideImgHelper;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;

public class ShowImageActivity extends BaseAct {

    private ImageView showImageFeedback;
    /**
     * Position supplied by the caller. It is not used for display; it is returned unchanged on
     * delete so the caller can tell which entry to remove.
     */
    private int mPotion;
    private String mPath;
    private boolean isShowDel=true;



    /**
     * The extra keys written here ("potion", "path", "isshowDel") must match the keys onCreate
     * reads, or the reads fall back to their defaults.
     */
    public static Intent createIntent(Context context,int potion, String path,boolean isShowDel) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("potion", potion);
        intent.putExtra("path", path);
        intent.putExtra("isshowDel", isShowDel);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        showImageFeedback = findViewById(R.id.show_image_feedback);
        topbarView = findViewById(R.id.topbar);
        // Needs an Intent that carries extras, such as one from createIntent. getExtras() returns
        // null when there are none, and these reads would then throw.
        mPotion = getIntent().getExtras().getInt("potion", 0);
        mPath = getIntent().getExtras().getString("path");
        // A missing flag defaults to true, which matches the field's initial value, so the delete
        // icon shows unless the caller turns it off.
        isShowDel = getIntent().getExtras().getBoolean("isshowDel", true);
        if (isShowDel) {
            topbarView.setRightIcon(R.drawable.delete_lsxq, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClicked();
                }
            });
        }
        GlideImgHelper.loadImage(ShowImageActivity.this,mPath, showImageFeedback);
    }

    private void onViewClicked() {
        // The first callback handles confirm and the second handles cancel. Cancel is left empty,
        // so the dialog just closes and the image stays shown.
        DialogHelper.showHintDialog2(this,
                getString(R.string.del_photo_label),
                getString(R.string.cancel_label),
                getString(R.string.confirm_label),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent();
                        intent.putExtra("potion", mPotion);
                        // The caller has to check for code 272 and read "potion" from the returned
                        // Intent to remove the matching entry.
                        ShowImageActivity.this.setResult(272, intent);
                        ShowImageActivity.this.finish();
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                },
                R.color.main_theme_color
        );
    }
}

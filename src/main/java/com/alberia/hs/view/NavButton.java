/*
 * A bottom-navigation item that inflates an icon-over-title layout into itself and switches icon
 * and title colour with its selected state. init must run before setSelected, since the icon and
 * title views exist only after it. Each item also carries a class, whose name is returned as its
 * tag, and can hold a fragment instance set by its owner.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.hs.R;

/*******************************************************************************
 *  底部导航按钮ITEM HS
 *******************************************************************************/

public class NavButton extends FrameLayout {
    private ImageView mIcon;
    private TextView mTitle;

    private int selectIconResId;        //选中时图标的ID
    private int unselectIconResId;    //未选中时图标的ID
    private String itemTitle;       //图标下方的文字
    private String mTag;                //一个图标的标识，使用唯一类名

    /**
     * Null until setFragment is called; this class only stores it.
     */
    private Fragment mFragment = null;
    private Class<?> mClx;

    public NavButton(Context context) {
        super(context);
    }

    public NavButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NavButton(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化view
     *
     * @param itemTitle
     * @param selectIconResId
     * @param unselectIconResId
     * @param clx
     */
    public void init(String itemTitle, int selectIconResId,
                     int unselectIconResId, Class<?> clx) {
        this.selectIconResId = selectIconResId;
        this.unselectIconResId = unselectIconResId;
        // Inflated with attachToRoot true, so the returned view is this item itself, and each
        // further call adds another copy of the layout.
        View view = LayoutInflater.from(getContext()).
                inflate(R.layout.v_index_btom_item, this, true);
        mIcon = (ImageView) view.findViewById(R.id.iv_item);
        mTitle = (TextView) view.findViewById(R.id.tv_item);
        mTitle.setText(itemTitle);
        // Items start unselected until setSelected(true) swaps in the selected icon.
        mIcon.setImageResource(unselectIconResId);
        mClx = clx;
        // The fully qualified class name becomes the tag, so items for distinct classes get
        // distinct tags.
        mTag = mClx.getName();
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public Class<?> getClx() {
        return mClx;
    }

    /**
     * Returns the class name from init instead of any object passed to setTag, and null before
     * init.
     */
    @Override
    public String getTag() {
        return mTag;
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * 底部item项被选中状态改变
     */
    @Override
    public void setSelected(boolean selected) {
        // The framework's selected state is updated first; the icon and text colour then follow
        // it.
        super.setSelected(selected);
        if (selected) {
            mTitle.setTextColor(getResources().getColor(R.color.main_theme_color));
            mIcon.setImageResource(selectIconResId);
        } else {
            mTitle.setTextColor(getResources().getColor(R.color.default_text_color_black));
            mIcon.setImageResource(unselectIconResId);
        }
    }
}

/*
 * Sizes a ViewPager to the height of one child chosen by index. onMeasure measures that child with
 * no height limit and forces the pager to exactly that height. update stores a new index and swaps
 * in full-width RelativeLayout params set to the child's last measured height.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class DynamicHeightViewPager extends ViewPager {

    private int mPosition = 0;

    public DynamicHeightViewPager(Context context) {
        super(context);
    }

    public DynamicHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View v = null;
        v = getChildAt(mPosition);
        if (v != null) {
            // For example, a child that wants 480 px yields an EXACTLY 480 spec; with no child at
            // that index, the parent's height spec is used unchanged.
            v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = v.getMeasuredHeight();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void update(int mPosition) {
        this.mPosition = mPosition;
        // 单独更新每次的高度
        View childAt = getChildAt(mPosition);
        if (childAt != null) {
            int measuredHeight = childAt.getMeasuredHeight();

            // 更新父布局的LayoutParams
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, measuredHeight);

            setLayoutParams(layoutParams);
        }

    }
}

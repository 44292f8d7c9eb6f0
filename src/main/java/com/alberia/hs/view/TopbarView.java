/*
 * Provides a title bar that inflates its own layout into itself, with a back area on the left, a
 * title, and a right area that holds either text or an icon. Every constructor runs the same
 * setup. That setup makes the back area finish the host Activity and applies any title, right text
 * or right icon given as XML attributes. The setters later change single parts, and they ignore an
 * empty string, a -1 resource or a null listener.
 */
package com.alberia.hs.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alberia.hs.R;

public class TopbarView extends RelativeLayout {

    private View mainLayer;
    private ImageView ivLeft;
    private View leftLayer;
    private TextView tvTitle, tvRight;
    private ImageView ivRight;
    private View rightLayer;

    public TopbarView(Context context) {
        super(context);
        initView(context, null);
    }

    public TopbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public TopbarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the layout's views to this bar, so the lookups below
        // search this bar's own children.
        View view = LayoutInflater.from(context).inflate(R.layout.v_topbar, this);
        mainLayer = view.findViewById(R.id.main_layer);
        ivLeft = (ImageView) view.findViewById(R.id.iv_top_left);
        rightLayer = view.findViewById(R.id.right_layer);
        leftLayer = view.findViewById(R.id.left_layer);
        // Default back action: it closes the hosting Activity, or does nothing when the context is
        // not an Activity. setBackListener, or setLeftIcon with a listener, replaces it.
        leftLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null && getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvRight = (TextView) view.findViewById(R.id.tv_right);
        ivRight = (ImageView) view.findViewById(R.id.iv_right);
        if (attrs != null) {
            // Attributes are read by position within the TopbarView styleable: 3 is the title, 2
            // the right text and 1 the right icon resource, with -1 meaning no icon. The icon is
            // applied after the text, and setRightIcon hides the text view, so an icon wins when
            // both are given.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TopbarView);
            if(typedArray!=null&&typedArray.length()>0) {
                setTitle(typedArray.getString(3));
                setRightTitle(typedArray.getString(2),null);
                setRightIcon(typedArray.getResourceId(1, -1),null);
            }
            // recycle returns the array to the system, so it must not be read after this.
            typedArray.recycle();
        }
    }

    /**
     * 设置主题背景
     * @param bgColor
     */
    public void setMainLayerBg(int bgColor) {
        // bgColor is a color resource id resolved through getResources, not a color value; -1
        // skips the change.
        if (bgColor != -1) {
            mainLayer.setBackgroundColor(getResources().getColor(bgColor));
        }
    }

    /**
     * 设置返回监听
     *
     * @param onClickListener
     */
    public void setBackListener(OnClickListener onClickListener) {
        // A null listener keeps the current one, so the default finish action stays in place.
        if (onClickListener != null) {
            leftLayer.setOnClickListener(onClickListener);
        }
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    /**
     * 设置右边标题
     *
     * @param rightTitle
     * @param onClickListener
     */
    public void setRightTitle(String rightTitle, OnClickListener onClickListener) {
        // Right text and right icon share the right area and show one at a time, so this hides the
        // icon. A GONE set on the whole area by hideRightView is not undone here.
        if (!TextUtils.isEmpty(rightTitle)) {
            ivRight.setVisibility(GONE);
            tvRight.setText(rightTitle);
            tvRight.setVisibility(VISIBLE);
            if (onClickListener != null) {
                rightLayer.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * 隐藏右边视图
     */
    public void hideRightView() {
        rightLayer.setVisibility(GONE);
    }

    /**
     * 设置右边图标
     *
     * @param iconRight
     * @param onClickListener
     */
    public void setRightIcon(int iconRight, OnClickListener onClickListener) {
        if (iconRight != -1) {
            tvRight.setVisibility(GONE);
            ivRight.setImageResource(iconRight);
            ivRight.setVisibility(VISIBLE);
            if (onClickListener != null) {
                rightLayer.setOnClickListener(onClickListener);
            }
        }
    }

    public void setLeftIcon(int iconLeft, OnClickListener onClickListener) {
        if (iconLeft != -1) {
            ivLeft.setImageResource(iconLeft);
            ivLeft.setVisibility(VISIBLE);
            if (onClickListener != null) {
                leftLayer.setOnClickListener(onClickListener);
            }
        }
    }

    public void isShowBack(boolean isShow) {
        // Hides or shows the whole back area, so its icon and its click target change together.
        leftLayer.setVisibility(isShow ? VISIBLE : GONE);
    }

}

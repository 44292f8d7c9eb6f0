/*
 * Row view with a title on the left and, on the right, either a label with an optional arrow or an
 * input field. The constructors chain into `initView`, which inflates `v_common_item` into this
 * layout. It then applies the XML attributes through the public setters. Those same setters let
 * code change the row later. Whether the label or the input shows is decided by `setRightHint`.
 */
package com.alberia.hs.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alberia.hs.R;

/**
 * 公共的左+右 的view  支持  左边是标题 右边可以是labe+箭头  右边也可以是输入框的样式
 */

public class CommonItemView extends RelativeLayout {

    private TextView tvLeft;
    private TextView tvRight;
    private ImageView ivRight;
    private EditText etRight;

    public CommonItemView(Context context) {
        this(context, null);
    }

    public CommonItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }


    @SuppressLint("ResourceAsColor")
    private void initView(Context context, AttributeSet attrs) {
        //加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.v_common_item, this);
        //左边的部分
        tvLeft = (TextView) view.findViewById(R.id.tv_left_label);
        //右边的部分
        tvRight = (TextView) view.findViewById(R.id.tv_right_label);
        //右边的箭头部分
        ivRight = (ImageView) view.findViewById(R.id.iv_right_arrow);
        etRight = (EditText) view.findViewById(R.id.et_right);
        // Without XML attributes the row keeps the layout's defaults and nothing is set.
        if (attrs != null) {
            //获得属性集合数组
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonItemView);
            if (typedArray != null && typedArray.length() > 0) {
                // Attributes are read by position in the `CommonItemView` styleable array: 0 is
                // the left text, 3 the right text, 2 the hint, and 4 the arrow flag. Index 1 is
                // not read here.
                String leftText = typedArray.getString(0);
                String rightText = typedArray.getString(3);
                String rightHint = typedArray.getString(2);
                //箭头是否显示
                boolean showArrow = typedArray.getBoolean(4, true);
                setLeftText(leftText);
                setRightText(rightText);
                // Applied after the right text: a non-empty hint then hides that label and shows
                // the input instead.
                setRightHint(rightHint);
                setArrowShow(showArrow);

            }
            // Recycles the typed array once every value has been copied out, since it cannot be
            // read afterwards.
            typedArray.recycle();
        }
    }

    public void setInputText(String text) {
        etRight.setText(text);
    }
    //设置左边的文字

    public void setLeftText(String text) {
        tvLeft.setText(text);
    }

    /**
     * Takes a color resource id, not a color value; it is resolved through the context's
     * resources.
     */
    public void setLeftTextColor(int color) {
        tvLeft.setTextColor(getContext().getResources().getColor(color));
    }

    /**
     * Reads the input field whether or not it is visible, so a row in label mode returns the
     * field's untouched text.
     */
    public String getInputText() {
        return etRight.getText().toString();
    }

    public void setRightText(String text) {
        tvRight.setText(text);
    }

    /**
     * An empty or null hint leaves the current mode unchanged. Any other hint switches the row to
     * input mode for good, because nothing here switches it back.
     */
    public void setRightHint(String hint) {
        if (TextUtils.isEmpty(hint)) {
            return;
        }
        etRight.setVisibility(VISIBLE);
        etRight.setHint(hint);
        tvRight.setVisibility(GONE);
    }

    public void setArrowShow(boolean isShow) {
        ivRight.setVisibility(isShow ? VISIBLE : GONE);
    }
}

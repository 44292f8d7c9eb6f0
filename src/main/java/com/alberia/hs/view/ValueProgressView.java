/*
 * Draws a scale of four equal segments and moves a current marker and a history marker along it by
 * setting their left margins. setVPValue picks a rule set by data type. Each rule set finds the
 * segment that holds the current value and maps both values linearly into that segment's 70 dp
 * slice. It also colors that segment's label black and the other labels gray, and it records the
 * segment index. isAfterEat only affects data type 3 and must be called before setVPValue to take
 * effect.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.UserUtil;

public class ValueProgressView extends RelativeLayout {
    private View tagCurrent;
    /**
     * 280 dp for the whole track, which is four segments of oneBarWidth (70 dp) each. dip2px
     * converts both sizes to pixels once, so every margin below is in pixels.
     */
    private int progressWidth;
    private int oneBarWidth;
    private TextView tagHistroy;
    private TextView tvLow;
    private TextView tvNormal;
    private TextView tvHigh;
    private TextView tvVeryHigh;
    /**
     * Index 0 to 3 of the segment the last current value fell in. It keeps its old value when a
     * value matches no segment.
     */
    private int curValueType = 0;
    /**
     * Left margins in pixels for the current and history markers. The cal methods write them and
     * setVPValue applies them.
     */
    private int shouMarginLeft = 0;
    private int shouHisMarginLeft = 0;
    /**
     * Defaults to false, so calXueTang uses its before-meal thresholds until isAfterEat(true) is
     * called.
     */
    private boolean isAfter ;

    public ValueProgressView(Context context) {
        this(context, null);
    }

    public ValueProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValueProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.v_value_progress, this);

        tagHistroy = (TextView) view.findViewById(R.id.tag_history);
        tagCurrent = view.findViewById(R.id.tag_current);

        tvLow = (TextView) view.findViewById(R.id.tv_low);
        tvNormal = (TextView) view.findViewById(R.id.tv_normal);
        tvHigh = (TextView) view.findViewById(R.id.tv_high);
        tvVeryHigh = (TextView) view.findViewById(R.id.tv_very_high);

        progressWidth = CommonUtil.dip2px(getContext(), 280);
        oneBarWidth = CommonUtil.dip2px(getContext(), 70);
    }


    /**
     * Data types 3, 4 and 5 choose calXueTang, calXueZhi and calNiaosuan. Any other type, or a
     * current value outside every segment, keeps the margins and label colors from the previous
     * call, and both markers are still laid out again with those margins. The history label shows
     * the float as text for types 3 and 4, and the truncated integer for type 5, so 356.8 shows as
     * 356.
     */
    public void setVPValue(int dataType, float curValue, float hisValue) {

        switch (dataType) {
            case 3:
                calXueTang(curValue, hisValue);
                tagHistroy.setText(String.valueOf(hisValue));
                break;
            case 4:
                calXueZhi(curValue, hisValue);
                tagHistroy.setText(String.valueOf(hisValue));
                break;
            case 5:
                calNiaosuan(curValue, hisValue);
                tagHistroy.setText(String.valueOf((int) hisValue));
                break;
        }
        // Layout params are changed in place and then set back, so the marker is laid out again.
        // The cast requires each marker's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) tagHistroy.getLayoutParams();
        layoutParams.leftMargin = shouHisMarginLeft;
        tagHistroy.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (LayoutParams) tagCurrent.getLayoutParams();
        layoutParams1.leftMargin = shouMarginLeft;
        tagCurrent.setLayoutParams(layoutParams1);
    }

    private void calXueZhi(float curValue, float hisValue) {
        // Segment bounds are 1, 2.8, 5.2, 6.2 and 10.9. Each branch computes its segment index
        // times oneBarWidth plus the scaled offset inside the segment. With oneBarWidth at 70 px,
        // 4.0 falls in [2.8, 5.2) and gives 70 + 1.2 × 70 / 2.4 = 105.
        if (curValue >= 1 && curValue < 2.8) {
            shouMarginLeft = (int) (((curValue - 1) * oneBarWidth) / 1.6f);
            shouHisMarginLeft = (int) (((hisValue - 1) * oneBarWidth) / 1.6f);

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 0;
        } else if (curValue >= 2.8 && curValue < 5.2) {
            shouMarginLeft = (int) (oneBarWidth + (((curValue - 2.8) * oneBarWidth) / 2.4));
            shouHisMarginLeft = (int) (oneBarWidth + (((hisValue - 2.8) * oneBarWidth) / 2.4));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 1;
        } else if (curValue >= 5.2 && curValue < 6.2) {
            shouMarginLeft = (int) (oneBarWidth * 2 + (((curValue - 5.2) * oneBarWidth) / 1));
            shouHisMarginLeft = (int) (oneBarWidth * 2 + (((hisValue - 5.2) * oneBarWidth) / 1));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 2;
        } else if (curValue >= 6.2 && curValue < 10.9) {
            shouMarginLeft = (int) (oneBarWidth * 3 + (((curValue - 6.2) * oneBarWidth) / 4.7));
            shouHisMarginLeft = (int) (oneBarWidth * 3 + (((hisValue - 6.2) * oneBarWidth) / 4.7));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_black));
            curValueType = 3;
        }
    }

    private void calNiaosuan(float curValue, float hisValue) {
        int low = 90;
        int normal = 300;
        int high = 360;
        // A sex value of 1 moves the three thresholds to 150, 360 and 420. Any other value keeps
        // 90, 300 and 360. The segments then run from 60 up to, but not including, 1500.
        int sex = UserUtil.getSex();
        if (sex == 1) {
            low = 150;
            normal = 360;
            high = 420;
        } else {
            low = 90;
            normal = 300;
            high = 360;
        }
        if (curValue >= 60 && curValue < low) {
            shouMarginLeft = (int) (((curValue - 60f) * oneBarWidth) / (low - 60f));
            shouHisMarginLeft = (int) (((hisValue - 60) * oneBarWidth) / (low - 60f));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 0;
        } else if (curValue >= low && curValue < normal) {
            // Example with the other-sex thresholds and oneBarWidth at 70 px: 200 gives 70 + 110 ×
            // 70 / 210 ≈ 106.7, which the cast truncates to 106.
            shouMarginLeft = (int) (oneBarWidth + (((curValue - low) * oneBarWidth) / (normal - low)));
            shouHisMarginLeft = (int) (oneBarWidth + (((hisValue - low) * oneBarWidth) / (normal - low)));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 1;
        } else if (curValue >= normal && curValue < high) {
            shouMarginLeft = (int) (oneBarWidth * 2 + (((curValue - normal) * oneBarWidth) / (high - normal)));
            shouHisMarginLeft = (int) (oneBarWidth * 2 + (((hisValue - normal) * oneBarWidth) / (high - normal)));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 2;
        } else if (curValue >= high && curValue < 1500) {
            shouMarginLeft = (int) (oneBarWidth * 3 + (((curValue - high) * oneBarWidth) / (1500 - high)));
            shouHisMarginLeft = (int) (oneBarWidth * 3 + (((hisValue - high) * oneBarWidth) / (1500 - high)));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_black));
            curValueType = 3;
        }
    }

    /**
     * 是否餐后
     * @param isAfterEat
     */
    public void isAfterEat(boolean isAfterEat){
        this.isAfter = isAfterEat;
    }

    private void calXueTang(float curValue, float hisValue) {
        // These starting values are only partly used. Before meals only low and normal are
        // replaced, with 3.1 and 5.1 when getHuaiYun equals Constants.HUAIYUN_TYPE and 3.9 and 6.1
        // otherwise, and high stays 7.0. After meals only high is replaced, with 8.5 or 11.1, and
        // low and normal stay 4.4 and 7.8.
        float low = 4.4f;
        float normal = 7.8f;
        float high = 7.0f;
        int huaiyun = UserUtil.getHuaiYun();
        if(!isAfter) {
            if(huaiyun==Constants.HUAIYUN_TYPE){
                //怀孕的正常值
                low = 3.1f;
                normal = 5.1f;
            }else {
                //没怀孕的正常值
                 low = 3.9f;
                 normal = 6.1f;
            }
        } else{
            if(huaiyun==Constants.HUAIYUN_TYPE){
                //怀孕的正常值
                high = 8.5f;
            }else {
                //没怀孕的餐后值
                high = 11.1f;
            }
        }
        // The scale starts at 1 and ends before 30.9, so a value below 1, or 30.9 and above,
        // matches no branch.
        if (curValue >= 1 && curValue < low) {
            shouMarginLeft = (int) (((curValue - 1) * oneBarWidth) / (low - 1));
            shouHisMarginLeft = (int) (((hisValue - 1) * oneBarWidth) / (low - 1));

            // The matched segment's label turns default_text_color_black and the other three turn
            // gray, the same scheme all three cal methods use.
            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 0;
        } else if (curValue >= low && curValue < normal) {
            shouMarginLeft = (int) (oneBarWidth + (((curValue - low) * oneBarWidth) / (normal - low)));
            shouHisMarginLeft = (int) (oneBarWidth + (((hisValue - low) * oneBarWidth) / (normal - low)));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 1;
        } else if (curValue >= normal && curValue < high) {
            // Example before a meal, not matching HUAIYUN_TYPE, with oneBarWidth at 70 px: 6.5
            // lies in [6.1, 7.0) and gives 140 + 0.4 × 70 / 0.9 ≈ 171.
            shouMarginLeft = (int) (oneBarWidth * 2 + (((curValue - normal) * oneBarWidth) / (high - normal)));
            shouHisMarginLeft = (int) (oneBarWidth * 2 + (((hisValue - normal) * oneBarWidth) / (high - normal)));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_black));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            curValueType = 2;
        } else if (curValue >= high && curValue < 30.9f) {
            shouMarginLeft = (int) (oneBarWidth * 3 + (((curValue - high) * oneBarWidth) / (30.9f - high)));
            shouHisMarginLeft = (int) (oneBarWidth * 3 + (((hisValue - high) * oneBarWidth) / (30.9f - high)));

            tvLow.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvNormal.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvHigh.setTextColor(getResources().getColor(R.color.default_text_color_gray));
            tvVeryHigh.setTextColor(getResources().getColor(R.color.default_text_color_black));
            curValueType = 3;
        }
    }

    /**
     * Returns the segment index, 0 to 3, chosen by the latest matching setVPValue call, or 0
     * before any match.
     */
    public int getCurValueType() {
        return curValueType;
    }
}

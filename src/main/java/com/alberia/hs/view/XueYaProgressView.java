/*
 * Draws a six-zone horizontal scale for a pair of readings. It places one marker for the current
 * pair and a labelled marker for a history pair, and highlights the zone label of the current
 * reading. setVPData is the entry point: each of its four values goes through its own level
 * method, which returns a zone from 1 to 6 and, as a side effect, stores a pixel offset in a
 * field. setXueYaZone picks the higher current zone, recolours the labels and records curType,
 * then the tag methods read the offsets written moments earlier, so the level methods must run
 * first within each call.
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
import com.alberia.hs.utils.CommonUtil;

public class XueYaProgressView extends RelativeLayout {
    private View tagCurrent;
    private TextView tagHistroy;
    /**
     * Offsets from the left edge, written by the level methods and read by the tag methods; a
     * value outside every range leaves the previous offset in place, which starts at 0.
     */
    private int shouMarginLeft=0;
    private int shouHisMarginLeft=0;
    private int shuMarginLeft=0;
    private int shuHisMarginLeft=0;
    private int progressWidth;
    /**
     * Width of one zone in pixels; zone k (1 to 6) covers offsets from (k-1)*oneBarWidth up to
     * just under k*oneBarWidth.
     */
    private int oneBarWidth;
    /**
     * Zone last highlighted, 1 to 6, or 0 when both current readings fall outside their ranges.
     */
    private int curType;

    public XueYaProgressView(Context context) {
        this(context, null);
    }

    public XueYaProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public XueYaProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private TextView tvValue1;
    private TextView tvValue2;
    private TextView tvValue3;
    private TextView tvValue4;
    private TextView tvValue5;
    private TextView tvValue6;
    private void initView(Context context) {
        // Inflates with this view as root and attaches the result, so the lookups below search
        // this view's own children.
        View view = LayoutInflater.from(context).inflate(R.layout.v_xueya_progress, this);
        tagHistroy = view.findViewById(R.id.tag_history);
        tagCurrent = view.findViewById(R.id.tag_current);

        tvValue1=view.findViewById(R.id.tv_value_1);
        tvValue2=view.findViewById(R.id.tv_value_2);
        tvValue3=view.findViewById(R.id.tv_value_3);
        tvValue4=view.findViewById(R.id.tv_value_4);
        tvValue5=view.findViewById(R.id.tv_value_5);
        tvValue6=view.findViewById(R.id.tv_value_6);
        // 300 dp is six zones of 50 dp each, converted to pixels for the current screen density.
        progressWidth = CommonUtil.dip2px(getContext(), 5*60);
        oneBarWidth = CommonUtil.dip2px(getContext(), 10*5);
    }

    /**
     * The first two arguments place the current marker and pick the highlighted zone; the last two
     * place the history marker and form its label.
     */
    public void setVPData(int chushouVlaue,int chushuVlaue,int zhoushouVlaue,int zhoushuVlaue){
        int shouType=getShouLevel(chushouVlaue);
        int shouHistoryType=getHisShouLevel(zhoushouVlaue);
        int shuType=getShuLevel(chushuVlaue);
        int shuHistoryType=getShuHisLevel(zhoushuVlaue);

        // On equal zones the first value wins, so its offset positions the current marker.
        boolean isShou=setXueYaZone(shouType,shuType);
        setCurTag(isShou);

        // Same rule for history: the first value's offset is used unless the second value's zone
        // is strictly higher.
        setHistoryTag(shouHistoryType>=shuHistoryType);
        // Shows the history pair as "first/second", e.g. 125 and 82 give "125/82".
        tagHistroy.setText(zhoushouVlaue+"/"+zhoushuVlaue);
    }

    /**
     * Maps a first value to zones bounded at 50, 90, 120, 140, 160, 180 and 250, lower bound
     * inclusive. Example with oneBarWidth 100: 130 gives zone 3 and offset 200 + 10*100/20 = 250.
     */
    private int getShouLevel(int chushouValue){
        int type=0;
        if (chushouValue>=50&& chushouValue<90){
            type=1;
            // Multiplying before dividing keeps the fraction: with oneBarWidth 100, value 70 gives
            // 20*100/40 = 50, whereas dividing first would give 0.
            shouMarginLeft=(chushouValue-50)*oneBarWidth/40;
        }else if (chushouValue>=90&& chushouValue<120){
            type=2;
            shouMarginLeft=oneBarWidth+(chushouValue-90)*oneBarWidth/30;
        }else if (chushouValue>=120&& chushouValue<140){
            type=3;
            shouMarginLeft=oneBarWidth*2+(chushouValue-120)*oneBarWidth/20;
        }else if (chushouValue>=140&& chushouValue<160){
            type=4;
            shouMarginLeft=oneBarWidth*3+(chushouValue-140)*oneBarWidth/20;
        }else if (chushouValue>=160&& chushouValue<180){
            shouMarginLeft=oneBarWidth*4+(chushouValue-160)*oneBarWidth/20;
            type=5;
        }else if (chushouValue>=180&& chushouValue<250){
            // The last zone spans 70 units, so each unit moves the marker only oneBarWidth/70.
            shouMarginLeft=oneBarWidth*5+(chushouValue-180)*oneBarWidth/70;
            type=6;
        }
        // Values below 50 or from 250 upward return 0 and leave shouMarginLeft unchanged.
        return type;
    }

    /**
     * Same bands as getShouLevel, but it writes shouHisMarginLeft so a history reading never moves
     * the current marker.
     */
    private int getHisShouLevel(int chushouValue){
        int type=0;
        if (chushouValue>=50&& chushouValue<90){
            type=1;
            shouHisMarginLeft=(chushouValue-50)*oneBarWidth/40;
        }else if (chushouValue>=90&& chushouValue<120){
            type=2;
            shouHisMarginLeft=oneBarWidth+(chushouValue-90)*oneBarWidth/30;
        }else if (chushouValue>=120&& chushouValue<140){
            type=3;
            shouHisMarginLeft=oneBarWidth*2+(chushouValue-120)*oneBarWidth/20;
        }else if (chushouValue>=140&& chushouValue<160){
            type=4;
            shouHisMarginLeft=oneBarWidth*3+(chushouValue-140)*oneBarWidth/20;
        }else if (chushouValue>=160&& chushouValue<180){
            shouHisMarginLeft=oneBarWidth*4+(chushouValue-160)*oneBarWidth/20;
            type=5;
        }else if (chushouValue>=180&& chushouValue<250){
            shouHisMarginLeft=oneBarWidth*5+(chushouValue-180)*oneBarWidth/70;
            type=6;
        }
        return type;
    }

    /**
     * Maps a second value to zones bounded at 20, 60, 80, 90, 100, 110 and 150. Example with
     * oneBarWidth 100: 85 gives zone 3 and offset 200 + 5*100/10 = 250. Values outside 20 to 149
     * return 0 and keep the old offset.
     */
    private int getShuLevel(int chushuValue){
        int type=0;
        if (chushuValue>=20&& chushuValue<60){
            shuMarginLeft=(chushuValue-20)*oneBarWidth/40;
            type=1;
        }else if (chushuValue>=60&& chushuValue<80){
            shuMarginLeft=oneBarWidth+(chushuValue-60)*oneBarWidth/20;
            type=2;
        }else if (chushuValue>=80&& chushuValue<90){
            shuMarginLeft=oneBarWidth*2+(chushuValue-80)*oneBarWidth/10;
            type=3;
        }else if (chushuValue>=90&& chushuValue<100){
            shuMarginLeft=oneBarWidth*3+(chushuValue-90)*oneBarWidth/10;
            type=4;
        }else if (chushuValue>=100&& chushuValue<110){
            shuMarginLeft=oneBarWidth*4+(chushuValue-100)*oneBarWidth/10;
            type=5;
        }else if (chushuValue>=110&& chushuValue<150){
            shuMarginLeft=oneBarWidth*5+(chushuValue-110)*oneBarWidth/40;
            type=6;
        }
        return type;
    }
    /**
     * Same bands as getShuLevel, writing shuHisMarginLeft instead so the current offset is
     * untouched.
     */
    private int getShuHisLevel(int chushuValue){
        int type=0;
        if (chushuValue>=20&& chushuValue<60){
            shuHisMarginLeft=(chushuValue-20)*oneBarWidth/40;
            type=1;
        }else if (chushuValue>=60&& chushuValue<80){
            shuHisMarginLeft=oneBarWidth+(chushuValue-60)*oneBarWidth/20;
            type=2;
        }else if (chushuValue>=80&& chushuValue<90){
            shuHisMarginLeft=oneBarWidth*2+(chushuValue-80)*oneBarWidth/10;
            type=3;
        }else if (chushuValue>=90&& chushuValue<100){
            shuHisMarginLeft=oneBarWidth*3+(chushuValue-90)*oneBarWidth/10;
            type=4;
        }else if (chushuValue>=100&& chushuValue<110){
            shuHisMarginLeft=oneBarWidth*4+(chushuValue-100)*oneBarWidth/10;
            type=5;
        }else if (chushuValue>=110&& chushuValue<150){
            shuHisMarginLeft=oneBarWidth*5+(chushuValue-110)*oneBarWidth/40;
            type=6;
        }
        return type;
    }

    /**
     * Returns true when the first value's zone is at least the second's, telling setCurTag which
     * offset to use.
     */
    private boolean setXueYaZone(int shouType,int shuType){
        boolean isShou=false;
        if (shouType>=shuType){
            isShou=true;
        }else {
            isShou=false;
            // The higher of the two zones decides the highlighted label and curType.
            shouType=shuType;
        }
        curType=shouType;
        // Zone 0 matches no case, so the labels keep the colours from the previous call.
        switch (shouType){
            case 1:
                tvValue1.setTextColor(getResources().getColor(R.color.default_text_color_black));
                tvValue2.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue3.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue4.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue5.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue6.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                break;
            case 2:
                tvValue1.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue2.setTextColor(getResources().getColor(R.color.default_text_color_black));
                tvValue3.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue4.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue5.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue6.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                break;
            case 3:
                tvValue1.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue2.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue3.setTextColor(getResources().getColor(R.color.default_text_color_black));
                tvValue4.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue5.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue6.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                break;
            case 4:
                tvValue1.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue2.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue3.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue4.setTextColor(getResources().getColor(R.color.default_text_color_black));
                tvValue5.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue6.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                break;
            case 5:
                tvValue1.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue2.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue3.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue4.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue5.setTextColor(getResources().getColor(R.color.default_text_color_black));
                tvValue6.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                break;
            case 6:
                tvValue1.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue2.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue3.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue4.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue5.setTextColor(getResources().getColor(R.color.default_text_color_gray));
                tvValue6.setTextColor(getResources().getColor(R.color.default_text_color_black));
                break;
        }
        return isShou;
    }

    /**
     * 设置当前tag
     */
    private void setCurTag(boolean isShou){
        // The cast requires the tag's layout params to be RelativeLayout.LayoutParams, or a
        // ClassCastException is thrown.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) tagCurrent.getLayoutParams();
        if (isShou){
            // leftMargin shifts the marker from the left edge of its parent, so offset 250 places
            // it halfway into zone 3 when oneBarWidth is 100.
            layoutParams.leftMargin=shouMarginLeft;
        }else {
            layoutParams.leftMargin=shuMarginLeft;
        }
        // Passing the params back through setLayoutParams requests a new layout, so the margin
        // change takes effect on screen.
        tagCurrent.setLayoutParams(layoutParams);
    }
    /**
     * 设置历史 tag
     */
    private void setHistoryTag(boolean isShou){
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) tagHistroy.getLayoutParams();
        if (isShou){
            // Uses the history offsets chosen in setVPData.
            layoutParams.leftMargin=shouHisMarginLeft;
        }else {
            layoutParams.leftMargin=shuHisMarginLeft;
        }
        tagHistroy.setLayoutParams(layoutParams);
    }

    /**
     * Returns the zone set by the latest setVPData, or 0 before any call.
     */
    public int getCurType(){
        return curType;
    }

}

/*
 * Builds a card for one reading of type 3, 4 or 5 from an inflated layout, with a date, label,
 * value, unit, wave, banded indicator and two buttons. Styled XML attributes can preset the label,
 * unit, tag and button row. setCardData picks the label, unit, value text and four contiguous
 * bands by type, using pregnancy state, after-meal readings or sex to choose the bands. It then
 * passes the bands and the value to the IndicateProgressView and points both buttons at activities
 * for that type. setBtnClickType wires the buttons without a record.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.ETBRecordEntity;
import com.alberia.hs.entity.IndicatorEntity;
import com.alberia.hs.ui.data.DataETBTestAct;
import com.alberia.hs.ui.data.DataRecordAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 血糖，胆固醇，尿酸的通用卡片
 */
public class ETBCardView extends LinearLayout {

    /**
     * Kept for reading strings and for starting the test and record activities from the buttons.
     */
    private Context context;
    private TextView tvCardDate;
    private TextView tvLabel,tvValue,tvUnit;
    private WaveView wvValue;
    private IndicateProgressView indicatorProgress;
    private View btnView;
    private TextView btnCe, btnRecord,tvTopTag;
    private int tangTimeType,tangSexType;

    /**是否固定进度，比如血糖卡片，这里需要固定水波的进度，然后由波浪线来显示血糖是高还是低*/
    private boolean fixedProgress = true;

    public ETBCardView(Context context) {
        this(context, null);
    }

    public ETBCardView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ETBCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(final Context context, AttributeSet attrs) {
        this.context = context;
        // Passing this as root attaches the layout's children directly into this LinearLayout, so
        // the returned view is the card itself.
        View view = LayoutInflater.from(context).inflate(R.layout.v_common_card, this);

        tvCardDate = (TextView) view.findViewById(R.id.tv_card_date);
        tvLabel = (TextView) view.findViewById(R.id.tv_label);
        tvValue = (TextView) view.findViewById(R.id.tv_value);
        tvUnit = (TextView) view.findViewById(R.id.tv_unit);
        wvValue = (WaveView) view.findViewById(R.id.card_waveHeader);
        indicatorProgress = (IndicateProgressView) view.findViewById(R.id.indicator_view);
        btnView = view.findViewById(R.id.btn_layer);
        tvTopTag = (TextView) view.findViewById(R.id.tv_top_tag);
        btnCe = (TextView) view.findViewById(R.id.tv_celiang);
        btnRecord = (TextView) view.findViewById(R.id.tv_check);
        // Attributes are read by position in the CommonCard styleable: 0 label, 1 button row
        // visibility (shown by default), 2 tag, 3 unit.
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonCard);
            if(typedArray != null && typedArray.length()> 0) {
                setTopLabel(typedArray.getString(0));
                showBtnLayer(typedArray.getBoolean(1,true));
                setTopUnit(typedArray.getString(3));
                setTopTag(typedArray.getString(2));
            }
            typedArray.recycle();
        }

        // 0.85 is the fixed wave level used while fixedProgress is true; setCardData sets the same
        // level again.
        if(fixedProgress) wvValue.setProgress(0.85f);
    }

    public void setTopLabel(String label){
        tvLabel.setText(label);
    }

    public void setTopUnit(String unit) {
        tvUnit.setText(unit);
    }

    /**设置按钮布局的是否显示*/
    public void showBtnLayer(boolean isShow) {
        btnView.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void setTopTag(String tag) {
        // A null or empty tag leaves the tag view in whatever visibility it already has; it is
        // never hidden here.
        if(!TextUtils.isEmpty(tag)) {
            tvTopTag.setVisibility(VISIBLE);
            tvTopTag.setText(tag);
        }
    }

    /**
     * 传的时候就要自动处理，不在卡片处理
     * @param record
     * @param value
     * @param progress
     */
    public void setCardData(final ETBRecordEntity record, float value, float progress) {
        // A null record returns at once and keeps the previous texts, bands and button listeners.
        if(record == null ) return;
        final int type = record.type;

        // record.time is formatted with a China-locale date pattern that ends in hours and
        // minutes, and this replaces any text appended by setXueTangParams.
        String timeFormat = DateUtil.getTimeFormat(record.time, "yyyy\u5e74MM\u6708dd\u65e5 HH:mm", Locale.CHINA);
        tvCardDate.setText(timeFormat);
        List<IndicatorEntity> values = new ArrayList<>();
        /**水波进度，未固定进度时使用*/
        float waveProgress = 0f;
        // Any type other than 3, 4 or 5 leaves the label, unit and value text as before, passes an
        // empty band list and leaves waveProgress at 0.
        switch (type) {
            case 3:
                tvLabel.setText(context.getString(R.string.tang_label));
                tvUnit.setText(context.getString(R.string.mmol_unit));
                // The divisor equals the top of the highest band, so a value of 6.18 gives 0.2;
                // the result is used only when fixedProgress is false.
                waveProgress = value / 30.9f;
                tvValue.setText(String.valueOf(value));
                IndicatorEntity entity1,entity2,entity3,entity4;

                /**三餐中是否已经测试了任一餐，分别使用不同的划分标准*/
                boolean isEatenToday = record.breakfastGlyxAf > 0 || record.lunchGlyxAf > 0 || record.dinnerGlyxAf > 0;
                /**是否是怀孕状态*/
                int huaiyun = UserUtil.getHuaiYun();
                /**三餐没有测试任何一餐*/
                if (!isEatenToday) {
                    // A nonzero after-meal reading for any of the three meals selects the
                    // after-meal bands. Without one, pregnancy state picks the tighter set: 5.5
                    // counts as high here but normal in the other set (3.9 to 6.1).
                    if (huaiyun == Constants.HUAIYUN_TYPE) {
                        entity1 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.low), Color.rgb(21, 211, 239), 1.0f, 3.1f);
                        entity2 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.normal), Color.rgb(23, 234, 207), 3.1f, 5.1f);
                        entity3 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.high), Color.rgb(255, 207, 40), 5.1f, 7f);
                        entity4 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.very_high), Color.rgb(255, 68, 77), 7f, 30.9f);
                        values.add(entity1);
                        values.add(entity2);
                        values.add(entity3);
                        values.add(entity4);

                    } else {
                        entity1 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.low), Color.rgb(21, 211, 239), 1.0f, 3.9f);
                        entity2 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.normal), Color.rgb(23, 234, 207), 3.9f, 6.1f);
                        entity3 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.high), Color.rgb(255, 207, 40), 6.1f, 7f);
                        entity4 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.very_high), Color.rgb(255, 68, 77), 7f, 30.9f);
                        values.add(entity1);
                        values.add(entity2);
                        values.add(entity3);
                        values.add(entity4);
                    }
                /**若三餐中已经测试了实一餐*/
                } else {
                    // Both after-meal sets share the 4.4 and 7.8 bounds and differ only in where
                    // very high starts: 8.5 when pregnant, 11.1 otherwise, so 9.0 is very high in
                    // the first and high in the second.
                    if (huaiyun == Constants.HUAIYUN_TYPE) {
                        entity1 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.low), Color.rgb(21, 211, 239), 1.0f, 4.4f);
                        entity2 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.normal), Color.rgb(23, 234, 207), 4.4f, 7.8f);
                        entity3 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.high), Color.rgb(255, 207, 40), 7.8f, 8.5f);
                        entity4 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.very_high), Color.rgb(255, 68, 77), 8.5f, 30.9f);
                        values.add(entity1);
                        values.add(entity2);
                        values.add(entity3);
                        values.add(entity4);

                    } else {
                        entity1 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.low), Color.rgb(21, 211, 239), 1.0f, 4.4f);
                        entity2 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.normal), Color.rgb(23, 234, 207), 4.4f, 7.8f);
                        entity3 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.high), Color.rgb(255, 207, 40), 7.8f, 11.1f);
                        entity4 = new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.very_high), Color.rgb(255, 68, 77), 11.1f, 30.9f);
                        values.add(entity1);
                        values.add(entity2);
                        values.add(entity3);
                        values.add(entity4);
                    }
                }
                break;
            case 4:
                tvLabel.setText(context.getString(R.string.dangu_label));
                tvUnit.setText(context.getString(R.string.mmol_unit));
                // As with type 3, the divisor is the top of the highest band, so 5.45 gives 0.5.
                waveProgress = value / 10.9f;
                tvValue.setText(String.valueOf(value));
                values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.low),Color.rgb(21,211,239),1.0f, 2.8f));
                values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.normal),Color.rgb(23,234,207),2.8f,5.2f));
                values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.high),Color.rgb(255,207,40), 5.2f, 6.2f));
                values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.very_high),Color.rgb(255,68,77), 6.2f, 10.9f));
                break;
            case 5:
                tvLabel.setText(context.getString(R.string.niaosuan));
                tvUnit.setText(context.getString(R.string.umol_unit));
                waveProgress = value / 1500f;
                // The value is cast to int for display, so 365.7 shows as 365, while the float is
                // still passed to the indicator.
                tvValue.setText(String.valueOf((int) value));
                // Only a sex value of 1 picks the first set; any other value, including an unset
                // one, gets the second. For example, 380 is high in the first set and very high in
                // the second.
                if(UserUtil.getSex() == 1){//正常值男：150~360 ,偏高：360~420,过高：420以上
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.low),Color.rgb(21,211,239),60, 150f));
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.normal),Color.rgb(23,234,207), 150f, 360f));
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.high),Color.rgb(255,207,40),360f, 420f));
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.very_high),Color.rgb(255,68,77), 420f, 1500f));

                }else{//正常值女：90~300 ,偏高：300~360,过高：360以上
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.low),Color.rgb(21,211,239),60f, 90f));
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.normal),Color.rgb(23,234,207), 90f, 300f));
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.high),Color.rgb(255,207,40),300f, 360f));
                    values.add(new IndicatorEntity(CommonUtil.getStringById(getContext(), R.string.very_high),Color.rgb(255,68,77), 360f, 1500f));
                }

                break;
        }

        // fixedProgress starts true and nothing shown here changes it, so the wave stays at 0.85
        // and the band indicator alone shows where the value falls.
        if(!fixedProgress) {
            wvValue.setProgress(waveProgress);
        } else {
            wvValue.setProgress(0.85f);
        }
        // The bands are set first, then the value along with the caller's progress, which this
        // method does not compute.
        indicatorProgress.setEntities(values);
        indicatorProgress.setProgress(value, progress);

        // Listeners are replaced on every call and capture this record's type, so they always
        // follow the most recent data.
        btnCe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTestAct(type);
            }
        });
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDetailAct(type);
            }
        });

    }


    /**设置按钮的点击类型*/
    public void setBtnClickType(final int type)  {
        // Gives the same button behaviour as setCardData for a type chosen directly, so the
        // buttons work before any record is shown.
        btnCe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTestAct(type);
            }
        });
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDetailAct(type);
            }
        });
    }

    /**
     * Returns the indicator's own classification of the value last passed to it.
     */
    public int getCurType() {
        return indicatorProgress.getCurValueType();
    }

    /**
     * The time is appended to the current date text, so two calls append twice until setCardData
     * resets it; sexType is only stored.
     */
    public void setXueTangParams(String time,int sexType){
        if(time != null && !TextUtils.isEmpty(time)){
            tvCardDate.append(time);
        }
        this.tangSexType = sexType;
    }
    /**
     * Only types 3, 4 and 5 start the test activity, and they pass the type as the "type" extra;
     * any other type does nothing.
     */
    private void gotoTestAct(int type) {
        switch (type) {
            case 4:
            case 5:
            case 3:
                Intent intent = new Intent(context, DataETBTestAct.class);
                intent.putExtra("type",type);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Always starts the record activity; the "index" extra is 0 for type 4, 1 for type 3 and 2 for
     * type 5, and any other type gets no extra.
     */
    private void  gotoDetailAct(int type) {
       Intent intent = new Intent(context, DataRecordAct.class);
       switch (type) {
           case 4:
               intent.putExtra("index",0);
               break;
           case 3:
               intent.putExtra("index",1);
               break;
           case 5:
               intent.putExtra("index",2);
               break;
       }

       context.startActivity(intent);

    }
}

/*
 * Shows a bottom dialog with a title, a `PickerView` list, and cancel/confirm buttons. The
 * constructors inflate the layout and bind the views. `initData` then fills the picker and
 * attaches the button handlers, so the dialog must get `initData` before the buttons do anything.
 * Both buttons dismiss the dialog before notifying the listener. Confirm reports the picker's
 * current selected string.
 */
package com.alberia.hs.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;

import java.util.List;

/**
 * @描述 通用的底部的单选dialog
 */

public class BottomSelectDialog extends Dialog {
    private TextView tvCancel;//取消按钮
    private TextView tvConfirm;//确定按钮
    private TextView tvTitle;//标题
    private PickerView lvData;//数据源
    private List<String> lvDatas;//数据源

    public BottomSelectDialog(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public BottomSelectDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected BottomSelectDialog(@NonNull Context context, boolean cancelable, @NonNull DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    private void initView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.v_bottom_dialog, null);
        tvCancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        tvConfirm = (TextView) contentView.findViewById(R.id.tv_confirm);
        tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
        lvData = (PickerView) contentView.findViewById(R.id.lv_data);
        setContentView(contentView);
    }
    /**
     * When `datas` is null only the title is set. The picker stays empty and neither button gets a
     * click handler.
     */
    public void initData(String title,List<String> datas,int selectIndex,final IBottomDialogInteface listener){
        tvTitle.setText(title);
        if (datas==null) return;
        lvDatas=datas;
        lvData.setData(lvDatas);
        // `selectIndex` picks the initially highlighted entry in the picker.
        lvData.setSelected(selectIndex);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener!=null) listener.cancelClick();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reads the selection, so the listener sees the value shown
                // when confirm was tapped.
                dismiss();
                if (listener!=null) {
                    String selectCode = lvData.getCurrentSelected();
                    listener.confirmClick(selectCode);
                }
            }
        });


    }
    /**
     * Callback for the two buttons; a null listener is allowed and simply skipped.
     */
    public interface IBottomDialogInteface {
        void confirmClick(String value);

        void cancelClick();

    }

}

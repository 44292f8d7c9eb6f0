/*
 * Shows a dialog with a title, two PickerView wheels, cancel and confirm buttons, and a point view
 * whose visibility can be switched. Each constructor inflates the layout and caches the views, so
 * initData can be called next to fill the wheels, preselect entries and wire both buttons to an
 * IBottomDialogInteface. Confirm reports the strings the two wheels hold at click time, not the
 * indexes passed in.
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

public class DoubleSelectDialog extends Dialog {
    private TextView tvCancel, tvConfirm,tvTitle;
    private PickerView lvLeft, lvRight;
    private List<String> leftData, rightData;
    private View point;

    public DoubleSelectDialog(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public DoubleSelectDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected DoubleSelectDialog(@NonNull Context context, boolean cancelable, @NonNull DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    /**
     * Inflating with a null root builds the layout's root with no parent, so its own layout_
     * attributes are not applied; the tree then becomes the dialog's content.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.v_double_dialog, null);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        lvLeft = (PickerView) view.findViewById(R.id.lv_left);
        lvRight = (PickerView) view.findViewById(R.id.lv_right);
        point = view.findViewById(R.id.point);
        setContentView(view);
    }

    /**
     * 初始化参数
     * @param leftData
     * @param index
     * @param rightData
     * @param index2
     * @param listener
     * @param title
     */
    public void initData(String title,List<String> leftData, int index, List<String> rightData, int index2, final IBottomDialogInteface listener) {
        tvTitle.setText(title);
        // A null list leaves that wheel and the stored list as they were, so a second call can
        // update one side only; the index is passed to the wheel without a range check here.
        if (leftData != null) {
            this.leftData = leftData;
            lvLeft.setData(leftData);
            lvLeft.setSelected(index);
        }
        if(rightData != null) {
            this.rightData = rightData;
            lvRight.setData(rightData);
            lvRight.setSelected(index2);
        }
        // Each call replaces both click listeners. Both buttons dismiss before notifying, and a
        // null listener just closes the dialog.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener != null)listener.cancelClick();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener != null) {
                    String leftCurrent = lvLeft.getCurrentSelected();
                    String rightCurrent = lvRight.getCurrentSelected();
                    listener.confirmClick(leftCurrent,rightCurrent);
                }
            }
        });

    }



    public interface IBottomDialogInteface{
        void cancelClick();
        void confirmClick(String left,String right);
    }

    /**是否显示这个点*/
    public void isShowPoint(boolean isShow) {
        point.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}

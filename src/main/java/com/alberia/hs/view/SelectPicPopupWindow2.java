/*
 * Shows a bottom popup with four choice buttons and a cancel button, inflated from one layout and
 * sized to full width and content height. Each choice button reports its index, 0 to 3, to the
 * callback given to the constructor. Cancel, or a release above the panel, dismisses the popup.
 */
package com.alberia.hs.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.alberia.hs.R;

public class SelectPicPopupWindow2 extends PopupWindow {

    private Button btn_cancel;
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private View mMenuView;
    private OnItemClickInteface onItemClickInteface;


    public interface OnItemClickInteface {
        void onitemClick(int pos);
    }

    /**
     * Builds the whole popup in one pass. The buttons are looked up in the inflated view before
     * listeners are attached, and setContentView hands that view to the window. Nothing here shows
     * the popup, so the caller still has to display it.
     */
    public SelectPicPopupWindow2(Activity context, OnItemClickInteface onItemClickInteface) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.v_camera_bottom2, null);
        btn1 = (Button) mMenuView.findViewById(R.id.btn_1);
        btn2 = (Button) mMenuView.findViewById(R.id.btn_2);
        btn3 = (Button) mMenuView.findViewById(R.id.btn_3);
        btn4 = (Button) mMenuView.findViewById(R.id.btn_4);
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

        //取消按钮
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //销毁弹出框
                dismiss();
            }
        });
        // Each choice listener calls the callback parameter captured from the constructor and
        // skips the call when it is null. It does not dismiss the popup, so closing after a pick
        // is left to the callback.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(0);
                }
            }

        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(1);
                }
            }

        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(2);
                }
            }

        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickInteface != null) {
                    onItemClickInteface.onitemClick(3);
                }
            }

        });
        //设置SelectPicPopupWindow的View
        this.setContentView(mMenuView);
        //设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(LayoutParams.FILL_PARENT);
        //设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        //设置SelectPicPopupWindow弹出窗体可点击
        this.setFocusable(true);
        //实例化一个ColorDrawable颜色为半透明
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // getTop of pop_layout is compared with the touch's y in this view. For example, a
                // finger lifted at y 120 when the top is 300 lands in the 0xb0000000 translucent
                // area above the panel and closes the popup.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the content view itself, so
                // down and move events are swallowed and only the release is acted on.
                return true;
            }
        });

    }

}

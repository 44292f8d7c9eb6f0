/*
 * A bottom popup offers take-photo, pick-photo and cancel buttons over a dimmed backdrop. The two
 * choice buttons report to the callback with position 0 or 1 and leave the popup open, while
 * cancel or a tap above the panel closes it. A button whose label is null or empty is hidden.
 */
package com.alberia.hs.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.alberia.hs.R;

public class SelectPicPopupWindow extends PopupWindow {

    private Button btn_take_photo, btn_pick_photo, btn_cancel;
    private View mMenuView;

	private OnItemClickInteface onItemClickInteface;

    /**
     * Either label may be null or empty, which hides its button; the callback may be null, in
     * which case the choice buttons do nothing.
     */
    public SelectPicPopupWindow(Activity context,final OnItemClickInteface onItemClickInteface,String takePicStr,String loadPicStr) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.v_camera_bottom, null);
        btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
        btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		if(TextUtils.isEmpty(takePicStr)){
			btn_take_photo.setVisibility(View.GONE);
		}else{
			btn_take_photo.setText(takePicStr);
		}
		if(TextUtils.isEmpty(loadPicStr)){
			btn_pick_photo.setVisibility(View.GONE);
		}else{
			btn_pick_photo.setText(loadPicStr);
		}
		// Taking a photo reports position 0; the popup stays showing until the caller dismisses
		// it.
		btn_take_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onItemClickInteface!=null){
					onItemClickInteface.onitemClick(0);
				}
			}
		});
		btn_pick_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onItemClickInteface!=null){
					onItemClickInteface.onitemClick(1);
				}
			}
		});

        this.setContentView(mMenuView);
        // Full screen width and only as tall as the inflated content, focusable so it receives key
        // input.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // ARGB colour with alpha 0xb0, a partly transparent black that dims what lies behind the
        // popup.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        //点击弹出内容上方的区域时关闭
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pop_layout's top within the inflated view is the upper edge of the panel; only
                // touches that end above it dismiss.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Touches that reach this view are always consumed, whether or not they dismiss.
                return true;
            }
        });
    }

	/**
	 * Receives 0 for take photo and 1 for pick photo.
	 */
	public interface OnItemClickInteface{
    	void onitemClick(int position);
	}
}

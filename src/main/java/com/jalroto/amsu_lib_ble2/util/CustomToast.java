/*
 * Builds a short, centred toast whose content is the v_custom_toast layout with its toast_message
 * text view. The private constructor leaves Maker as the only way to create one. Maker inflates
 * the layout once, and makeCenterToast fills in the text, attaches the view, and sets the duration
 * and gravity before returning the toast for show().
 */
package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalroto.amsu_lib_ble2.R;

public class CustomToast extends Toast {


    private CustomToast(Context context) {
        super(context);
    }

    static public class Maker {
        private View mToastView;
        private Context mContext;
        private CustomToast mToast;
        private TextView mTextMessage;

        /**
         * Each Maker owns one toast and one inflated view, so repeated makeCenterToast calls on it
         * reuse and overwrite them.
         */
        public Maker(Context context) {
            mContext = context;
            mToast = new CustomToast(context);
            mToastView = LayoutInflater.from(context).inflate(R.layout.v_custom_toast, null);
            mTextMessage = mToastView.findViewById(R.id.toast_message);
        }

        /**
         * Shows the message in the screen centre with a short duration.
         *
         * @param messageId message text
         * @return the prepared toast
         */
        public CustomToast makeCenterToast(@NonNull String messageId) {
            mTextMessage.setText(messageId);
            mToast.setView(mToastView);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            return mToast;
        }
    }

}

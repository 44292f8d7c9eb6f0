/*
 * Wraps MaterialDialog.Builder to build and immediately show common dialogs: confirmations with
 * one or two buttons, hint dialogs, and dialogs holding a caller-supplied view. Each method
 * returns the dialog that show() has already displayed, so the caller can keep it to dismiss it
 * later. Where button colours are set, they come from R.color.main_theme_color or from a colour
 * resource id passed as colorRecPrimar, resolved through the context's Resources.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalroto.amsu_lib_ble2.R;

/**
 * MaterialDialogs 方法封装类(使用此类显示对话框)
 */

public class DialogHelper {

    /**
     * The view is added with wrapInScrollView false, so the dialog does not make a tall view
     * scrollable; both buttons use the theme colour, and only the positive button gets a callback.
     */
    public static MaterialDialog showCustomViewDialog(Context context, String title, String saveTitle, String cancelTitle, View customView, MaterialDialog.SingleButtonCallback onPositiveCallback) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .customView(customView, false)
                .positiveText(saveTitle)
                .negativeText(cancelTitle)
                .negativeColor(context.getResources().getColor(R.color.main_theme_color))
                .positiveColor(context.getResources().getColor(R.color.main_theme_color))
                .onPositive(onPositiveCallback)
                .show();
    }

    /**
     * Holds only the given view, with no title or buttons; the returned dialog is the caller's
     * handle for closing it.
     */
    public static MaterialDialog showCustomViewDialog(Activity activity, View customView) {
        return new MaterialDialog.Builder(activity)
                .customView(customView, false)
                .show();
    }


    /**
     * colorRecPrimar is a colour resource id passed to getColor, not an ARGB value; an id that
     * does not exist throws Resources.NotFoundException, and the same holds for the other methods
     * taking it.
     */
    public static MaterialDialog showHintDialogNoNegative(Activity activity, String content, String positive,
                                                          MaterialDialog.SingleButtonCallback onPositiveCallback,int colorRecPrimar) {
        return new MaterialDialog.Builder(activity)
                .content(content)
                .positiveText(positive)
                .onPositive(onPositiveCallback)
                .positiveColor(activity.getResources().getColor(colorRecPrimar))
                .show();
    }


    /**
     * The negative label comes from R.string.cancel_label and has no callback; no colours are set,
     * so the library defaults apply.
     */
    public static MaterialDialog showCommonDialog(Activity activity, String title, String content,
                                                  String okText, MaterialDialog.SingleButtonCallback onPositiveCallback) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(okText)
                .negativeText(R.string.cancel_label)
                .onPositive(onPositiveCallback)
                .show();
    }

    /**
     * Shows only a positive button, under a centred title, coloured from colorRecPrimar.
     */
    public static MaterialDialog showCommonNoNegativeDialog(Activity activity, String title, String content, String okText,
                                                            MaterialDialog.SingleButtonCallback onPositiveCallback,int colorRecPrimar) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .content(content)
                .positiveColor(activity.getResources().getColor(colorRecPrimar))
                .negativeColor(activity.getResources().getColor(colorRecPrimar))
                .positiveText(okText)
                .onPositive(onPositiveCallback)
                .show();
    }

    /**
     * Two-button dialog without a title; each button gets its own callback, and both take the
     * colour from colorRecPrimar.
     */
    public static MaterialDialog showHintDialog2(Activity activity, String content, String negative, String positive,
                                                 MaterialDialog.SingleButtonCallback onPositiveCallback,MaterialDialog.SingleButtonCallback onNegativeCallback,int colorRecPrimar) {
        return new MaterialDialog.Builder(activity)
                .content(content)
                .positiveText(positive)
                .negativeText(negative)
                .onPositive(onPositiveCallback)
                .onNegative(onNegativeCallback)
                .positiveColor(activity.getResources().getColor(colorRecPrimar))
                .negativeColor(activity.getResources().getColor(colorRecPrimar))
                .show();
    }

    /**
     * Builds the same dialog as showHintDialog2, with the parameters in the same order.
     */
    public static MaterialDialog showHintDialog3(Activity activity, String content, String negative, String positive,
                                                 MaterialDialog.SingleButtonCallback onPositiveCallback, MaterialDialog.SingleButtonCallback onNegativeCallback,int colorRecPrimar) {
        return new MaterialDialog.Builder(activity)
                .content(content)
                .positiveText(positive)
                .negativeText(negative)
                .onPositive(onPositiveCallback)
                .onNegative(onNegativeCallback)
                .positiveColor(activity.getResources().getColor(colorRecPrimar))
                .negativeColor(activity.getResources().getColor(colorRecPrimar))
                .show();
    }

    /**
     * Overload of showHintDialog3 that adds a title above the content.
     */
    public static MaterialDialog showHintDialog3(Activity activity, String title,String content, String negative, String positive,
                                                 MaterialDialog.SingleButtonCallback onPositiveCallback, MaterialDialog.SingleButtonCallback onNegativeCallback,int colorRecPrimar) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positive)
                .negativeText(negative)
                .onPositive(onPositiveCallback)
                .onNegative(onNegativeCallback)
                .positiveColor(activity.getResources().getColor(colorRecPrimar))
                .negativeColor(activity.getResources().getColor(colorRecPrimar))
                .show();
    }


    /**
     * Titled dialog with a single positive button and its callback; no negative button is added.
     */
    public static MaterialDialog showHintDialog4(Activity activity, String title,String content, String positive,
                                                 MaterialDialog.SingleButtonCallback onPositiveCallback,int colorRecPrimar) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positive)
                .onPositive(onPositiveCallback)
                .positiveColor(activity.getResources().getColor(colorRecPrimar))
                .show();
    }



}

/*
 * Seek bar whose thumb, only when built with attributes, is the slider image scaled into a square
 * sized by the default_f2_size dimension.
 */
package com.alberia.hs.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.alberia.hs.R;

public class FlexibleThumbSeekbar extends SeekBar {
    public FlexibleThumbSeekbar(Context context) {
        super(context);
    }

    public FlexibleThumbSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Bitmap b=BitmapFactory.decodeResource(getResources(), R.drawable.slider);
        int size= (int) getResources().getDimension(R.dimen.default_f2_size);
        // A square ARGB bitmap whose side is that dimension, rounded down to whole pixels.
        Bitmap bitmap= Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        // Draws the whole source image stretched to fill the square.
        canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        setThumb(new BitmapDrawable(getResources(), bitmap));
    }
}

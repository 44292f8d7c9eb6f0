/*
 * Loads the image at a URL string into an ImageView through Glide, which takes the given context
 * to start the request.
 */
package com.alberia.hs.utils.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Image loading through Glide.
 */
public class GlideImgHelper {

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}

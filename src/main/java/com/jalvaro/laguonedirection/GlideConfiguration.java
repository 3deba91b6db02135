/*
 * Glide module that asks Glide to decode images as full-color ARGB_8888 bitmaps.
 */
package com.jalvaro.laguonedirection;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Leaves Glide's component registry unchanged.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}

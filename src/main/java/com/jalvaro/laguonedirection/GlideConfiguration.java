package com.jalvaro.laguonedirection;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide to decode images as 32-bit ARGB_8888 rather than a smaller pixel format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

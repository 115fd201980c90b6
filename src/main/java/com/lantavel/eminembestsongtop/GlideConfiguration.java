package com.lantavel.eminembestsongtop;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide decode bitmaps as ARGB_8888 rather than a lower-precision format.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

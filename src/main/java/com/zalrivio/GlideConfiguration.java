/*
 * Glide module that makes image decoding prefer ARGB_8888 bitmaps and registers no extra
 * components; Glide calls applyOptions while building its instance.
 */
package com.zalrivio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Prefer ARGB_8888 bitmaps w/ Glide.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
        // Nothing to register.
    }
}

/*
 * Supplies Glide with a decode-format preference when it builds its instance, and registers no
 * extra components.
 */
package com.welnerex.family;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// Configure Glide to decode images as ARGB_8888
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel, keeping alpha and full colour depth at a higher
        // memory cost.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}

package com.welnerex.family;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Configure Glide to decode images as ARGB_8888
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel instead of two for RGB_565, keeping alpha and colour
        // depth at twice the memory cost.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}

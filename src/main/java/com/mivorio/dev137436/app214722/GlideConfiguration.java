package com.mivorio.dev137436.app214722;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * ARGB_8888 costs 4 bytes per pixel, so 1000x1000 takes 4 MB.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Set the default bitmap format to ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}

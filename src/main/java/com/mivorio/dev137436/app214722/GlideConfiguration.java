package com.mivorio.dev137436.app214722;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/** Glide's settings for the app; the manifest names it in a GlideModule meta-data entry. */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /**
     * ARGB_8888 costs 4 bytes per pixel, so 1000x1000 takes 4 MB.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Set the default bitmap format to ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Glide's own components serve.
    }

}

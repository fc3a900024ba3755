/*
 * A Glide module that sets Glide to prefer ARGB_8888 when decoding images and registers no
 * components of its own.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		// Decode images in full ARGB_8888 quality
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Intentionally empty, so nothing is added to Glide's component registry.
	 */
	@Override
	public void registerComponents(final Context context, final Glide glide) {
	}
}

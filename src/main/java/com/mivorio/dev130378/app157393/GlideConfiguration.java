package com.mivorio.dev130378.app157393;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	/**
	 * Only this one builder field is set; every other field keeps whatever the builder already
	 * holds.
	 */
	@Override
	public final void a(final f_2 builder) {
		// Decode images in full ARGB_8888 quality
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

package com.mivorio.dev603083.app835057;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a
{
	@Override
	public final void a(f_2 builder)
	{
		// Prefers ARGB_8888 decoding, four bytes per pixel with full alpha.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

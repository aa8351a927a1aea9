/*
 * A Glide module that sets the bitmap decode format and registers no extra components.
 */
package com.mivorio.dev603083.app835057;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// ARGB_8888 keeps alpha and full color depth, using four bytes per pixel.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}

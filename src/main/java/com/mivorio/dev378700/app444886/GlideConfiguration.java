/*
 * A Glide module that sets the decode format while Glide is being built. registerComponents adds
 * nothing, so the default loaders stay as they are.
 */
package com.mivorio.dev378700.app444886;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	// Prefer ARGB_8888 when decoding images.
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}

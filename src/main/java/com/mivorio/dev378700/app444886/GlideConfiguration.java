package com.mivorio.dev378700.app444886;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only the decode format is changed here; nothing else on the builder is set.
 */
public class GlideConfiguration implements a
{
	// Prefer ARGB_8888 when decoding images.
	@Override
	public final void a(f_2 builder)
	{
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

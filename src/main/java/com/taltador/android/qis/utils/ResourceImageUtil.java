package com.taltador.android.qis.utils;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class ResourceImageUtil {

	/**
	 * Decodes a bitmap resource into a drawable with its intrinsic size, as compound drawables
	 * need.
	 */
	public static BitmapDrawable getFromResource(Resources res, int resId) {
		BitmapDrawable drawable = new BitmapDrawable(res, BitmapFactory.decodeResource(res, resId));
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}

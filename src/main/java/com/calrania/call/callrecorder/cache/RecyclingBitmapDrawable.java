package com.calrania.call.callrecorder.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A contact photo as the recordings list caches it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
}

package com.calrania.call.callrecorder.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Memory cache of contact photos by contact id, sized to an eighth of the heap in kilobytes;
 * the least recently used photo goes first.
 */
public class ImageCache {
	private final LruCache<Long, BitmapDrawable> mMemoryCache;

	public ImageCache() {
		int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<Long, BitmapDrawable>(maxKilobytes) {
			@Override
			protected int sizeOf(Long key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public BitmapDrawable getBitmapFromMemCache(long key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToCache(long key, BitmapDrawable value) {
		mMemoryCache.put(key, value);
	}
}

package org.britelin.lib;

import android.graphics.Bitmap;

/** A disk cache of cover bitmaps, keyed by the cover's address. */
public class DiskLruImageCache {
	public Bitmap getBitmap(String key) {
		return null;
	}

	public boolean containsKey(String key) {
		return false;
	}

	public void put(String key, Bitmap bitmap) {
	}
}

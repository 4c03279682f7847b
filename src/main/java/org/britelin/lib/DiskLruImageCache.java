package org.britelin.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A disk cache of cover bitmaps, keyed by the cover's address. Each bitmap is a PNG file named by
 * the MD5 of its key; a read marks the file as recently used, and when the folder grows past
 * maxSize bytes the least recently used files go first.
 */
public class DiskLruImageCache {
	private File dir;
	private long maxSize;

	public DiskLruImageCache(File dir, long maxSize) {
		this.dir = dir;
		this.maxSize = maxSize;
		// The result is not checked; if the folder cannot be made, put's write fails and is
		// logged.
		dir.mkdirs();
	}

	private File fileFor(String key) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// %032x keeps leading zeros, so every name is 32 hex digits.
			return new File(dir, String.format("%032x", new BigInteger(1, md5)) + ".png");
		} catch (Exception e) {
			// Used only if MD5 or UTF-8 is unavailable; different keys can then share a file.
			return new File(dir, Integer.toHexString(key.hashCode()) + ".png");
		}
	}

	public Bitmap getBitmap(String key) {
		File f = fileFor(key);
		if (!f.isFile()) {
			return null;
		}
		// Touching the file moves it to the back of trim's oldest-first order.
		f.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(f.getPath());
	}

	public boolean containsKey(String key) {
		return fileFor(key).isFile();
	}

	/**
	 * A null bitmap (a cover that failed to download or decode) is not stored.
	 */
	public void put(String key, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		try {
			// Written aside and renamed, so a reader never decodes a half-written file
			File part = new File(dir, fileFor(key).getName() + ".part");
			FileOutputStream out = new FileOutputStream(part);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			part.renameTo(fileFor(key));
		} catch (Exception e) {
			Log.w(e);
		}
		// Runs after every put, also after a failed write.
		trim();
	}

	private void trim() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File f : files) {
			// The total counts every file in the folder, leftover .part files included.
			size += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Deletes oldest first until the total is at most maxSize; the file just written is
		// newest, so it goes last.
		for (int i = 0; i < files.length && size > maxSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}

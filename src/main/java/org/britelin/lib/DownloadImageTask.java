package org.britelin.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * This returns the cover from the disk cache when present; otherwise it downloads the cover,
 * optionally draws it onto bookBitmap, and caches it.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> 
{
	/*
	 *  FOR OPDS : bookBitmap is null and image is used to popular cover download.
	 *  FOR VIEWER: bookBitmap is not NULL and image is used to download ConverImage used during long click or Title Page size
	 */
	ImageView bmImage = null;
	DiskLruImageCache mImageCache = null;
	Bitmap bookBitmap = null;
	
	public DownloadImageTask(ImageView bmImage , DiskLruImageCache mImageCache , Bitmap bookBitmap) 
	{
		this.bmImage = bmImage;
		this.mImageCache = mImageCache;
		this.bookBitmap = bookBitmap;
		// The view shows this task's image only while it still holds this task.
		bmImage.setTag(this);
	}

	@Override
	protected Bitmap doInBackground(String... urls) 
	{
		String urldisplay = urls[0];
		Bitmap bitmap = null;

		String key = urldisplay;


		try
		{
			// Cache keys keep only letters, digits and dots, with everything else turned into
			// underscores, which matches addBitmapToCache and FileArrayAdapter.
			key = key.replaceAll("[^a-zA-Z0-9.]" , "_");

			bitmap = mImageCache.getBitmap(key);	//  Try to search the image in the cache

			if (bitmap == null)
			{
				InputStream in = new URL(urldisplay).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}

				// The cached bitmap is the composed one, so a later cache hit skips drawing it
				// onto bookBitmap.
				if (bookBitmap != null)
				{
					bitmap = Utils.drawCoverOnBook(bookBitmap , bitmap);
				}
				
				addBitmapToCache(urldisplay, bitmap);	
			}
			else
			{
				Log.d("DevTag" , "Downloading not required as can find it");
			}
		}
		catch (Exception e) 
		{
			// On any failure the bitmap may be null, and onPostExecute then clears the image.
			Log.w("DevTag" , e);
		}

		return bitmap;
	}

	public void addBitmapToCache(String key, Bitmap bitmap)
	{
		// Add reformatting as filesystem do not support all chars
		key  = key.replaceAll("[^a-zA-Z0-9.]" , "_");

		// Add to cache if not present
		if (!mImageCache.containsKey(key) )
		{
			mImageCache.put(key , bitmap);
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) 
	{
		if (bmImage.getTag() == this)
			bmImage.setImageBitmap(result);
	}

}

/*
 * Supplies images to Html.fromHtml by turning each image source URL into a Drawable, keeping a PNG
 * copy of every downloaded image in a storeThumbs folder under the app's external data dir.
 * getDrawable looks for that cached file first and calls downloadImage only when it is absent. Any
 * failure yields null, so the text renders without that image.
 */
package org.britelin.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyImageGetter implements Html.ImageGetter {

	Context context = null;
	String CACHE_DIR = null;
	int height = 0;
	int width = 0;
	
	public MyImageGetter(Context c) {
		context = c;
		CACHE_DIR = Utils.getExternalAppDataDir(context) + "/" + "storeThumbs" + "/";
	}

	public Drawable getDrawable(String source) {
		Drawable theDrawable = null;
		try {
			// The cache name is the last path segment plus .png, so a source ending in
			// /covers/b.jpg maps to b.jpg.png. Sources that share a last segment share one file.
			String fileName = source.substring(source.lastIndexOf("/")+1);
			File f = new File(CACHE_DIR+fileName+".png");
			if (!f.exists()) {
				//Get the image
				downloadImage(source, f);
			}
			Bitmap bitmap = BitmapFactory.decodeFile(CACHE_DIR + fileName + ".png");
			// If the file can't be decoded, bitmap is null and this line throws; the catch turns
			// that into a null Drawable.
			height = bitmap.getHeight();
			width = bitmap.getWidth();
			theDrawable = Drawable.createFromPath(f.getAbsolutePath());
			theDrawable.setBounds(0, 0, width, height);

		} catch (Exception e) {
			e.printStackTrace();
			theDrawable = null;
		}

		return theDrawable;

	}


	private void downloadImage(String source, File f) throws IOException{
		URL    myFileUrl =null;          
		myFileUrl= new URL(source);

		HttpURLConnection  conn= (HttpURLConnection)myFileUrl.openConnection();
		conn.setDoInput(true);
		conn.connect();
		InputStream is = conn.getInputStream();
		try {
			Bitmap bm = BitmapFactory.decodeStream(is);
			// Nothing is cached for data that is no image, so a later call asks the server again.
			if (bm == null)
				throw new IOException("no image at " + source);
			FileOutputStream out = new FileOutputStream(f);
			try {
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			} finally {
				out.close();
			}
		} finally {
			is.close();
			conn.disconnect();
		}
	}

}

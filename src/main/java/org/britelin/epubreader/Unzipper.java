/*
 * Extracts a zip stream, such as an EPUB book, into the app's cache directory. unzip walks the
 * entries in order, creating parent directories and copying each file's bytes through a 16 KB
 * buffer. It returns false on the first IOException; doDataCheckAndUnzip just delegates to it.
 */
package org.britelin.epubreader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {
	
	public  static boolean unzip(InputStream inputStream, Context context) {

        String rootDirectory = context.getCacheDir() + "/";
		byte[] buf = new byte[16384];
		int numread = 0;
		try {
			// Canonical cache path with a trailing slash, so the prefix test below cannot match a
			// sibling directory whose name only starts with the same text.
			String rootPath = new File(rootDirectory).getCanonicalPath() + "/";
			ZipInputStream zis = new ZipInputStream(inputStream);
			
			ZipEntry ze = zis.getNextEntry();
			while(ze != null)
			{
				if(!ze.isDirectory())
				{
					String name = ze.getName();
					File destinationFilePath= new File(rootDirectory + name);
					String destinationFilePadh= destinationFilePath.getCanonicalPath();
					if (!destinationFilePadh.startsWith(rootPath)) {
						// skip entries that would land outside the extraction directory
						ze = zis.getNextEntry();
						continue;
					}
					name= destinationFilePadh.substring(destinationFilePadh.lastIndexOf("/")+1);
					destinationFilePadh= destinationFilePadh.substring(0, destinationFilePadh.lastIndexOf("/"));		    
					File fdir = new File(destinationFilePadh);
					fdir.mkdirs();
					File entry= new File(destinationFilePadh, name);
					entry.createNewFile();
					FileOutputStream fos = new FileOutputStream(entry);
					try {
						// On a ZipInputStream, read returns -1 at the end of the current entry, so
						// the copy stops there and the next entry is untouched.
						while ((numread = zis.read(buf)) > 0) {
							fos.write(buf, 0, numread);
						}
					} finally {
						fos.close();
					}
				}else{
					File extractedDirectory= new File(rootDirectory + ze.getName());
					extractedDirectory.mkdir();
				}

				ze = zis.getNextEntry();

			}



		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}
	public static boolean doDataCheckAndUnzip( InputStream bookInputStream, Context context) {		
		return unzip(bookInputStream, context);
	}

}

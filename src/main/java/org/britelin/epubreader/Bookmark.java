/*
 * Holds one row of the bookmark table, copied field by field out of a Cursor when it is built, and
 * renders those fields as a multi-line string.
 */
package org.britelin.epubreader;

import android.database.Cursor;

/**
 * This is a simple class to hold bookmark information
 */
public class Bookmark 
{
	public int column_id;
	public String epub_folder_name;
	public String book_title;
	public String epub_file_name;
	public float scrollY;
	public int font_size;
	public String bookmark_id = null;
	public String bookmark_description;
	public String bookmark_text;
	public String smil_id = null;
	public int audio_played_time = -1;
	
	/**
	 * Reads columns by name from the cursor's current row, so the cursor must already be
	 * positioned on a row and must hold every column named here.
	 */
	public Bookmark(Cursor c, boolean lastReadId) 
	{
		column_id = c.getInt(c.getColumnIndex("col_id"));
		epub_folder_name = c.getString(c.getColumnIndex("epub_name"));
		scrollY = c.getFloat(c.getColumnIndex("scroll_y"));
		font_size = c.getInt(c.getColumnIndex("font_size"));
		epub_file_name = c.getString(c.getColumnIndex("epub_file_name"));
		book_title = c.getString(c.getColumnIndex("book_title"));
		bookmark_id = c.getString(c.getColumnIndex("last_hash"));
		smil_id = c.getString(c.getColumnIndex("current_smil_id"));
		audio_played_time = c.getInt(c.getColumnIndex("audio_played_time"));
		// With lastReadId true, description and text become empty strings and those two columns
		// are not read.
		if(lastReadId)
		{
			bookmark_description="";
			bookmark_text="";
		}
		else
		{
			bookmark_description = c.getString(c.getColumnIndex("bookmark_description"));
			bookmark_text = c.getString(c.getColumnIndex("bookmark_text"));
		}
	}
	
	@Override
	public String toString() {
		// Builds one "Label: value" line per field; column_id is left out.
		String val = "";
		
		val += "Folder Name: " + epub_folder_name + "\n";
		val += "ScrollY: " + scrollY + "\n";
		val += "Font Size: " + font_size + "\n";
		val += "Book Title: " + book_title + "\n";
		val += "Epub File Name: " + epub_file_name + "\n";
		val += "Bookmark Tag: " + bookmark_description + "\n";
		val += "Bookmark Text: " + bookmark_text + "\n";
		val += "Bookmarked Smil: " + smil_id + "\n";
		val += "Audio Played: " + audio_played_time + "\n";
		return val;
	}
}

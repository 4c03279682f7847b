/*
 * Holds one saved highlight or note read from a database cursor row, taking its eight fields by
 * column position 0 to 7. toString gives the labelled text fields one per line.
 */
package org.britelin.epubreader;

import android.database.Cursor;

public class HighlightedText {
	public int column_id;
	public String epub_folder_name;
	public String epub_file_name;
	public String book_title;
	public String bookmark_description;
	public String highlighted_ids_csv;
	public String highlightedtext;
	public long audioIndex = 0;
	
	public HighlightedText(Cursor cursor){
		column_id = cursor.getInt(0);
		epub_folder_name = cursor.getString(1);
		epub_file_name = cursor.getString(2);
		book_title = cursor.getString(3);
		highlighted_ids_csv = cursor.getString(4);
		// The stored list carries a leading comma and ends in a comma. This keeps what lies
		// between the first character and the last comma, so ",a,b," becomes "a,b". A value with
		// no comma after its first character makes substring throw.
		highlighted_ids_csv = highlighted_ids_csv.substring(1, highlighted_ids_csv.lastIndexOf(","));
		bookmark_description = cursor.getString(5);
		highlightedtext = cursor.getString(6);
		audioIndex = cursor.getLong(7);
	}
	
	@Override
	public String toString(){
		String val="";
		val += "Folder Name: "+epub_folder_name +"\n";
		val += "File Name: " + epub_file_name +"\n";
		val += "Book Title: " + book_title +"\n";
		val += "Highlighted IDs: " + highlighted_ids_csv +"\n";
		val += "Bookmark Tag: " + bookmark_description +"\n";
		val += "Highlighted Text: " + highlightedtext +"\n";
		return val;
		
	}
}

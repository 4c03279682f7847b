/*
 * Keeps a small SQLite table of books behind a SQLiteOpenHelper, with one row per insert holding
 * the name, the time of last opening and the size. The constructor only builds the helper. open
 * must be called before insertBook, deleteBook, getBook or updateBook, since it sets the db they
 * all use, and close releases it. Rows are found by book name alone, so deletes and updates touch
 * every row sharing that name.
 */
package org.britelin.epubreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBAdapter {
	public static final String KEY_BOOKNAME="book_name";
	public static final String KEY_ROWID = "_id";
	public static final String DATE_OPENED = "date";
	public static final String BOOK_SIZE = "BOOK_SIZE";
	private static final String TAG = "DBAdapter";
	
	private static final String DATABASE_NAME = "epub_unzip_books";
	private static final String DATABASE_TABLE = "epub_table";
	/**
	 * Raising this makes onUpgrade drop and recreate the table, losing stored rows.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Every column except the autoincrement key is text and not null, so each insert must supply
	 * all three.
	 */
	private static final String DATABASE_CREATE =
	        "create table " + DATABASE_TABLE + " ("
	                + KEY_ROWID + " integer primary key autoincrement, "
	                + KEY_BOOKNAME + " text not null, "
	                + DATE_OPENED +" text not null, "
	                + BOOK_SIZE +" text not null"
	                + ")";
	private final Context context; 
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	
	public DBAdapter(Context ctx) 
	{
		this.context = ctx;
		
		 Log.d("DBAdaptor", "DBAdaptor constructor");
		
		 DBHelper = new DatabaseHelper(context);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
	    DatabaseHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        Log.d("DatabaseHelper", "DatabaseHelper constructor");
	    }
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	Log.d("DatabaseHelper", "onCreate");
	        db.execSQL(DATABASE_CREATE);
	    }
	    
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	    {
	        Log.w(TAG, "Upgrading database from version " + oldVersion 
	                + " to "
	                + newVersion + ", which will destroy all old data");
	        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	        onCreate(db);
	    }
	}
	
	public DBAdapter open() throws SQLException 
	{
	    // The first call may create or upgrade the database through the helper.
	    db = DBHelper.getWritableDatabase();
	    return this;
	}
	
	public void close() 
	{
	    DBHelper.close();
	}
	//---insert a book into the database---
	public long insertBook(String book_name,double bookSize)
	{
		// Zero-padded fields in local time, so string order matches time order.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
		        "yyyy-MM-dd HH:mm:ss");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BOOKNAME, book_name);
		initialValues.put(DATE_OPENED, dateFormat.format(new Date()));
		// The double goes into a text column, where SQLite text affinity stores it as text, e.g.
		// 1.5 becomes "1.5".
		initialValues.put(BOOK_SIZE, bookSize);
		// Returns the new row id, or -1 when the insert fails.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}
	public boolean deleteBook(String book_name)
	{
		// True when one or more rows with this name were removed.
		return db.delete(DATABASE_TABLE, KEY_BOOKNAME + 
		         "=?", new String[] { String.valueOf(book_name) }) > 0; 
	}
	 //---retrieves a particular book---
	public Cursor getBook(String book_name) throws SQLException 
	{
		Log.d("DBAdapter","in getTitle");
		// Distinct query on the name; with no match moveToFirst returns false but the empty cursor
		// is still returned, and the caller must close it.
		Cursor mCursor = db.query(true, DATABASE_TABLE,
		                new String[] {KEY_ROWID, KEY_BOOKNAME, DATE_OPENED, BOOK_SIZE
		                }, KEY_BOOKNAME + 
		                "=?", new String[] { String.valueOf(book_name) }, null, null, null, null);
		Log.d("DBAdaptor","query done");
		if (mCursor != null)
            mCursor.moveToFirst();
		return mCursor;
	}
	
	//---updates a book---
	public boolean updateBook(String title, String bookSize) 
	{
	    ContentValues args = new ContentValues();
	    SimpleDateFormat dateFormat = new SimpleDateFormat(
		        "yyyy-MM-dd HH:mm:ss");
	    args.put(DATE_OPENED, dateFormat.format(new Date()));
	    args.put(BOOK_SIZE, bookSize);
	    // Sets a fresh date and the given size on every row with this title; true when at least
	    // one row changed.
	    return db.update(DATABASE_TABLE, args, KEY_BOOKNAME + 
	                     "=?", new String[] { String.valueOf(title) }) > 0;
	}
}

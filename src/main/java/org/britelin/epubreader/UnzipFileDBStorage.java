/*
 * Creates and versions the SQLite database that holds one row per unzipped book: an autoincrement
 * id plus name, opened date and size, each stored as non-null text. SQLiteOpenHelper calls
 * onCreate the first time the database is opened and onUpgrade when DATABASE_VERSION rises.
 */
package org.britelin.epubreader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UnzipFileDBStorage extends SQLiteOpenHelper{
    // database and db table names
    private static final String DATABASE_NAME = "epub_unzip_books";
    public static final String DATABASE_TABLE = "epub_unzip_table";

    // Version number required for SQLiteOpenHelper methods
    private static final int DATABASE_VERSION = 1;

    // Column names
    public static final String KEY_ROWID = "_id";
    public static final String KEY_BOOKNAME = "book_name";
    /**
     * Stored as text, so SQLite compares and sorts this column as strings.
     */
    public static final String DATE_OPENED = "date_opened";
    public static final String BOOK_SIZE = "book_size";
    

    // Defining all columns of the table
    public static final String []ALL_COLS = {KEY_ROWID, KEY_BOOKNAME, DATE_OPENED, BOOK_SIZE};

    // Database creation sql statement
    private static final String DATABASE_CREATE = 
	"create table " + DATABASE_TABLE + "(" + KEY_ROWID +" integer primary key autoincrement, "
	+ KEY_BOOKNAME + " text not null, " + DATE_OPENED + " text not null, " + BOOK_SIZE + " text not null)";

    public UnzipFileDBStorage(Context context) {
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	db.execSQL(DATABASE_CREATE);
	Log.d("table made", "table made");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	Log.w(IDTagDBStorage.class.getName(),
		"Upgrading database from version " + oldVersion + " to "
		+ newVersion + ", which will destroy all old data");
	// The upgrade drops the table and recreates it empty, so every stored row is lost whenever
	// DATABASE_VERSION is raised.
	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	onCreate(db);
    }

}

/*
 * Defines the SQLite schema of the reader as column and table name constants plus one CREATE
 * statement per table, and opens the database named by DATABASE_NAME through SQLiteOpenHelper. On
 * a fresh install onCreate builds all seven tables. When the stored schema version is older than
 * DATABASE_VERSION, onUpgrade discards and rebuilds the bookmark, last-read, highlight and book
 * list tables and ensures the plugin and dictionary tables exist. Other classes use the public
 * constants to build their queries and ContentValues, so the constants and the CREATE strings must
 * agree.
 */
package org.britelin.epubreader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IDTagDBStorage extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "IER_DB";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open for any install
	 * whose stored version is lower, which wipes the four tables that onUpgrade drops.
	 */
	public static final int DATABASE_VERSION = 16;
	public static final String IDTAG_TABLE_NAME = "id_lookup_table";
	public static final String IDTAG_NAME = "id_tag";
	public static final String IDTAG_OLD_MAPFile = "id_old_mapfile";
	public static final String IDTAG_NEW_MAPFile = "id_new_mapfile";

	public static final String EPUB_FOLDER_NAME = "epub_name";
	public static final String EPUB_FILE_NAME = "epub_file_name";
	// history (bookmark) part of the database
	public static final String COLUMN_ID = "col_id";
	public static final String SCROLL_Y = "scroll_y";
	public static final String FONT_SIZE = "font_size";
	public static final String BOOKMARK_DESCRIPTION = "bookmark_description";
	public static final String BOOKMARK_TABLE = "bookmark_table"; 
	public static final String BOOKMARK_TEXT = "bookmark_text";
	public static final String BOOK_TITLE = "book_title";
	public static final String LAST_HASH = "last_hash";
    public static final String SMIL_ID = "current_smil_id";			// it's the current smil id at bookmark time
    public static final String AUDIO_PLAYED_TIME = "audio_played_time";

	static public final String EPUB_LIST_TABLE = "epublist";
	static public final String EPUB_LIST_FIELD_PATH = "path";
	static public final String EPUB_LIST_FIELD_TIMESTAMP = "timestamp";
	public static final String DOWNLOAD_TIMESTAMP = "download_timestamp";
	public static final String LAST_READ_TIMESTAMP = "last_read_timestamp";
	public static final String BOOK_AUTHOR = "book_author";
	public static final String BOOK_COVER = "book_cover";
	public static final String TITLEAUTHOR = "title_author";
	public static final String DISPLAYINLIST = "display_in_list";
	public static final String FILE_TYPE = "file_type";
	
	public static final String LAST_READ_BOOKMARK_TABLE = "last_read_bookmark_table";
	/**
	 * The id table has four columns but this projection lists only three, so a query using it
	 * returns no EPUB_FOLDER_NAME value.
	 */
	public static final String[] ALL_COLS_ID_TABLE = { IDTAG_NAME, IDTAG_OLD_MAPFile, IDTAG_NEW_MAPFile };

	/**
	 * Same text as EPUB_LIST_FIELD_TIMESTAMP, so either constant names the same column of the book
	 * list table.
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String HIGHLIGHT_INFO_TABLE = "highlight_info_table";
	public static final String HIGHLIGHTED_IDS_CSV = "highlighted_text_ids_CSV";
	public static final String HIGHLIGHTED_TEXT = "highlighted_text";
	public static final String HIGHLIGHTED_AUDIO = "highlighted_audio";
	
	/** dictionary related constants */
	public static final String DICTIONARY_TABLE = "dict_tbl";
	public static final String DICTIONARY_TABLE_ENTRY = "entry"; // entry title
	public static final String DICTIONARY_TABLE_POS = "pos"; // entry pos
	public static final String DICTIONARY_TABLE_VARS = "vars"; // entry variations
	public static final String DICTIONARY_TABLE_DEFS = "defs"; // entry definition
	
	public static final String PLUGIN_TABLE="IGR_plugins_table";
	
	/**
	 * Uses plain CREATE TABLE with no IF NOT EXISTS, so it can run only where the table is absent;
	 * onCreate is its one caller here and onUpgrade never touches this table.
	 */
	public static final String IDTAG_TABLE_CREATE = "CREATE TABLE " + IDTAG_TABLE_NAME + " (" + IDTAG_NAME + " TEXT, "
			+ IDTAG_OLD_MAPFile + " TEXT, " + IDTAG_NEW_MAPFile + " TEXT, " + EPUB_FOLDER_NAME + " TEXT" + ");";

	/**
	 * Also lacks IF NOT EXISTS; onUpgrade issues a DROP first, which is what lets it run there
	 * without failing.
	 */
	private static final String LAST_READ_BOOKMARK_TABLE_CREATE = "CREATE TABLE " + LAST_READ_BOOKMARK_TABLE + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EPUB_FOLDER_NAME + " TEXT , " + SCROLL_Y
			+ " FLOAT, " + FONT_SIZE + " INTEGER," + EPUB_FILE_NAME + " TEXT , " + BOOK_TITLE + " TEXT, " + LAST_HASH
			+ " TEXT, " + FILE_TYPE + " INTEGER, " + SMIL_ID + " TEXT, " + AUDIO_PLAYED_TIME + " INTEGER" + ");";

	private static final String BOOKMARK_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + BOOKMARK_TABLE + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EPUB_FOLDER_NAME + " TEXT , " + SCROLL_Y
			+ " FLOAT, " + FONT_SIZE + " INTEGER," + EPUB_FILE_NAME + " TEXT , " + BOOK_TITLE + " TEXT , "
			+ BOOKMARK_DESCRIPTION + " TEXT , " + BOOKMARK_TEXT + " TEXT, " + LAST_HASH + " TEXT, " + SMIL_ID+ " TEXT, " + AUDIO_PLAYED_TIME + " INTEGER" + ");";	

	public static final String EPUB_LIST_TABLE_CREATE = "create table if not exists " + EPUB_LIST_TABLE + " ("
			+ EPUB_LIST_FIELD_PATH + " TEXT , " + BOOK_TITLE + " TEXT , " + EPUB_LIST_FIELD_TIMESTAMP + " INTEGER, "
			+ DOWNLOAD_TIMESTAMP + " INTEGER, " + LAST_READ_TIMESTAMP + " INTEGER, " + BOOK_AUTHOR + " TEXT , "
			+ BOOK_COVER + " TEXT, " + TITLEAUTHOR + " TEXT, " + DISPLAYINLIST + " INTEGER, " + FILE_TYPE + " INTEGER"
			+ ");";
	
	private static final String HIGHLIGHT_INFO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + HIGHLIGHT_INFO_TABLE
			+ " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EPUB_FOLDER_NAME + " TEXT , "
			+ EPUB_FILE_NAME + " TEXT , " + BOOK_TITLE + " TEXT , " + HIGHLIGHTED_IDS_CSV + " TEXT , "
			+ BOOKMARK_DESCRIPTION + " TEXT , " + HIGHLIGHTED_TEXT + " TEXT , "+ HIGHLIGHTED_AUDIO + " INTEGER, "
			+ SMIL_ID+ " TEXT, " + AUDIO_PLAYED_TIME + " INTEGER" + ");";
	
	/**
	 * The plugin columns are string literals rather than constants, so code reading this table
	 * must spell the names exactly as written here.
	 */
	private static final String PLUGIN_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ PLUGIN_TABLE
			+ " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "plugin_icon TEXT , "
			+ "plugin_package TEXT , "
			+ "plugin_class TEXT , "
			+ "plugin_label TEXT , "
			+ "plugin_desc TEXT" + ");";
	
	/** dictionary table creation **/
	private static final String DICTIONARY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ DICTIONARY_TABLE
			+ " (" 
			+ DICTIONARY_TABLE_ENTRY + " TEXT, " 			
			+ DICTIONARY_TABLE_POS + " TEXT , "
			+ DICTIONARY_TABLE_VARS + " TEXT , " 
			+ DICTIONARY_TABLE_DEFS + " TEXT" + ");";
	
	/**
	 * A null cursor factory gives the default cursors; SQLiteOpenHelper opens the file, and calls
	 * onCreate or onUpgrade, only on the first getReadableDatabase or getWritableDatabase call.
	 */
	public IDTagDBStorage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The ID tag table and the last-read table use plain CREATE, so this method must run only
		// against an empty database, which SQLiteOpenHelper guarantees.
		db.execSQL(IDTAG_TABLE_CREATE);
		db.execSQL(LAST_READ_BOOKMARK_TABLE_CREATE);
		db.execSQL(BOOKMARK_TABLE_CREATE);
		db.execSQL(HIGHLIGHT_INFO_TABLE_CREATE);
		db.execSQL(EPUB_LIST_TABLE_CREATE);
		db.execSQL(PLUGIN_TABLE_CREATE);
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each drop comes before its create, so the highlight, book list, last-read and bookmark
		// tables come back empty whatever oldVersion was, even those whose CREATE has IF NOT
		// EXISTS; for example, going from 15 to 16 loses every saved bookmark and highlight.
		db.execSQL("DROP TABLE IF EXISTS " + HIGHLIGHT_INFO_TABLE);
		db.execSQL(HIGHLIGHT_INFO_TABLE_CREATE);
		db.execSQL("DROP TABLE IF EXISTS " + EPUB_LIST_TABLE);
		db.execSQL(EPUB_LIST_TABLE_CREATE);
		db.execSQL("DROP TABLE IF EXISTS " + LAST_READ_BOOKMARK_TABLE);
		db.execSQL(LAST_READ_BOOKMARK_TABLE_CREATE);
		db.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_TABLE);
		db.execSQL(BOOKMARK_TABLE_CREATE);
		// The plugin and dictionary tables are not dropped, so IF NOT EXISTS keeps their existing
		// rows and only creates them when absent; the id lookup table is left as it was.
		db.execSQL(PLUGIN_TABLE_CREATE);
		/** for dictionary */
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}
}

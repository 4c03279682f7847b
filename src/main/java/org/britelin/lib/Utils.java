/*
 * Static helpers for the whole reader. They cover app-wide constants, typed getters and setters
 * over one SharedPreferences file, screen-dependent font and padding sizes, zip extraction and
 * packing, and metadata and thumbnail building for EPUB and DAISY books. They also cover
 * table-of-contents storage as private JSON files, a plugin table in SQLite, AES stream helpers
 * and intent launchers. Most preference accessors come in pairs: the short form passes the fixed
 * file name to the long form, which takes it as p. initialise must run first, because it fills the
 * static directory, screen-size, dpi and template-bitmap fields that the sizing and cover-drawing
 * helpers read. getBookInfo and getDaisyBookInfo name their temporary files from opfFileCounter,
 * which they increment under the opfSync lock so that concurrent calls write distinct files.
 */
package org.britelin.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.Html;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.britelin.daisy202.DaisyMetaObject;
import org.britelin.daisy202.NCCParser;
import org.britelin.daisy3.DaisyOPFParser;
import org.britelin.epubreader.EpubReader;
import org.britelin.epubreader.FileManagerService;
import org.britelin.epubreader.IDTagDBStorage;
import org.britelin.epubreader.PluginData;
import org.britelin.epubreader.R;
import org.britelin.epubreader.SettingsPref;
import org.britelin.epubreader.SpeechManager;
import org.britelin.epubreader.TextSettingsPref;
import org.britelin.epubreader.epub.BookMetaData;
import org.britelin.epubreader.epub.OPFParser;
import org.britelin.epubreader.epub.ToC;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every field and method is static, so callers use the class directly and share one copy of each
 * mutable field (screen sizes, directories, flags, counters) across the whole process.
 */
public class Utils {

	// Content description and text labels for fields
	public static final String OF = "of";
	public static final String COMMA = ", ";
	public static final String SPACE = " ";
	public static final String EMPTY_STRING = "";
	public static final String DOT = ".";
	public static final String BUTTON = "Button";
	
  public static final String LOTA1 = "lota1.3gp";
  public static final String LOTA2 = "lota2.3gp";
  
  // Vocabulary assist level
  public static final int VOCAB_ASSIST_DISABLED = 0;
  /**
   * Assist levels as plain ints: 0 turns the feature off and the other three are distinct values
   * from 1 to 3; code that stores or compares a level must use these exact numbers.
   */
  public static final int VOCAB_ASSIST_HIGH = 1;
  public static final int VOCAB_ASSIST_MODERATE = 2;
  public static final int VOCAB_ASSIST_LOW = 3;
  
    
	// Vocabulary assist plugin package
	public static final String PACKAGE_VOCABULARY_ASSIST = "org.britelin.epubreader.plugin.vocabulary";
		
	// Activity request codes

	public static final int REQUEST_CHECK_TTS_DATA = 99984;
	/**
	 * Request codes for startActivityForResult, all distinct and packed between 99983 and 99999,
	 * so one onActivityResult can tell each returning activity apart; a new code must not reuse
	 * any of these values.
	 */
	public static final int REQUEST_OPEN_MATHWRITE = 99983;
	public static final int REQUEST_CODE_ACCESSIBLE_DIALOG = 99985;
	public static final int REQUEST_DICTIONARY_SEARCH = 99986;
	public static final int REQUEST_GOOGLE_SEARCH = 99987;
	public static final int REQUEST_CODE_TABBED_ACTIVITY = 99988;
	public static final int REQUEST_CODE_EPUBREADER_HIGHLIGHTED = 99989;
	public static final int REQUEST_CODE_EPUBREADER_BOOKMARKS = 99990;
	public static final int REQUEST_CODE_QUICKACTION_MENU = 99991;
	public static final int REQUEST_SEARCH = 99992;
	public static final int REQUEST_SHARE_VIA = 99993;
	public static final int REQUEST_SETTINGS_MENU_ACTION = 99994;
	public static final int REQUEST_CODE_EPUBREADER_TOC = 99995;
	public static final int REQUEST_CODE_ACCESSIBLE_MENU = 99996;
	public static final int REQUEST_CODE_PREVIEW = 99997;
	public static final int REQUEST_CODE_FILE_CHOOSER = 99998;
	public static final int REQUEST_CODE_DIRECTORY_CHOOSER = 99999;
	
	// Intent actions
	
	public static final String ACTION_BROADCAST_REFRESH_LIST = "REFRESH_LIST";
	public static final String ACTION_BROADCAST_SHOW_BOOKS = "SHOW_BOOKS";
	
	// Zoom sizes in pixels
	
	public static final float MIN_MAIN_SCREEN_FONT_SIZE = 20.0f;
	/**
	 * Font sizes in pixels; MIN_FONT_SIZE also serves, cast to the int 18, as the app text size
	 * for small, normal and undefined screens in getAppFontSizeAccordingToScreenSize.
	 */
	public static final float MIN_SPLASH_FONT_SIZE = 15.0f;
	public static final float MIN_FONT_SIZE = 18.0f;
	public static final float MAX_FONT_SIZE = 50.0f;
	
	// Text defaults
	public static final int DEFAULT_FONTSIZE_NORMAL = 20;
	/**
	 * Base sizes picked by the size helpers below: 20 for undefined, small and normal screens when
	 * book text is sized, 24 for larger screens, and 28 as the TalkBack size for any screen layout
	 * that is not undefined, normal or large.
	 */
	public static final int DEFAULT_FONTSIZE_LARGE = 24;
	public static final int DEFAULT_FONTSIZE_XLARGE = 28;
	
	// Padding
	public static final int DEFAULT_PADDING_SMALL = 15;
	/**
	 * Paddings picked by getPaddingAccordingToScreenSize and inferScreenSizeToSetNavBarSpacing
	 * from the screen layout size.
	 */
	public static final int DEFAULT_PADDING_NORMAL = 20;
	public static final int DEFAULT_PADDING_LARGE = 25;
	
	// Preference names
	private static final String PREFERENCE_MEM_ID = "memID";
	/**
	 * Keys inside the SharedPreferences file; stored values are found only under these exact
	 * strings, so renaming a key leaves values already saved under the old name unread.
	 */
	private static final String PREFERENCE_LAST_EPUB_DIR = "last_epub_dir";
	private static final String PREFERENCE_LAST_FEEDBACK = "last_feedback";
	private static final String PREFERENCE_USER_EMAIL = "email";
	private static final String PREFERENCE_EPUB_EMAIL = "epubmail";
	private static final String PREFERENCE_SERVER_FLAG = "serverUpFlag";
	private static final String PREFERENCE_SERVER_UPAGAIN = "serverUpAgain";
	private static final String PREFERENCE_SERVER_CHECK_TIME = "serverUpChecked";
	private static final String PREFERENCE_QUANTITY = "quantity";
	private static final String PREFERENCE_START_DATE = "startdate";
	private static final String PREFERENCE_END_DATE = "enddate";
	private static final String PREFERENCE_AGENT_ID = "agentID";
	private static final String PREFERENCE_EPUB_DIR = "epubDir";
	private static final String PREFERENCE_EXTERNAL_APP_DATA_DIR = "extappdataDir";
	private static final String PREFERENCE_INTERNAL_APP_DATA_DIR = "intappdataDir";
	private static final String PREFERENCE_COMMON_EPUBDIR_FLAG = "commonEpubDirFlag";
	private static final String PREFERENCE_MAIL_EPUB_FLAG = "mailEpubFlag";
	private static final String PREFERENCE_SERVER_TIME_OFFSET = "servertimeoffset";
	private static final String PREFERENCE_TC_ACCEPTED = "tcAccepted";
	private static final String PREFERENCE_HELP_DIALOG_TEXT_SIZE = "help_text_size";
	private static final String PREFERENCE_TEXT_SIZE = "text_size";
	public static final String PREFERENCE_FONT_ZOOM_SIZE = "FONT_ZOOM_SIZE";
  private static final String PREFERENCE_EPUBLIST_READY = "epub_list_ready";
  private static final String MATHML_WARNING_SHOWN = "mathml_warning_shown";
  private static final String PREFERENCE_VERSION_NUMBER = "version_number";
  private static final String PREFERENCE_SCREEN_SIZE = "screen_size";
  private static final String PREFERENCE_SCREEN_DPI = "screen_dpi";
  private static final String PREFERENCE_SIGNED_DATA = "signed_data";
  private static final String PREFERENCE_SIGNATURE = "signature";
  private static final String PREFERENCE_TRANSACTION_ID = "transaction_id";
  /**
   * Fallback key text for the AES helpers; it is passed through encrypt first, and the bytes of
   * the shifted string become the AES key, so that byte length must be one AES accepts (16, 24 or
   * 32).
   */
  private static final String MY_DIFFICULT_PASSWORD = "PLACEHOLDER_KEY_";
	
	/**
	 * Equals the literal file name passed by every short-form accessor, so methods that use this
	 * constant and those that use the literal read and write the same preference file.
	 */
	public static final String DEFAULT_PREFERENCE_NAME = "Ideal_epub_reader";
	public static final String TEXT_SETTINGS_PREVIEW_FILE = "text_settings_preview.html";

	// Launch params
	public static final String EPUBTYPE = "epubType";
	public static final String FONTSIZE_ONLY = "fs_only";
	
	public static final int MB = 1024;
	/**
	 * Headroom in bytes (20,480,000) that unzip adds to the archive's total uncompressed size
	 * before it compares the result with free blocks.
	 */
	public static final int ZIP_MIN_SPACE = 20480000;

	/**
	 * Chunk size in bytes for both copy methods, zip, stringFromFile and the two table-of-contents
	 * readers.
	 */
	private static final int BUFFER = 2048;

	/**
	 * Short form: writes the book directory into the default preference file; the same delegation
	 * pattern repeats for most accessors below.
	 */
	public static void setCommonEpubDir(String value, Context c){
		setCommonEpubDir("Ideal_epub_reader", value, c);
	}
	
	/**
	 * commit() writes synchronously and returns only after the store is updated, so a get that
	 * runs straight after sees the new value.
	 */
	public static void setCommonEpubDir(String p, String value, Context c){
		String epubDir = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_EPUB_DIR, epubDir);
		preferenceEditor.commit();
	}
	
	public static String getCommonEpubDir(Context c){
		return getCommonEpubDir("Ideal_epub_reader", c);
	}
	
	/**
	 * Returns null when no directory has been stored yet; callers must handle that case.
	 */
	public static String getCommonEpubDir(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_EPUB_DIR, null);
	}

	// Specify the filter strings for different formats
	
	public static final String FILTER_STRING_EPUB = "(?i:.*.epub)";
	/**
	 * Each pattern is used with String.matches, so it must match the whole name; the (?i:...)
	 * group makes the match case-insensitive, so names ending in "ncc.html" and "NCC.HTML" both
	 * match FILTER_STRING_NCC_HTML.
	 */
	public static final String FILTER_STRING_DOCX = "(?i:.*.docx)";
	public static final String FILTER_STRING_PDF = "(?i:.*.pdf)";
	public static final String FILTER_STRING_DAISY = "(?i:.*.zip)|(?i:.*.opf)|(?i:.*ncc.html)";
	public static final String FILTER_STRING_OPF = "(?i:.*.opf)";
	public static final String FILTER_STRING_NCC_HTML = "(?i:.*ncc.html)";
	public static final String FILTER_STRING_HTML = "(?i:.*.html)";
	public static final String FILTER_STRING_NCX = "(?i:.*.ncx)";
	
	/**
	 * Position in this array is significant: getFilterStringIndex maps EPUB to 0, PDF to 1, DAISY
	 * and LALLY_DAISY to 2 and DOCX to 3, so reordering these entries changes which pattern each
	 * filter type selects.
	 */
	public final static  String[] FILTER_STRINGS = {FILTER_STRING_EPUB, FILTER_STRING_PDF, FILTER_STRING_DAISY, FILTER_STRING_DOCX};
	
	/**
	 * Filter types are distinct powers of two (1, 2, 4, 8, 16); getFilterStringIndex switches on
	 * one value at a time, so a combined value such as EPUB|PDF = 3 hits no case and falls to
	 * index 0.
	 */
	public static final int FILTER_TYPE_EPUB = 1;
	public static final int FILTER_TYPE_PDF = 2;
	public static final int FILTER_TYPE_DAISY = 4;
	public static final int FILTER_TYPE_DOCX = 8;
	public static final int FILTER_TYPE_DEFAULT = FILTER_TYPE_EPUB;
	public static final int FILTER_TYPE_LALLY_DAISY = 16;
	
	// File manager service extras
	public static final String FMS_FILTER_TYPE = "filter_type";
	public static final String FMS_START_TYPE = "start_type";
	public static final int FMS_START = 1;
	public static final int FMS_REFRESH = 2;
  
	// Request codes
  public static final int EPUB_CHOOSER_REFRESH_LIST = 1;
  public static final int EPUB_CHOOSER_SHOW_HIDDEN = 2;
  
	public static final Integer[] mThumbIds = {
		R.drawable.local_books,
		R.drawable.online_books, 
		R.drawable.get_help, 
		R.drawable.settings,
		R.drawable.feedback_new,
		R.drawable.feedback
	};
	
	public static void setServerTimeOffset(long v, Context c){
		setServerTimeOffset("Ideal_epub_reader", v, c);
	}
	
	public static void setServerTimeOffset(String p, long v, Context c){
		long commonEpubDirFlag = v;
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putLong(PREFERENCE_SERVER_TIME_OFFSET, commonEpubDirFlag);
		preferenceEditor.commit();
	}
	
	public static long getServerTimeOffset(Context c){
		return getServerTimeOffset("Ideal_epub_reader", c);
	}
	
	/**
	 * Returns 0 when no offset has been stored, so "never set" and "no offset" look the same to
	 * callers.
	 */
	public static long getServerTimeOffset(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getLong(PREFERENCE_SERVER_TIME_OFFSET, 0);
	}
	
	public static void setCommonEpubDirFlag(boolean value, Context c){
		setCommonEpubDirFlag("Ideal_epub_reader", value, c);
	}
	
	public static void setCommonEpubDirFlag(String p, boolean v, Context c){
		boolean commonEpubDirFlag = v;
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREFERENCE_COMMON_EPUBDIR_FLAG, commonEpubDirFlag);
		preferenceEditor.commit();
	}
	
	/**
	 * The long form returns the boxed result of getBoolean, which gives false when the flag was
	 * never written.
	 */
	public static Boolean getCommonEpubDirFlag(Context c){
		return getCommonEpubDirFlag("Ideal_epub_reader", c);
	}
	
	public static Boolean getCommonEpubDirFlag(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getBoolean(PREFERENCE_COMMON_EPUBDIR_FLAG, false);
	}
	
	public static void setExternalAppDataDir(String value, Context c){
		setExternalAppDataDir("Ideal_epub_reader", value, c);
	}
	
	public static void setExternalAppDataDir(String p, String value, Context c){
		String extappdataDir = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_EXTERNAL_APP_DATA_DIR, extappdataDir);
		preferenceEditor.commit();
	}
	
	public static String getExternalAppDataDir(Context c){
		return getExternalAppDataDir("Ideal_epub_reader", c);
	}
	
	/**
	 * Returns null, not an empty string, when nothing is stored; initialise treats that null as
	 * the signal to compute and save both data directories.
	 */
	public static String getExternalAppDataDir(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_EXTERNAL_APP_DATA_DIR, null);
	}
	
	public static void setInternalAppDataDir(String value, Context c){
		setInternalAppDataDir("Ideal_epub_reader", value, c);
	}
	
	public static void setInternalAppDataDir(String p, String value, Context c){
		String intappdataDir = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_INTERNAL_APP_DATA_DIR, intappdataDir);
		preferenceEditor.commit();
	}
	
	public static String getInternalAppDataDir(Context c){
		return getInternalAppDataDir("Ideal_epub_reader", c);
	}
	
	public static String getInternalAppDataDir(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_INTERNAL_APP_DATA_DIR, null);
	}
	
	public static void setMailEpubFlag(boolean value, Context c){
		setMailEpubFlag("Ideal_epub_reader", value, c);
	}
	
	public static void setMailEpubFlag(String p, boolean v, Context c){
		boolean mailEpubFlag = v;
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREFERENCE_MAIL_EPUB_FLAG, mailEpubFlag);
		preferenceEditor.commit();
	}
	
	public static Boolean getMailEpubFlag(Context c){
		return getMailEpubFlag("Ideal_epub_reader", c);
	}
	
	public static Boolean getMailEpubFlag(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getBoolean(PREFERENCE_MAIL_EPUB_FLAG, false);
	}
	
	public static void setEpubMail(String value, Context c){
		setEpubMail("Ideal_epub_reader", value, c);
	}
	
	public static void setEpubMail(String p, String value, Context c){
		String epubmail = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_EPUB_EMAIL, epubmail);
		preferenceEditor.commit();
	}
	
	public static String getEpubMail(Context c){
		return getEpubMail("Ideal_epub_reader", c);
	}
	
	/**
	 * Unlike the directory getters, the mail getter defaults to "" instead of null, so callers
	 * test for emptiness rather than null.
	 */
	public static String  getEpubMail(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_EPUB_EMAIL, "");
	}
	
	public static void setServerAlive(long flag, boolean serverFlag, String Upagain, Context c){
		setServerAlive("Ideal_epub_reader", flag, serverFlag, Upagain, c);
	}
	
	/**
	 * The check time, the alive flag and the "up again" text are put on one editor and written by
	 * one commit, so the three values are stored together.
	 */
	public static void setServerAlive(String p, long flag, boolean serverFlag, String Upagain, Context c){
		long lastServerChecked = flag;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putLong(PREFERENCE_SERVER_CHECK_TIME, lastServerChecked);
		preferenceEditor.putBoolean(PREFERENCE_SERVER_FLAG, serverFlag);
		preferenceEditor.putString(PREFERENCE_SERVER_UPAGAIN, Upagain);
		preferenceEditor.commit();
	}
	
	public static Boolean getServerAliveFlag(Context c){
		return getServerAliveFlag("Ideal_epub_reader", c);
	}
	
	public static Boolean getServerAliveFlag(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getBoolean(PREFERENCE_SERVER_FLAG, false);
	}
	
	public static Long getServerAliveCheckedTime(Context c){
		return getServerAliveCheckedTime("Ideal_epub_reader", c);
	}
	
	/**
	 * 0 means the server state has never been checked, since no stored time can be earlier than
	 * the epoch.
	 */
	public static Long getServerAliveCheckedTime(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getLong(PREFERENCE_SERVER_CHECK_TIME, 0);
	}
	
	public static String getServerUpAgain(Context c){
		return getServerUpAgain("Ideal_epub_reader", c);
	}
	
	public static String getServerUpAgain(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_SERVER_UPAGAIN, "");
	}

	
	public static void setTCAccepted(boolean flag, Context c){
		setTCAccepted("Ideal_epub_reader", flag, c );
	}
	
	public static void setTCAccepted(String p, boolean flag, Context c){
		
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREFERENCE_TC_ACCEPTED, flag);
		preferenceEditor.commit();
	}
	
	public static boolean getTCAccepted(Context c){
		return getTCAccepted("Ideal_epub_reader", c);
	}
	
	/**
	 * The terms-accepted flag defaults to false, so a fresh install reads as not accepted until
	 * setTCAccepted(true, ...) runs.
	 */
	public static boolean getTCAccepted(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getBoolean(PREFERENCE_TC_ACCEPTED, false);
	}
	
	public static void setMemberId(String value, Context c){
		setMemberId("Ideal_epub_reader", value, c);
	}
	
	public static void setMemberId(String p, String value, Context c){
		String memID = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_MEM_ID, memID);
		preferenceEditor.commit();
	}
	
	public static String getLastEpubDir(Context c){
	  return getLastEpubDir("Ideal_epub_reader", c);
	}

	public static String getLastEpubDir(String p, Context c){
	  SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
	  return preferences.getString(PREFERENCE_LAST_EPUB_DIR, null);
	}

	public static void setLastEpubDir(String value, Context c){
	  setLastEpubDir("Ideal_epub_reader", value, c);
	}

	public static void setLastEpubDir(String p, String value, Context c){
		String epubDir = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_LAST_EPUB_DIR, epubDir);
		preferenceEditor.commit();
	}

	
	public static String getMemberId(Context c){
		return getMemberId("Ideal_epub_reader", c);
	}
	
	/**
	 * Returns null when no member id is stored, unlike getUserMail and getAgentID, which default
	 * to "".
	 */
	public static String getMemberId(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_MEM_ID, null);
	}
	
	public static void setUserMail(String value, Context c){
		setUserMail("Ideal_epub_reader", value, c);
	}
	
	public static void setUserMail(String p, String value, Context c){
		String email = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_USER_EMAIL, email);
		preferenceEditor.commit();
	}
	
	public static String getUserMail(Context c){
		return getUserMail("Ideal_epub_reader", c);
	}
	
	public static String getUserMail(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_USER_EMAIL, "");
	}
	
	public static void setUserFeedback(String value, Context c){
		setUserFeedback("Ideal_epub_reader", value, c);
	}
	
	public static void setUserFeedback(String p, String value, Context c){
		String userFeedback = value;
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		
		preferenceEditor.putString(PREFERENCE_LAST_FEEDBACK, userFeedback);
		preferenceEditor.commit();
	}

	public static String getUserFeedback(Context c){
		return getUserFeedback("Ideal_epub_reader", c);
	}
	
	/**
	 * Returns "" when no feedback has been saved, so the result can be shown or appended without a
	 * null check.
	 */
	public static String getUserFeedback(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		String userFeedback = preferences.getString(PREFERENCE_LAST_FEEDBACK, "");
		return userFeedback;	
	}

	/**
	 * Short form: fixes the prefix to "001" and the file to the default preference name before
	 * delegating.
	 */
	public static void setAgentID(Context c){
	  String p = "Ideal_epub_reader";
	  String agentPrefix = "001";
		setAgentID(p, agentPrefix, c);
	}
	
	public static void setAgentID(String p, String agentPrefix, Context c){
		// The id joins the prefix, the device maker and the model with underscores; prefix "001"
		// on a device reporting maker M and model X gives "001_M_X". It is rebuilt from Build on
		// every call, so it follows the current device.
		String agent_id = ("" + agentPrefix +  "_" + Build.MANUFACTURER +  "_" + Build.MODEL);
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(PREFERENCE_AGENT_ID, agent_id);
		preferenceEditor.commit();
	}
	
	public static String getAgentID(Context c){
		return getAgentID("Ideal_epub_reader", c);
	}
	
	public static String getAgentID(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_AGENT_ID, "");
	}
	
	public static void setQuntity(int quantity, Context c){		
		setQuntity("Ideal_epub_reader",quantity, c);
	}


	/**
	 * Chained edit, put and commit in one expression; each call gets a fresh editor, so nothing is
	 * shared between calls.
	 */
	public static void setQuntity(String p,int quantity, Context c){
		
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		preferences.edit().putInt( PREFERENCE_QUANTITY, quantity).commit();
	}		
	
	
	public static int getQuantity(Context c){
		return getQuantity("Ideal_epub_reader", c);
	}
	
	public static int getQuantity(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		// Returns 0 when no quantity has been stored.
		return preferences.getInt(PREFERENCE_QUANTITY, 0);
	}
	
	public static void setStartDate(String start_Date, Context c){		
		setStartDate("Ideal_epub_reader", start_Date, c);
	}
	
	
	public static void setStartDate(String p, String start_Date, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		preferences.edit().putString( PREFERENCE_START_DATE, start_Date).commit();
	}
	
	public static String getStartDate(Context c){
		return getStartDate("Ideal_epub_reader", c);
	}
	
	public static String getStartDate(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_START_DATE, "");
	}
	
	/**
	 * End date has only the long form; callers must pass the preference file name themselves.
	 */
	public static void setEndDate(String p,  String end_Date, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		preferences.edit().putString(PREFERENCE_END_DATE, end_Date).commit();
	}
	
	public static String getEndDate(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_END_DATE, "");
	}
	
	/**
	 * Set preference  
	 * @param p
	 * @param id
	 * @param c
	 */
	public static void setProductTransactionID(String p, String id,  Context c){
		// Stores the transaction id under its key; getProductTransactionID returns null until this
		// has run for the same file name p.
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		  preferences.edit().putString(PREFERENCE_TRANSACTION_ID, id).commit();
	}
	
	public static String getProductTransactionID(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		return preferences.getString(PREFERENCE_TRANSACTION_ID, null);
	}
	
	/**
	 * Returns true as soon as any network the system lists reports CONNECTED, and false when the
	 * ConnectivityManager or its list is null or no entry is connected; the application context is
	 * used for the system-service lookup.
	 */
	public static boolean checkTheNetworkAvailability(Context context) {

		boolean returnValue = false;
		ConnectivityManager myconnectivity = (ConnectivityManager) 
		context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(myconnectivity!=null) {
			NetworkInfo[] myinfo = myconnectivity.getAllNetworkInfo();
			if(myinfo!=null) {
				for(int i=0;i<myinfo.length;i++){
					if(myinfo[i].getState()== NetworkInfo.State.CONNECTED){
						returnValue = true;
						break;
					}
				}
			}
		}
		return returnValue;
	}

	public static void setAppTextFontSize(float size, Context c){
		setAppTextFontSize("Ideal_epub_reader", size, c);
	}
	
	/**
	 * Stores the app text size as a float under text_size; getAppTextFontSize reads it back and
	 * may raise it when TalkBack is running.
	 */
	public static void setAppTextFontSize(String p, float size, Context c){
		
		SharedPreferences preferences = c.getSharedPreferences(p, Activity.MODE_WORLD_WRITEABLE);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putFloat(PREFERENCE_TEXT_SIZE, size);
		preferenceEditor.commit();
	}
	
	public static float getAppTextFontSize(Context c){
		return getAppTextFontSize("Ideal_epub_reader", c);		
	}
	
	public static float getAppTextFontSize(String p, Context c){
		SharedPreferences preferences = c.getSharedPreferences(p, Context.MODE_WORLD_WRITEABLE);
		// When no size is stored, the default comes from the screen-size helper, which already
		// applies the TalkBack minimum.
		float fs = preferences.getFloat(PREFERENCE_TEXT_SIZE, getAppFontSizeAccordingToScreenSize(c));
		
	  // With TalkBack on, the stored size is raised to at least the TalkBack size: a stored 18 on
	  // a normal screen becomes 20, and a stored 30 stays 30.
	  if(talkbackServiceRunning)
	    {
	        int sz = getFontSizeAccordingToScreenSizeWithTalkBack(c);
	        fs = (fs < sz)?sz:fs;
	    }
		return fs;
	}
	
	
	/**
	 * Reads the live configuration rather than the static screenSize: undefined and normal layouts
	 * give 20, large gives 24, and every other layout value (small, xlarge and any other value)
	 * keeps the initial 28.
	 */
	public static int getFontSizeAccordingToScreenSizeWithTalkBack(Context c)
   {
      int sz = DEFAULT_FONTSIZE_XLARGE;
      Configuration config = c.getResources().getConfiguration();
      int scrLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
      switch (scrLayout) {
          case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
          case Configuration.SCREENLAYOUT_SIZE_NORMAL:
              sz = DEFAULT_FONTSIZE_NORMAL;
              Log.d("SCREENLAYOUT_SIZE_NORMAL");
              break;
          case Configuration.SCREENLAYOUT_SIZE_LARGE:
              sz = DEFAULT_FONTSIZE_LARGE;
              break;
      }
      return sz;
   }
	
	/**
	 * Uses the static screenSize set by initialise; before that it is 0, which equals
	 * SCREENLAYOUT_SIZE_UNDEFINED and so gives 18. Undefined, small and normal layouts give 18,
	 * and any other gives 24.
	 */
	public static int getAppFontSizeAccordingToScreenSize(Context c){
		int fs = DEFAULT_FONTSIZE_LARGE;
		switch(screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                fs = (int)MIN_FONT_SIZE;
                break;                
        }
		// TalkBack raises the result to at least the TalkBack size: on a normal screen 18 is
		// raised to 20, and on a large screen 24 already equals the TalkBack 24 and stays.
		if(talkbackServiceRunning)
		{
		    int sz = getFontSizeAccordingToScreenSizeWithTalkBack(c);
		    fs = (fs < sz)?sz : fs;
		}
		return fs;
	}
	
	/**
	 * Book text sizes follow the same switch as the app size but start higher: 20 for undefined,
	 * small and normal layouts and 24 otherwise, again raised to the TalkBack size when TalkBack
	 * runs.
	 */
	public static int getBookFontSizeAccordingToScreenSize(Context c)
	{
	    int fs = DEFAULT_FONTSIZE_LARGE;
	    switch(screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                fs = DEFAULT_FONTSIZE_NORMAL;
                break;                
        }
        if(talkbackServiceRunning)
        {
            int sz = getFontSizeAccordingToScreenSizeWithTalkBack(c);
            fs = (fs < sz)?sz: fs;
        }
        return fs;
	}
	
	/**
	 * Padding depends only on the static screenSize: small gives 15, normal gives 20, and every
	 * other value, including undefined (0) before initialise runs, gives 25; TalkBack does not
	 * change it.
	 */
	public static int getPaddingAccordingToScreenSize(Context c)
	{
	    int padding = DEFAULT_PADDING_LARGE;
	    switch(screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                padding = DEFAULT_PADDING_SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                padding = DEFAULT_PADDING_NORMAL;
                break;                
        }
        return padding;
	}
	
	
	/**
	 * normalize filenames.
	 * @param absoluteFileName
	 * @return
	 */
	public static String normalizeFileNames(String absoluteFileName){
		
		// Returns the last path element from File.getName, for example "/x/books/a.epub" gives
		// "a.epub"; if building the File throws, the error is printed and "" is returned.
		String normalizedFileName = "";
		
		try {
			File file = new File(absoluteFileName);
			normalizedFileName = file.getName();
		} catch (Exception e) {
			System.err.println("ERROR IN NORMALIZING FILE NAMES : " + e.getMessage());
			e.printStackTrace();
		}
		
		return normalizedFileName;
	}

	
	/**
	 *  This method will create the parent directory if it is not exist
	 * @param fileName
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static void createParentDirs(String fileName) {
		// Creates the missing ancestors of fileName but not fileName itself. It recurses upward
		// first, so the outermost missing directory is made before its children. For "/a/b/c.txt"
		// where only /a exists, the recursive call on "/a/b" finds /a present and returns, and
		// then /a/b is created.
		File f = new File(fileName);
		String parentPath = f.getParent();
		File parent = new File(parentPath);
		if (!parent.exists()) {
			createParentDirs(parentPath);
			parent.mkdir();
			// Above FROYO, each new directory is made readable and writable for all users
			// (ownerOnly false); older releases skip these calls.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			  parent.setReadable(true, false);
			  parent.setWritable(true, false);
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the test. The
	 * trailing separator added to the base stops "/data/books2" from counting as inside
	 * "/data/books", and the base directory counts as inside itself.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
			return true;
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return targetPath.startsWith(basePath);
	}

	/**
	 * Deletes depth first: the children are removed first and the directory last, and only once it
	 * is empty. The boolean results of delete are not checked, so an undeletable child silently
	 * leaves its parent in place.
	 */
	public static void deleteDir(File dirDel) throws IOException{
		if (dirDel.isDirectory()) {
			if (dirDel.list().length == 0) {
				dirDel.delete();
			} else {
				String[] files = dirDel.list();
				for (String temp : files) {
					File fileDelete = new File(dirDel, temp);
					deleteDir(fileDelete);
				}
				if (dirDel.list().length == 0) {
					dirDel.delete();
				}
			}
		} else {
			dirDel.delete();
		}
	}
	
	/**
	 * get available space in data directory
	 * @param context
	 * @return
	 */
	public static long getAvailableSpace(Context context) {
		// The result is a count of free blocks in the internal files directory, not bytes;
		// multiply by stat.getBlockSize() for bytes (for example 1000 blocks of 4096 bytes is
		// 4,096,000 bytes).
		String path = context.getFilesDir().getAbsolutePath();
		StatFs stat = new StatFs(path);
		Log.d("data directory = " + path);
		long _space = stat.getAvailableBlocks();
		Log.d("space = " + _space + ", size=" + stat.getBlockSize());
		return _space;
	}
	
	/**
	 * Copies in BUFFER-sized chunks until a read returns 0 or -1. Any exception is caught and
	 * dropped, so the method returns normally even when the copy stopped part way, and both
	 * streams are closed in finally whatever happens.
	 */
	public static void copy(String from, String to) {
		InputStream in = null;
		FileOutputStream out = null;
		byte[] buffer = new byte[BUFFER];
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			for (;;) {
				int c = in.read(buffer, 0, buffer.length);
				if (c <= 0) break;
				out.write(buffer, 0, c);
			}
		} catch (final Exception e) {
		} finally {
			if (in != null) try { in.close(); } catch (final Exception e) {}
			if (out != null) try { out.close(); } catch (final Exception e) {}
		}
	}
	
	/**
	 * unzipping js file.
	 * @param stream
	 * @param context
	 */
	public static String unzipJS(InputStream stream, Context context) {
		// Extracts every entry of the zip stream under the internal data directory, creating
		// directories as it goes; the caller's stream is closed through the ZipInputStream in
		// finally.
		ZipInputStream zis = null;
		String js = null;
		String rootDirectory = getInternalAppDataDir(context);
		byte[] buf = new byte[1024];

		try {
			zis = new ZipInputStream(stream);
			for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
				// Entries whose resolved path lies outside the internal data directory are
				// skipped. The name is appended without a separator, which relies on the stored
				// directory ending in one, as initialise saves it.
				if (!isInsideDir(new File(String.valueOf(rootDirectory)), new File(rootDirectory + e.getName())))
					continue;
				if (!e.isDirectory()) {
				  String filename = e.getName();
					File _unzippedFile = new File(rootDirectory + filename);

					// The canonical path is split at its last "/" into a directory and a file
					// name, so mkdirs can create the whole directory chain before the file is
					// opened.
					String outputPath = _unzippedFile.getCanonicalPath();
					filename = outputPath.substring(outputPath.lastIndexOf("/")+1);
					outputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));

					File outputDir = new File(outputPath);
					outputDir.mkdirs();
					
					File outputFile = new File(outputPath, filename);
					outputFile.createNewFile();
					
	        FileOutputStream fos = new FileOutputStream(outputFile);

					// Reads the current entry until ZipInputStream reports its end, then closes
					// the file; the next getNextEntry call moves to the following entry.
					for (;;) {
						int numread = zis.read(buf);
						if (numread <= 0) { fos.close(); break; }
						fos.write(buf, 0, numread);
					}
				} else {
				  // Directory entries use mkdir, which creates only the last level, so this
				  // succeeds only when the parent already exists or was made while an earlier file
				  // entry was written.
				  File newDir = new File (rootDirectory + e.getName());
				  newDir.mkdir();
				}
			}
		} catch (final IOException e) {
			Log.w(e);
		} finally {
			if (zis != null) try { zis.close(); } catch (final Exception e) {}
		}
		return js;
	}
	
	
  /**
   * Copies the remaining stream both into outputFile and into the returned string. The loop keeps
   * reading while available() reports bytes ready without blocking, and each chunk is decoded with
   * the platform charset. Returns null if opening, reading or writing throws an IOException.
   */
  public static String unzipJSExtract(InputStream stream, String outputFile, Context context) {
    
    OutputStream out = null;
    String js = null;
    StringBuilder jsBuilder = new StringBuilder();
    byte[] buf = new byte[1024];
    try {
      out = new FileOutputStream(outputFile);
      int available, numread;
      // the first block read is skipped
      numread = stream.read(buf);
      while((available=stream.available())>0)
      {
          Log.d("available="+available);
          numread = stream.read(buf);
          Log.d("numread="+numread);
          String s = new String(buf, 0, numread);
          jsBuilder.append(s);
          out.write(buf, 0, numread);
      }
      out.close();
      js = jsBuilder.toString();
    } catch (final IOException e) {
      Log.w(e);
    }
    return js;
  }
	
	/**
	 * Extracts a zip in two passes: the first sums the uncompressed entry sizes for the free-space
	 * check and the percentages, and the second writes every entry. Returns 0 on success,
	 * EpubReader.WHAT_EPUB_UNABLE_UNZIP_INSUFFICIENT_SPACE when space is short, or
	 * EpubReader.WHAT_EPUB_UNABLE_UNZIP_BAD_FILE on any exception. Progress is posted to h as
	 * WHAT_UNZIPPED_PERCENT messages carrying the percent in arg1.
	 */
	public static int unzip(Context context, boolean drm, String zipFileName, String destDirName, 
	    Vector<String> explodedFiles, Handler h) {
    
      Enumeration<ZipEntry> entries;
      ZipFile zipFile = null;
      BufferedOutputStream dest = null;
      FileOutputStream fos = null;
      InputStream is = null;
      int retVal = 0;
      long totalSize = 0;
      long totalFinishedSize = 0;
      int lastUnzippedPercent = 0;
      int unzippedPercent = 0;
      long timeCount;
      
      try {
        zipFile = new ZipFile(zipFileName);
    
        entries = (Enumeration<ZipEntry>) zipFile.entries();
        while(entries.hasMoreElements()) 
        {
          totalSize += entries.nextElement().getSize();
        }
        
        // Free space is measured on the app's external files directory, whatever destDirName is.
        StatFs f = new StatFs(context.getExternalFilesDir(null).getAbsolutePath());
        int availableSpace = f.getAvailableBlocks(); 
        // The cast applies to the whole sum before the division by block size. For 5,000,000 bytes
        // of entries, (5,000,000 + 20,480,000) / 4096 = 6220 blocks after integer division, and
        // extraction goes ahead only if at least that many blocks are free.
        int requiredBlocks = ((int)(totalSize+ZIP_MIN_SPACE)/f.getBlockSize());
        timeCount = System.currentTimeMillis();
        Log.d("availableSpace="+availableSpace+", requiredBlocks="+requiredBlocks);
        if(requiredBlocks > availableSpace)
          retVal = EpubReader.WHAT_EPUB_UNABLE_UNZIP_INSUFFICIENT_SPACE;
        else
        {
          entries = (Enumeration<ZipEntry>) zipFile.entries();
          while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            // An entry that would land outside destDirName aborts the whole extraction: the
            // IOException reaches the catch below, which returns the bad-file code.
            if (!isInsideDir(new File(destDirName), new File(destDirName + File.separator + e.getName())))
                throw new IOException("Zip entry outside of target directory: " + e.getName());
            if (e.isDirectory()) {
                // Concatenating the ZipEntry uses its toString, which returns the entry name, so
                // this is destDirName/name.
                String ePath = destDirName + File.separator  + e;
                createDir(ePath);
            }
            else
            {
              createParentDirs(destDirName + File.separator  + e);
              byte b[] = new byte[1024];
              String outputPathName = destDirName;

              if (!outputPathName.endsWith(File.separator))
                outputPathName += File.separator;
              outputPathName += e.getName();
              // With drm set, entries whose path ends in "mp3" go to the app-private files
              // directory, with separators flattened to underscores: "audio/ch1.mp3" becomes
              // "audio_ch1.mp3".
              if(outputPathName.endsWith("mp3") && drm)
                fos = context.openFileOutput(e.getName().replaceAll(File.separator, "_"), Context.MODE_PRIVATE);
              else
                fos = new FileOutputStream(outputPathName);
              dest = new BufferedOutputStream(fos, b.length);
              is = zipFile.getInputStream(e);
               
              for (;;) {
                int numread = is.read(b, 0, b.length);
                // End of entry: the streams are flushed and closed, and the entry name is recorded
                // in explodedFiles when the caller passed a list.
                if (numread <= -1)
                {
                    dest.flush();
                    dest.close();
                    fos.close();
                    is.close();
                    if(explodedFiles != null)
                      explodedFiles.add(e.getName());
                    break;
                }
                dest.write(b, 0, numread);
                totalFinishedSize += numread;
                // Percent of all bytes written so far: 524,288 of 2,097,152 bytes gives 25. A
                // message is sent only when the value rises, so each percent step is reported at
                // most once.
                unzippedPercent = ((int)((totalFinishedSize*100)/totalSize));
                if(unzippedPercent>lastUnzippedPercent)
                {
                  lastUnzippedPercent = unzippedPercent;
                  // With TalkBack running, progress messages are held back until more than 3000 ms
                  // have passed since the last one, so spoken updates do not pile up; without
                  // TalkBack every new percent is sent.
                  if(talkbackServiceRunning)
                  {
                    if(System.currentTimeMillis()-timeCount > 3000)
                    {
                      h.sendMessage(h.obtainMessage(EpubReader.WHAT_UNZIPPED_PERCENT, unzippedPercent, 0));
                      timeCount = System.currentTimeMillis();
                    }
                  }
                  else
                    h.sendMessage(h.obtainMessage(EpubReader.WHAT_UNZIPPED_PERCENT, unzippedPercent, 0));
                  
                }
                
              }
            }
          }
          // Sent after all entries are written, including when TalkBack throttling held back the
          // last steps; it is not sent when space was insufficient or an exception occurred.
          h.sendMessage(h.obtainMessage(EpubReader.WHAT_UNZIPPED_PERCENT, 100, 0));
        }
      } catch (Exception e1) {
        Log.w(e1);
        retVal = EpubReader.WHAT_EPUB_UNABLE_UNZIP_BAD_FILE;
      } finally {
        // Each close has its own try, so a null or already-closed stream cannot stop the others
        // from closing.
        try{dest.close();}catch(Exception e){}
        try{is.close();}catch(Exception e){} 
        try{fos.close();}catch(Exception e){}
        try{zipFile.close();}catch(Exception e){}
      }
      return retVal;
    }
	
	
	/**
	 * Packs each file as a single entry named by its base name: "/x/notes.txt" becomes
	 * "notes.txt", or "notes" when removeExtension is set. Any exception is printed and ends
	 * zipping at that point.
	 */
	public static void zip(String[] files, String outFile, boolean removeExtension) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(outFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];
	
			for (int i = 0; i < files.length; i++) {
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER);
								
				String normalizedFileNames = normalizeFileNames(files[i]);
				// The extension is cut at the last dot. A name without a dot makes lastIndexOf
				// return -1, and the substring call then throws into the catch; two inputs with
				// the same base name make putNextEntry throw a duplicate-entry ZipException.
				if(removeExtension){					
					normalizedFileNames = normalizedFileNames.substring(0, normalizedFileNames.lastIndexOf("."));
				}
				ZipEntry entry = new ZipEntry(normalizedFileNames);
				out.putNextEntry(entry);
				int count;
	
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
	
				origin.close();
			}
			out.close();
		} catch (Exception e) {
			System.err.println("ERROR IN ZIPPING FILES : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static boolean createDir(String dirName) {
      File dir = null;
      boolean returnVal = false;
      try
      {
        dir = new File( dirName );
        
        if( !dir.exists() ) {
          returnVal = dir.mkdir();
        }
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) 
        {
          dir.setReadable(true, false);
          dir.setWritable(true, false);
        }
      }
      catch(Exception e){} 
      return returnVal;
  }
	
	/**
	 * Sums file lengths in bytes, recursing into subdirectories; folder must be an existing
	 * directory, since listFiles gives null for anything else.
	 */
	public static long getFolderSize(File folder){
		long foldersize = 0;
		
		File[] filelist = folder.listFiles();
		for(int i = 0; i < filelist.length; i++){
			if (filelist[i].isDirectory()) {
				foldersize += getFolderSize(filelist[i]);
			} else {
				foldersize += filelist[i].length();
			}
		}
		
		return foldersize;
	}
	
	
	/**
	 * Names collected by addUnzippedFileArray. checkUnzippedFileArray answers from the file
	 * system, returning true when any file or directory exists at fname.
	 */
	static List<String> unzippedFileArray = new ArrayList<String>();
	
	public static void addUnzippedFileArray(String fname){
		unzippedFileArray.add(fname);
	}
	
	public static boolean checkUnzippedFileArray(String fname){
		File dirEpub = new File(fname);
		return dirEpub.exists();
	}

   /**
    * Process-wide state filled by initialise. screenSize stays 0 (SCREENLAYOUT_SIZE_UNDEFINED) and
    * the directory strings stay null until initialise has run.
    */
   public static String externalAppDataDir = null;
   public static String internalAppDataDir = null;
   public static boolean talkbackServiceRunning = false;
   public static int screenSize = 0;
   public static int screenDpi = DisplayMetrics.DENSITY_DEFAULT;
   
   /**
    * Requested-orientation value that callers may keep up to date; it starts locked to portrait.
    */
   public static int currentScreenLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

   /** The requested-orientation constant that locks a screen the way the given configuration orientation shows it. */
   public static int lockedOrientation(int configurationOrientation) {
      // Only ORIENTATION_LANDSCAPE maps to landscape; every other value, including undefined,
      // yields SCREEN_ORIENTATION_PORTRAIT.
      return configurationOrientation == Configuration.ORIENTATION_LANDSCAPE
            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
   }
   
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   
   public static boolean initialised = false;
   /**
    * Template book image decoded by initialise. drawCoverOnBook(String) copies it, so a call
    * before initialise fails inside that method's try and returns false.
    */
   public static Bitmap whiteBook = null;
   public static boolean vocabularyAssistInstalled = false;
   
   /**
   * This function checks talkback service is running or not
   * @param context
   * @return
    */
  public static boolean isTalkBackServiceRunning(Context context){
      // Scans the running services for the TalkBack service class by exact name and returns true
      // on the first match, false if there is none.
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
          if ("com.google.android.marvin.talkback.TalkBackService".equals(service.service.getClassName()))
              return true;
      }
      return false;
  }
  
  public static  boolean isTalkBackKeyboardRunning(Context context){
    // Unlike the TalkBack check, this uses a substring test, so any running service whose class
    // name contains the package prefix counts.
    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (service.service.getClassName().contains("com.googlecode.eyesfree.inputmethod"))
            return true;
    }
    return false;
  }
  
  public static void startRateUsActivity(Activity activity)
  {
      // Opens the store listing through a market: URI. If no installed app handles that scheme,
      // startActivity throws ActivityNotFoundException, and this method does not catch it.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("market://details?id=org.britelin"));
      activity.startActivity(intent);
  }
  
  /**
   * store signed data locally
   * @param commonPref
   * @param orderData
   * @param sign
   * @param c
   */
  public static void storeOrderData(String commonPref, String orderData, String sign, Context c)
  {
      // Signed data and signature are written together in one commit. fetchOrderData always reads
      // DEFAULT_PREFERENCE_NAME, so data stored under any other commonPref is not found by it.
      SharedPreferences preferences = c.getSharedPreferences(commonPref, Activity.MODE_WORLD_WRITEABLE);
      SharedPreferences.Editor preferenceEditor = preferences.edit();
      preferenceEditor.putString(PREFERENCE_SIGNED_DATA, orderData);
      preferenceEditor.putString(PREFERENCE_SIGNATURE, sign);
      preferenceEditor.commit();
  }
  
  /**
   * fetch signed data stored locally
   * @param c
   */
  public static String[] fetchOrderData( Context c)
  {
      // Returns {signedData, signature}, or null when no signed data is stored; the signature slot
      // may still be null if only the data was present.
      SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
      String []orderData = new String[2];
      orderData[0] = preferences.getString(PREFERENCE_SIGNED_DATA, null);
      
      if(orderData[0]!=null)
        orderData[1] = preferences.getString(PREFERENCE_SIGNATURE, null);
      else
          orderData = null;
      return orderData;
  }
  
  /**
   * Adds (i+1) mod 16 to the character at index i, so the shifts run 1 to 15 and then 0 at index
   * 15, repeating. decrypt("@@") gives "AB" (64+1=65, 64+2=66). It is the exact inverse of encrypt
   * for characters that stay within one char.
   */
  public static String decrypt(String s)
  {
    StringBuilder sb = new StringBuilder();
    for(int i=0; i<s.length(); i++)
    {
        int cp = s.codePointAt(i);
        sb.append((char)(cp+((i+1)%16)));
    }
    return sb.toString();
  }
  
  /**
   * Subtracts the same position-based shift that decrypt adds: encrypt("AB") gives "@@" (65-1=64,
   * 66-2=64). The AES helpers below pass key text through this before building the key.
   */
  public static String encrypt(String s)
  {
    StringBuilder sb = new StringBuilder();
    for(int i=0; i<s.length(); i++)
    {
        int cp = s.codePointAt(i);
        sb.append((char)(cp-((i+1)%16)));
    }
    return sb.toString();
  }

	/**
	 * delete files from directory
	 * @param updateDir
	 */
	public static void clearDir(String updateDir) {
		try {
			File wipeDir = new File(updateDir);
			String fixList[] = wipeDir.list();
			if (fixList != null) {
				for (int i = 0; i < fixList.length; i++) {
					String updateFile = updateDir + File.separator + fixList[i];
					File wipeFile = new File(updateFile);
					if (wipeFile.isDirectory())
						clearDir(updateFile);
					wipeFile.delete();
				}
			}
		} catch (Exception ignore) {
		}
	}
	
	/**
	 *
	 * @return boolean
	 */
	public static boolean isMediaMountedRW() {
		// Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state return false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
		  return false;
		}
	}
	
	public static int getVersionCode(Context context) {
    int v = 0;
    try {
        // Returns 0 when the package manager cannot find this app's own package.
        v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (NameNotFoundException nnfe) {
    }
    return v;
	}
	
	public static boolean fetchEpubListReady(int count, Context context){
	    String commonPref = DEFAULT_PREFERENCE_NAME;
	    SharedPreferences preferences = context.getSharedPreferences(commonPref, Activity.MODE_WORLD_READABLE);
	    // The key is suffixed with count, so each list number has its own flag: count 3 reads
	    // "epub_list_ready3", and an unset key gives false.
	    boolean returnState = preferences.getBoolean(PREFERENCE_EPUBLIST_READY+count, false);
      return returnState;
	}
	
	public static int fetchBookFontSize(Context context) {
	  String commonPref = DEFAULT_PREFERENCE_NAME;
      SharedPreferences sPref = context
              .getSharedPreferences(commonPref, Context.MODE_WORLD_READABLE);
      // 0 means no book font size has been stored yet.
      int returnState = sPref.getInt(PREFERENCE_FONT_ZOOM_SIZE, 0);
      return returnState;
    }
	
	public static void storeBookFontSize(int fontSize, Context context) {
	  String commonPref = DEFAULT_PREFERENCE_NAME;
      SharedPreferences sPref = context
      .getSharedPreferences(commonPref, Context.MODE_WORLD_WRITEABLE);
      SharedPreferences.Editor preferenceEditor = sPref.edit();
      preferenceEditor.putInt(PREFERENCE_FONT_ZOOM_SIZE, fontSize);
      preferenceEditor.commit();
    }
	
	public static void setEpubListReady(int count, boolean state, Context context){
	    String commonPref = DEFAULT_PREFERENCE_NAME;
      SharedPreferences sPref = context
                .getSharedPreferences(commonPref, Context.MODE_WORLD_WRITEABLE);
      SharedPreferences.Editor preferenceEditor = sPref.edit();
      // Uses the same count-suffixed key as fetchEpubListReady, so both must receive the same
      // count to address the same flag.
      preferenceEditor.putBoolean(PREFERENCE_EPUBLIST_READY+count, state);
      preferenceEditor.commit();
    }
	
	public static boolean fetchMathMLWarningShown(Context context) {
	    
	    String commonPref = DEFAULT_PREFERENCE_NAME;
      SharedPreferences sPref = context
                .getSharedPreferences(commonPref, Context.MODE_WORLD_READABLE);
      // Defaults to false, so the warning counts as not yet shown until
      // setMathMLWarningShown(true, ...) runs.
      boolean returnVal = sPref.getBoolean(MATHML_WARNING_SHOWN, false);
      return returnVal;
	}
	
	
  public static void setMathMLWarningShown(boolean state, Context context) {
    
    String commonPref = DEFAULT_PREFERENCE_NAME;
    SharedPreferences sPref = context
                .getSharedPreferences(commonPref, Context.MODE_WORLD_WRITEABLE);
    SharedPreferences.Editor preferenceEditor = sPref.edit();
    preferenceEditor.putBoolean(MATHML_WARNING_SHOWN, state);
    preferenceEditor.commit();
  }
  
  /**
   * Lock and counter for the numbered temporary files in getBookInfo and getDaisyBookInfo.
   * Whichever of them runs first creates the lock, and the counter restarts at 0 at that moment.
   */
  public static Object opfSync = null;
  public static int opfFileCounter = 0;
    
  /**
   * Trims each element and joins them with the delimiter; an empty vector gives "". For example ["
   * a", "b "] with "," gives "a,b".
   */
  public static String vectorToString(Vector<String> vector, String delimiter){
    StringBuilder vcTostr = new StringBuilder();
    if(vector.size() > 0) {
      vcTostr.append(vector.get(0).trim());
      for(int i=1 ; i < vector.size() ; i++){
        vcTostr.append(delimiter);
        vcTostr.append(vector.get(i).trim());
      }
    }
    return vcTostr.toString();
  }
  
  public static void setVersionNumber(String vName, Context c)
  {
        // Stores the version name text in the default preference file; getVersionNumber returns
        // null until this has run.
        SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString(PREFERENCE_VERSION_NUMBER, vName);
        preferenceEditor.commit();
  }
  
  public static String getVersionNumber(Context c)
  {
      SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
      return preferences.getString(PREFERENCE_VERSION_NUMBER, null);
  }
  
  /**
   * Stores the screen layout size class. A stored 0 reads the same as "not stored", so initialise
   * infers and saves the size again.
   */
  public static void setScreenSize(int screenSize, Context c){
    SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
    SharedPreferences.Editor prefs = preferences.edit();
    prefs.putInt(PREFERENCE_SCREEN_SIZE, screenSize);
    prefs.commit();
  }
  
  public static int getScreenSize(Context c){
    SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
    // The default 0 is SCREENLAYOUT_SIZE_UNDEFINED, which initialise treats as "not yet inferred".
    return preferences.getInt(PREFERENCE_SCREEN_SIZE, 0);
  }

  public static void setScreenDpi(int dpi, Context c){
    SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
    SharedPreferences.Editor prefs = preferences.edit();
    prefs.putInt(PREFERENCE_SCREEN_DPI, dpi);
    prefs.commit();
  }
  
  public static int getScreenDpi(Context c){
    SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
    // Defaults to DisplayMetrics.DENSITY_DEFAULT (160). initialise treats that value as "not
    // stored", so a device whose real density is 160 is inferred again on each initialise.
    return preferences.getInt(PREFERENCE_SCREEN_DPI, DisplayMetrics.DENSITY_DEFAULT);
  }
  
  /**
   * Uses the path string itself as the preference key, so each path has its own value; a null path
   * writes nothing.
   */
  public static void setVoiceChecked(String path, int checked, Context c)
  {
      if(path!=null){
      SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
      SharedPreferences.Editor prefs = preferences.edit();
      prefs.putInt(path, checked);
      prefs.commit();
      }
  }
  
  public static int getVoiceChecked(String path, Context c){
    // Returns 0 for a null path or a path never stored.
    int result = 0;
    if(path!=null){
    SharedPreferences preferences = c.getSharedPreferences(DEFAULT_PREFERENCE_NAME, Activity.MODE_WORLD_WRITEABLE);
    result = preferences.getInt(path, 0);
    }
    return result;
  }
  
  /**
   * Letter spacing as a fraction of the size: "125%" gives 10%, "150%" gives 15% and "200%" gives
   * 20% of siz, so size 20 with "150%" gives 3.0. The checks run in order and a later match
   * overrides an earlier one; any other text gives 0.
   */
  public static float getLetterSpacingValues(String value, int siz){
    float result = 0;
    if(value!=null){
    if(value.contains("125%"))
      result = (float)(siz*0.10);
    if(value.contains("150%"))
      result = (float)(siz*0.15);
    if(value.contains("200%"))
      result = (float)(siz*0.20);
    }
    return result;
  }
  
  /**
   * Word spacing scales the size by the percentage and truncates to int: size 10 with "125%" gives
   * 12.5, returned as 12. Null or unrecognised text gives 0.
   */
  public static int getWordSpacingValues(String value, int siz){
    float result = 0;
    if(value!=null){
      if(value.contains("125%"))
        result = (float) (siz*1.25);
      if(value.contains("150%"))
        result = (float)(siz*1.50);
      if(value.contains("200%"))
        result = (float)(siz*2.00);
    }
    return (int)result;
  }
  
  /**
   * Draws str onto orgBitmap in place and returns that same bitmap; it must be mutable, because
   * the Canvas constructor throws otherwise, and that exception is swallowed. The text is centred
   * within the bitmap width minus 10, offset by (10, 6), and cut to at most 6 lines.
   */
  public static Bitmap drawOnBitmap( Bitmap orgBitmap, String str, int canvasTextSize)
  {
      Canvas canvas=null;
      TextPaint mTextPaint =null;
      StaticLayout mTextLayout = null;
      Bitmap newBitMap =  orgBitmap;
      try{
          canvas = new Canvas(orgBitmap);
          mTextPaint = new TextPaint();
          mTextPaint.setColor(Color.parseColor("#009CDE"));    
          mTextPaint.setFakeBoldText(true);
          mTextPaint.setTypeface(Typeface.SANS_SERIF);
          mTextPaint.setStrokeWidth(10);
          mTextPaint.setTextSize(canvasTextSize);
          
          mTextLayout = new StaticLayout(str, mTextPaint, canvas.getWidth()-10, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
          int linecount = mTextLayout.getLineCount();
          String newText = str;
          
          // Each pass drops the last space-separated word and appends "...", then lays the text
          // out again, until it fits in 6 lines.
          while(linecount>6)
          {
              newText = newText.substring(0, newText.lastIndexOf(" "))+"...";
              mTextLayout = new StaticLayout(newText, mTextPaint, canvas.getWidth()-10, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
              linecount = mTextLayout.getLineCount();
          }
          canvas.save();
          canvas.translate(10, 6);
          mTextLayout.draw(canvas);
          canvas.restore();
          canvas.save();
      }
      catch(Exception e){}

      return newBitMap;
  }
  
  /**
   * Builds a book thumbnail from the cover image file and overwrites that file with the result as
   * PNG. Returns true only when every step up to compress succeeded; any exception is logged and
   * gives false.
   */
  public static  boolean drawCoverOnBook(String coverPath) 
  {
      boolean ok = false;
      OutputStream out = null;
      try{
          // Works on a mutable ARGB_8888 copy so the shared whiteBook template is never changed.
          Bitmap orgBitmap = whiteBook.copy(Bitmap.Config.ARGB_8888, true);
          BitmapFactory.Options options = new BitmapFactory.Options();
          // inSampleSize 2 decodes the cover at half width and height, so a 600x800 image loads as
          // 300x400 before it is scaled into the frame.
          options.inSampleSize = 2;
          int origBitmapHt = orgBitmap.getHeight();
          int origBitmapWd = orgBitmap.getWidth();
          Bitmap src = BitmapFactory.decodeFile(coverPath, options);
          // The cover is scaled to fixed fractions of the template's size, taken from the
          // GridViewArrayAdapter scale constants, so every thumbnail has the same frame.
          Bitmap newSrc = Bitmap.createScaledBitmap(src, (int)( origBitmapWd * GridViewArrayAdapter.BOOK_IMAGE_X_SCALE_PERCENT), (int)( origBitmapHt * GridViewArrayAdapter.BOOK_IMAGE_Y_SCALE_PERCENT), false);
          // The template's pure-white pixels are recoloured to the cover's average colour, so the
          // book edges around the cover match it.
          orgBitmap = replaceColorInBitmap(Color.WHITE, getAverageColor(src), orgBitmap);
          Canvas canvas = new Canvas(orgBitmap);
          
          Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
          
          canvas.drawBitmap(newSrc, (int) (origBitmapWd * GridViewArrayAdapter.BOOK_IMAGE_X_OFFSET_PERCENT), (int) (origBitmapHt * GridViewArrayAdapter.BOOK_IMAGE_Y_OFFSET_PERCENT), paint);
          canvas.save();
          out = new FileOutputStream(coverPath);
          orgBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
          ok = true;
      }
      catch(Exception e){Log.w(e);}
      finally{
          // If the stream was never opened, out is null and the resulting NullPointerException is
          // caught here.
          try{out.flush();out.close();}
          catch(Exception e){}
      }
      return ok;
  }
  
  /**
   * Same compositing as the file version, but in memory: src is recoloured in place and returned,
   * so src must be mutable. On any exception coverBitmap is returned unchanged.
   */
  public static  Bitmap drawCoverOnBook(Bitmap src, Bitmap coverBitmap)
  {
        Bitmap newBitMap = coverBitmap;
        try{
            int origBitmapHt = src.getHeight();
            int origBitmapWd = src.getWidth();
            Bitmap newSrc = Bitmap.createScaledBitmap(coverBitmap, (int)( origBitmapWd * GridViewArrayAdapter.BOOK_IMAGE_X_SCALE_PERCENT), (int)( origBitmapHt * GridViewArrayAdapter.BOOK_IMAGE_Y_SCALE_PERCENT), false);
            newBitMap = replaceColorInBitmap(Color.WHITE, getAverageColor(coverBitmap), src);
            Canvas canvas = new Canvas(newBitMap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(newSrc, (int)( origBitmapWd * GridViewArrayAdapter.BOOK_IMAGE_X_OFFSET_PERCENT), (int)( origBitmapHt * GridViewArrayAdapter.BOOK_IMAGE_Y_OFFSET_PERCENT), paint);
            canvas.save();
        }
        catch(Exception e){Log.w("SaGu",e); newBitMap = coverBitmap;}
        return newBitMap;
  }
  
  /**
   * Replaces only exact ARGB matches of origColor. For Color.WHITE (0xFFFFFFFF), near-white or
   * translucent white pixels stay as they are. The bitmap is changed in place, must be mutable for
   * setPixels, and is returned.
   */
  public static Bitmap replaceColorInBitmap(int origColor, int newColor, Bitmap myBitmap)
  {
      int[] allpixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];
      myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

      for (int i = 0; i < myBitmap.getHeight()* myBitmap.getWidth(); i++) {
          if (allpixels[i] == origColor) {
              allpixels[i] = newColor;
          }
      }
      myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(),
              myBitmap.getHeight());
      return myBitmap;
  }

  /**
   * Samples a grid about 20 by 20 over the bitmap, with steps of width/20 and height/20 but never
   * less than 1. A 100x100 bitmap steps by 5 and samples 400 points. Only opaque enough (alpha >
   * 200) and saturated (S >= 0.1) samples add to the hue, saturation and value totals.
   */
  public static int getAverageColor(Bitmap bitmap) {
      final int hSamples = 20;
      final int vSamples = 20;
      final float[] sampleTotals = { 0, 0, 0 };
      final float minimumSaturation = 0.1f;
      final int minimumAlpha = 200;
      final int sampleSize = hSamples * vSamples;

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      float[] hsv = new float[3];

      for(int i = 0; i < width; i += Math.max(1, width / hSamples)) {
          for(int j = 0; j < height; j += Math.max(1, height / vSamples)) {
              final int sample = bitmap.getPixel(i, j);
              Color.colorToHSV(sample, hsv);

              if(Color.alpha(sample) > minimumAlpha && hsv[1] >= minimumSaturation) {
                  sampleTotals[0] += hsv[0];
                  sampleTotals[1] += hsv[1];
                  sampleTotals[2] += hsv[2];
              }
          }
      }

      // Each total is divided by the fixed 400 (hSamples x vSamples), and the averaged HSV is
      // turned back into an opaque ARGB colour.
      final float[] average = {
          sampleTotals[0] / sampleSize,
          sampleTotals[1] / sampleSize,
          sampleTotals[2] / sampleSize
      };

      return Color.HSVToColor(average);
  }
  
  /**
   * Reads metadata for a DAISY book given as an NCC file, an OPF file or a zip holding either.
   * fileType 2 selects the NCC parser and 3 the OPF parser. A zip's matching entry is first copied
   * out to a numbered temporary file. Any failure returns the error placeholder from
   * getErrorBookInfoObject.
   */
  public static BookMetaData getDaisyBookInfo(Context context, String filePath, boolean extractImage)
  {
      String unzipDir = getExternalAppDataDir(context) + File.separator;
      String fileToParse = null;
      int fileType = -1;
      if(opfSync == null)
      {
          opfSync = new Object();
          opfFileCounter = 0;
      }
      BookMetaData bookMetaData = null;
      try
      {
          if(new File(filePath).getName().matches(FILTER_STRING_NCC_HTML))
          {
              fileToParse = filePath;
              fileType = 2;
          }
          if(filePath.matches(FILTER_STRING_OPF))
          {
              fileToParse = filePath;
              fileType = 3;
          }
          if(filePath.toLowerCase().endsWith(".zip"))
          {
              ZipFile zipFile = new ZipFile(filePath);
              ZipEntry entryNCCFile = null;
              Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
              boolean foundNCCFile = false;
              boolean foundOPFFile = false;
              // Stops at the first entry matching either pattern, so entryNCCFile holds that entry
              // whichever kind it is, and fileType records which.
              while(!foundNCCFile && !foundOPFFile && entries.hasMoreElements())
              {
                  entryNCCFile = entries.nextElement();
                  if(entryNCCFile.getName().matches(FILTER_STRING_NCC_HTML))
                  {
                      foundNCCFile = true;
                      fileType = 2;
                  }
                  if(entryNCCFile.getName().matches(FILTER_STRING_OPF))
                  {
                      foundOPFFile = true;
                      fileType = 3;
                  }
              }
              if(foundOPFFile || foundNCCFile)
              {
                  String daisyBaseDir = entryNCCFile.getName();
                  int index = daisyBaseDir.lastIndexOf(File.separator);
                  if(index > -1)
                      daisyBaseDir.substring(0, index + 1);
                  byte[] data = new byte[1024];
                  File tmpFile;
                  // Only taking the number and advancing the counter is locked; the file writing
                  // that follows runs outside the lock.
                  synchronized(opfSync)
                  {
                      tmpFile = new File(unzipDir + opfFileCounter);
                      opfFileCounter++;
                  }
                  createParentDirs(tmpFile.getAbsolutePath());
                  FileOutputStream fos = new FileOutputStream(tmpFile);
                  BufferedOutputStream dest = new BufferedOutputStream(fos, data.length);
                  InputStream zis = zipFile.getInputStream(entryNCCFile);
                  int count;
                  while((count = zis.read(data, 0, data.length)) != -1)
                      dest.write(data, 0, count);
                  fileToParse = tmpFile.getAbsolutePath();
                  zis.close();
                  dest.flush();
                  dest.close();
                  fos.close();
              }
          }
          // Nothing to parse, for example a zip without an NCC or OPF entry or a path with another
          // extension, so the error placeholder is returned.
          if(fileToParse == null)
              return getErrorBookInfoObject(context, filePath);

          bookMetaData = new BookMetaData();
          switch(fileType)
          {
              case 2:
              {
                  DaisyMetaObject daisyMetObj = new DaisyMetaObject();
                  NCCParser nccParser = new NCCParser(fileToParse, context, daisyMetObj);
                  nccParser.populateDaisyMeta(fileToParse);
                  daisyMetObj = nccParser.daisyMetaObject;
                  File fToP = new File(fileToParse);
                  // For a zip source the parsed file is the temporary copy, so "cover_ideal.jpg"
                  // is looked up in the external data directory rather than beside the zip.
                  File coverFile = new File(fToP.getParentFile(), "cover_ideal.jpg");
                  if(coverFile.exists())
                      return daisyMetObj.getBookMetaDataFromDaisy(coverFile.getAbsolutePath());
                  // The thumbnail lives under "thumbs" followed by the book's full path, so each
                  // book gets its own directory; the doubled separators this builds are collapsed
                  // by File.
                  String thumbFile = unzipDir + "/thumbs/" + filePath + File.separator + "cover.png";
                  createParentDirs(thumbFile);
                  bookMetaData = daisyMetObj.getBookMetaDataFromDaisy(null);
                  Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_yellow_trans).copy(Bitmap.Config.ARGB_8888, true);
                  // drawCanvasText returns true only when the PNG was written; otherwise
                  // coverImage keeps whatever the metadata already held.
                  if(drawCanvasText(icon, bookMetaData.title, vectorToString(bookMetaData.creators, ","), thumbFile, false))
                      bookMetaData.coverImage = thumbFile;
                  return bookMetaData;
              }
              case 3:
              {
                  // The OPF parser is handed bookMetaData to fill. After the cover check, the
                  // result is taken from parser.bookInfo.
                  DaisyOPFParser parser = new DaisyOPFParser(fileToParse, null, bookMetaData);
                  parser.quickParse();
                  File fToP = new File(fileToParse);
                  File coverFile = new File(fToP.getParentFile(), "cover_ideal.jpg");
                  if(coverFile.exists())
                  {
                      bookMetaData.coverImage = coverFile.getAbsolutePath();
                      return bookMetaData;
                  }
                  String thumbFile = unzipDir + "/thumbs/" + filePath + File.separator + "cover.png";
                  createParentDirs(thumbFile);
                  bookMetaData = parser.bookInfo;
                  Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_yellow_trans).copy(Bitmap.Config.ARGB_8888, true);
                  if(drawCanvasText(icon, bookMetaData.title, vectorToString(bookMetaData.creators, ","), thumbFile, false))
                      bookMetaData.coverImage = thumbFile;
                  return bookMetaData;
              }
              default:
                  return bookMetaData;
          }
      }
      catch(Exception e)
      {
          bookMetaData = getErrorBookInfoObject(context, filePath);
          Log.w("SaGu", e);
          return bookMetaData;
      }
  }
  
  /**
   * Reads EPUB metadata by copying the first ".opf" entry to a numbered temporary file and
   * quick-parsing it. With extractImage set, it also extracts the cover image and composites it
   * onto the book template; otherwise, or on failure, it draws title and author text instead.
   * Exceptions give the error placeholder, and a missing title or author is filled with localized
   * "unknown" text.
   */
  public static BookMetaData getBookInfo(Context context, String epubFile, boolean extractImage)
  {
      String unzipDir = getExternalAppDataDir(context) + File.separator;
      if(opfSync == null)
      {
          opfSync = new Object();
          opfFileCounter = 0;
      }
      File tmpFile = null;
      ZipFile zipFile = null;
      FileOutputStream fos = null;
      InputStream zis = null;
      BookMetaData bInfoObjct;
      try
      {
          zipFile = new ZipFile(epubFile);
          ZipEntry entryOPF = null;
          ZipEntry entryCoverImage = null;
          Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
          boolean foundOPF = false;
          while(!foundOPF && entries.hasMoreElements())
          {
              entryOPF = entries.nextElement();
              if(entryOPF.getName().toLowerCase().endsWith(".opf"))
                  foundOPF = true;
          }
          if(foundOPF)
          {
              // The OPF's folder becomes the base for the cover path: "OEBPS/content.opf" gives
              // "OEBPS/", and a root-level "content.opf" gives "".
              String opfBaseDir = entryOPF.getName();
              int index = opfBaseDir.lastIndexOf(File.separator);
              if(index > -1)
                  opfBaseDir = opfBaseDir.substring(0, index + 1);
              else
                  opfBaseDir = "";
              byte[] data = new byte[1024];
              synchronized(opfSync)
              {
                  tmpFile = new File(unzipDir + opfFileCounter);
                  opfFileCounter++;
              }
              createParentDirs(tmpFile.getAbsolutePath());
              fos = new FileOutputStream(tmpFile);
              BufferedOutputStream dest = new BufferedOutputStream(fos, data.length);
              zis = zipFile.getInputStream(entryOPF);
              int count;
              while((count = zis.read(data, 0, data.length)) != -1)
                  dest.write(data, 0, count);
              zis.close();
              dest.flush();
              dest.close();
              fos.close();
              bInfoObjct = new BookMetaData();
              new OPFParser(tmpFile.getAbsolutePath(), null, bInfoObjct).quickParse();
              boolean coverFound = false;
              boolean coverDrawnOnBook = false;
              if(extractImage && bInfoObjct.coverImage != null)
              {
                  // The parser's cover path is relative to the OPF, so "images/c.jpg" becomes
                  // "OEBPS/images/c.jpg", which is compared with zip entry names exactly and
                  // case-sensitively.
                  bInfoObjct.coverImage = opfBaseDir + bInfoObjct.coverImage;
                  entries = (Enumeration<ZipEntry>) zipFile.entries();
                  while(!coverFound && entries.hasMoreElements())
                  {
                      entryCoverImage = entries.nextElement();
                      if(bInfoObjct.coverImage.equals(entryCoverImage.getName()))
                          coverFound = true;
                  }
                  String thumbDir = unzipDir + "/thumbs/" + epubFile;
                  String thumbFile = thumbDir + File.separator + entryCoverImage.getName();
                  File f = new File(thumbFile);
                  // A cover entry whose thumbnail path would resolve outside this book's thumb
                  // directory is not written; coverDrawnOnBook stays false, so the text thumbnail
                  // is used instead.
                  if(!isInsideDir(new File(thumbDir), f))
                  {
                      coverDrawnOnBook = false;
                  }
                  else if(f.exists())
                  {
                      bInfoObjct.coverImage = thumbFile;
                      coverDrawnOnBook = true;
                  }
                  else
                  {
                      createParentDirs(thumbFile);
                      fos = new FileOutputStream(f);
                      dest = new BufferedOutputStream(fos, data.length);
                      zis = zipFile.getInputStream(entryCoverImage);
                      while((count = zis.read(data, 0, data.length)) != -1)
                          dest.write(data, 0, count);
                      dest.flush();
                      dest.close();
                      bInfoObjct.coverImage = f.getAbsolutePath();
                      // drawCoverOnBook overwrites the extracted image at the same path with the
                      // composited PNG, even when the file name ends in ".jpg".
                      coverDrawnOnBook = drawCoverOnBook(thumbFile);
                      if(coverDrawnOnBook)
                          bInfoObjct.coverImage = thumbFile;
                  }
              }
              // Fallback when there was no cover, the cover was not extracted or compositing
              // failed: title and author text are drawn on the yellow book image.
              if(!coverDrawnOnBook)
              {
                  String thumbFile = unzipDir + "/thumbs/" + epubFile + File.separator + "cover.png";
                  createParentDirs(thumbFile);
                  Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_yellow_trans).copy(Bitmap.Config.ARGB_8888, true);
                  if(drawCanvasText(icon, bInfoObjct.title, vectorToString(bInfoObjct.creators, ","), thumbFile, false))
                      bInfoObjct.coverImage = thumbFile;
              }
          }
          else
              bInfoObjct = getErrorBookInfoObject(context, epubFile);
      }
      catch(Exception e)
      {
          bInfoObjct = getErrorBookInfoObject(context, epubFile);
          Log.w(epubFile, e);
      }
      finally
      {
          // The temporary OPF copy is removed on every path, and each stream close is guarded
          // separately.
          if(tmpFile != null)
              tmpFile.delete();
          try{zipFile.close();}catch(Exception e){}
          try{fos.close();}catch(Exception e){}
          try{zis.close();}catch(Exception e){}
      }
      // Placeholders for metadata the OPF lacks; an error placeholder already has both fields set,
      // so this changes nothing for it.
      if(bInfoObjct.title == null)
          bInfoObjct.title = context.getString(R.string.unknown_title);
      if(bInfoObjct.creators == null)
          bInfoObjct.addCreator(context.getString(R.string.unknown_author));
      return bInfoObjct;
  }
  
  /**
   * Builds a placeholder entry for an unreadable book. The title is the text after the last "/"
   * ("/x/books/b.epub" gives "b.epub"), the author line is the "unable to open" string, and the
   * thumbnail is drawn on the error book image with the author line in red.
   */
  public static BookMetaData getErrorBookInfoObject(Context context, String epubPath)
  {
      BookMetaData bInfoObjct = new BookMetaData();
      String unzipDir = getExternalAppDataDir(context) + File.separator;
      bInfoObjct.title = epubPath.substring(epubPath.lastIndexOf("/") + 1);
      bInfoObjct.creators = new Vector<String>();
      bInfoObjct.creators.add(context.getString(R.string.unable_to_open));
      bInfoObjct.desc = context.getString(R.string.unable_desc);
      String thumbFile = unzipDir + "/thumbs/" + epubPath + File.separator + "cover.png";
      createParentDirs(thumbFile);
      try
      {
          Bitmap orgBitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_120_error).copy(Bitmap.Config.ARGB_8888, true);
          drawCanvasText(orgBitMap, bInfoObjct.title, bInfoObjct.creators.firstElement(), thumbFile, true);
          bInfoObjct.coverImage = thumbFile;
      }
      catch(Exception e){Log.w("getErrorBookObject", e);}
      return bInfoObjct;
  }
  
  /**
   * Draws the title in up to 6 lines and the author in the lines left over, on orgBitmap in place,
   * then writes the bitmap as PNG to thumbFile. Returns true once the file is written, and false
   * on any exception. PNG is lossless, so the quality value 90 is ignored.
   */
  public static boolean drawCanvasText(Bitmap orgBitmap, String title, String author, String thumbFile, boolean drawErrMsg)
  {      
      OutputStream out = null;
      boolean result = false;
      try{
          String newText ="";
          TextPaint mTextPaint =null;
          StaticLayout mTextLayout = null;
          Canvas canvas = new Canvas(orgBitmap);
          mTextPaint = new TextPaint();
          mTextPaint.setColor(Color.parseColor("#009CDE"));
          mTextPaint.setFakeBoldText(true);
          mTextPaint.setTypeface(Typeface.SANS_SERIF);
          mTextPaint.setTextSize(FileManagerService.canvasTextSize);
          mTextLayout = new StaticLayout(title, mTextPaint, canvas.getWidth()-10, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);          
          canvas.save();
          canvas.translate(10, 6);         
          newText = title;
          int linecount = mTextLayout.getLineCount();
          int index = 0;
          // Drops trailing words one at a time, adding "...", while the title needs more than 6
          // lines; it also stops when no space is left, so a single long word can still take more
          // than 6 lines.
          while(linecount>6 && (index=newText.lastIndexOf(" "))>=0)
          {
              newText = newText.substring(0, index)+"...";
              mTextLayout = new StaticLayout(newText, mTextPaint, canvas.getWidth()-10, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
              linecount = mTextLayout.getLineCount();
          }
          mTextLayout.draw(canvas);
          // Lines left for the author: a 4-line title leaves 2, and a 6-line title leaves 0, so no
          // author is drawn.
          int lctitle = 6 - (linecount);
          if(lctitle>0)
          {
            // The bottom of the last title line becomes the vertical offset, so the author starts
            // right under the title.
            int y = mTextLayout.getLineBottom(mTextLayout.getLineCount() - 1);
            mTextLayout = new StaticLayout(author, mTextPaint, canvas.getWidth()-10, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.translate(0, y);
            if(drawErrMsg)
              mTextPaint.setColor(Color.RED);
            else
              mTextPaint.setColor(Color.parseColor("#ff3ccc"));
            newText = author;
            linecount = mTextLayout.getLineCount();
            index = 0;
            while(linecount>lctitle && (index=newText.lastIndexOf(" "))>=0)
            {
                newText = newText.substring(0, index)+"...";
                mTextLayout = new StaticLayout(newText, mTextPaint, canvas.getWidth()-10, Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                linecount = mTextLayout.getLineCount();
            }
            
            mTextLayout.draw(canvas);
            canvas.restore();
            canvas.save();
          }
          
          out = new FileOutputStream(thumbFile);
          orgBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
          result = true;
      }
      catch(Exception e){}
      finally{
        try{out.flush();out.close();}catch(Exception e){}
      }
      return result;
  }

  /**
   * Sets up the static state the other helpers read. It stores the display size, fills the app
   * data directories (computing and saving them if either is missing), deletes a stale "ideal.js",
   * copies the text-settings preview file, loads or infers dpi and screen size, checks for the
   * vocabulary plugin and decodes the white book template. It needs a live Activity for the
   * display metrics.
   */
  public static void initialise(Context c, Activity activity)
  {
      // get screen width and height
      Display display = activity.getWindowManager().getDefaultDisplay(); 
      screenWidth = display.getWidth();
      screenHeight = display.getHeight();
      
      String filePath;
      externalAppDataDir = Utils.getExternalAppDataDir(c);
      internalAppDataDir = Utils.getInternalAppDataDir(c);
      
      // Both directories are recomputed when either is missing. Each ends with a separator, and
      // the external one falls back to the internal directory when external storage is
      // unavailable.
      if(externalAppDataDir == null || internalAppDataDir == null)
      {
        internalAppDataDir = c.getFilesDir().getAbsolutePath() + File.separator;
        File ext = c.getExternalFilesDir(null);
        if (ext == null)
        {
          externalAppDataDir = internalAppDataDir;
        }
        else 
        {
          externalAppDataDir = ext.getAbsolutePath() + File.separator;
        }
        try{
          File f = new File(externalAppDataDir);
          if(!f.exists())
            f.mkdirs();
        }catch(Exception e){}
        Utils.setExternalAppDataDir(externalAppDataDir, c);
        Utils.setInternalAppDataDir(internalAppDataDir, c);
      }
      filePath = internalAppDataDir + "ideal.js";
      File fLecagy = new File(filePath);
      if( fLecagy.exists() )
        fLecagy.delete();

      filePath = getInternalAppDataDir(c) + "/" + TEXT_SETTINGS_PREVIEW_FILE;
      InputStream asset;
      // The raw preview resource is copied over the preview file on every call, so the file always
      // matches the resource bundled with the app.
      asset = c.getResources().openRawResource(R.raw.text_settings_preview);
      Utils.createParentDirs(filePath);
      Utils.copy(asset, filePath);

      screenDpi = getScreenDpi(c);
      screenSize = getScreenSize(c);
      // The default density is taken to mean "never stored", so it is inferred from the activity
      // and saved.
      if (screenDpi == DisplayMetrics.DENSITY_DEFAULT) {
          screenDpi = inferScreenDpi(activity);
          Utils.setScreenDpi(screenDpi, c);
      }
      // 0 means no stored size, so it is inferred from the configuration and saved; an inferred 0
      // (undefined) is inferred again on the next call.
      if (screenSize == 0){
        screenSize = inferScreenSize(c);
        setScreenSize(screenSize, c);
      } 
      vocabularyAssistInstalled = isPackageExists(PACKAGE_VOCABULARY_ASSIST, c);
      whiteBook = BitmapFactory.decodeResource( c.getResources(), R.drawable.book_white120);
  }
  
  
  /**
   * copy stream contents into new file
   * @param in
   * @param to
   */
  public static void copy(InputStream in, String to) {
    FileOutputStream out = null;
    byte[] buffer = new byte[BUFFER];
    try {
      out = new FileOutputStream(to);
      for (;;) {
        int c = in.read(buffer, 0, buffer.length);
        if (c <= 0) break;
        out.write(buffer, 0, c);
      }
    } catch (final Exception e) {
    } finally {
      if (in != null) try { in.close(); } catch (final Exception e) {}
      if (out != null) try { out.close(); } catch (final Exception e) {}
    }
  }
 
  /**
   * Reads the private file "navpoints_" that storeNavPoints writes last. Returns the parsed array,
   * or null when the file is missing or its contents are not valid JSON.
   */
  public static JSONArray fetchTocLists(Context c){
    FileInputStream in = null;
    JSONArray jso = null;
    try {
      final StringBuffer sb = new StringBuffer();
      final byte[] buffer = new byte[BUFFER];
      in = c.openFileInput("navpoints_");
      for (;;) {
        int count = in.read(buffer, 0, buffer.length);
        if (count == -1) break;
        final String s = new String(buffer, 0, count);
        sb.append(s);
      }
      String string = sb.toString();
      Log.d("stored ToCList = " + string);
      jso = new JSONArray(string);
    } catch (final Exception ex) {
      Log.w(ex);
    } finally {
      try {in.close();} catch (Exception e) {}
    }    
    return jso;
  }
  
  
  /**
   * Reads the private file written for one entry, "navpoints_" followed by its index (index 2
   * reads "navpoints_2"), and returns null on any read or parse failure.
   */
  public static JSONObject fetchToc(int indexInTocList, Context c){
    FileInputStream in = null;
    JSONObject jso = null;
    try {
      final StringBuffer sb = new StringBuffer();
      final byte[] buffer = new byte[BUFFER];
      in = c.openFileInput("navpoints_" + indexInTocList);
      for (;;) {
        int count = in.read(buffer, 0, buffer.length);
        if (count == -1) break;
        final String s = new String(buffer, 0, count);
        sb.append(s);
      }
      String string = sb.toString();
      Log.d("stored JSONString = " + string);
      jso = new JSONObject(string);
    } catch (final Exception ex) {
      Log.w(ex);
    } finally {
      try {in.close();} catch (Exception e) {}
    }
    return jso;
  }
  
  /**
   * Writes each ToC's full JSON to its own private file "navpoints_0", "navpoints_1" and so on,
   * and an index array of {index, epubType, title} objects to "navpoints_". A failure on one entry
   * is logged and the loop moves on; the index advances only after a successful write.
   */
  public static void storeNavPoints(List<ToC> tocList, Context c) throws JSONException, IOException{
    int index = 0;
    FileOutputStream fos = null;
    JSONArray array = new JSONArray();
    for(ToC toc : tocList){
      try{
        JSONObject obj = new JSONObject();
        obj.put("index", index);
        obj.put(EPUBTYPE, toc.epubType);
        if(toc.title != null) obj.put("title", toc.title);
        array.put(obj);
        fos = c.openFileOutput("navpoints_" + index, Context.MODE_PRIVATE);
        String s = toc.toJSON().toString();
        Log.d("toc="+s);
        fos.write(s.getBytes());
        index++;
      }catch(Exception e){Log.w("SaGu", e);}
      finally{try {fos.close();} catch (Exception e) {}}
    }
    
    try{
      // Written after all entry files, so a reader that finds the index file also finds the
      // entries it lists.
      fos = c.openFileOutput("navpoints_", Context.MODE_PRIVATE);
      fos.write(array.toString().getBytes());
    }catch(Exception e){Log.w("SaGu",e);}
    finally{try {fos.close();} catch (Exception e) {}}
  }
  
  
  /**
   * Returns 1 for EPUB, 2 for an NCC-based DAISY book and 3 for an OPF-based one. Missing files
   * and unrecognised names keep the default 1. The extension checks are case-sensitive, so
   * "BOOK.ZIP" stays 1, while the NCC pattern ignores case.
   */
  public static int getBookFormatType(String eBookPath) 
  {
      int bookFormatType = 1;
      ZipFile zipFile = null;
      File file = new File(eBookPath);
      if(file.exists())
      {
          if(file.getName().matches(Utils.FILTER_STRING_NCC_HTML))
            bookFormatType = 2;
          
          if(file.getName().endsWith(".epub"))
              bookFormatType = 1;

          if(file.getName().endsWith(".opf"))
            bookFormatType = 3;
          
          if(file.getName().endsWith(".zip"))
          {
              try{
                  zipFile = new ZipFile(eBookPath);
                  Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
                  ZipEntry entryNCCFile = null;
                  boolean foundNCCFile = false;
                  boolean foundOPFFile = false;
                  // Like getDaisyBookInfo, the scan stops at the first NCC or OPF entry, so
                  // whichever comes first in the zip decides between 2 and 3.
                  while(!foundNCCFile && !foundOPFFile && entries.hasMoreElements()) 
                  {
                    entryNCCFile = entries.nextElement();
                    if(entryNCCFile.getName().matches(Utils.FILTER_STRING_NCC_HTML))
                    {
                      foundNCCFile = true;
                    }
                    if(entryNCCFile.getName().matches(Utils.FILTER_STRING_OPF))
                    {
                      foundOPFFile = true;
                    }
                  }
                  if(foundNCCFile)
                    bookFormatType = 2;
                  else if(foundOPFFile)
                    bookFormatType = 3;
              }
              catch(Exception e){Log.w("SaGu",e);}
          }
      }
      return bookFormatType;
  }
  
  /**
   * Writes data to the given path with the platform charset. Returns true on success; any
   * exception gives false.
   */
  public static  boolean writeTempDecryptedHTMLFile(String bookName, String data)
  {
      boolean success = false;
      try
        {
        File decryptFile = new File(bookName);
            FileWriter outStream = new FileWriter(decryptFile);
            BufferedWriter out = new BufferedWriter(outStream);
            out.write(data);
            out.close();
            outStream.close();
            success = true;
        } 
        catch (Exception e) {}
        return success;
  }
  
  /**
   * Writes data under the internal data directory, keeping bookName's parent folders:
   * "OEBPS/ch1.html" is written to <internal>/OEBPS/ch1.html, with the folders created as needed.
   * Returns the file's absolute path, or null on failure.
   */
  public static String writeTempDecryptedFile(String bookName, String data, Context c)
  {
      String decryptFilePath = null;
      String filePath = null;
      try
        {
        File decFile = new File(bookName);
        String path = getInternalAppDataDir(c)+"/"+decFile.getParent();
        if(decFile.getParent()!=null)
          filePath = getInternalAppDataDir(c)+"/"+decFile.getParent();
        else
          filePath = getInternalAppDataDir(c)+"/";
        File folder = new File(filePath);  
        if(!folder.exists())
          folder.mkdirs();
        File decryptFile = new File(filePath, decFile.getName());
            FileWriter outStream = new FileWriter(decryptFile);
            BufferedWriter out = new BufferedWriter(outStream);
            out.write(data);
            out.close();
            outStream.close();
            decryptFilePath = decryptFile.getAbsolutePath();
        } 
        catch (Exception e) {Log.w("SaGu",e);}
        return decryptFilePath;
  }
  
  /**
   * "00000000" means no expiry and returns true. Any other yyyyMMdd date is parsed in the default
   * time zone, and one day is added, so a date stays valid until the end of that day. A parse
   * error or null input returns false.
   */
  public static boolean compareDate(String date)
  {
    boolean success = false;
    try
      {
      DateFormat formatter;
      Date expDate;
      formatter = new SimpleDateFormat("yyyyMMdd");
        if(date.equalsIgnoreCase("00000000"))
          success=true;
        else
        {
          expDate = (Date)formatter.parse(date);
          long currentTime = System.currentTimeMillis();
            long expDateTime = expDate.getTime()+1000l*60*60*24;
            if(expDateTime>currentTime)
                success=true;
            else
                success=false;
        } 
      } 
    catch (Exception e) {}
      
      return success;
  }
  
  /**
   * Turns a time value into milliseconds. "1:02:03.5" gives (3600+120)*1000 + 3500 = 3,723,500,
   * and "2:30" gives 150,000. Unit suffixes h, min, ms and s are handled, and a bare number counts
   * as seconds, so "4" gives 4000. Colon forms with other than 2 or 3 parts return -1, and
   * non-numeric text throws NumberFormatException to the caller.
   */
  public static int parseTimeValuesForFormats(String timeVal) {
    int parsedTime = -1;

    if (timeVal.contains(":")) {
        // hh:mm:ss.mmm or mm:ss.mmm
        String[] hhmmss = timeVal.split(":");
        if (hhmmss.length == 3) {
            int hours = Integer.parseInt(hhmmss[0])*3600;
            int mins = Integer.parseInt(hhmmss[1])*60;
            float sec = Float.parseFloat(hhmmss[2])*1000;
            parsedTime = (hours + mins)*1000 + (int)sec;
        }
        if (hhmmss.length == 2) {
            int mins = Integer.parseInt(hhmmss[0])*60;
            float sec = Float.parseFloat(hhmmss[1])*1000;
            parsedTime = mins*1000 + (int)sec;
        }
    } else if (timeVal.endsWith("h")) {
        // 0.05h -> .05 * 60 = 3 mins
        float hours = Float.parseFloat(timeVal.replaceAll("h", ""));
        int bHrs = (int) FloatMath.floor(hours);
        float mins = (hours - bHrs)*60;
        int bMins = (int)FloatMath.floor(mins);
        float sec = (mins - bMins)*60;
        // The whole hours and minutes are added exactly, and the leftover seconds are truncated to
        // whole milliseconds: "1.5h" gives 1 hour plus 30 minutes, 5,400,000 ms.
        parsedTime = (bHrs*3600 + bMins*60)*1000 + (int)(sec*1000);
    } else if (timeVal.endsWith("min")) {
        // 0.05min -> .05 * 60 = 3.0 sec
        float mins = Float.parseFloat(timeVal.replaceAll("min", ""));
        int bMins = (int)FloatMath.floor(mins);
        float sec = (mins - bMins)*60;
        parsedTime = (bMins*60)*1000 + (int)(sec*1000);
    } else if (timeVal.endsWith("ms")) {
        // millisec
        float ms = Float.parseFloat(timeVal.replaceAll("ms", ""));
        parsedTime = (int)ms;
    } else if (timeVal.endsWith("s")) {
        // sec
        float sec = Float.parseFloat(timeVal.replaceAll("s", ""));
        parsedTime = (int)(sec*1000);
    } else {
      parsedTime = (int)(Float.parseFloat(timeVal)*1000);
    }
    return parsedTime;
  }
  
  /**
   * Reads a whole file into a string, decoding chunk by chunk with the platform charset. Returns
   * null when the file cannot be opened or read.
   */
  public static String stringFromFile(String file){
    String string = null;
    FileInputStream in = null;
    try {
      final StringBuffer sb = new StringBuffer();
      final byte[] buffer = new byte[BUFFER];
      in = new FileInputStream(file);
      for (;;) {
        int count = in.read(buffer, 0, buffer.length);
        if (count == -1) break;
        final String s = new String(buffer, 0, count);
        sb.append(s);
      }
      string = sb.toString();
    } catch (final Exception ex) {Log.w(ex);
    } finally { try {in.close();} catch (Exception e) {}
    }
    return string;
  }
  
  /**
   * Maps attribute names to values at the parser's current event. Off a START_TAG,
   * getAttributeCount returns -1, so the loop does not run and an empty map is returned; a
   * repeated name keeps its last value.
   */
  public static HashMap<String, String> getAttributes(XmlPullParser parser) {
    int count = parser.getAttributeCount();
    HashMap<String, String> attributes = new HashMap<String, String>();
    for (int i = 0; i < count; i++) {
      String key = parser.getAttributeName(i);
      String value = parser.getAttributeValue(i);
      attributes.put(key, value);
    }
    return attributes;
  }
  
  /**
   * Converts a filter type into a position in FILTER_STRINGS: DOCX (8) gives 3, which selects the
   * docx pattern. Any value without a case, including combined flags, gives 0, the EPUB pattern.
   */
  public static int getFilterStringIndex(int filterType) {
    int index = 0;
    switch(filterType)
    {
        case Utils.FILTER_TYPE_EPUB:
            index = 0;
            break;
        case Utils.FILTER_TYPE_DOCX:
            index = 3;
            break;
        case Utils.FILTER_TYPE_PDF:
            index = 1;
            break;
        case Utils.FILTER_TYPE_DAISY:
            index = 2;
            break;
        case Utils.FILTER_TYPE_LALLY_DAISY:
            index = 2;
            break;
    }
    return index;
  }
  
  /**
   * Reads plugin details from a JSON file and inserts one row into IGR_plugins_table unless a row
   * with the same plugin_package is already there. Missing JSON keys are stored as null columns.
   * Returns true only when a new row was inserted; a duplicate, a bad file or a database error
   * gives false.
   */
  public static boolean insertPluginData(String pluginJSONfile, Context context) 
  {
      boolean success = false;
      SQLiteDatabase databaseWriter = null;
      try
      { 
        String infoJson = Utils.stringFromFile(pluginJSONfile);
        
        JSONObject jsoMain = new JSONObject(infoJson);
        String pluginClass = null;
        String pluginIcon = null;
        String  pluginPackage = null;
        String pluginLabel = null;
        String pluginDesc = null;
        
        if(jsoMain.has("plugin_icon"))
          pluginIcon = jsoMain.getString("plugin_icon");
        if(jsoMain.has("plugin_package"))
          pluginPackage = jsoMain.getString("plugin_package");
        if(jsoMain.has("plugin_class"))
          pluginClass = jsoMain.getString("plugin_class");
        if(jsoMain.has("plugin_label"))
          pluginLabel = jsoMain.getString("plugin_label");
        if(jsoMain.has("plugin_desc"))
          pluginDesc = jsoMain.getString("plugin_desc");
        
        IDTagDBStorage dbHelper = new IDTagDBStorage(context);
        databaseWriter = dbHelper.getWritableDatabase();
        String testQuery = "SELECT * FROM IGR_plugins_table WHERE plugin_package = ?";
        // A null package becomes the text "null" through String.valueOf, so the duplicate check
        // then looks for that literal value.
        Cursor cursor = databaseWriter.rawQuery(testQuery, new String[]{String.valueOf(pluginPackage)});
        if(cursor.getCount() == 0)
        {
            ContentValues values = new ContentValues();
            values.put("plugin_icon", pluginIcon);
            values.put("plugin_package", pluginPackage);
            values.put("plugin_class", pluginClass);
            values.put("plugin_label", pluginLabel);
            values.put("plugin_desc", pluginDesc);
            success = databaseWriter.insert("IGR_plugins_table", null, values) != -1;
        }
        
      }
      catch(Exception e){Log.w("SaGu",e);}
      finally{try{databaseWriter.close();}catch(Exception e){}}
      return success;
  }
  
  /**
   * Asks the package manager for the package; NameNotFoundException means it is not installed.
   */
  public static boolean isPackageExists(String target, Context context) {
      PackageManager pm = context.getPackageManager();

      boolean app_installed = false;
      try {
          pm.getPackageInfo(target,
                  PackageManager.GET_META_DATA);
          app_installed = true;
      } catch (NameNotFoundException e) {
          app_installed = false;
      }
      return app_installed;
  }
  
  /**
   * Returns the installed plugins from the plugin table. The result is null, not an empty list,
   * when the table is empty or any error occurs, and it is an empty list when every stored plugin
   * has been uninstalled.
   */
  public static List<PluginData> getPluginData(Context context)
  {
      List<PluginData> pluginDataArray = null;
      SQLiteDatabase databaseReader = null;
      try
      {
          IDTagDBStorage dbHelper = new IDTagDBStorage(context);
          databaseReader = dbHelper.getReadableDatabase();
          String testQuery = "SELECT * FROM IGR_plugins_table";
          Cursor cursor = databaseReader.rawQuery(testQuery, null);
          int count = cursor.getCount();
          if(count > 0)
          {
              pluginDataArray = new ArrayList<PluginData>();
              for(int i=0; i<count; i++)
              {
                  PluginData pluginData = null;
                  
                    cursor.moveToNext();
                    // Columns are found by the PLUGIN_* constants, whose values equal the column
                    // names insertPluginData writes, so the two must change together.
                    pluginData = new PluginData(cursor.getString(cursor.getColumnIndex(PLUGIN_ICON)),
                                                cursor.getString(cursor.getColumnIndex(PLUGIN_PACKAGE)),
                                                cursor.getString(cursor.getColumnIndex(PLUGIN_CLASS)),
                                                cursor.getString(cursor.getColumnIndex(PLUGIN_LABEL)),
                                                cursor.getString(cursor.getColumnIndex(PLUGIN_DESC)));
                    // Rows for packages no longer installed are left out, so 3 stored rows with 1
                    // uninstalled give a list of 2.
                    if(isPackageExists(pluginData.pluginPackage, context))
                      pluginDataArray.add(pluginData);
                
              }
          }
      }
      catch(Exception e){}
      finally{
          try{databaseReader.close();}catch(Exception e){}
      }
      return pluginDataArray;
  }
  
  public static JSONObject getExtra(String extraFile)
  {
      JSONObject extraJso = null;
      // Returns null when the file cannot be read, since the JSONObject constructor then throws on
      // null text, or when the text is not valid JSON.
      String extra = stringFromFile(extraFile);
      try{
          extraJso = new JSONObject(extra);
      }catch(Exception e){Log.w(e);}
      return extraJso;
  }

  
  /**
   * Speaks help text through spm, choosing the string by platform level (Jelly Bean and later, Ice
   * Cream Sandwich and later, or older) and flattening its HTML to plain text. Automatic calls
   * speak only the first time for each clName, tracked under "help." plus clName; manual calls
   * always speak and also set that flag. Nothing happens when spm is null.
   */
  public static void showHelpForActivity(Context c, SpeechManager spm, int olderAndroidID, int gbID, int jbID, String clName, boolean autoShown) {
    if (spm != null) {
      String message = "";
      int os_version = android.os.Build.VERSION.SDK_INT;
      
      if(os_version >= Build.VERSION_CODES.JELLY_BEAN) 
      {
        message = Html.fromHtml(c.getString(jbID)).toString();
      } 
      else if (os_version>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
        message = Html.fromHtml(c.getString(gbID)).toString();
      }
      else
      {
        message = Html.fromHtml(c.getString(olderAndroidID)).toString();
      }
      boolean helpShownOne = false;
      String commonPref = DEFAULT_PREFERENCE_NAME;
      SharedPreferences preferences = c.getSharedPreferences(commonPref, Context.MODE_WORLD_WRITEABLE);
      if (autoShown) {
          helpShownOne = preferences.getBoolean("help."+clName, false);
      }
      if (!helpShownOne || !autoShown) {
          SharedPreferences.Editor preferenceEditor = preferences.edit();
          preferenceEditor.putBoolean("help."+clName, true);
          preferenceEditor.commit();
          spm.announceMessage(message, false, false, 78);
      }
    }
  }
  
  /**
   * 
   * @param filterType ------------ EPUB, PDF, DAISY, DOCX
   * @param fullPath --------------- path of the either zip file, epub file or pdf file.
   * @param stringTitle
   * @param context -------------- 
   * @param activity --------------- 
   */
  public static void launchEbookToRead(int filterType, String fullPath, String stringTitle, Context context, Activity activity)
  {
      // Resolves the book's stored path through its title-author key in the epublist table, then
      // opens EpubReader with SINGLE_TOP for result code 1. Any lookup failure keeps the path that
      // was passed in.
      Cursor cursor = null;
      IDTagDBStorage dbHelper = null;
      SQLiteDatabase databaseReader = null;
      
      Log.d("passed epubFile = "+fullPath);
        try
        {
          dbHelper = new IDTagDBStorage(context);
          databaseReader = dbHelper.getReadableDatabase();
          BookMetaData bookinfo;
          // extractImage is false, yet getBookInfo still copies the OPF to a temporary file and
          // may draw a text thumbnail.
          bookinfo = getBookInfo(context, fullPath, false);
          
          File f = new File(fullPath);
          String title_author = FileManagerService.getTitleAuthor(filterType, bookinfo, f.length());
          String selectQuery = "SELECT path FROM epublist WHERE title_author=?;";
          cursor = databaseReader.rawQuery(selectQuery, new String[]{String.valueOf(title_author)});
          int i = cursor.getCount();
          // When a row matches, its stored path replaces fullPath; with several matches the first
          // row returned is used.
          if (i > 0) {
            cursor.moveToFirst();
            fullPath = cursor.getString(0);
          }
        }
        catch(Exception e){}
        finally{try{cursor.close();}catch(Exception e){}
        try{databaseReader.close();}catch(Exception e){}
        try{dbHelper.close();}catch(Exception e){}}

        Intent reader = new Intent(context, EpubReader.class);
        reader.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        reader.putExtra("epubFile", fullPath);
        reader.putExtra("epubTitle", stringTitle);
        activity.startActivityForResult(reader, 1);
      
  }
  
  /**
   * Shows helpText when given, or else the message resource, rendered from HTML in a text view.
   * With TalkBack running it uses the status-alert layout instead of the splash layout. Touching
   * the layout is handled by a ZoomText marked as help text.
   */
  public static void showHelpDialog(final Context c, Activity act, int title, int Dialogmessage, String helpText){
    String message = null;
    if(helpText == null)
      message = c.getString(Dialogmessage);
    else
      message = helpText;
    String textViewTitle = c.getString(title);
    AlertDialog.Builder builder= new AlertDialog.Builder(act);
    builder.setTitle(textViewTitle);
    LayoutInflater inflater = (LayoutInflater)c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View layout;
    TextView tv;
    if(Utils.talkbackServiceRunning){
      layout = inflater.inflate(R.layout.status_alert_screen, null);
      tv = (TextView)layout.findViewById(R.id.status_alert_textView1);
    }
    else{
      layout =  inflater.inflate(R.layout.splash_status_screen, null);
      tv = (TextView)layout.findViewById(R.id.splash_status_textView1);
    }
    tv.setText(Html.fromHtml(message));
    builder.setView(layout);
    float ts = Utils.getAppTextFontSize(c);
    tv.setTextSize(ts);
    // Writing back the size just read saves the screen-derived default, with any TalkBack minimum,
    // the first time, so later reads get a stored value.
    Utils.setAppTextFontSize( ts, c);
    Log.d("textSize="+tv.getTextSize() + ", ts="+ts);
    ZoomText zt = new ZoomText(null, tv, null, c);
    zt.helpText = true;
    layout.setOnTouchListener(zt);
    String ok = c.getString(R.string.button_ok);
    // The OK handler is empty because AlertDialog buttons close the dialog on their own.
    builder.setNeutralButton(ok,new OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) { }
    });
    
    AlertDialog alert = builder.create();
    alert.show();
  }
  
  
  /**
   * Decrypts encFile into outFile with AES. Here the key text is always passed through encrypt
   * before use, the fallback and a caller-supplied key alike. decryptToFile and
   * encryptStringToFile shift only the fallback, so the same key string gives different AES keys
   * in this method and in those two.
   */
  public static void decryptCustomPluginEpub(String encFile, String outFile, String key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException 
  {
      // Decrypt the file
      
      FileInputStream fis = new FileInputStream(encFile);
      FileOutputStream fos = new FileOutputStream(outFile);
      
      if(key == null)
          key = MY_DIFFICULT_PASSWORD;
      
      String s = Utils.encrypt(key);
      SecretKeySpec sks = new SecretKeySpec(s.getBytes(),"AES");
      // With no mode or padding named, the provider chooses its defaults for "AES", and encryption
      // and decryption here all use the same transformation string.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, sks);
      CipherInputStream cis = new CipherInputStream(fis, cipher);
      byte[] d = new byte[8];
      int b;
      // The cipher stream hands back decrypted bytes in chunks of up to 8, and the final padded
      // block is released when it reaches end of stream.
      while ((b = cis.read(d)) != -1) {
          fos.write(d, 0, b);
      }
      fos.flush();
      fos.close();
      cis.close();
  }
  
  
  public static String decryptToString(InputStream in) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException 
  {
      // Decrypt the stream; the bytes are decoded together, so no character is split between reads
      ByteArrayOutputStream builder = new ByteArrayOutputStream();
      
      // Always uses the shifted fallback key, so only data encrypted with that key can be read
      // here.
      String s = Utils.encrypt(MY_DIFFICULT_PASSWORD);
      SecretKeySpec sks = new SecretKeySpec(s.getBytes(),"AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, sks);
      CipherInputStream cis = new CipherInputStream(in, cipher);
      byte[] d = new byte[8];
      int b;
      while ((b = cis.read(d)) != -1) {
          builder.write(d, 0, b);
      }
      cis.close();
      return builder.toString();
  }
  
  
  
  /**
   * A caller-supplied key is used exactly as given, and only the null fallback is shifted, so
   * encryptStringToFile and this method round-trip a file when both get the same key string.
   */
  public static void decryptToFile(InputStream encFile, String outFile, String key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException 
  {
      // Decrypt the stream into the file
      
      FileOutputStream fos = new FileOutputStream(outFile);
      
      if(key == null)
        key = Utils.encrypt(MY_DIFFICULT_PASSWORD);
      SecretKeySpec sks = new SecretKeySpec(key.getBytes(),"AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, sks);
      CipherInputStream cis = new CipherInputStream(encFile, cipher);
      byte[] d = new byte[8];
      int b;
      while ((b = cis.read(d)) != -1) {
          fos.write(d, 0, b);
      }
      fos.flush();
      fos.close();
      cis.close();
  }
  
  
  /**
   * Encrypts the string's platform-charset bytes into fileToWrite. Closing the cipher stream is
   * what writes the final padded block; without close the file would be cut short.
   */
  public static void encryptStringToFile(String stringData, String fileToWrite, String key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException 
  {
      // Encrypt the string into the file
      
      FileOutputStream fos = new FileOutputStream(fileToWrite);
      
      if(key == null)
        key = Utils.encrypt(MY_DIFFICULT_PASSWORD);
      SecretKeySpec sks = new SecretKeySpec(key.getBytes(),"AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, sks);
      CipherOutputStream cos = new CipherOutputStream(fos, cipher);
      byte []d = stringData.getBytes();
      cos.write(d, 0, d.length);
      cos.flush();
      cos.close(); 
  }
  
  public static void startTTSSettings(Context context, Activity activity, int currentBookFormatType)
  {
      Intent i = new Intent();
      i.setClass(context, SettingsPref.class);
      // The DAISY navigation settings are shown only for formats 2 and 3, the DAISY codes from
      // getBookFormatType; every other format hides them.
      if(currentBookFormatType != 2 && currentBookFormatType != 3)
        i.putExtra("showDaisyNavSettings", false);
      else
        i.putExtra("showDaisyNavSettings", true);
      activity.startActivityForResult(i, REQUEST_SETTINGS_MENU_ACTION);
  }
  
  public static void startTextSettings(Context context, Activity activity, boolean textOnly)
  {
      Intent i = new Intent();
      // The font-size-only extra is added only when textOnly is set; the settings screen then
      // finds it absent rather than false.
      if(textOnly)
        i.putExtra(FONTSIZE_ONLY, true);
      i.setClass(context, TextSettingsPref.class);
      activity.startActivityForResult(i, REQUEST_SETTINGS_MENU_ACTION);
  }
  
  public static void startShareIntent(Context context, Activity activity, String shareSubject, String shareBody)
  {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      // Wraps the send intent in a system chooser titled "Share via"; the result comes back under
      // REQUEST_SHARE_VIA.
      activity.startActivityForResult(Intent.createChooser(sharingIntent, "Share via"), REQUEST_SHARE_VIA);
  }
  
  public static void startSearchIntent(Context context, Activity activity, String search, int search_type)
  {
      Uri uri;
      // REQUEST_DICTIONARY_SEARCH selects the dictionary site, and every other value, including
      // REQUEST_GOOGLE_SEARCH, opens a Google web search. The search text is appended as given,
      // and the result comes back under REQUEST_SEARCH.
      switch(search_type)
      {
          case REQUEST_DICTIONARY_SEARCH:
              uri = Uri.parse("http://m.dictionary.com/d/?q=" + search + "&submit-result-SEARCHD=Search");
              break;
          case REQUEST_GOOGLE_SEARCH:
              uri = Uri.parse("https://www.google.com/search?q=" + search);
              break;
          default:
              uri = Uri.parse("https://www.google.com/search?q=" + search);
              break;
      }
      Intent searchIntent = new Intent(Intent.ACTION_VIEW, uri);
      activity.startActivityForResult(searchIntent, REQUEST_SEARCH);
  }
  
  public static void sendFeedback(Context context, Activity activity, String subject)
  {
    // Sends a message intent with fixed recipients and the given subject; if no app can handle it,
    // the thrown ActivityNotFoundException is caught and a toast reports that no mail client is
    // present.
    try{
      Intent  i = new Intent(Intent.ACTION_SEND);
      
      String []emails = {"support@reader.example"};
      i.putExtra(Intent.EXTRA_EMAIL, emails);
      i.putExtra(Intent.EXTRA_SUBJECT, subject);
      i.setType("plain/text");
      activity.startActivity(i);
    }
    catch (Exception e)      
    { 
      Toast.makeText(context, R.string.msg_email_client_absent, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Function to convert byte array to string
   * @param byteData
   * @return
   */
  public static String byteArrayToString(byte[] byteData){
    // Each byte is masked to 0 to 255 and written as hex with no leading zero, so 0x0A gives "a"
    // and {0x0A, 0xFF} gives "aff"; bytes below 16 add a single character.
    String converted = "";
    for(int i=0; i<byteData.length; i++){
      converted = converted + Integer.toHexString(byteData[i]&0xff);
    }
    return converted;
  }
  
  public static String getReferralURL(String url){
    // URLs containing the literal checked here get "?ref=REFERRAL_ID" appended; all others are
    // returned unchanged.
    return url.contains("smashwords")?url + "?ref=REFERRAL_ID": url;
  }
  
  /**
   * Returns the masked screen-layout size class; the switch only logs. A result of 0 (undefined)
   * is stored by initialise as 0, which reads as "not stored", so it is inferred again on the next
   * call.
   */
  public static int inferScreenSize(Context context){
    int scrLayout = 0;
    Configuration config = context.getResources().getConfiguration();
    // Below is to check if it's a large screen
    scrLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    switch (scrLayout) {
        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            Log.d("SCREENLAYOUT_SIZE_UNDEFINED");
            break;
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            Log.d("SCREENLAYOUT_SIZE_SMALL");
            break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            Log.d("SCREENLAYOUT_SIZE_NORMAL");
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            Log.d("SCREENLAYOUT_SIZE_LARGE");
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            Log.d("SCREENLAYOUT_SIZE_XLARGE");
            break;
        default:
          //If Gingerbread and XLarge tablet, go with it
          if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
              scrLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            //Assume it's XLARGE
            Log.d("SCREENLAYOUT_SIZE_XLARGE");
          } else {
            Log.d("unable to determine screen size");
          }
    }
    return scrLayout;
  }
  
  /**
   * Spacing for the navigation bar: undefined and normal layouts give 20, small gives 15, and
   * large and xlarge give 25. Any other value gives 25 below Honeycomb and 15 otherwise. With
   * TalkBack running on Ice Cream Sandwich or later, the result is forced to 25.
   */
  public static int inferScreenSizeToSetNavBarSpacing(Context context){
    int spacing = Utils.DEFAULT_PADDING_SMALL;
    int scrLayout = 0;
    Configuration config = context.getResources().getConfiguration();
    // Below is to check if it's a large screen
    scrLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    switch (scrLayout) {
        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            Log.d("SCREENLAYOUT_SIZE_UNDEFINED");
            spacing = Utils.DEFAULT_PADDING_NORMAL;
            break;
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            Log.d("SCREENLAYOUT_SIZE_SMALL");
            spacing = Utils.DEFAULT_PADDING_SMALL;
            break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            Log.d("SCREENLAYOUT_SIZE_NORMAL");
            spacing = Utils.DEFAULT_PADDING_NORMAL;
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            Log.d("SCREENLAYOUT_SIZE_LARGE");
            spacing = Utils.DEFAULT_PADDING_LARGE;
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            Log.d("SCREENLAYOUT_SIZE_XLARGE");
            spacing = Utils.DEFAULT_PADDING_LARGE;
            break;
        default:
          //If Gingerbread and XLarge tablet, go with it
          if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
              scrLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            //Assume it's XLARGE
            Log.d("SCREENLAYOUT_SIZE_XLARGE");
            spacing = Utils.DEFAULT_PADDING_LARGE;
          } else {
            Log.d("unable to determine screen size");
            spacing = Utils.DEFAULT_PADDING_SMALL;
          }
    }
    if(talkbackServiceRunning && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      spacing = Utils.DEFAULT_PADDING_LARGE;
    return spacing;
  }
  
  
  /**
   * Returns the activity display's densityDpi unchanged; the switch only logs, and initialise
   * stores the result as screenDpi.
   */
  public static int inferScreenDpi(Activity activity){
    int dpi = 0;
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    dpi = metrics.densityDpi;
    switch (dpi) {
        case DisplayMetrics.DENSITY_LOW:
            Log.d("DENSITY_LOW");
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            Log.d("DENSITY_MEDIUM");
            break;
        case DisplayMetrics.DENSITY_HIGH:
            Log.d("DENSITY_HIGH");
            break;
        default:
          if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO &&
              metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            Log.d("DENSITY_XHIGH");
          } else {
            Log.d("unable to determine density");
          }
    }
    return dpi;
  }
  
  /**
   * Chooses the thumbnail text size from the resources' density: low gives 10, medium 14, high 20
   * and extra-high 20. Any other density, such as 480, falls to the default branch and gets the
   * high-density 20.
   */
  public static int inferScreenDpiToSetCanvasTextSize(Context context){
      int dpi = 0;
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      dpi = metrics.densityDpi;
      int rtVal = Utils.CANVAS_MDPI_TEXT_SIZE;
      switch (dpi) {
      case DisplayMetrics.DENSITY_LOW:
          rtVal = Utils.CANVAS_LDPI_TEXT_SIZE;
          Log.d("SaGu","DENSITY_LOW");
          break;
      case DisplayMetrics.DENSITY_MEDIUM:
          rtVal = Utils.CANVAS_MDPI_TEXT_SIZE;
          Log.d("SaGu","DENSITY_MEDIUM");
          break;
      case DisplayMetrics.DENSITY_HIGH:
          rtVal = Utils.CANVAS_HDPI_TEXT_SIZE;
          Log.d("SaGu","DENSITY_HIGH");
          break;
      default:
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO &&
            dpi == DisplayMetrics.DENSITY_XHIGH) {
          Log.d("SaGu","DENSITY_XHIGH");
          rtVal = Utils.CANVAS_XHDPI_TEXT_SIZE;
        } else {
          rtVal = Utils.CANVAS_HDPI_TEXT_SIZE;
          Log.d("unable to determine density");
        }
  }
  return rtVal;
  }
  
  /**
   * Text sizes in pixels returned by inferScreenDpiToSetCanvasTextSize.
   */
  public static final int CANVAS_LDPI_TEXT_SIZE = 10;
  public static final int CANVAS_MDPI_TEXT_SIZE = 14;
  public static final int CANVAS_HDPI_TEXT_SIZE = 20;
  public static final int CANVAS_XHDPI_TEXT_SIZE = 20;
  
  // plugin intents
  public static final String PLUGIN_PACKAGE = "plugin_package";
  public static final String PLUGIN_LABEL = "plugin_label";
  public static final String PLUGIN_CLASS = "plugin_class";
  public static final String PLUGIN_ICON = "plugin_icon";
  public static final String PLUGIN_DESC = "plugin_desc";
  /**
   * Keys exchanged with plugins in intent extras; the string values, not the constant names, are
   * what travel, so the values must stay as they are.
   */
  public static final String INENT_EXTRA_PLUGIN_FEEDBACK = "FEEDBACK";
  public static final String INTETN_EXTRA_PLUGIN_FEEDBACK_HELP = "help_text";
  public static final String INTENT_EXTRA_PLUGIN_FEEDBACK_SUBJECT = "mail_subject";
  public static final String INTENT_EXTRA_PLUGIN_INFO = "plugin_info";
  public static final String INENT_EXTRA_PLUGIN_GETHELP = "GETHELP";
  public static final String INTENT_EXTRA_PLUGIN = "plugin";
  public static final String INTENT_EXTRA_PLUGIN_ACTION = "action";
  public static final String INTENT_EXTRA_PLUGIN_ACTION_CLASS = "class";
  public static final String INTENT_EXTRA_PLUGIN_ACTION_PACKAGE = "package";
  public static final String INTENT_EXTRA_PLUGIN_DAISY = "daisy";
  public static final String INTENT_EXTRA_PLUGIN_DATA = "plugin_data";
  public static final String INTENT_EXTRA_PLUGIN_DESC = "desc";
  public static final String INTENT_EXTRA_PLUGIN_DRAWABLE = "drawable";
  public static final String INTENT_EXTRA_PLUGIN_EXTRA = "extra";
  public static final String INTENT_EXTRA_PLUGIN_FILTER_FILETYPES = "filter_filetypes";
  public static final String INTENT_EXTRA_PLUGIN_FILTER_FOLDERS = "filter_folders";
  public static final String INTENT_EXTRA_PLUGIN_ICONS = "icons";
  public static final String INTENT_EXTRA_PLUGIN_LABEL = "label";
  public static final String INTENT_EXTRA_PLUGIN_TABS_COUNT = "tabs_count";
  public static final String INTENT_EXTRA_PLUGIN_UAK_PATH = "uak_file";
  public static final String INTENT_EXTRA_TAB = "tab";
  
}

/*
 * A background service that scans external storage for book files of the types in a bit mask and
 * keeps the epublist table of IDTagDBStorage matched to them. onStartCommand splits the mask into
 * single types and starts one WatchHelper thread per type. Each thread starts a shared
 * RecursiveFileObserver, loads the stored title_author keys for its type, walks storage inserting
 * rows for books whose key is new, and then deletes the rows and unpacked copies of keys no longer
 * found. The threads share databaseWriter, the titleAuthors vector and the epubListSync lock.
 * Single calls open a writer only when databaseWriter is null and close only the writer they
 * opened.
 */
package org.britelin.epubreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.britelin.daisy202.Daisy202Utils;
import org.britelin.epubreader.epub.BookMetaData;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;

public class FileManagerService extends Service {
  public static final String THUMBNAIL = "/thumbs/";
  public static final String COVER = "cover.png";
  public static final String OPF = ".opf";  
  public static final String META = "meta";
  public static final int MAX_DRAW_LINE_COUNT = 6;
  /**
   * Created in onCreate; each WatchHelper holds it around its whole scan, so scans of different
   * types run one at a time.
   */
  public static Object epubListSync = null;

  /**
   * Default size, replaced in onCreate by a value inferred from the screen density.
   */
  public static int canvasTextSize = 14;
  /**
   * Shared by all watchers: the first WatchHelper to run creates it, and each run calls
   * startWatching on it.
   */
  FileObserver observer = null;
  public Context context = null;
  private IDTagDBStorage dbHelper;
  /**
   * Every key seen by isTitleAuthorAdded while this service lives; only that synchronized method
   * touches it.
   */
  public Vector<String> titleAuthors = new Vector<String>();
  /**
   * Null whenever no writer is open; methods test it to decide whether they must open one and
   * close it again.
   */
  public SQLiteDatabase databaseWriter = null;
  public SQLiteDatabase databaseReader = null;
  NotificationManager manager = null;
  /**
   * Latest WatchHelper per filter type, keyed by the type constant; a refresh checks these to stop
   * a running scan.
   */
  public SparseArray<WatchHelper> watchHelpers = new SparseArray<WatchHelper>();
  public LocalBroadcastManager lbm = null;
  /**
   * Types that have had a watcher started; a plain start request skips these, so only a refresh
   * rescans them.
   */
  public List <Integer> startedServices = new ArrayList<Integer>();
  /**
   * Mask from the last start intent; a null intent leaves the previous mask in place (EPUB in a
   * new instance).
   */
  public int filterType = Utils.FILTER_TYPE_EPUB;
  
  @Override
  public void onCreate() {
    super.onCreate();

    context = getApplicationContext();
    dbHelper = new IDTagDBStorage(context);
    canvasTextSize = Utils.inferScreenDpiToSetCanvasTextSize(context);
    manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
    epubListSync = new Object();
    lbm = LocalBroadcastManager.getInstance(context);
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // A sticky restart delivers a null intent, which counts as a plain start with the current
    // mask.
    int type = Utils.FMS_START;
    if (intent != null) {
      type =  intent.getIntExtra("start_type", Utils.FMS_START);
      filterType =  intent.getIntExtra("filter_type", Utils.FILTER_TYPE_EPUB);
    }
    boolean refresh = false;

    // Splits the mask into single-type bits in a fixed order, e.g. a mask with the EPUB and PDF
    // bits set gives [EPUB, PDF].
    List <Integer> filters = new ArrayList<Integer>();
    if ( (filterType & Utils.FILTER_TYPE_EPUB) > 0) {
      filters.add(Utils.FILTER_TYPE_EPUB);
    }

    if ( (filterType & Utils.FILTER_TYPE_PDF) > 0) {
      filters.add(Utils.FILTER_TYPE_PDF);
    }

    if ( (filterType & Utils.FILTER_TYPE_DAISY) > 0) {
      filters.add(Utils.FILTER_TYPE_DAISY);
    }

    if ( (filterType & Utils.FILTER_TYPE_DOCX) > 0) {
      filters.add(Utils.FILTER_TYPE_DOCX);
    }

    if ( (filterType & Utils.FILTER_TYPE_LALLY_DAISY) > 0) {
      filters.add(Utils.FILTER_TYPE_LALLY_DAISY);
    }

        Log.d("filters="+filters);

    // Start type 2 forces a rescan: any running watcher for a filter of the mask is told to stop,
    // and the loop waits on it before a new watcher replaces it.
    if (type == Utils.FMS_REFRESH) {
      for (int f : filters) {
        WatchHelper w = watchHelpers.get(f);
        // A missing or finished watcher also sets refresh, so each type of the mask gets a new
        // watcher below.
        if (w == null || !w.isAlive()) {
          refresh = true;
        }
        if (w != null && w.isAlive()) {
          Log.d("SaGu", "Waiting for thread to die");
          w.stopThread = true;
          // The watcher reads stopThread only between files and after its walk, so this loop lasts
          // until its directory walk, current file and cleanup are done.
          while(w.isAlive()) {
            Log.d("SaGu", "Waiting for thread to die");
          }
          refresh = true;
        }
      }
    }

    for(int f:filters) {

      // A plain start launches a watcher only for types not yet started; a refresh launches one
      // for each type of the mask.
      if ((type == Utils.FMS_START && !startedServices.contains(f)) || refresh) {
        if (!startedServices.contains(f)) {
          startedServices.add(f);
        }

       // Clearing the ready flag is what makes the new watcher's run do a full scan.
       Utils.setEpubListReady(f, false, context);
        WatchHelper watchHelper = new WatchHelper(f);
        watchHelpers.put(f, watchHelper);
        watchHelper.start();
        Log.d("WatchHelper started for filter:" + f);
      }
    }

    // Asks the system to recreate the service after it is killed, which then calls here with a
    // null intent.
    return START_STICKY;
  } 

  @Override
  public void onDestroy() {
    Log.d("FileManagerService destroyed");
    observer.stopWatching();
    dbHelper.close();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void reset() { }

  /**
   * Posts an auto-cancelling notification whose tap opens Splash with the tab extra set to 3;
   * notification id 0 makes each call replace the previous one.
   */
  public void sendNotification() {
    try {
      Notification notification = new Notification();
      notification.flags = Notification.FLAG_AUTO_CANCEL;
      notification.icon = R.drawable.icon_status_bar_ready;

      Intent intent = new Intent(getApplicationContext(), Splash.class);
      intent.putExtra("tab", 3);

      PendingIntent pIntent =
          PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      notification.setLatestEventInfo(this, getString(R.string.books_downloaded_notification_title),
          getString(R.string.books_downloaded_notification_text), pIntent);

      manager.notify(0, notification);
    } catch(Exception e) {
      Log.w("idealepub", e);
    }
  }

  /**
   * Returns the stored path of the first row matching the book's title and first creator, or null
   * when nothing matches or the query throws. The book must have at least one creator, since
   * firstElement runs before the try.
   */
  public synchronized String getPathFromDB(BookMetaData bookInfo) {
    String result = null;
    boolean createdNewdb = false;

    if (databaseWriter == null) {
      createdNewdb = true;
      openWritableDatabase();
    }

    String rawQuery = "SELECT path FROM epublist WHERE book_title=? and book_author=?;";
    // String.valueOf turns a null title into the text "null", which then only matches rows stored
    // with that text.
    String[] args = {String.valueOf(bookInfo.title), String.valueOf(bookInfo.creators.firstElement())};
    try {
      Cursor cursor = databaseWriter.rawQuery(rawQuery, args);
      int count = cursor.getCount();
      if (count > 0) {

        cursor.moveToFirst();
        result = cursor.getString(0);
      }
    } catch (Exception e) {
    } finally {
      if (createdNewdb) {
        try {
          closeWritableDatabase();
        } catch (Exception e) {
          
        }
      }
    }

    return result;
  }

  /**
   * Inserts a full row for a new book, or with onlyUpdateDownloadedTime only rewrites
   * download_timestamp, taken from the file's modification time, on rows matching its title and
   * first creator. Errors are logged and the writer is closed only if this call opened it.
   */
  public void addFileToDatabase(String path, int fileType, BookMetaData bookInfo, String titleAuthor, boolean onlyUpdateDownloadedTime) {
    boolean createdNewdb = false;
    Log.d("addFileToDatabase: path="+path+", fileType="+fileType+", titleAuthor="+titleAuthor+", onlyUpdateDownloadedTime="+onlyUpdateDownloadedTime);
    if (databaseWriter == null) {
      createdNewdb = true;
      openWritableDatabase();
    }

    try {
      if (onlyUpdateDownloadedTime) {
        ContentValues values = new ContentValues();
        values.put("download_timestamp", new File(path).lastModified());
        String where = "book_title=? and book_author=?";
        String[] whereArgs = {String.valueOf(bookInfo.title),
            String.valueOf(bookInfo.creators.firstElement())};
        databaseWriter.update("epublist", values, where, whereArgs);

      } else {
        
        ContentValues values = new ContentValues();
        values.put("path", path);
        File f = new File(path);
        long now = System.currentTimeMillis();
        values.put("book_title", bookInfo.title);
        // Without creators book_author is left out of the insert; the update branch needs a first
        // creator.
        if (bookInfo.creators != null) {
          values.put("book_author", bookInfo.creators.firstElement());
        }
        values.put("book_cover", bookInfo.coverImage);
        // A new row starts unread (last_read_timestamp 0) and shown in the list (display_in_list
        // 1); timestamp is the clock at insert time.
        values.put("last_read_timestamp", 0);
        values.put("download_timestamp", f.lastModified());
        values.put("timestamp", now);
        values.put("title_author", titleAuthor);
        values.put("display_in_list", 1);
        values.put("file_type", fileType);
        // insert returns the new row ID, or -1 on a failure it does not throw for.
        long colNum = databaseWriter.insert("epublist", null, values);
        Log.d("added to column="+colNum);
      }
    } catch (Exception e) {
      Log.w(e);
    } finally {
      if (createdNewdb) {
        try {
          closeWritableDatabase();
        } catch (Exception e) {
          
        }
      }
    }
  }

  /**
   * Deletes every row with this path, removes its unpacked copy, then sends a local SHOW_BOOKS
   * broadcast; the broadcast is skipped if the delete throws.
   */
  public synchronized void deleteFileFromDatabase(String path) {
    boolean createdNewdb = false;

    if (databaseWriter == null) {
      createdNewdb = true;
      openWritableDatabase();
    }

    try {
      ContentValues values = new ContentValues();
      values.put("path", path);
      databaseWriter.delete("epublist", "path=?", new String[]{path});
      deleteUnzipFileFromDisk(path);

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("SHOW_BOOKS");
      lbm.sendBroadcast(broadcastIntent);
    } catch (Exception e) {
    } finally {
      if (createdNewdb) {
        try {
          closeWritableDatabase();
        } catch (Exception e) {
          
        }
      }
    }
  }

  public boolean deleteUnzipFileFromDisk(String path) {
    boolean deleteSuccess = false;
    Log.d("deleteUnzipFileFromDisk", path);
    try {
      // Keeps only ASCII letters, digits and slashes, e.g. /sdcard/My Book-2.epub becomes
      // /sdcard/MyBook2epub.
      String s = path.replaceAll("[^a-zA-Z0-9/]", "");
      // The unpacked copy lives under the app data dir, named by the path without special characters
      String unzipFilePath = Utils.getExternalAppDataDir(context) + s;

      Utils.deleteDir(new File(unzipFilePath));
      // True only means deleteDir returned without throwing.
      deleteSuccess = true;
    } catch (Exception e) {
      Log.w("SaGu", e);
    }
    return deleteSuccess;
  }

  /**
   * Callers pair this with closeWritableDatabase, which nulls the field so the next caller opens
   * again.
   */
  public synchronized void openWritableDatabase() {
    databaseWriter = dbHelper.getWritableDatabase();
    Log.d("opened databaseWriter");
  }

  /**
   * Throws NullPointerException when no writer is open; each caller wraps the call in a try.
   */
  public synchronized void closeWritableDatabase() {
    databaseWriter.close();
    databaseWriter = null;
    Log.d("closed databaseWriter, set to null");
  }

  /**
   * File.length is 0 for a missing file, so the key then ends in 0.
   */
  public static String getTitleAuthor(int filterTYpe, BookMetaData bookInfo, String path) {
    File f = new File(path);
    return getTitleAuthor(filterTYpe, bookInfo, f.length());
  }
  
  /**
   * Builds the dedupe key from type, title, first creator and file size, with spaces and dots
   * stripped from the first three; e.g. type 4, title "A Tale." and creator "J. Doe" with size
   * 2048 give "4ATaleJDoe2048". Returns null if bookInfo or creators is null or creators is empty.
   */
  public static String getTitleAuthor(int filterTYpe, BookMetaData bookInfo, long fsize) {
    String ta = null;
    try {
      // String concatenation turns a null title or creator into the text null rather than failing.
      ta = filterTYpe + bookInfo.title + bookInfo.creators.firstElement();
      // take care of whitespace / removing whitespace
      ta = ta.replaceAll(" ", "");
      ta = ta.replaceAll("\\.", "");
      ta += fsize;
      } catch (Exception e) {
    }

    return ta;
  }

  /**
   * Tests and records a key in one synchronized step: false, and stored, the first time; true
   * after that. Keys are never removed, so a book found in an earlier scan by this service counts
   * as added in later refreshes; a null key is stored like any other.
   */
  public synchronized boolean isTitleAuthorAdded(String titleAuthor) {
    boolean added = true;
    try {
      if (!titleAuthors.contains(titleAuthor)) {
        titleAuthors.add(titleAuthor);
        added = false;
      }
    } catch (Exception e) {
      Log.w(e);
    }
    Log.d("isTitleAuthorAdded: titleAuthor="+titleAuthor+", added="+added);
    return added;
  }

  /**
   * One scan thread per file type, whose lists belong to this thread alone; allFiles holds the
   * matching paths gathered by getFilePathList.
   */
  public class WatchHelper extends Thread {
    public int filterType = Utils.FILTER_TYPE_EPUB;
    /**
     * Keys stored for this type when run began plus keys handled during the scan; a key here is
     * never inserted again.
     */
    public List<String> watchHelpertitleAuthors = new ArrayList<String>();
    /**
     * Stored keys not yet seen on storage; whatever is left after the scan is deleted.
     */
    public List<String> epubListKeys = new ArrayList<String>();
    public List<String> allFiles = new ArrayList<String>();

    public WatchHelper(int filter) {
      filterType = filter;
    }

    /**
     * Gathers dir into allFiles, then for each path parses its metadata and builds its key. Each
     * key is removed from epubListKeys, and a key new to both the service and this thread gets a
     * row unless its type's checks reject it. Stops early once stopThread is set; returns true in
     * every case.
     */
    public boolean addEpubList(File dir) {
      getFilePathList(dir, filterType);

      for (String epubFilePath : allFiles) {
        if (stopThread) {
          break;
        }
        File f = new File(epubFilePath);
        // The type's pattern is matched here against the absolute path, while getFilePathList
        // matched it against the bare name.
        int indx = Utils.getFilterStringIndex(filterType);
        boolean toBeAddedToDatabase = true;

        if (epubFilePath.matches(Utils.FILTER_STRINGS[indx])) {
          boolean added = false;
          BookMetaData bookInfo = null;
          String path = f.getAbsolutePath();
          String titleAuthor = null;
          boolean validDaisy = false;

          try {
            switch(filterType) {
              // Both DAISY watchers parse the same files; the identifier prefix us-rfbd then
              // assigns each book to just one of them, LALLY_DAISY taking those with the prefix
              // and DAISY the rest.
              case Utils.FILTER_TYPE_DAISY:
              case Utils.FILTER_TYPE_LALLY_DAISY:
                validDaisy = Daisy202Utils.isValidDaisyFile(f.getAbsolutePath());
                path = f.getAbsolutePath();

                if (validDaisy) {
                  path = f.getAbsolutePath();
                  bookInfo = Utils.getDaisyBookInfo(context, path, true);
                  titleAuthor = getTitleAuthor(filterType, bookInfo, f.length());
                  added = isTitleAuthorAdded(titleAuthor);
                } else {
                  // A file failing validation gets no row, and its key stays null.
                  toBeAddedToDatabase = false;
                }

                if (filterType == Utils.FILTER_TYPE_DAISY  && validDaisy 
                    && bookInfo.identifier.startsWith("us-rfbd")) {
                  toBeAddedToDatabase = false;
                }
                
                if (filterType == Utils.FILTER_TYPE_LALLY_DAISY  && validDaisy 
                    && !bookInfo.identifier.startsWith("us-rfbd")) {
                  toBeAddedToDatabase = false;
                }
                break;

              case Utils.FILTER_TYPE_EPUB:
              default:
                path = f.getAbsolutePath();
                bookInfo = Utils.getBookInfo(context, path, true);
                titleAuthor = getTitleAuthor(filterType, bookInfo, f.length());
                added = isTitleAuthorAdded(titleAuthor);
                break;
            }
            synchronized(epubListSync) {
              // Removing the key first marks the book as still on storage, even when it is then
              // skipped as already added, so the cleanup after the scan keeps its row.
              epubListKeys.remove(titleAuthor);

              if (added) {
                continue;
              }

              // Keys loaded from the database at the start of run are already here, so books
              // already stored are not inserted twice.
              if (!watchHelpertitleAuthors.contains(titleAuthor)) {
                if (toBeAddedToDatabase) {
                  addFileToDatabase(path, filterType, bookInfo, titleAuthor, false);
                } 
                
                watchHelpertitleAuthors.add(titleAuthor);
              }
            }

          } catch (Exception e) {
            Log.w("SaGu", e);
          }
        }
      }

      return true;
    }

    /**
     * Recursively appends to allFiles each file whose name matches the type's pattern, skipping
     * names starting with a dot or containing org.britelin.epubreader; DAISY files must also pass
     * isValidDaisyFile. Returns false only when startPath cannot be listed, and the results of the
     * recursive calls are ignored.
     */
    public boolean getFilePathList(File startPath, int filterTYpe) {
      boolean isGood = false;
      String[] files = startPath.list();

      if (files != null) {
        for (String path : files) {
          if (path.startsWith(".")) {
            continue;
          } else if (path.contains("org.britelin.epubreader")) {
            continue;
          }

          File f = new File(startPath + "/" + path);
          if (f.isDirectory()) {
            getFilePathList(f, filterTYpe);
          } else {
            int indx = Utils.getFilterStringIndex(filterTYpe);
            if (path.matches(Utils.FILTER_STRINGS[indx])) {
              switch(filterTYpe) {
                case Utils.FILTER_TYPE_EPUB:
                  allFiles.add(f.getAbsolutePath());
                  break;

                case Utils.FILTER_TYPE_DAISY:
                case Utils.FILTER_TYPE_LALLY_DAISY:
                  if (Daisy202Utils.isValidDaisyFile(f.getAbsolutePath())) {
                    allFiles.add(f.getAbsolutePath());
                  }

                  break;

                default:
                  break;
              }
            } 
          }
        }
        isGood = true;
      }
      return isGood;
    }

    /**
     * Set by onStartCommand during a refresh; read between files in addEpubList and once after it
     * returns.
     */
    public boolean stopThread = false;
    public void run() {
      // The first watcher creates the observer over the whole external storage directory,
      // reporting to this service; later watchers reuse it.
      if (observer ==  null) {
        observer = new RecursiveFileObserver(Environment.getExternalStorageDirectory().getAbsolutePath(),
            RecursiveFileObserver.CHANGES_ONLY, FileManagerService.this);
      }
      observer.startWatching();

      // A full scan happens only when this filter's list is not marked ready, so a refresh depends
      // on onStartCommand having cleared that flag first. The watchers of a mask (5 = EPUB and
      // DAISY) scan one after the other: they share databaseWriter, which each one closes.
      synchronized(epubListSync) {
      if (!Utils.fetchEpubListReady(filterType, context)) {
        long start = System.currentTimeMillis();
        try {
          openWritableDatabase();
          databaseReader = dbHelper.getReadableDatabase();
          synchronized(epubListSync) {
            // Each stored key of this type goes into both lists: epubListKeys to find what
            // vanished, watchHelpertitleAuthors to avoid inserting it again.
            String rawQuery = "select title_author from epublist where file_type=" + filterType + ";";
            Cursor cursor = null;
            try {
              cursor = databaseWriter.rawQuery(rawQuery, null);
              int count = cursor.getCount();

              // The cursor starts before the first row, so moveToNext is called once per row,
              // exactly getCount times.
              for (int i = 0; i < count; i ++) {
                cursor.moveToNext();

                String titleAuthor = cursor.getString(
                       cursor.getColumnIndex("title_author"));
                epubListKeys.add(titleAuthor);
                watchHelpertitleAuthors.add(titleAuthor);
              }
            } catch (Exception e) {
            } finally {
              try {
                cursor.close();
              } catch (Exception e) {

              }
            }
          }

          File dir = Environment.getExternalStorageDirectory();
          addEpubList(dir);
          // A stopped scan did not reach every book, so the keys it left may still be on storage
          if (stopThread) {
            epubListKeys.clear();
          }

          // Keys still left were not found on storage: drop their unpacked files and rows
          int deleted = 0;
          // Each matching row's unpacked copy is removed before all rows with the key are deleted;
          // deleted sums the counts that delete returns.
          String rawQuery = "select path from epublist where title_author=?";
          for(String titleAuthor:epubListKeys) {
            Cursor cursor = null;
            try {
              cursor = databaseWriter.rawQuery(rawQuery, new String[]{String.valueOf(titleAuthor)});
              int count = cursor.getCount();

              for (int i = 0; i < count; i ++) {
                cursor.moveToNext();

                String filePath = cursor.getString(cursor.getColumnIndex("path"));
                deleteUnzipFileFromDisk(filePath);
              }
            } catch (Exception e) {
            } finally {
              try {
                cursor.close();
              } catch (Exception e) {

              }
            }
            deleted += databaseWriter.delete("epublist", "title_author=?",
                new String[]{String.valueOf(titleAuthor)});
          }
          Log.d("deleted="+deleted);

        } catch (Exception e) {
          Log.w(e);
        } finally {
          // Writer and reader are closed even after a failure; each close has its own try so one
          // failing does not skip the other.
          try {
            closeWritableDatabase();
          } catch (Exception e) {
            
          }
          try {
            databaseReader.close();
          } catch (Exception e) {

          }
        }

        // Integer division gives whole seconds, e.g. 2500 ms logs 2.
        long dur = (System.currentTimeMillis() - start)/1000;
        Log.d("DB Way setting epublist ready = true: time="+dur);
        // Set even when the scan threw or was stopped, so later runs skip the scan until
        // onStartCommand clears the flag.
        Utils.setEpubListReady(filterType, true,context);
      }
      }

      Log.d("observer.created();");
    }
  }
}

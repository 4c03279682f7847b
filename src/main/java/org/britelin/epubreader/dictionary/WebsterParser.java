package org.britelin.epubreader.dictionary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.britelin.lib.Log;
import org.britelin.lib.RestInterface;
import org.britelin.lib.Utils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Get webster definitions of a specified word.
 * This code uses http://dictionaryapi.com/api/v1/
 * to get XML responses of a webster dictionary.
 */
public class WebsterParser extends Thread {

  /**
   * This is the URLs used to access the Web Rest interface.
   * More can be added to this array and selectively accessed.
   */
  public static final String[] apiUrls =
    { "http://www.dictionaryapi.com/api/v1/references/learners/xml/"
    };

  /** A place to send messages to. */
  Handler                  handler        = null;

  /**
   * Dictionary type:
   * DICT_LEARNER - Merriam Webster Learner's
   */
  public static final int    DICT_LEARNER       = 0;

  /** Set to true when completed parsing so can gracefully exit run() */
  public boolean            finished          = false;

  /** Query word. */
  public String              qword             = null;

  /** Query word ID. */
  public int                 qwordID           = 0;

  /** Dictionary type used. */
  public int                 dictType           = DICT_LEARNER;

  List<Word>                 meanings           = null;

  SQLiteDatabase             database           = null;

  public int                 timeElapsed        = 0;
  private InputStream        in                 = null;

  /** Flag set to true when the lookup completed. */
  public boolean             resultSuccess      = false;

  /**
   * Creates a lookup of the given word, cached in the given database.
   */
  public WebsterParser(String queryWord, int queryWordID, int dictionaryType,
      SQLiteDatabase db, Handler h) {

    handler = h;
    database = db;
    qword = queryWord;
    qwordID = queryWordID;
    dictType = dictionaryType;
  }

  public void terminate() {
    try {
      in.close();
    } catch(Exception e){}
  }
  /**
   * Looks up the query word in the database. If it is not there,
   * parses the dictionary's XML response into Word objects and
   * stores them in the database.
   */
  @Override
  public void run() {
    // The decrypted key is appended directly after the word to form the request URL.
    String formKey  = Utils.decrypt(key);
    String url = apiUrls[dictType] + this.qword + formKey;
    XmlPullParser parser = Xml.newPullParser();

    try {
      Word mWord = null;

      String sql = "SELECT * from dict_tbl WHERE entry=? OR vars like ?";

      // Variations are stored wrapped in commas, so the pattern ",word," matches a whole variation
      // and not part of one.
      Cursor cursor = database.rawQuery(sql, new String[] { qword, "%," + qword + ",%" });
      if (cursor != null && cursor.getCount() > 0) {

        meanings = new ArrayList<Word>();

        int entryIndex      = cursor.getColumnIndex("entry");
        int posIndex        = cursor.getColumnIndex("pos");
        int varsIndex       = cursor.getColumnIndex("vars");
        int defsIndex       = cursor.getColumnIndex("defs");
        while(cursor.moveToNext()) {
          Word w = new Word();
          w.entry = cursor.getString(entryIndex);
          w.parOfSpeech = cursor.getString(posIndex);
          w.flattenedVars = cursor.getString(varsIndex);
          w.flattenedDefs = cursor.getString(defsIndex);
          meanings.add(w);
        }
        cursor.close();
        resultSuccess = true;
      }
      else {
        if (cursor != null) cursor.close();

        /** If cursor has no rows then parse the result and
         * also insert it into the database.
         */
        in = RestInterface.getInputStreamFromSite( url, null );
        parser.setInput(in, null);
        int eventType = parser.next();
        // finished also stops the loop early when a phrase entry is met.
        while (!finished && eventType != XmlPullParser.END_DOCUMENT) {

          switch (eventType) {
            case XmlPullParser.START_TAG:

              String cTag = parser.getName();
              if (cTag.equalsIgnoreCase(ENTRY)) {

                HashMap<String, String> attributes =
                  Utils.getAttributes(parser);
                String entryId = attributes.get("id");

                /** If id has a space, then this entry is not a single word
                 * - most likely is a phrase entry.
                 * Skip this one and quit.
                 * */
                if (entryId.contains(" ")) {
                  // A phrase entry ends the whole parse. Entries read before it are still stored.
                  finished = true;
                  break;
                }
                if (meanings == null) {
                  meanings = new ArrayList<Word>();
                }
                mWord = new Word();
                /** Drop the "[n]" homograph suffix from the id. */
                int n = entryId.indexOf('[');
                if (n > -1) {
                  entryId = entryId.substring(0, n);
                }
                mWord.entry = entryId;
                meanings.add(mWord);
              }
              else if (cTag.equalsIgnoreCase(FL)) {
                // Assumes an entry tag came first and set mWord.
                mWord.parOfSpeech = parser.nextText();
              }
              else if (cTag.equalsIgnoreCase(IF)) {
                /** If tag, this is a form of the given headword.
                 * An example of an if tag is <if>forms</if>
                 */
                String item = parser.nextText();
                mWord.addVariation(cleanString(item));
              }
              else if (cTag.equalsIgnoreCase(DT)) {
                /** A dt is a definition element. */

                int dtTag = parser.next();
                // Only text that directly follows the dt start tag is kept. A definition that
                // starts with a child tag is dropped.
                if (dtTag == XmlPullParser.TEXT) {
                  String item = parser.getText();
                  mWord.addDef(item);
                }
              }
              break;
          }
          eventType = parser.next();
        }
        if (meanings != null) {
          for (Word w : meanings) {
            ContentValues cv = new ContentValues();
            cv.put("entry", w.entry);
            cv.put("pos", w.parOfSpeech);
            // The leading and trailing commas match the LIKE pattern used in the lookup query.
            cv.put("vars", ","+w.toStringVariations()+",");
            cv.put("defs", w.toStringDefinitions());

            database.insert("dict_tbl", null, cv);
          }
        }

        // Also set when the response had no entries, in which case meanings stays null.
        resultSuccess = true;
      }
    } catch (Exception e) {
      Log.w("WebsterParser", e);
    } finally {
      try {
        in.close();
      } catch(Exception e){}
    }
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    if (meanings != null) {
      for (Word w : meanings) {
        sb.append(w.toString());
      }
    }
    return sb.toString();
  }

  /**
   * Get rid of xml '*' tags.
   */
  public static String cleanString(String txt) {
    int n = -1;
    // Removes every '*'. For example, "hel*lo" becomes "hello".
    while ((n = txt.indexOf('*')) > -1) {
      txt = txt.substring(0,n) + txt.substring(n+1);
    }

    return txt;
  }
  /** XML Tag identifiers: */
  public static final String ENTRY          = "entry";
  public static final String FL             = "fl"; // Functional label tag
  public static final String IF             = "if"; // Inflected part of word (plural...)
  public static final String DT             = "dt"; // Text of definition
  public static final String key            =
        ">ibu8+1*['+*#\u001f!c/.*033*%Y/+% *!d/da1__,0\\";
}

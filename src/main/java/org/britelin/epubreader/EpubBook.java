/*
 * Loads a book on a background thread and keeps the state that reading and audio playback depend
 * on. run() parses the book through parseBook, which handles EPUB, DAISY 2.02 and DAISY 3. It then
 * restores the last-read position, renames spine documents to .html, and reports progress to the
 * UI through the Handler as empty messages. The parsers receive this object and fill
 * manifestItemMap, readingOrder and mp4Videos through the add* methods. Navigation moves through
 * currentFileIndex, an index into readingOrder; setCurrentHtmlFile and getCurrentHtmlFile also set
 * usingOverlay, which decides whether loadOverlayData parses the current document's SMIL files for
 * synchronized audio. fname must be set before start(), and close() releases the databases and the
 * player.
 */
package org.britelin.epubreader;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.britelin.daisy202.Daisy202Utils;
import org.britelin.daisy202.DaisyMetaObject;
import org.britelin.daisy202.NCCParser;
import org.britelin.daisy202.SMILParObject;
import org.britelin.daisy202.SMILParser;
import org.britelin.daisy3.DaisyNCXParser;
import org.britelin.daisy3.DaisyOPFParser;
import org.britelin.epubreader.epub.BookMetaData;
import org.britelin.epubreader.epub.ContainerParser;
import org.britelin.epubreader.epub.ManifestItem;
import org.britelin.epubreader.epub.NCX3Parser;
import org.britelin.epubreader.epub.NCXParser;
import org.britelin.epubreader.epub.OPFParser;
import org.britelin.epubreader.epub.Overlay;
import org.britelin.epubreader.epub.ToC;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.json.JSONException;
import org.xml.sax.SAXException;

public class EpubBook extends Thread {

	boolean isFile = false;
	/**
	 * Path of the opened book or its root document. Its name picks the input branch in the DAISY
	 * parsers, and with non-alphanumeric characters other than '/' removed it becomes the
	 * extraction folder name.
	 */
	String fname = null;
	public boolean audioChannelAvailable = false;
	public MediaPlayer mPlayer = null;

	//ePub specific
	public String unzipDir = null; //location where ePub book is unzipped
	boolean usingOverlay = false; //is the current xhtml file using overlay?
	public AudioManager aManager = null;
	BookMetaData bookMetaData = new BookMetaData();
	Overlay overlay = null;
	public Vector<ManifestItem> readingOrder = null;
	public Vector<String> mp4Videos = null;	
	/**
	 * -1 means no document is selected yet; getNextHtmlFile then returns the first spine entry.
	 */
	int currentFileIndex = -1; //referencing readingOrder
	ManifestItem currentManifestItem = null;
	String ncxBaseDir = null; //ncx is referenced from this directory
	public String opfBaseDir = null; //opf is referenced from this directory (may not be directly under /META-INF)
	public static final int BASEDIR_NONE = 0;
	public static final int BASEDIR_OPF = 1;
	public static final int BASEDIR_NCX = 2;
	String bookTitle = null;
	String bookIdentifier = null;
	/**
	 * processRootFile compares this with 3.0 to choose between parsing the EPUB 3 navigation
	 * document and parsing an NCX.
	 */
	public int version = 0;
	boolean drmProtected = false;
	public String drmKey = null;
	public boolean isReady = false;
	/**
	 * Stays -1 unless a last-read bookmark row supplies a stored font size.
	 */
	public int lastFontSize = -1;

	//media info
	public boolean webViewReady = false;
	/**
	 * Path and fragment currently shown; both are restored from the bookmark row and replaced by
	 * openFile.
	 */
	String currentDisplayedFile = null;
	String currentDisplayedHash = null;
	public boolean lastOpenedView = false;
	public boolean loadedOverlay = false;
	/**
	 * -1 means no stored audio position; the value comes from the bookmark row.
	 */
	public int currentSmilAudioPlayPosition = -1;
	public String currentSmilId = null;

	/**
	 * Receives status and error codes as empty messages; close() sets it to null.
	 */
	private Handler handler =null;
	private Context context = null;
	public HashMap<String, ManifestItem> manifestItemMap = null;

	// ePub, daisy2.02, daisy3 specific
	public String ncx = null;
	/**
	 * The map and list hold the SMIL par entries for the current document only and are cleared at
	 * the start of each loadOverlayData call.
	 */
	public HashMap<String, SMILParObject> smilParMap = null;
	public Vector<SMILParObject> smilParList = null;
	/**
	 * Not cleared between loads, so the index that addSmilFile returns for a SMIL path stays the
	 * same for the whole book.
	 */
	public List<String> smilFileList = null;
	public int currentBookFormat = EpubReader.BOOKFORMAT_EPUB_2_3;

	// daisy 2.02, daisy3 specific
	public final static int DAISY_NAV_JUMP = 15000;
	public String daisyBookDecryptionKeyFile = null;
	/**
	 * Taken from the NCC parser and used to decrypt SMIL files of protected DAISY 2.02 books.
	 */
	public byte[] decryptionKey;
	public DaisyMetaObject daisyMetaObject = null; //commonly stores metadata of both 2.02 and daisy3 books

	/**
	 * Opened in the constructor and closed in close(); holds both the last-read bookmark table and
	 * the id lookup table.
	 */
	IDTagDBStorage dbHelper;

	public final static String NAVPOINTSTORE = "navpoints_";

	private UnzipFileDBStorage unzipFileDBHelper;


	/**
	 * Needs a non-null Context: the audio service and both database helpers come from it, and
	 * close() later releases them.
	 */
	public EpubBook(Handler h, Context c, int bookFormat, String daisyDecryptionKeyFile){
		handler = h;
		context = c;
		currentBookFormat = bookFormat;
		aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		dbHelper = new IDTagDBStorage(context);
		unzipFileDBHelper = new UnzipFileDBStorage(context);
		daisyBookDecryptionKeyFile = daisyDecryptionKeyFile;
	}

	/**
	 * Releasing the helpers and the player leaves the object unusable; setting webViewReady also
	 * ends any waitTillWebViewReady loop early.
	 */
	public void close(){
		if(drmProtected){
			// For DRM books the internal app data directory is emptied on a separate thread so
			// close() does not block.
			new UnloadHelper().start();
		}
		handler = null;
		dbHelper.close();
		unzipFileDBHelper.close();
		if(mPlayer != null)
			mPlayer.release();
		webViewReady = true; //hack to exit sleep loop in case book is closed while still loading.
	}

	public class UnloadHelper extends Thread{
		@Override
		public void run() {
			String internalAppDataDir = Utils.getInternalAppDataDir(context);
			Utils.clearDir(internalAppDataDir);
		}
	}

	/**
	 * Returns a stable index for a SMIL path: adding "a.smil", "b.smil" and then "a.smil" again
	 * gives 0, 1 and 0. SMILParser receives this index along with the path.
	 */
	public int addSmilFile(String fullSmilFileReference){
		if(smilFileList == null)
			smilFileList = new ArrayList<String>();
		int index;
		if(smilFileList.contains(fullSmilFileReference))
			index = smilFileList.indexOf(fullSmilFileReference);
		else{
			index = smilFileList.size();
			smilFileList.add(fullSmilFileReference);
		}
		return index;
	}

	/**
	 * True only for DAISY formats and only after overlay data has loaded successfully.
	 */
	public boolean isDTB(){
		if(currentBookFormat == EpubReader.BOOKFORMAT_DAISY_202 || currentBookFormat == EpubReader.BOOKFORMAT_DAISY_3)
			return loadedOverlay;
		else
			return false;
	}


	/**
	 * Reads the next spine entry without moving currentFileIndex. With three entries, index 2
	 * gives null and index -1 gives entry 0. readingOrder must be non-null.
	 */
	public String getNextHtmlFile(){
		String s = null;
		if(currentFileIndex < (readingOrder.size()-1)){
			ManifestItem mi = readingOrder.elementAt(currentFileIndex + 1);
			s = opfBaseDir + mi.htmlRef;
		}
		return s;
	}

	/**
	 * Index 0 or -1 gives null; like getNextHtmlFile it does not change the index.
	 */
	public String getPrevHtmlFile(){
		String s = null;
		if(currentFileIndex > 0){
			ManifestItem mi = readingOrder.elementAt(currentFileIndex - 1);
			s = opfBaseDir + mi.htmlRef;
		}
		return s;
	}

	/**
	 * Besides returning the path, this sets currentManifestItem and usingOverlay for the selected
	 * entry, and run relies on that.
	 */
	public String getCurrentHtmlFile(){
		String s = null;
		if(currentFileIndex >= 0 && currentFileIndex < readingOrder.size()){
			currentManifestItem = readingOrder.elementAt(currentFileIndex);
			usingOverlay = (currentManifestItem.mediaOverlayVector != null);
			s = opfBaseDir + currentManifestItem.htmlRef;
		}
		return s;
	}

	public void setCurrentHtmlFile(String fileName){
		Log.d("setCurrentHtmlFile: fileName=" + fileName);
		String partFile = fileName;
		if(fileName.startsWith("file://")){
			partFile = fileName.substring("file://".length());
		}
		if(partFile.startsWith(opfBaseDir)){
			partFile = partFile.substring(opfBaseDir.length());
		}
		Iterator<ManifestItem> it = readingOrder.iterator();
		int index = 0;
		while(it.hasNext()){
			ManifestItem item = it.next();
			if(item.htmlRef.equals(partFile)){
				currentFileIndex = index;
				Log.d("setCurrentHtmlFile: currentFileIndex=" + currentFileIndex);
				currentManifestItem = readingOrder.elementAt(currentFileIndex);
				usingOverlay = (currentManifestItem.mediaOverlayVector != null);
				break;
			}
			index++;
		}
	}

	/**
	 * Only the fragment is removed; for example, "ch2.html#p5" gives "ch2.html", and the path is
	 * otherwise returned as given.
	 */
	public String getHtmlFile(String url, int baseDirRef){
		// strip the #fragment from the url
		int index = url.indexOf("#");
		String returnVal = url;
		if(index > -1)
			returnVal = url.substring(0, index);
		return returnVal;		
	}

	/**
	 * Looks up the bookmark row keyed by unzipDir, so it must run after parseBook has set that
	 * directory. Returns false when there is no row or on any error, and true after restoring font
	 * size, file, fragment, audio position and SMIL id.
	 */
	public boolean getLastReadMarkInfo(){
		boolean success = true;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try{
			String epubFolderName = unzipDir;
			String rawQuery = "SELECT * FROM last_read_bookmark_table WHERE epub_name = ?;";
			Log.d("getLastReadMarkInfo: rawQuery=" + rawQuery);
			database = dbHelper.getReadableDatabase();
			cursor = database.rawQuery(rawQuery, new String[]{epubFolderName});
			if(cursor.getCount() == 0){
				// EPUB was read for the first time
				Log.d("Cursor.getCOunt == 0");
				success = false;
			}else{
				cursor.moveToFirst();
				lastFontSize = cursor.getInt(cursor.getColumnIndex("font_size"));
				String epubHtmlFile = cursor.getString(cursor.getColumnIndex("epub_file_name"));
				currentDisplayedHash = cursor.getString(cursor.getColumnIndex("last_hash"));
				currentSmilAudioPlayPosition = cursor.getInt(cursor.getColumnIndex("audio_played_time")); 
				currentSmilId = cursor.getString(cursor.getColumnIndex("current_smil_id"));
				// Maps the stored file name onto currentFileIndex, which run then compares with
				// each spine position.
				setCurrentHtmlFile(epubHtmlFile);
			}
		}catch(Exception e){
			success = false;
			Log.w(e);
		}finally{
			// Each close is wrapped separately, so a null cursor or database left by an earlier
			// failure is tolerated.
			try{
				cursor.close();
			}catch(Exception e){}
			try{
				database.close();
			}catch(Exception e){}
		}
		return success;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. With unzipDir "/data/book/",
	 * "/data/book/../x" resolves to "/data/x" and is rejected. Falls back to opfBaseDir when
	 * unzipDir is null, and returns false on any error.
	 */
	private boolean isInsideBookDir(String path){
		try{
			String base = new File(unzipDir != null ? unzipDir : opfBaseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator stops "/data/book2" from matching the base "/data/book".
			return target.equals(base) || target.startsWith(base + File.separator);
		}catch(Exception e){
			Log.w(e);
			return false;
		}
	}

	public boolean waitTillWebViewReady(){
		// At most 20 waits of 500 ms, about 10 seconds, after which the current flag is returned
		// as is.
		int count = 20;
		while(!webViewReady && count > 0){
			// give page time to load
			Log.d("webView not ready");
			count--;
			try{
				Thread.sleep(500);
			}catch(Exception e){}
		}
		return webViewReady;
	}

	/**
	 * Copies the document into a sibling named "tmp" and examines only the first line containing
	 * "title" in any case. In "<head><title/></head>", "title" is found at 7, '<' at 6, '/' at 12
	 * and '>' at 13, so characters 6 to 13 are cut and "<head></head>" remains. In
	 * "<title>Book</title>" the '>' comes before any '/', so the title is kept.
	 */
	public void removeBlankTitleTag(File f){
		BufferedReader in = null;
		String tmp = f.getParent() + File.separator + "tmp";
		FileWriter out = null;
		boolean foundBlankTitle = false;
		boolean foundTitle = false;
		try {
			in = new BufferedReader(new FileReader(f));
			out = new FileWriter(tmp);
			String s = null;
			// readLine drops line terminators, so each line is written back with one.
			while((s = in.readLine()) != null){
				if(!foundTitle){
					String slower = s.toLowerCase();
					if(slower.contains("title")){
						int index = slower.indexOf("title");
						String sub = s.substring(0, index);
						int indexLt = sub.lastIndexOf("<");
						int indexGt = s.indexOf(">", index);
						int indexSlash = s.indexOf("/", index);
						// A line with no '/' or no '>' after the match, such as an opening tag
						// whose text and end tag follow on later lines, is not taken as blank.
						if(indexSlash > -1 && indexSlash < indexGt){
							// blank due to slash
							s = s.substring(0, indexLt) + s.substring(indexGt+1);
							foundBlankTitle = true;
						}
						// Set after the first match whether or not it was blank, so no later line
						// is examined.
						foundTitle = true;
					}
				}
				// Once a non-blank title is seen, copying stops, because the original will not be
				// replaced.
				if(foundTitle){
					if(foundBlankTitle){
						out.write(s + "\n");
					}else{
						break;
					}
				}else{
					out.write(s + "\n");
				}
			}
		} catch (Exception e) {
		} finally{
			try {
				in.close();
				out.close();
			} catch (Exception e) {}
			// The copy replaces the original only when a blank title was removed.
			if(foundBlankTitle){
				File tmpFile = new File(tmp);
				tmpFile.renameTo(f);
			}
		}
	}

	@Override
	public void run(){
		try{
			Log.d("epubBook.run()");
			Resources res = context.getResources();
			// copy default poster if not already in cache
			String defautPoster = Utils.getExternalAppDataDir(context) + "IDEAL_EPUB3_default_poster.png";
			File fDefautPoster = new File(defautPoster);
			if(!fDefautPoster.exists()){
				InputStream posterStream = res.openRawResource(R.raw.default_poster);
				Utils.createParentDirs(defautPoster);
				Utils.copy(posterStream, defautPoster);
			}
			// check whether the stored app version matches the installed one
			String userAddedJSFile = Utils.getInternalAppDataDir(context) + "ideal.js";
			File script = new File(userAddedJSFile);
			String appStoredVersionNumber = Utils.getVersionNumber(context);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// True when no version was stored or the stored one differs from the installed
			// versionName.
			boolean unzipJS = !(appStoredVersionNumber != null && appStoredVersionNumber.equals(pInfo.versionName));
			if(unzipJS || !script.exists()){
			}
			// Any nonzero status, including -1 for an unknown format, is passed to the handler as
			// is, and loading stops.
			int parseStatus = parseBook(currentBookFormat);
			if(parseStatus != 0){
				handler.sendEmptyMessage(parseStatus);
				return;
			}
			boolean lastOpened = getLastReadMarkInfo();
			// at this point we have info like last opened file, last hash and smil id that was last opened

			if(readingOrder.size() > 0){
				// Each pass renames one spine entry and, on reaching the document to show, tells
				// the UI right after that document's rename, so it can open while later entries
				// are still being processed.
				int sz = readingOrder.size();
				for(int i=0;i<sz;i++){
					// rename xhtml file to html
					String xhtmlFileName = opfBaseDir + readingOrder.elementAt(i).href;
					String htmlFileName = opfBaseDir + readingOrder.elementAt(i).htmlRef;
					File xhtml = new File(xhtmlFileName);
					// On a reopened book the .xhtml names no longer exist, so renaming and title
					// cleanup are skipped.
					if(xhtml.exists() && isInsideBookDir(xhtmlFileName) && isInsideBookDir(htmlFileName)){
						File html = new File(htmlFileName);
						xhtml.renameTo(html);
						removeBlankTitleTag(html);
					}
					if(lastOpened){
						// Called on every pass until the restored index is reached, which keeps
						// usingOverlay set for the restored document.
						currentDisplayedFile = getCurrentHtmlFile();
						if(currentFileIndex == i){
							if(waitTillWebViewReady()){
								handler.sendEmptyMessage(EpubReader.WHAT_EPUB_UNZIPPED);
							}else{
								handler.sendEmptyMessage(EpubReader.WHAT_DISMISS_PROGRESS_DIALOG);
							}
							lastOpenedView = true;
							// Clearing lastOpened makes the notification happen once; when the
							// restored index is above 0, the i == 0 branch below has already been
							// passed.
							lastOpened = false;
						}
					}else if(i==0){
						// the file that will be opened first
						currentDisplayedFile = getNextHtmlFile();
						// With no bookmark, currentFileIndex is still -1, so getNextHtmlFile
						// returned entry 0, and this call sets the index to 0.
						setCurrentHtmlFile(currentDisplayedFile);
						if(waitTillWebViewReady()){
							handler.sendEmptyMessage(EpubReader.WHAT_EPUB_UNZIPPED);
						}else{
							handler.sendEmptyMessage(EpubReader.WHAT_DISMISS_PROGRESS_DIALOG);
						}
					}
				}
				//EPUB and DAISY:
				Log.d("EpubBook.run: usingOverlay=" + usingOverlay);
				// usingOverlay here reflects the document chosen for display in the loop above.
				if(usingOverlay){
					Log.d("SaGu","loaded in run");
					loadedOverlay = loadOverlayData();
				}else{
					loadedOverlay = false;
				}
				Log.d("EpubBook.run: loadedOverlay=" + loadedOverlay);
				// Only a parsed book with a non-empty reading order reaches this point.
				isReady = true;
			}else{
				handler.sendEmptyMessage(EpubReader.WHAT_EPUB_UNABLE_UNZIP_GENERAL_ERROR);
			}
		}catch(Exception e){
			Log.w(e);
			// The handler may already be null if close() ran during loading, so the send is
			// guarded.
			try{
				handler.sendEmptyMessage(EpubReader.WHAT_EPUB_UNABLE_UNZIP_BAD_FILE);
			}catch(Exception ee){
				Log.w(ee);
			}
		}
	}

	/**
	 * Returns 0 on success, a parser or unzip error code otherwise, and -1 when the format matches
	 * no case.
	 */
	public int parseBook(int bookFormatType) throws ParserConfigurationException, SAXException, IOException, JSONException{
		int parseStatus = -1;
		switch(bookFormatType){
			case EpubReader.BOOKFORMAT_EPUB_2_3 :
				parseStatus = parseEpubs();
				break;
			case EpubReader.BOOKFORMAT_DAISY_202 :
				parseStatus = parseDaisy202();
				break;
			case EpubReader.BOOKFORMAT_DAISY_3 :
				parseStatus = parseDaisy3();
				break;
		}
		return parseStatus;
	}

	public void waitTillAudioBusy() {
		try{
			// While other audio is active, waits up to 100 times 500 ms, about 50 seconds.
			int count = 100; //wait while music is active, at most 100 times
			while(aManager.isMusicActive() && count != 0){
				Log.d("Music active: sleeping 500ms");
				count--;
				try{
					Thread.sleep(500);
				}catch(Exception e){}
			}
		}catch(Exception e){}
	}

	/**
	 * prepareMediaPlayer must have succeeded first. A seekTo of -1 or below starts from the
	 * player's current position.
	 */
	public void startMediaPlayer(int seekTo){
		Log.d("EpubBook.startMediaPlayer");            
		// Focus is requested again only when the listener last reported it lost or never reported
		// it gained.
		if(!audioChannelAvailable){
			gainAudioFocus(); //re-acquire as the audio focus might have been lost in between
			waitTillAudioBusy();
		}
		if(seekTo > -1){
			mPlayer.seekTo(seekTo);
		}
		mPlayer.start();
	}

	public boolean prepareMediaPlayer(String path){
		boolean success = false;
		Log.d("SaGu","prepareMediaPlayer:path=" + path);        	
		try {
			// A new player is created on each call and assigned to mPlayer before it is prepared.
			mPlayer = new MediaPlayer();
			mPlayer.reset();
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("mPlayer finished");
				}
			});
		}catch(Exception e){
			Log.w("prepareMediaPlayer=", e);
		}
		// A failed data source still reaches prepare, whose state or I/O exception is caught, so
		// success is true only when prepare completes.
		try{
			if(!audioChannelAvailable)
				gainAudioFocus();
			mPlayer.prepare();
			success = true;
		} catch (IllegalStateException e) {
			Log.w("prepareMediaPlayer=", e);
		} catch (IOException e) {
			Log.w("prepareMediaPlayer=", e);
		}
		return success; 
	}    

	/**
	 * The request result is only logged; audioChannelAvailable changes only in the listener below.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void gainAudioFocus(){
		// audio focus has to be gained irrespective of who played the audio
		int audioFocus = aManager.requestAudioFocus(audioFocusChangelistener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if(!(audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)){
			Log.d("could not get audio focus.");
		}
	}

	public AudioManager.OnAudioFocusChangeListener audioFocusChangelistener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Every kind of loss, including the duckable one, marks the channel unavailable, so
			// the next startMediaPlayer requests focus again and waits for other audio.
			switch(focusChange){
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.d("AudioManager.AUDIOFOCUS_GAIN");
					audioChannelAvailable = true;
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// Lost focus for an unbounded amount of time
					Log.d("AudioManager.AUDIOFOCUS_LOSS");
					audioChannelAvailable = false;
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// Lost focus for a short time
					Log.d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
					audioChannelAvailable = false;
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					//Lost focus for a short time, playing at an attenuated level is allowed
					Log.d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					audioChannelAvailable = false;
					break;
			}
		}
	};

	/**
	 * Requires currentManifestItem to have a non-null mediaOverlayVector and manifestItemMap to
	 * hold its ids. Each overlay id is resolved to a SMIL path, parsed, and merged into smilParMap
	 * and smilParList. Returns false on any error or when nothing was parsed.
	 */
	public boolean loadOverlayData(){
		boolean success = true;
		Log.d("loadOverlayData()");
		try{
			String smilFile;
			if(smilParMap != null)
				smilParMap.clear();
			if(smilParList != null)
				smilParList.clear();
			Log.d("currentManifestItem.href=" + currentManifestItem.href);
			int overlayCount = currentManifestItem.mediaOverlayVector.size(); 
			Log.d("SaGu","loadOverlayData:count=" + overlayCount);
			for(int i=0; i < overlayCount; i++){
				// Overlay entries are manifest ids, so the SMIL path is the referenced item's href
				// under opfBaseDir.
				smilFile = opfBaseDir + manifestItemMap.get(currentManifestItem.mediaOverlayVector.get(i)).href;
				// Registered before any decryption, so smilFileList holds the book's own SMIL
				// paths rather than temporary copies.
				int index = addSmilFile(smilFile);
				// Protected DAISY 2.02 SMIL is decrypted into a temporary file, and that file is
				// what gets parsed.
				if(currentBookFormat == EpubReader.BOOKFORMAT_DAISY_202 && daisyMetaObject != null && daisyMetaObject.protectedDaisyBook){
					String data = Daisy202Utils.getDecryptedFileContents(decryptionKey, smilFile);
					smilFile = Utils.writeTempDecryptedFile(smilFile, data, context);
				}
				File f = new File(smilFile);
				Log.d("found smilPath=" + smilFile);
				SMILParser smilParser = new SMILParser(smilFile, opfBaseDir, index);
				smilParser.parseSMIL();
				addSmilParMap(smilParser.smilParMap);
				addSmilParList(smilParser.smilParList);
				if(daisyMetaObject != null && daisyMetaObject.protectedDaisyBook){
					f = new File(smilFile);
					f.delete();
				}
			}
			// With zero overlay entries and no earlier load, the maps are still null; this check
			// then throws and the catch returns false.
			if(smilParMap.size() == 0 || smilParList.size() == 0)
				success = false;
			Log.d("SaGu","in loadOverlayData " + success);
		}catch(Exception e){
			Log.w("SaGu ",e);
			success = false;
		}
		Log.d("SaGu","in loadOverlayData " + success);
		return success;
	}

	public void addSmilParMap(HashMap<String, SMILParObject> newSmilMap) {
		if(smilParMap == null){
			smilParMap = new HashMap<String, SMILParObject>();
		}
		// Entries with the same key as earlier ones replace them, so the later SMIL file wins.
		smilParMap.putAll(newSmilMap);
	}

	public void addSmilParList(Vector<SMILParObject> newSmilList) {
		if(smilParList == null){
			smilParList = new Vector<SMILParObject>();
		}
		smilParList.addAll(newSmilList);
	}

	/**
	 * Accepts either an ncc.html file, matched case-insensitively and read where it lies, or a
	 * .zip extracted under the external app data directory. The zip is extracted only when that
	 * folder is not already populated. Any other name, or a zip without ncc.html, gives
	 * WHAT_ERROR_ROOTFILE.
	 */
	public int parseDaisy202() throws ParserConfigurationException, SAXException, IOException, JSONException{
		int unzip = 0;
		String nccFile = null;
		boolean unzippedNow = false; // for DRM purposes
		File ncc = new File(fname);
		if (ncc.getName().matches("(?i:.*ncc.html)")){
			nccFile =  fname;
			unzipDir = ncc.getParentFile().getAbsolutePath();
		}else if(ncc.getName().endsWith(".zip")){
			// change unzipDir
			unzipDir = Utils.getExternalAppDataDir(context);
			Utils.createDir(unzipDir);
			// For example, "/sdcard/My Book.zip" becomes "/sdcard/MyBookzip", which is appended to
			// the data directory.
			String modName = fname.replaceAll("[^a-zA-Z0-9/]", "");
			unzipDir = unzipDir + modName + File.separator;
			if(!Utils.checkUnzippedFileArray(unzipDir)){
				Utils.createDir(unzipDir);
				unzip = Utils.unzip(context, drmProtected, fname, unzipDir, null, handler);
				if(unzip != 0)
					return unzip;
				unzippedNow = true;
			}
			// After extraction, the root file is searched for inside the extracted folder.
			nccFile = Daisy202Utils.getDaisyRootFile(unzipDir, "(?i:.*ncc.html)");
		}
		if(nccFile == null){
			Log.d("rootFiles = null");
			unzip = EpubReader.WHAT_ERROR_ROOTFILE;
		}else{
			processNCCFile(nccFile, unzippedNow);
			unzip = 0;
		}
		return unzip;
	}

	/**
	 * Both base directories are set to the NCC file's folder before parsing, since later lookups
	 * build paths from them. Exceptions are logged and swallowed, so the caller still returns 0.
	 */
	public void processNCCFile(String nccFileName, boolean unzippedNow){
		try{
			File nccFile = new File(nccFileName);
			opfBaseDir = nccFile.getParent() + File.separator; // trying to make this non null
			daisyMetaObject = new DaisyMetaObject();
			// initialize ncxBaseDir here itself
			ncxBaseDir = nccFile.getParent() + File.separator;
			ncx = nccFileName;
			// The parser receives this book and the metadata object, and afterwards its metadata,
			// key and table of contents are copied back.
			NCCParser nccParser = new NCCParser(nccFileName, this, context, daisyMetaObject);
			nccParser.parse();
			daisyMetaObject = nccParser.daisyMetaObject;
			decryptionKey = nccParser.decryptionKey;
			bookTitle = nccParser.daisyMetaObject.title;
			bookIdentifier = nccParser.daisyMetaObject.identifier;
			List<ToC> tocList = nccParser.tocList;
			// The table of contents is stored through Utils.storeNavPoints with the app context.
			Utils.storeNavPoints(tocList, context);
		}catch(Exception e){
			Log.w("SaGu", e);
		}
	}

	/**
	 * Same two input paths as parseDaisy202, but the root file is the .opf.
	 */
	public int parseDaisy3() throws ParserConfigurationException, SAXException, IOException, JSONException{
		int unzip = 0;
		String opfFile = null;
		boolean unzippedNow = false; // for DRM purposes
		File OPF = new File(fname);
		if (OPF.getName().matches("(?i:.*.opf)")){
			opfFile =  fname;
			unzipDir = OPF.getParentFile().getAbsolutePath();
		}else if(OPF.getName().endsWith(".zip")){
			// change unzipDir
			unzipDir = Utils.getExternalAppDataDir(context);
			Utils.createDir(unzipDir);
			String modName = fname.replaceAll("[^a-zA-Z0-9/]", "");
			unzipDir = unzipDir + modName + File.separator;
			if(!Utils.checkUnzippedFileArray(unzipDir)){
				Utils.createDir(unzipDir);
				unzip = Utils.unzip(context, drmProtected, fname, unzipDir, null, handler);
				if(unzip != 0)
					return unzip;
				unzippedNow = true;
			}
			opfFile = Daisy202Utils.getDaisyRootFile(unzipDir, "(?i:.*.opf)");
		}
		Log.d("SaGu","opfFile " + opfFile);
		if(opfFile == null){
			Log.d("rootFiles = null");
			unzip = EpubReader.WHAT_ERROR_ROOTFILE;
		}else{
			processDaisy3OPFFile(opfFile, unzippedNow);
			unzip = 0;
		}
		return unzip;
	}

	/**
	 * Parses the DAISY 3 package, then reads the NCX that the package names. Errors are only
	 * logged.
	 */
	public void processDaisy3OPFFile(String opfFileName, boolean unzippedNow){
		try{
			File opfFile = new File(opfFileName);
			opfBaseDir = opfFile.getParent() + File.separator; // trying to make this non null
			// initialize ncxBaseDir here itself
			ncxBaseDir = opfFile.getParent() + File.separator;
			DaisyOPFParser daisyOpfParser = new DaisyOPFParser(opfFileName, this, bookMetaData);
			daisyOpfParser.parse();
			bookTitle = bookMetaData.title;
			bookIdentifier = bookMetaData.identifier;
			// ncx is read only after the package has been parsed and is resolved relative to the
			// package folder.
			String ncxFile = opfBaseDir + ncx;
			File f = new File(ncxFile);
			// ncxBaseDir is recomputed from the NCX's own location, which can be a subfolder of
			// the package folder.
			ncxBaseDir = f.getParent() + File.separator;
			DaisyNCXParser ncxParser = new DaisyNCXParser(ncxFile, context);
			List<ToC> tocList = ncxParser.parse();
			Utils.storeNavPoints(tocList, context);
		}catch(Exception e){
			Log.w("SaGu", e);
		}
	}

	/**
	 * Extracts the EPUB into a folder named after fname unless that folder is already populated,
	 * then reads META-INF/container.xml. Only the first rootfile is processed, even when several
	 * are listed. Returns the unzip error, WHAT_ERROR_ROOTFILE, or 0.
	 */
	public int parseEpubs() throws ParserConfigurationException, SAXException, IOException, JSONException{
		int unzip = 0;
		//change unzipDir
		unzipDir = Utils.getExternalAppDataDir(context);
		Utils.createDir(unzipDir);
		Log.d("unzipDir :"+unzipDir);
		String modName = fname.replaceAll("[^a-zA-Z0-9/]", "");
		unzipDir = unzipDir + modName + File.separator;
		// The data directory's trailing '/' and the leading '/' of modName would otherwise give
		// "//".
		unzipDir=unzipDir.replaceAll("//","/");
		Log.d("unzipDirBook :"+unzipDir);
		boolean unzippedNow = false; // for DRM purposes
		// A nonzero unzip status is returned at once, before the container is read.
		if(!Utils.checkUnzippedFileArray(unzipDir)){
			Utils.createDir(unzipDir);
			unzip = Utils.unzip(context, drmProtected, fname, unzipDir, null, handler);
			if(unzip != 0)
				return unzip;
			else
				unzippedNow = true;
		}
		String container = unzipDir + "META-INF/container.xml" ;

		List<String> rootFiles = ContainerParser.getRootFiles(container);
		if(rootFiles == null || rootFiles.size() == 0){
			Log.d("rootFiles = null");
			unzip = EpubReader.WHAT_ERROR_ROOTFILE;
		}else if(rootFiles.size() == 1){
			// indexing starts from 0
			String opfFileName = unzipDir + rootFiles.get(0);
			processRootFile(opfFileName, unzippedNow);
		}else {

			String opfFileName = unzipDir + rootFiles.get(0);
			processRootFile(opfFileName, unzippedNow);
		}
		return unzip;
	}

	public void processRootFile(String opfFileName, boolean unzippedNow) throws IOException, JSONException{
		File opfFile = new File(opfFileName);
		opfBaseDir = opfFile.getParent() + File.separator; // trying to make this non null

		OPFParser opfParser = new OPFParser(opfFileName, this, bookMetaData);
		opfParser.parse();
		// create poster images for the mp4 videos of the book
		if(mp4Videos != null){
			// mp4Videos is non-null only after addMp4Video has run, so thumbnails are made only
			// when some videos were collected.
			createVideoThumbnails();
		}
		bookTitle = bookMetaData.title;
		bookIdentifier = bookMetaData.identifier;
		if(ncx != null) {
			// EPUB 3 navigation is an XHTML document: it is renamed to .html with any fragment
			// dropped, and then parsed.
			if(version == 3.0){
				String xhtmlFileName = opfBaseDir + ncx;
				String ncxFile = replaceSuffixWithHTML(xhtmlFileName, false);
				File xhtml = new File(xhtmlFileName);
				File html = new File(ncxFile);
				if(isInsideBookDir(xhtmlFileName) && isInsideBookDir(ncxFile)){
					xhtml.renameTo(html);
				}
				// The base directory comes from the navigation document's folder; renaming does
				// not change the folder.
				ncxBaseDir = xhtml.getParent() + File.separator;
				NCX3Parser ncx3Parser = new NCX3Parser(ncxFile);
				List<ToC> tocList = ncx3Parser.parse();
				Utils.storeNavPoints(tocList, context);
			}else{
				// EPUB 2 uses the NCX path from the package, relative to opfBaseDir.
				String ncxFile = opfBaseDir + ncx;
				File f =  new File(ncxFile);
				ncxBaseDir = f.getParent() + File.separator;
				NCXParser ncxParser = new NCXParser(ncxFile);
				List<ToC> tocList = ncxParser.parse();
				Log.d("ncx parsed, now store");
				Utils.storeNavPoints(tocList, context);
			}
		}
		Log.d("processRootFile:ncxBaseDir=" + ncxBaseDir );
	}

	/**
	 * For each video href ending in .mp4 in any case, writes a PNG frame next to it with the same
	 * base name; for example, "media/clip.MP4" gives "media/clip.png". Outputs outside the book
	 * folder are skipped. One failure ends the whole loop, since the catch is outside it.
	 */
	public void createVideoThumbnails(){
		Log.d("createVideoThumbnails:");
		try{
			if(mp4Videos != null){
				for (String pathVideo : mp4Videos) {
					int index = pathVideo.toLowerCase().lastIndexOf(".mp4");
					if(index != -1){
						String pathImage = pathVideo.substring(0, index) + ".png";
						if(pathVideo.startsWith("file://")){
							pathVideo = pathVideo.substring("file://".length());
						}
						if(pathImage.startsWith("file://")){
							pathImage = pathImage.substring("file://".length());
						}
						if(!isInsideBookDir(opfBaseDir + pathImage)){
							continue;
						}
						Log.d("creating image:" + pathImage);
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(opfBaseDir + pathVideo, MediaStore.Video.Thumbnails.MINI_KIND);
						FileOutputStream out = new FileOutputStream(opfBaseDir + pathImage);
						thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					}
				}
			}
		}catch(Exception e){
			Log.w(e);
		}
	}

	/**
	 * Returns the path with its extension changed to .html; "ch1.xhtml#p3" gives "ch1.html#p3"
	 * when retainHash is set and "ch1.html" otherwise. A "javascript:" link is first reduced to
	 * the text between its first two single quotes. A name with no dot comes back unchanged but
	 * without its fragment.
	 */
	public static String replaceSuffixWithHTML(String xhtmlFileName, boolean retainHash) {
		int index;
		if(xhtmlFileName.startsWith("javascript:")){
			int quoteStart = xhtmlFileName.indexOf("'");
			quoteStart = quoteStart + 1;
			int quoteEnd = xhtmlFileName.indexOf("'",quoteStart);
			if((quoteStart > -1) && (quoteEnd > -1)){
				xhtmlFileName = xhtmlFileName.substring(quoteStart, quoteEnd);
			}
			Log.d("xhtmlFileName = " + xhtmlFileName);
		}

		// Only the last '#' counts; indexHash becomes the string length when there is none, so the
		// suffix runs to the end.
		int indexHash = xhtmlFileName.lastIndexOf("#");
		String hash = null;
		if(indexHash == -1){
			indexHash = xhtmlFileName.length();
		}else{
			hash = xhtmlFileName.substring(indexHash);
			xhtmlFileName = xhtmlFileName.substring(0, indexHash);
		}

		index = xhtmlFileName.lastIndexOf(".");
		if(index >= 0){
			String suffix = xhtmlFileName.substring(index, indexHash);
			// replace() changes every occurrence of the suffix text, not only the final one.
			xhtmlFileName = xhtmlFileName.replace(suffix, ".html");
			if(retainHash && hash != null){
				xhtmlFileName += hash;
			}
		}
		return xhtmlFileName;
	}

	/**
	 * Makes the given document current, reloads its overlay data or clears the loaded flag, and
	 * then asks the UI to open it without a progress dialog.
	 */
	public void openFile(String file, String hash){
		currentDisplayedFile = file;
		currentDisplayedHash = hash;
		setCurrentHtmlFile(file);
		Log.d("SaGu","openFile:usingOverlay=" + usingOverlay);
		if(usingOverlay){
			loadedOverlay = loadOverlayData();
			Log.d("SaGu", "openFile: loadedOverlay="+loadedOverlay);
		}else{
			loadedOverlay = false;
		}	
		handler.sendEmptyMessage(EpubReader.WHAT_OPEN_FILE_WITHOUT_DIALOG);
	}

	/**
	 * Rebuilds the id lookup table from Ideal_Tag_file in the package folder, whose lines are
	 * "id=newFile=oldFile=bookName". With the line "p5=ch2.xhtml=ch1.xhtml=book" and target
	 * "ch1.xhtml#p5", the result is "ch2.html#p5". A missing file leaves the target unchanged.
	 */
	public String populateDBandReExecuteQuery(String target,String epubFilePath) {
		File idTagFile = new File(opfBaseDir+"/Ideal_Tag_file");
		String newTarget = target;
		SQLiteDatabase database = null;
		try{
			FileInputStream fin = new FileInputStream(idTagFile);
			DataInputStream in = new DataInputStream(fin);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			database = dbHelper.getWritableDatabase();
			String[] words;
			ContentValues values;
			while ((line = br.readLine()) != null){
				// A line with fewer than four '=' fields throws, ending the read while keeping the
				// rows already inserted.
				words = line.split("=");
				values = new ContentValues();
				values.put("id_tag", words[0]);
				values.put("id_new_mapfile", words[1]);
				values.put("id_old_mapfile", words[2]);
				values.put("epub_name", words[3]);			
				database.insert(IDTagDBStorage.IDTAG_TABLE_NAME, null, values);
				String tempTarget = words[2]+"#"+words[0];
				// The target is trimmed before the comparison, but the stored fields are not.
				if(tempTarget.equals(target.trim())){
					newTarget = words[1]+"#"+words[0];
					newTarget = newTarget.replaceFirst(".xhtml", ".html");	 
				}
			}
			br.close();
			in.close();
			fin.close();
		}catch(Exception e1){
			Log.d("populateDBandReExecuteQuery: Cannot find ID Tag file for repopulating DB");
		}
		try{
			database.close();
		}catch(Exception ee){
		}
		return newTarget;
	}


	/**
	 * Maps a link target to its new file through id_lookup_table, querying by the fragment id and
	 * the book name and reading column 2. When the query or the row fails and Ideal_Tag_file is
	 * non-empty, the table is rebuilt from that file, which also computes the answer.
	 */
	public String getNewTarget(String target,String epubFilePath){
		String newTarget= target;
		Cursor cursor= null;
		SQLiteDatabase database = null;
		try{
			// The first ".html" match is turned back into ".xhtml", matching the form used when
			// the table was filled.
			target = target.replaceFirst(".html", ".xhtml");
			// Without a '#', indexOf gives -1, so the whole target becomes the id.
			String id = target.substring (target.indexOf("#") + 1);
			database = dbHelper.getReadableDatabase();
			String rawQuery =  "SELECT * FROM id_lookup_table WHERE id_tag = ? AND epub_name = ?;";
			cursor= database.rawQuery(rawQuery, new String[]{id, epubFilePath});
			cursor.moveToFirst();
			Log.d("cursor.getCount()="+cursor.getCount());
			// An empty cursor makes getString throw, which sends control to the rebuild path.
			newTarget = cursor.getString(2)+"#"+id;
			newTarget = newTarget.replaceFirst(".xhtml", ".html");
		}catch (Exception e) {
			File idTagFile = new File(opfBaseDir+"/Ideal_Tag_file");
			if(idTagFile.length() != 0){
				newTarget = populateDBandReExecuteQuery(target,epubFilePath);
			}
			Log.w(e);
		}finally{
			try{
				cursor.close();
			}catch(Exception ee){}
			try{
				database.close();
			}catch(Exception ee){}
		}
		return newTarget;
	}

	/**
	 * Stores the manifest href; the PNG thumbnails later go next to it.
	 */
	public void addMp4Video(ManifestItem item){
		if(mp4Videos == null){
			mp4Videos = new Vector<String>();
		}
		mp4Videos.add(item.href);
	}

	public void addManifestItem(String id, ManifestItem item){
		if(manifestItemMap == null)
			manifestItemMap = new HashMap<String, ManifestItem>();
		// An id seen again replaces the earlier item.
		manifestItemMap.put(id, item);
	}

	/**
	 * Adds a spine entry, following the fallback chain until an XHTML item is found. With A
	 * (image, fallback B) and B (XHTML), B is added. An unknown idRef is ignored. With the cycle
	 * A→B→A and neither XHTML, the walk stops when A repeats and nothing is added.
	 */
	public void addReadingOrderElement(String idRef){
		ManifestItem item = manifestItemMap.get(idRef);
		Vector<String> finishedIds = new Vector<String>();
		if(item != null){
			// finishedIds records the ids already visited, which ends the walk on a cycle.
			while(!item.xhtmlMediaType && (item.fallback != null) && !finishedIds.contains(idRef)){
				// need to account for fallback chain
				finishedIds.add(idRef);
				idRef = item.fallback;
				item = manifestItemMap.get(idRef);
			}
			if(item.xhtmlMediaType){
				if(readingOrder == null){
					readingOrder = new Vector<ManifestItem>();
				}
				readingOrder.add(item);
			}
		}    	
	}


}

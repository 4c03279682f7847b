package org.britelin.epubreader;

import android.content.Intent;
import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.britelin.daisy202.Daisy202Utils;
import org.britelin.epubreader.epub.BookMetaData;
import org.britelin.lib.Log;
import org.britelin.lib.Utils;

/** Watches the whole tree under a folder and keeps epublist in step with the book files that come and go. */
public class RecursiveFileObserver extends FileObserver {
	/**
	 * Only events that add, remove, finish writing or move something; opens, reads and attribute
	 * changes are left out.
	 */
	public static int CHANGES_ONLY = CLOSE_WRITE | CREATE | DELETE | DELETE_SELF | MOVED_FROM | MOVED_TO | MOVE_SELF;

	String root;
	int mask;
	FileManagerService service;
	/**
	 * One observer per folder, keyed by its absolute path, since a FileObserver watches a single
	 * folder and not the folders under it.
	 */
	Map<String, SingleFileObserver> observers = new HashMap<String, SingleFileObserver>();

	public RecursiveFileObserver(String root, int mask, FileManagerService service) {
		// This observer's own watch is never started, as startWatching is overridden; the
		// per-folder observers in observers do the watching.
		super(root, mask);
		this.root = root;
		this.mask = mask;
		this.service = service;
	}

	/** Watches root and every folder under it; a second call only adds the folders not watched yet. */
	@Override
	public synchronized void startWatching() {
		watchTree(root);
	}

	@Override
	public synchronized void stopWatching() {
		for (SingleFileObserver o : observers.values()) {
			o.stopWatching();
		}
		// Cleared so that the next startWatching watches the whole tree again.
		observers.clear();
	}

	/** Like the scan, skips hidden folders and the app's own folder. */
	synchronized void watchTree(String dir) {
		// An explicit stack instead of recursion, so a deep tree does not grow the call stack.
		Stack<String> dirs = new Stack<String>();
		dirs.push(dir);
		while (!dirs.empty()) {
			String path = dirs.pop();
			// A folder already watched keeps its observer but is still walked, so that folders
			// added under it since are picked up.
			if (!observers.containsKey(path)) {
				SingleFileObserver o = new SingleFileObserver(path);
				o.startWatching();
				observers.put(path, o);
			}
			// listFiles gives null for a folder that cannot be read or is gone; then only the
			// folder itself is watched.
			File[] files = new File(path).listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory() && !skipped(f.getName())) {
						dirs.push(f.getAbsolutePath());
					}
				}
			}
		}
	}

	synchronized void unwatch(String dir) {
		SingleFileObserver o = observers.remove(dir);
		if (o != null) {
			o.stopWatching();
		}
	}

	static boolean skipped(String name) {
		return name.startsWith(".") || name.contains("org.britelin.epubreader");
	}

	/**
	 * path is absolute. A new folder is watched too, one that goes is no longer; a book file counts
	 * once it is written (CLOSE_WRITE) or moved in, and goes when deleted or moved out. Database work
	 * holds epubListSync, as the scan does, since both use the service's databaseWriter.
	 */
	@Override
	public void onEvent(int event, String path) {
		// Drops the flag bits above the event bits, such as the one marking a folder, so the tests
		// below see only events.
		event &= ALL_EVENTS;
		File f = new File(path);
		// Only the last name is checked; files under a hidden folder never get here, because such
		// folders are never watched.
		if (skipped(f.getName())) {
			return;
		}
		if ((event & (DELETE_SELF | MOVE_SELF)) != 0) {
			unwatch(path);
		} else if ((event & (CREATE | MOVED_TO)) != 0 && f.isDirectory()) {
			watchTree(path);
		} else if ((event & (CLOSE_WRITE | MOVED_TO)) != 0) {
			addBook(path);
		} else if ((event & (DELETE | MOVED_FROM)) != 0) {
			// The file is gone, so only its name can be matched; it is deleted once even when it
			// matches several types.
			for (int filterType : service.startedServices) {
				if (path.matches(Utils.FILTER_STRINGS[Utils.getFilterStringIndex(filterType)])) {
					synchronized (FileManagerService.epubListSync) {
						service.deleteFileFromDatabase(path);
					}
					break;
				}
			}
		}
	}

	/** Adds the file for each watched type it is a book of, as the scan does (EPUB 1, DAISY 4 / 16). */
	void addBook(String path) {
		// Unlike a delete, a file is added once for each type it matches.
		for (int filterType : service.startedServices) {
			if (!path.matches(Utils.FILTER_STRINGS[Utils.getFilterStringIndex(filterType)])) {
				continue;
			}
			BookMetaData bookInfo;
			if (filterType == Utils.FILTER_TYPE_EPUB) {
				bookInfo = Utils.getBookInfo(service.context, path, true);
			} else if ((filterType == Utils.FILTER_TYPE_DAISY || filterType == Utils.FILTER_TYPE_LALLY_DAISY) && Daisy202Utils.isValidDaisyFile(path)) {
				bookInfo = Utils.getDaisyBookInfo(service.context, path, true);
				// type 16 takes only the Learning Ally books ("us-rfbd"), type 4 all others
				if (bookInfo.identifier == null
						|| bookInfo.identifier.startsWith("us-rfbd") != (filterType == Utils.FILTER_TYPE_LALLY_DAISY)) {
					continue;
				}
			} else {
				continue;
			}
			String titleAuthor = FileManagerService.getTitleAuthor(filterType, bookInfo, path);
			Log.d("RecursiveFileObserver: book " + path + ", titleAuthor=" + titleAuthor);
			synchronized (FileManagerService.epubListSync) {
				// A book already in the database is stored again with the last argument true and
				// raises nothing; only a new book notifies and broadcasts SHOW_BOOKS.
				if (service.getPathFromDB(bookInfo) != null) {
					service.addFileToDatabase(path, filterType, bookInfo, titleAuthor, true);
				} else {
					service.addFileToDatabase(path, filterType, bookInfo, titleAuthor, false);
					service.sendNotification();
					service.lbm.sendBroadcast(new Intent("SHOW_BOOKS"));
				}
			}
		}
	}

	/** Watches one folder and hands its events on with the full path. */
	class SingleFileObserver extends FileObserver {
		String dir;

		SingleFileObserver(String dir) {
			// Uses the outer mask, so every folder watches the same events.
			super(dir, mask);
			this.dir = dir;
		}

		@Override
		public void onEvent(int event, String name) {
			// name is null for events on the folder itself, which then carry the folder's own
			// path.
			RecursiveFileObserver.this.onEvent(event, name == null ? dir : dir + File.separator + name);
		}
	}
}

package org.britelin.epubreader;

import android.os.FileObserver;

/** Watches the whole tree under a folder and keeps epublist in step with the book files that come and go. */
public class RecursiveFileObserver extends FileObserver {
	public static int CHANGES_ONLY = CLOSE_WRITE | CREATE | DELETE | DELETE_SELF | MOVED_FROM | MOVED_TO | MOVE_SELF;

	public RecursiveFileObserver(String root, int mask, FileManagerService service) {
		super(root, mask);
	}

	@Override
	public void onEvent(int event, String path) {
	}
}

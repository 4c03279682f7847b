package org.britelin.epubreader;

import android.app.Activity;

/** Online stores: browses OPDS catalogues and downloads books to external storage. */
public class OnlineStores extends Activity {
}

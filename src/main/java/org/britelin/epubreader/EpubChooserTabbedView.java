package org.britelin.epubreader;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/** Local books: tabs of EpubChooserGridView by name, recently read and recently added. */
public class EpubChooserTabbedView extends TabActivity {
	public static void refreshBooksList(Context context, LocalBroadcastManager lbm, int filterType) {
	}

	public static void showHiddenBooks(Context context, Activity activity, LocalBroadcastManager lbm) {
	}
}

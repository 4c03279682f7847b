/*
 * Shows the book information layout with no title bar, and finishes itself when a dialog it is
 * registered with as cancel listener is cancelled.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

/**
 * This is a simple class to show the book information screen
 */
public class BookinformationActivity extends Activity implements  DialogInterface.OnCancelListener {
	
	public Context context;
	ListView listView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Has to come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_info_screen);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

}

/*
 * MediaController that posts WHAT_VISIBLE or WHAT_GONE to the Handler given at construction
 * whenever it shows or hides. Each message is sent before the base class changes visibility.
 */
package org.britelin.epubreader;

import android.content.Context;
import android.os.Handler;
import android.widget.MediaController;

import org.britelin.lib.Log;

public class MyMediaController extends MediaController {
	
	public static final int WHAT_VISIBLE = 0;
	public static final int WHAT_GONE = 1;
	
	/**
	 * Must be non-null, since hide and show call it unconditionally.
	 */
	Handler handler = null;
	
	public MyMediaController(Context context, boolean useFastForward, Handler h) {
		super(context, useFastForward);
		handler = h;
		Log.d("MyMediaController");
	}

	@Override
	public void hide() {
		handler.sendEmptyMessage(WHAT_GONE);
		Log.d("Gone");
		super.hide();
	}

	@Override
	public void show() {
		handler.sendEmptyMessage(WHAT_VISIBLE);
		Log.d("Visible");
		super.show();
	}

}

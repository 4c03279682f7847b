/*
 * Shows one image full screen in a WebView with built-in zoom controls, choosing the source from
 * the launching intent's extras. An HREF extra is loaded directly as a local file path. Otherwise
 * an SRC extra, with an optional ALT, is wrapped in a generated HTML page that centres the image
 * vertically within the display height. With no intent or no extras the WebView stays empty.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;

public class ImageViewer extends Activity {
	public static final String HREF = "href";
	public static final String SRC = "src";
	public static final String ALT = "alt";
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imageviewer);
		mWebView = (WebView) findViewById(R.id.imageviewer_webview);
		if (Utils.talkbackServiceRunning) // workaround: the talkback buttons are not accessible when an image is zoomed
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		WebSettings mWebSettings = mWebView.getSettings();
		// Zoom controls let the user magnify the image, which is why TalkBack users get the
		// fullscreen flag above.
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// progress is ignored
			}
		});
		Intent intent = getIntent();
		// Returning here leaves the layout shown with an empty WebView, not an error.
		if (null == intent)
			return;
		Bundle bundle = intent.getExtras();
		if (null == bundle)
			return;

		// HREF takes precedence, so when both keys are present SRC and ALT are ignored.
		if (bundle.containsKey(HREF)) {
			String href = bundle.getString(HREF);
			mWebView.loadUrl("file://" + href);
		} else if (bundle.containsKey(SRC)) {
			String src = bundle.getString(SRC);
			String data;
			Display display = getWindowManager().getDefaultDisplay();
			// The height goes into the CSS so the table div spans the screen and middle alignment
			// centres the image; a 1280 pixel tall display gives height:1280px.
			int windowHeight = display.getHeight();
			// TODO - should consider taking off height of action bar
			data = "<html><head><style type=\"text/css\">div{top:0;left:0;width:100%;height:" + windowHeight + "px;position:absolute;display:table} p{display:table-cell;vertical-align:middle} img{display:block;margin:1em auto;}</style></head><body><div><p><img src=\"" + escapeAttribute(src) + "\"";
			if (bundle.containsKey(ALT))
				data += " alt=\"" + escapeAttribute(bundle.getString(ALT)) + "\"";
			data += "></p></div></body></html>";
			Log.d("text=" + data);
			// The base URL is the external app data directory, so a relative src resolves to a
			// file under it; the null MIME type falls back to text/html.
			mWebView.loadDataWithBaseURL("file://" + Utils.getExternalAppDataDir(this.getApplicationContext()), data, null, "UTF-8", null);
		}

	}

	/** escapes a value for use inside a quoted HTML attribute; null stays null */
	private static String escapeAttribute(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
}

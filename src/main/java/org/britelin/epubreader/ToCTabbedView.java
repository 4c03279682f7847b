/*
 * Builds one tab per navigation list that Utils.fetchTocLists reports, each hosting a ToCView that
 * receives that list's full JSON entry. A tab's label is the entry's own title, or otherwise a
 * localized name chosen by its epubType. Tab labels are custom views from createTabView. An
 * exception while reading the entries stops adding tabs and is logged.
 */
package org.britelin.epubreader;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ToCTabbedView extends TabActivity {

    /**
     * Application context, used for the Utils fetches and for inflating the tab labels.
     */
    Context context = null;
    /**
     * Reused across loop iterations; every branch below sets it again for each entry.
     */
    private String title = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	context = getApplicationContext();
	
	// Requesting a window feature has to happen before setContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	setContentView(R.layout.tabbed_view);

	JSONArray tocLists = Utils.fetchTocLists(context);
	JSONObject jso = null;

	TabHost tabHost = getTabHost();


	try {
	    // The list entries are used only for their "index"; fetchToc then loads the full entry,
	    // which replaces jso.
	    for(int i=0; i<tocLists.length(); i++){
		jso = tocLists.getJSONObject(i);
		jso = Utils.fetchToc(jso.getInt("index"), context);

		// Create an Intent to launch an Activity for the tab (to be reused)
		Intent intent = new Intent().setClass(this, ToCView.class);
		// The entry is passed as a JSON string because Intent extras cannot carry a JSONObject.
		intent.putExtra("tocEntry", jso.toString());
		
		String tocType = "toc";
		if(jso.has("epubType")){
		    tocType = jso.getString("epubType");
		}

		// An explicit title wins over the type. Page-list and landmarks have their own labels, and
		// every other type, including the default "toc", uses the TOC label.
		if(jso.has("title")) {
		    title = jso.getString("title");
		}
		else if(tocType.equals("page-list")) {
		    title = getString(R.string.nav_title_pageList);
		}
		else if(tocType.equals("landmarks")) {
		   title=getString(R.string.nav_title_landmarks);
		}
		else {
		    
			title=getString(R.string.nav_title_toc);
		}

		// Initialize a TabSpec for each tab and add it to the TabHost
		TabSpec spec = tabHost.newTabSpec(title).setIndicator(createTabView(context,title))
			.setContent(intent);
		tabHost.addTab(spec);
	    }
	} catch (Exception e) {
	    Log.w("TOC Tabbed View", e);
	}
        
    }
    /**
     * Inflates the toc_tab_bg layout and puts the label text in it. The text size is set only
     * while TalkBack is running and otherwise stays as the layout sets it.
     */
    public View createTabView(Context context, String detailsString) {
        View view = LayoutInflater.from(context).inflate(R.layout.toc_tab_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(detailsString);
        if (Utils.talkbackServiceRunning)
            tv.setTextSize(Utils.getAppFontSizeAccordingToScreenSize(context));
        
        return view;
      }

       @Override
       public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Logs every key event and then leaves it to the default TabActivity handling.
	Log.d("tocTabbedViwe.onKeyDown: event=" + event);
        return super.onKeyDown(keyCode, event);
        
       } 
}

/*
 * Shows an EPUB table of contents as a list the user can drill into, and returns the chosen target
 * to the caller. onCreate parses the JSON passed in the "tocEntry" extra and hands its "navPoints"
 * array to fill, which rebuilds the adapter for one level. onFileClick does one of three things:
 * descends into a navpoint's "children", climbs back by popping three parallel stacks, or puts a
 * row's href in the result intent and finishes. The key listener moves the shared currentSelect
 * index with D-pad wrap-around and sends right, left and back keys through onFileClick too.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.GridViewArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;
import org.json.JSONArray;
import org.json.JSONObject;

public class ToCView extends Activity {
	/**
	 * Result extra keys: onFileClick puts the chosen row's href under TARGET and its title under
	 * TARGET_TITLE.
	 */
	public static final String TARGET=  "target";
	public static final String TARGET_TITLE= "target_title";
	private ListView listView;
	String accessibilityText= null;
	Context context= null;
	private JSONArray navPoints= null; // the children of the root navpoint
	private JSONObject selectedNavPoint= null; // the selected navpoint (root point), null if no root point
	/**
	 * npStack, selectedNPStack and positionStack are pushed together on each descent and popped
	 * together on each climb, so their top entries always describe the same parent level.
	 */
	private Stack<JSONArray> npStack = new Stack<JSONArray>();
	private Stack<JSONObject> selectedNPStack= new Stack<JSONObject>(); // stack containing selected navpoints (null == no root)
	/**
	 * Row that was clicked to descend; it is selected again after climbing back up.
	 */
	private Stack<Integer> positionStack= new Stack<Integer>();
    public SpeechManager speechManager= null;
	String filePath= null;
	/**
	 * Replaced by every fill call, so the listeners always work on the level that was built last.
	 */
	private FileArrayAdapter adapter=null;
	/**
	 * Static, so it is shared by every instance of this activity; each level filled sets it back
	 * to its first row.
	 */
	private static int currentSelect=-1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);				
				
            context= getApplicationContext();
			requestWindowFeature(Window.FEATURE_NO_TITLE);	
			setContentView(R.layout.toc_listlayout);
			// speechManager is created only while the talkback flag is set, and every later use
			// checks it for null.
			if(Utils.talkbackServiceRunning){
				speechManager= new SpeechManager(context, null);
				Utils.showHelpForActivity(context, speechManager, R.string.toc_msg_lt_4_0, R.string.toc_msg_4_0, R.string.toc_msg_4_1, this.getClass().getName(), true);
			}
			listView=  (ListView) findViewById(R.id.listView); 
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// position counts adapter rows, including the two extra rows fill adds on
					// sublevels; onFileClick uses o.index, not position, to find the navpoint.
					Option  o= adapter.getItem(position);
					onFileClick(position, o);					
				}
			});
			// A view holds a single touch listener, so the ZoomText listener set after fill
			// replaces this one.
			listView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {					
					Log.d("ListView.touche listener");
					return false;
				}				
			});
			listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.d("ListView.focuse changed");
				}
				
			});
			listView.setOnKeyListener(new View.OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(null!= speechManager)
							speechManager.stopSpeaking();
					boolean ret= false;
					ListView l= (ListView) v;
					
					// With a row selected, up and down wrap around: with 5 rows, down from row 4
					// goes to row 0 and up from row 0 goes to row 4.
					if(l.getSelectedView()!= null){
						if ((event.getAction() == KeyEvent.ACTION_DOWN)&&( keyCode== KeyEvent.KEYCODE_DPAD_DOWN)){
							if (currentSelect!= adapter.items.size()-1){
								currentSelect+= 1;
								l.setSelection(currentSelect);
								ret= true;
							}else if(currentSelect==adapter.items.size()-1){
								currentSelect= 0;
								l.setSelection(currentSelect);
								ret= true;
							}

						}
						if ((event.getAction() == KeyEvent.ACTION_DOWN)&&( keyCode== KeyEvent.KEYCODE_DPAD_UP)){
							if (currentSelect!= 0 ){
								currentSelect-= 1;
								l.setSelection(currentSelect);
								ret= true;
							}else if(currentSelect==0){
								currentSelect= adapter.items.size()-1;
								l.setSelection(currentSelect);
								ret= true;
							}
						}
						// Right opens the current row as a click would, using the first row if
						// nothing was chosen; ret stays false, so the key is not consumed.
						if((event.getAction() == KeyEvent.ACTION_DOWN)&&( keyCode== KeyEvent.KEYCODE_DPAD_RIGHT)){
							if (currentSelect== -1){
								currentSelect= 0;}
							l.setSelection(currentSelect);
							Option o = adapter.getItem(currentSelect);
							onFileClick(currentSelect, o);
						}
						// go up one level when the first entry has no target
						if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode== KeyEvent.KEYCODE_DPAD_LEFT)){ 
							// On sublevels row 0 is the Previous Level row, built with a null
							// path, so left climbs one level; at the top level row 0 is a navpoint
							// and is passed on only when its path is null.
							Option o = adapter.getItem(0);
							if(o.path==null){
								onFileClick(currentSelect,o);
							}

						}
					}else{
						// When no row is selected yet, down starts at the first row and up at the
						// last.
						if ((event.getAction() == KeyEvent.ACTION_DOWN)&&( keyCode== KeyEvent.KEYCODE_DPAD_DOWN)){							
							currentSelect=0;
							l.setSelection(currentSelect);
							ret= true;	
						}
						if ((event.getAction() == KeyEvent.ACTION_DOWN)&&( keyCode== KeyEvent.KEYCODE_DPAD_UP)){
							currentSelect=adapter.items.size()-1;
							l.setSelection(currentSelect);
							ret= true;	
						}
					}
					

					if((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode== KeyEvent.KEYCODE_BACK)){
						Log.d("Keycode_back");
						Option o = adapter.getItem(0);
						// PREVIOUS_LEVEL marks the "Previous Level" row. At the top level, back falls
						// through with ret=false and the ListView does not consume it.
						if (o.id==GridViewArrayAdapter.PREVIOUS_LEVEL){
						onFileClick(currentSelect,o);
						ret= true;	}
					}
					// Returning true consumes the key, so the ListView does not also move its own
					// selection.
					return ret;
				}
			});

			// get the toc and fill
			Intent intent = getIntent();
			try{
				// The extra holds a JSON object whose "navPoints" array is the top level; any
				// parse failure is swallowed and the list is never filled.
				JSONObject root= new JSONObject(intent.getStringExtra("tocEntry"));
				navPoints= root.getJSONArray("navPoints");
				fill(navPoints);
			} catch(Exception ex){}
			// end of getting the toc
			ZoomText zt= new ZoomText(listView, null, adapter, context);
			listView.setOnTouchListener(zt);
			
			accessibilityText = "Showing table of Contents";
			sendAccessibilityEvent (AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);

		}catch(Exception ex){Log.w(ex);}


	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		Log.d("ToCView.onKeyDown");
		return super.onKeyDown(keyCode, event);
	}
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {		 
		 Log.d("TOCVIew.onTOuchEvent: eve=" + event);		 
		 return super.onTouchEvent(event);		
	 }
	@Override
	protected void onResume(){
		// Speech starts on resume and shuts down on pause, so it runs only while the activity is
		// in the foreground.
		if(null!= speechManager){
			speechManager.init();
		}
		super.onResume();
	}

	@Override
	protected void onPause(){
		if(null!= speechManager)
			speechManager.shutdown();
		super.onPause();
	}
	public void sendAccessibilityEvent (int eventType) {
	}
	/**
	 * Builds the rows for one level. On a sublevel (selectedNavPoint non-null), a Previous Level
	 * row and a row for the parent navpoint come first, and the child rows get the tabbed flag.
	 * Each navpoint row stores its array position in o.index so onFileClick can find it again.
	 */
	private boolean fill(JSONArray npList){
		List<Option> files = new ArrayList<Option>();
		String name=null;
		String path= null;
		boolean tabbed= false;
		try{

			if(null!= selectedNavPoint){
				Option o= new Option("Previous Level", null, "Go up one level", GridViewArrayAdapter.PREVIOUS_LEVEL, false);
				files.add(o);
				if(selectedNavPoint.has("title"))
					name=  selectedNavPoint.getString("title");
				if (selectedNavPoint.has("href"))
					path=  selectedNavPoint.getString("href");

				// The parent row gets an empty third argument, so clicking it opens its href
				// instead of descending again.
				o= new Option(name, path, "", -1, false);
				files.add(o);
				tabbed= true;
			}


			for(int i=0; i< npList.length(); i++){
				JSONObject np= npList.getJSONObject(i);

				String extraInfo= "";
				// Only navpoints with a "children" key get a non-empty third Option argument.
				if(np.has("children")){  // this will indicate if the navpoint has children
					extraInfo= getString(R.string.click_to_expand_group);
				}
				
				if(np.has("title"))
					name=  np.getString("title");
				if (np.has("href"))
					path=  np.getString("href");
				Option  o= new Option(name, path, extraInfo, -1, tabbed);
				o.index= i;
				files.add(o);
			}
		}catch(Exception ex){
			// Rows built before the JSON error are still shown, and the dialog's OK button (chain
			// 1) closes the activity.
			Log.w(ex);
			showStatus(R.string.title_error_msg,R.string.msg_error_reading_toc, 1);
		}		
		
		
		adapter= new FileArrayAdapter(this, R.layout.fileview, files, true, Color.BLACK, Color.GRAY ); 		

		listView.setAdapter(adapter);
		// Each new level starts key navigation at the first row; climbing back then overrides this
		// with the saved position.
		currentSelect= 0;

		return true;
	}
	/**
	 * Checks the row in this order: Previous Level pops the saved level; a non-empty data string
	 * descends into that navpoint's children; otherwise a non-null path ends the activity with a
	 * result. A row that matches none of these does nothing.
	 */
	private void onFileClick(int position, Option o) {
		String path= o.path;
		String data= o.data;
		if(o.id==GridViewArrayAdapter.PREVIOUS_LEVEL){ // previous level
			navPoints= npStack.pop();
			int p= positionStack.pop();
			selectedNavPoint= selectedNPStack.pop();
			fill(navPoints);
			// Restores the row used to descend: descending from row 3 and coming back selects row
			// 3 again.
			listView.setSelection(currentSelect= p);
			return;
		}else if(data.length() > 0){ // section is expandable
			// The current level is saved before navPoints is replaced, so the matching pop
			// restores it exactly.
			positionStack.push(position);
			selectedNPStack.push(selectedNavPoint);
			npStack.push(navPoints);
			try{
				// o.index is the position in the current JSON array; on a sublevel the list row is
				// two higher because of the two extra rows.
				selectedNavPoint= navPoints.getJSONObject(o.index);
				navPoints= selectedNavPoint.getJSONArray("children");
			}catch(Exception ex){}
			fill(navPoints);		
			return;
		} else if (path != null){ // actual target in toc
			Intent returnIntent = new Intent();
			returnIntent.putExtra(TARGET,path);
			returnIntent.putExtra(TARGET_TITLE, o.name);
			Log.d("target="+ path);
			// When this activity runs inside a parent activity, the result is set on the parent
			// instead.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, returnIntent);
			} else {
				getParent().setResult(Activity.RESULT_OK, returnIntent);
			}			

			finish();	
		}
	}
	/**
	 * Shows a titled alert. Under talkback the message goes into a TextView in a custom layout,
	 * otherwise it is the plain message. chain picks what OK does: 0 only dismisses, 1 finishes
	 * this activity, and any other value adds no button.
	 */
	public void showStatus(int titleID, int msgID, int chain) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(titleID));
		String msg = getString(msgID);
		if (Utils.talkbackServiceRunning) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.status_alert_screen,
					null);
			TextView tv = (TextView) layout
					.findViewById(R.id.status_alert_textView1);
			tv.setText(msg);
			builder.setView(layout);
		} else {
			builder.setMessage(msg);
		}

		if (chain == 0) {
			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
		} else if (chain == 1) {
			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					ToCView.this.finish();
				}
			});
		}
		final AlertDialog alert = builder.create();
		alert.show();
	}
	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {}
}

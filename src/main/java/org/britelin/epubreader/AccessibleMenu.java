/*
 * Lists the reader's menu entries from a fixed string-array resource and returns the chosen
 * entry's text as the menuItemValue result. onCreate lays out the list and installs click and
 * D-pad handlers. It then calls fill to build the adapter and attaches a touch handler that needs
 * that adapter. Clicks and D-pad right both lead to onFileClick, which sets the result and
 * finishes. showStatus raises a plain alert dialog over the menu.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityEventSource;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.britelin.lib.ZoomText;

public class AccessibleMenu extends Activity implements AccessibilityEventSource {
	AccessibilityManager accessibilityManager = null;
	String accessibilityText = null;
	Context context = null;
	
	String startDir = null;
	protected FileArrayAdapter adapter;
	protected ListView listView ;
	protected String[] menuItems = null;

	TextView tvCurrent;
	/**
	 * Static, so the position is kept between launches of the menu in the same process; it starts
	 * at -1, meaning nothing is chosen.
	 */
	public static int currentSelect = -1;
	
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);	
			context = getApplicationContext();
			
	        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
	        
	        setContentView(R.layout.listlayout);
	        tvCurrent = (TextView) findViewById(R.id.filechooser_textview_current);
	        tvCurrent.setText("");       
	        listView = (ListView) findViewById(R.id.listView);
	        
	        // Reads the Option through the adapter, so fill must have run before the first click.
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	Option o = adapter.getItem(position);
	                onFileClick(o);
	            }
	        });
	        
	        listView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    ListView lv = (ListView)v;
                    boolean action = false;
                    // When the list has a selected row, up and down step currentSelect with
                    // wraparound; when no row is selected, down jumps to the first row and up to
                    // the last.
                    if(lv.getSelectedView() != null) {
                        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            // With 4 items, down from 3 wraps to 0, and from any other index it
                            // adds one, so -1 becomes 0.
                            if (currentSelect != adapter.items.size()-1) {                          	
                            	currentSelect++;
                            	lv.setSelection(currentSelect);                      
                            } else if (currentSelect == adapter.items.size()-1) {
                            	currentSelect = 0;
                            	lv.setSelection(currentSelect); 
                            }
                            action = true;
                        }
                        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            // Up from 0 wraps to the last index, which is 3 for 4 items; from any
                            // other index it subtracts one.
                            if (currentSelect != 0) {                          	
                            	currentSelect--;
                            	lv.setSelection(currentSelect); 
                            } else if (currentSelect == 0) {
                            	currentSelect = adapter.items.size()-1;
                            	lv.setSelection(currentSelect);      
                            }
                            action = true;
                        }
                        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        	// Right with nothing chosen picks row 0; the key is not marked
                        	// consumed, and currentSelect resets to 0 afterwards.
                        	if (currentSelect == -1) currentSelect = 0;
                            lv.setSelection(currentSelect); 
                            Option o = adapter.getItem(currentSelect);
            	            onFileClick(o);
            	            currentSelect = 0;
                        }
                        // Left closes the menu without setting a result, so the caller gets no
                        // menuItemValue.
                        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            finish();
                        }
                    } else {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            currentSelect = 0;
                            lv.setSelection(currentSelect);
                            action = true;
                        }
                        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        	currentSelect = adapter.items.size()-1;
                            lv.setSelection(currentSelect);
                            action = true;
                        }
                    }
                    return action;
                }
	        });
	        
	        Intent intent = getIntent();
	        // The start directory falls back from the startDir extra, to the last EPUB directory,
	        // to the external app data directory.
	        if (intent != null && intent.hasExtra("startDir")) {
	        	startDir = intent.getStringExtra("startDir");
	        } else {
	        	startDir = Utils.getLastEpubDir(context);	        
		        if (startDir == null) {
		        	startDir = Utils.getExternalAppDataDir(context);
		        }
	        }
			// fill must run before ZoomText is built, because ZoomText takes the adapter that fill
			// creates.
			fill();
			ZoomText zt = new ZoomText(listView, tvCurrent, adapter, context);
			listView.setOnTouchListener(zt);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the list from the menuItemsEubReader array, one Option per string with only the name
	 * set, in array order.
	 */
	private boolean fill() {
		
		List<Option>dir = new ArrayList<Option>();

        Resources res = getResources(); 
        menuItems = res.getStringArray(R.array.menuItemsEubReader);
        
		
		for(int i=0; i<menuItems.length; i++)
		{
			String s = menuItems[i];
			Option dirOption = new Option(s,"","");
			dir.add(dirOption);
		}		

		adapter = new FileArrayAdapter(AccessibleMenu.this,R.layout.fileview,dir);
		listView.setAdapter(adapter);
		return true;
    }
	
	/**
	 * The result carries the entry's display text rather than its index, so callers must match on
	 * the string.
	 */
	private void onFileClick(Option o)
    {
		String data = o.name;
		Intent returnIntent = new Intent();
		returnIntent.putExtra("menuItemValue",data);
		setResult(RESULT_OK,returnIntent);		
		
		finish();
    }
	
	/**
	 * Builds and sends the event only while accessibility is enabled;
	 * sendAccessibilityEventUnchecked itself sends without checking.
	 */
	public void sendAccessibilityEvent(int eventType) {
		if (accessibilityManager.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
			sendAccessibilityEventUnchecked(event);
		}
	}

	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
		
		// Caps the sent text at 500 characters: a 700-character text is cut to its first 500.
		int maxSize = 500;
		
		// Determine length of substring of the text we are sending.
		int endIndex = Math.min(accessibilityText.length(), maxSize);	
		
		CharSequence trimmedText = accessibilityText.subSequence(0, endIndex); 
		
		event.getText().add(trimmedText);
		accessibilityManager.sendAccessibilityEvent(event);
	}
	
	public void showStatus(String title,String msg, int chain) {
		if (accessibilityManager != null && accessibilityManager.isEnabled()) {
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		// Chain 0 adds an OK button that closes the dialog; any other value shows the title and
		// message with no button.
		if (chain == 0) {
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	
}

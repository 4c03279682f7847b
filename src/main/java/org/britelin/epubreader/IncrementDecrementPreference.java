/*
 * Preference row that shows a font size between two buttons, stepping it by one within 18 to 100
 * and saving each new value at once under the preference's key. The size lives in the fontSize
 * field, which is seeded from MyWebView.oldSize whenever the row's view is built and when no saved
 * value is being restored. The text box only displays the value; the click listeners are the only
 * path that changes it. The saved integer is read back through the standard Preference
 * getPersistedInt path when restoring.
 */
package org.britelin.epubreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** custom preference to increase/decrease font size */
public class IncrementDecrementPreference extends Preference{
	
	public Button incrementButton, decrementButton;
	private LayoutInflater inflater;
	private int fontSize = DEFAULT_FONT_SIZE;
	/**
	 * The same value as the lower limit 18 the decrease button uses, and the starting value of
	 * fontSize before any view is built.
	 */
	public static int DEFAULT_FONT_SIZE = 18;
	public TextView title, description;
	public EditText valueEditBox;
	
	public IncrementDecrementPreference(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public IncrementDecrementPreference(Context context, AttributeSet attr) {
		super(context, attr);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public IncrementDecrementPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
    protected View onCreateView(@SuppressWarnings("unused") ViewGroup parent) {
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.custom_font_size_preference, null);
        // Rebuilding the view resets fontSize from MyWebView.oldSize, so the number shown follows
        // that field rather than the saved preference.
        fontSize = MyWebView.oldSize;
        /**
         * set the title of the preference
         */
        title = (TextView) layout.findViewById(R.id.custom_font_size_main_text);
        title.setText(this.getTitle());
        description = (TextView) layout.findViewById(R.id.custom_font_size_desc_text);
        description.setText(this.getSummary());
        
        incrementButton = (Button) layout.findViewById(R.id.custom_font_incr_button);	
        decrementButton = (Button) layout.findViewById(R.id.custom_font_dcr_button);
        valueEditBox =(EditText) layout.findViewById(R.id.custom_font_val_field);
        valueEditBox.setText(String.valueOf(fontSize));
        // Disabled and unfocusable, so the user cannot type a size and the buttons alone set it.
        valueEditBox.setEnabled(false);
        valueEditBox.setFocusable(false);
        
        incrementButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
        		//If the user clicks on the Increase button, increment fontSize
        		if(fontSize < 100) 
        		{
        		  fontSize = fontSize + 1;
        		  //Set the value the EditText box
        		  valueEditBox.setText(String.valueOf(fontSize));
        		  // Each click writes the value straight away, so there is no separate confirm
        		  // step.
        		  updatePreference(fontSize);	//update the value in shared pref
		
        	    }
        	}});
        
        decrementButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View arg0) {
        		//If the user clicks on the Decrease button, decrease fontSize
        		if(fontSize > 18){
        			fontSize = fontSize - 1;
        			//Set the value the EditText box
        			valueEditBox.setText(String.valueOf(fontSize));
        			updatePreference(fontSize);

      	    }
    	 }});
         
        return layout;
    }
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
		int value;
		// When restoring, the saved int is used, with the current fontSize as fallback if none
		// exists; otherwise MyWebView.oldSize is taken and saved so later restores find it.
		if(restoreValue)
			value = getPersistedInt(fontSize);
		else
			value = MyWebView.oldSize;
		if (!restoreValue)
			persistInt(value);
		fontSize = value;
	}	

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index){
		// A default given in the XML is read as an int, falling back to the current fontSize when
		// the attribute is absent.
		int dValue = ta.getInt(index, fontSize);
		return dValue;
	}
	
	/**
	 * Writes via the preference editor under getKey() and uses commit, which writes synchronously
	 * before returning.
	 */
	private void updatePreference(int newValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), newValue);
        editor.commit();
    }

	
}

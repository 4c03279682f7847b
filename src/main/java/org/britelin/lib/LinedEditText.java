package org.britelin.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The note and bookmark text box: an EditText with a ruled line under each line of text. */
public class LinedEditText extends EditText {
	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

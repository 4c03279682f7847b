package org.britelin.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/** The note and bookmark text box: an EditText with a ruled line under each line of text. */
public class LinedEditText extends EditText {
	private final Rect lineRect = new Rect();
	private final Paint linePaint = new Paint();

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setStyle(Paint.Style.STROKE);
		// Half-transparent blue (alpha 0x80).
		linePaint.setColor(0x800000FF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getLineCount();
		for (int i = 0; i < count; i++) {
			int baseline = getLineBounds(i, lineRect);
			// One pixel under each baseline; drawn before super.onDraw so the text is painted over
			// the lines.
			canvas.drawLine(lineRect.left, baseline + 1, lineRect.right, baseline + 1, linePaint);
		}
		super.onDraw(canvas);
	}
}

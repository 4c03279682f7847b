package org.britelin.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.britelin.epubreader.R;

/**
 * The strip of tab titles over a ViewPager, fed by a SwipeyTabsAdapter. The current tab sits in the
 * middle, the one before it at the left edge and the one after it at the right edge; the tabs slide
 * with the pages, and a bar runs along the bottom with an indicator under the middle tab.
 */
public class SwipeyTabs extends ViewGroup implements ViewPager.OnPageChangeListener {
	private int currentPos = 0;
	private float scrollPos = 0;	// current page plus the fraction scrolled towards the next one

	private int bottomBarHeight;
	private int tabIndicatorHeight;
	private Paint barPaint = new Paint();

	public SwipeyTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeyTabs);
		barPaint.setColor(a.getColor(R.styleable.SwipeyTabs_bottomBarColor, 0xFF1E6FD9));
		bottomBarHeight = a.getDimensionPixelSize(R.styleable.SwipeyTabs_bottomBarHeight, 2);
		tabIndicatorHeight = a.getDimensionPixelSize(R.styleable.SwipeyTabs_tabIndicatorHeight, 4);
		a.recycle();
		// A ViewGroup skips onDraw unless told otherwise; the bar and indicator are drawn there.
		setWillNotDraw(false);
	}

	public void setAdapter(SwipeyTabsAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getTab(i, this));
		}
		// Keeps the page selected before the tabs were replaced, and marks its tab.
		onPageSelected(currentPos);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			// Tabs take their natural size; the strip does not limit their width.
			tab.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			height = Math.max(height, tab.getMeasuredHeight());
		}
		// Height is the tallest tab plus the indicator and the bar; width is whatever the parent
		// offers.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + tabIndicatorHeight + bottomBarHeight);
	}

	/**
	 * A tab d pages from the scroll position has its left edge at (width - tabWidth) * (1 + d) / 2:
	 * centred at d = 0, at the left edge at d = -1, at the right edge at d = 1, off screen beyond. A tab
	 * that would cover the one next to it on the side of the nearest tab stays just beside it instead,
	 * running off the edge.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// c is the tab nearest the scroll position, clamped to a valid index; with no tabs the
		// loops do nothing.
		int width = r - l, n = getChildCount(), c = Math.max(0, Math.min(n - 1, Math.round(scrollPos)));
		int[] lefts = new int[n];
		for (int i = 0; i < n; i++) {
			int w = getChildAt(i).getMeasuredWidth();
			// E.g. width 600, tab 100, scrollPos 0.5, tab 1: 500 * 1.5 / 2 = 375.
			lefts[i] = (int) ((width - w) * (1 + i - scrollPos) / 2);
			// Tabs right of c are pushed right so they never overlap the tab to their left.
			if (i > c) lefts[i] = Math.max(lefts[i], lefts[i - 1] + getChildAt(i - 1).getMeasuredWidth());
		}
		for (int i = c - 1; i >= 0; i--) {
			// Tabs left of c are pushed left, working outward from c, so they never overlap the
			// tab to their right.
			lefts[i] = Math.min(lefts[i], lefts[i + 1] - getChildAt(i).getMeasuredWidth());
		}
		for (int i = 0; i < n; i++) {
			View tab = getChildAt(i);
			tab.layout(lefts[i], 0, lefts[i] + tab.getMeasuredWidth(), tab.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int bottom = getHeight();
		canvas.drawRect(0, bottom - bottomBarHeight, getWidth(), bottom, barPaint);
		// The indicator goes under the selected page's tab, which is null when there are no tabs.
		View current = getChildAt(currentPos);
		if (current != null) {
			canvas.drawRect(current.getLeft(), bottom - bottomBarHeight - tabIndicatorHeight, current.getRight(), bottom, barPaint);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Lays out again on every scroll frame, so the tabs follow the finger.
		scrollPos = position + positionOffset;
		requestLayout();
		invalidate();
	}

	public void onPageSelected(int position) {
		currentPos = position;
		scrollPos = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		requestLayout();
		invalidate();
	}

	public void onPageScrollStateChanged(int state) {
	}
}

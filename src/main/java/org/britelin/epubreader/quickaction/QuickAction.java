/*
 * Builds a row of action items in a popup and places it next to a word on screen. The constructor
 * inflates the layout once and sets up the PopupWindow. addActionItem adds an item view to the
 * tracks row, with a click handler that reports the item's position and action id to the listener
 * and then dismisses the popup unless the item is sticky. show measures the content, chooses above
 * or below the word, lines the visible arrow up with the word's centre and picks an animation from
 * where the arrow lands. Items added before show count in its measurement.
 */
package org.britelin.epubreader.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.britelin.epubreader.R;

/**
 * The popup of actions shown by the selected word: a row of icon and label items with an arrow
 * pointing at the word, above it when there is room, else below it.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		/**
		 * pos is the item's index in the order it was added; actionId is the id given to its
		 * ActionItem.
		 */
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	/**
	 * Kept in the order added, so an item's index here is the pos passed to the listener.
	 */
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private final PopupWindow window;
	private final View rootView;
	private final ViewGroup tracks;
	/**
	 * Only one arrow shows at a time: arrowDown when the popup sits above the word, arrowUp when
	 * it sits below.
	 */
	private final ImageView arrowUp, arrowDown;

	public QuickAction(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) rootView.findViewById(R.id.tracks);
		arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);

		window = new PopupWindow(context);
		window.setContentView(rootView);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background lets a touch outside or BACK dismiss the popup
		window.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// pos is read before the add, so the first item gets 0 and the second gets 1; the click
		// handler keeps both pos and item.
		final int pos = actionItems.size();
		final ActionItem item = action;
		actionItems.add(action);

		// Inflating with tracks as parent but attach false gives the view layout params from
		// tracks; it is attached at the end of this method.
		View container = LayoutInflater.from(context).inflate(R.layout.action_item, tracks, false);
		ImageView icon = (ImageView) container.findViewById(R.id.iv_icon);
		TextView title = (TextView) container.findViewById(R.id.tv_title);
		icon.setImageResource(action.getIconResId());
		title.setText(action.getTitleResId());
		container.setContentDescription(title.getText());
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after the items were added still
				// gets the clicks; with none set, a click only dismisses.
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, item.getActionId());
				if (!item.isSticky())
					window.dismiss();
			}
		});
		tracks.addView(container);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * anchorRect is the word's box in the anchor's coordinates; the markers (selection pins) sit
	 * above its top and below its bottom, so the popup keeps clear of them.
	 */
	public void show(View anchor, Rect anchorRect, int markerWidth, int markerHeight) {
		int[] location = new int[2];
		// Moves the word's box to screen coordinates. For example, an anchor at (0, 200) and
		// anchorRect (100, 50, 160, 70) give word (100, 250, 160, 270).
		anchor.getLocationOnScreen(location);
		Rect word = new Rect(anchorRect);
		word.offset(location[0], location[1]);

		// The popup has not been laid out in a window yet, so an unconstrained measure gives its
		// natural size, and the arrows' sizes too.
		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupWidth = rootView.getMeasuredWidth();
		int popupHeight = rootView.getMeasuredHeight();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		// Centres the popup on the word, clamped to the screen. With screen 1080, popup 400 and
		// word centre 130: 130 - 200 = -70, then min with 680 gives -70, and max with 0 gives x =
		// 0.
		int x = Math.max(0, Math.min(word.centerX() - popupWidth / 2, screenWidth - popupWidth));
		int y = word.top - markerHeight - popupHeight;
		// Above only if the popup's top stays at or below the anchor's top. With word.top 250,
		// marker 30 and popup 120, y = 100, which is under 200, so the popup goes below at y = 270
		// + 30 = 300.
		boolean above = y >= location[1];
		if (!above)
			y = word.bottom + markerHeight;

		ImageView arrow = above ? arrowDown : arrowUp;
		(above ? arrowUp : arrowDown).setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		int arrowWidth = arrow.getMeasuredWidth();
		// The word's centre relative to the popup's left, less half the arrow. In the example, 130
		// - 0 - 10 = 120 for a 20-pixel arrow, and the clamp to 0..380 keeps 120.
		int arrowX = word.centerX() - x - arrowWidth / 2;
		lp.leftMargin = Math.max(0, Math.min(arrowX, popupWidth - arrowWidth));
		arrow.setLayoutParams(lp);

		// Uses the unclamped arrowX, compared against quarters of the popup. In the example, 120
		// is neither under 100 nor over 300, so the centre animation is used.
		if (arrowX < popupWidth / 4)
			window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
		else if (arrowX > popupWidth * 3 / 4)
			window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
		else
			window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);

		// With NO_GRAVITY, x and y are the popup's top-left position.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}

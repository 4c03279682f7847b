package org.britelin.epubreader.quickaction;

/** One item of the QuickAction popup: its action id, title and icon; a non-sticky item closes the popup when clicked. */
public class ActionItem {
	private int actionId;
	private int titleResId;
	private int iconResId;
	/**
	 * Defaults to false, so an item closes the popup unless setSticky(true) is called.
	 */
	private boolean sticky;

	public ActionItem(int actionId, int titleResId, int iconResId) {
		this.actionId = actionId;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public boolean isSticky() {
		return sticky;
	}

	public int getActionId() {
		return actionId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}
}

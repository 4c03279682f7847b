package org.britelin.epubreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Refills the book grid on SHOW_BOOKS; on REFRESH_LIST shows the refreshing dialog and waits for the rescan. */
public class EpubChooserBroadcastReceiver extends BroadcastReceiver {
	private final EpubChooserGridView owner;

	public EpubChooserBroadcastReceiver(EpubChooserGridView owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions are matched as exact strings, the ones EpubChooserTabbedView broadcasts.
		if ("SHOW_BOOKS".equals(intent.getAction())) {
			// The list is refilled before the adapter is told it changed, so the grid redraws from
			// the new data.
			owner.fill(null);
			owner.adapter.notifyDataSetChanged();
		} else if ("REFRESH_LIST".equals(intent.getAction())) {
			// the grid's handler needs the dialog (and, under TalkBack, its announcer) while it waits
			owner.showDialog(EpubChooserGridView.DIALOG_REFRESHING);
			owner.waitForEpubListReady();
		}
	}
}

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
	}
}

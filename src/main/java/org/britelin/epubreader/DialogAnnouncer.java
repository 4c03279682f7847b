package org.britelin.epubreader;

import android.content.Context;

/** Speaks under TalkBack while the refreshing dialog is up, and the closing message when it ends. */
public class DialogAnnouncer extends Thread {
	public boolean silenced = false;
	public boolean terminated = false;

	public DialogAnnouncer(Context context, SpeechManager speechManager, String startMsg, String finishedMsg,
			int msgLt40Id, int msg40Id, int msg41Id, String className) {
	}
}

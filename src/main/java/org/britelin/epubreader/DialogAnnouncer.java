package org.britelin.epubreader;

import android.content.Context;

import org.britelin.lib.Utils;

/** Speaks under TalkBack while the refreshing dialog is up, and the closing message when it ends. */
public class DialogAnnouncer extends Thread {
	public static final int REPEAT_SECONDS = 10;

	public boolean silenced = false;
	public boolean terminated = false;

	Context context;
	SpeechManager speechManager;
	String startMsg, finishedMsg, className;
	int msgLt40Id, msg40Id, msg41Id;

	public DialogAnnouncer(Context context, SpeechManager speechManager, String startMsg, String finishedMsg,
			int msgLt40Id, int msg40Id, int msg41Id, String className) {
		this.context = context;
		this.speechManager = speechManager;
		this.startMsg = startMsg;
		this.finishedMsg = finishedMsg;
		this.msgLt40Id = msgLt40Id;
		this.msg40Id = msg40Id;
		this.msg41Id = msg41Id;
		this.className = className;
	}

	/**
	 * Speaks the screen's help (once per class, as Utils.showHelpForActivity keeps it), then repeats
	 * startMsg every REPEAT_SECONDS until silenced, and says finishedMsg once terminated.
	 */
	@Override
	public void run() {
		Utils.showHelpForActivity(context, speechManager, msgLt40Id, msg40Id, msg41Id, className, true);
		// One pass per second: startMsg is said at 0, 10, 20 s and so on while not silenced.
		// Silencing only mutes it; the loop, and so finishedMsg, ends only when terminated is set.
		for (int seconds = 0; !terminated; seconds++) {
			if (!silenced && seconds % REPEAT_SECONDS == 0 && startMsg.length() > 0) {
				speechManager.announceMessage(startMsg, false, false);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt ends the thread here, so finishedMsg is never said.
				return;
			}
		}
		speechManager.announceMessage(finishedMsg, true, false);
	}
}

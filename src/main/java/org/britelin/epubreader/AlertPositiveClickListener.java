/*
 * Gives the alert's positive button its action: it takes the text of the first queued speech item,
 * or a default test message if that fails, puts the speech manager and the reader into their
 * silent states, then announces that text.
 */
package org.britelin.epubreader;

import android.view.View;

import org.britelin.lib.Log;

class AlertPositiveClickListener implements View.OnClickListener {
  final AlertShowListener owner;
  
  AlertPositiveClickListener(AlertShowListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    String msgToSpeak = EpubReader.context.getString(R.string.default_announce_voice_test_msg);
    try {
      // An empty queue or an entry without a text key throws here, and the default message is
      // kept.
      msgToSpeak =
          EpubReader.speechManager.speechQueue.getJSONObject(0).getString("text");

    } catch(Exception e) {
      Log.w("doVoiceCheckAction=", e);
    }

    EpubReader.speechManager.fsmState = SpeechManager.STATE_SILENT;
    EpubReader.masterFSMState = EpubReader.MASTER_STATE_READING_SILENT;
    EpubReader.speechManager.announceMessage(msgToSpeak, true, false);
  }
}

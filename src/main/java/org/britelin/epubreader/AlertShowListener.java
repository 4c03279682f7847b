/*
 * Sets the alert's positive button to AlertPositiveClickListener when the dialog shows, since
 * getButton returns a button only after the dialog is created.
 */
package org.britelin.epubreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class AlertShowListener implements DialogInterface.OnShowListener {
    private final AlertDialog alert;
  
  AlertShowListener(AlertDialog dialog) {
    alert = dialog;
  }
  
  @Override
  public void onShow(DialogInterface dialog) {
    Button butPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);

    butPositive.setOnClickListener(new AlertPositiveClickListener(this));
  }
}

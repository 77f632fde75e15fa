/*
 * Turns a dialog button click into a call to HexTableActivity.onDiscardChangesAndOpen; the
 * constructor is private, so instances come only from create, typed as
 * DialogInterface.OnClickListener.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * The button it is attached to makes the activity discard changes and open.
 */
final class DiscardChangesListener
  implements DialogInterface.OnClickListener
{
  private final HexTableActivity activity;
  
  private DiscardChangesListener(HexTableActivity hexTableActivity)
  {
    this.activity = hexTableActivity;
  }
  
  public static DialogInterface.OnClickListener create(HexTableActivity hexTableActivity)
  {
    return new DiscardChangesListener(hexTableActivity);
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    // Passes the dialog and button index through unchanged.
    this.activity.onDiscardChangesAndOpen(dialogInterface, which);
  }
}

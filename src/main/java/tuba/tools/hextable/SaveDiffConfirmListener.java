/*
 * Sends a dialog click to HexTableActivity.saveDiffToSelectedFile, along with the SelectFileDialog
 * stored when create built the listener. Construction goes through create only, and the activity
 * and dialog never change afterwards.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * Binds a dialog to the activity's save-diff handler, so the handler receives the dialog instance.
 */
final class SaveDiffConfirmListener
  implements DialogInterface.OnClickListener
{
  private final HexTableActivity activity;
  private final SelectFileDialog dialog;
  
  private SaveDiffConfirmListener(HexTableActivity hexTableActivity, SelectFileDialog dialog)
  {
    this.activity = hexTableActivity;
    this.dialog = dialog;
  }
  
  /**
   * Returns the interface type, so callers depend only on OnClickListener.
   */
  public static DialogInterface.OnClickListener create(HexTableActivity hexTableActivity, SelectFileDialog dialog)
  {
    return new SaveDiffConfirmListener(hexTableActivity, dialog);
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    // The clicked button is passed as `which`, so the activity decides what each button does.
    this.activity.saveDiffToSelectedFile(this.dialog, dialogInterface, which);
  }
}

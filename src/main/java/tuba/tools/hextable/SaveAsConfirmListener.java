/*
 * Forwards a dialog click to HexTableActivity.saveToSelectedFile, passing the SelectFileDialog
 * fixed at creation along with the clicked dialog and button. The activity and dialog are captured
 * once and are final, so every click reaches the same pair.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * Binds a dialog to the activity's save-as handler, so the handler knows which dialog was
 * confirmed.
 */
final class SaveAsConfirmListener
  implements DialogInterface.OnClickListener
{
  private final HexTableActivity activity;
  private final SelectFileDialog dialog;
  
  /**
   * Private, so instances come only from create().
   */
  private SaveAsConfirmListener(HexTableActivity hexTableActivity, SelectFileDialog dialog)
  {
    this.activity = hexTableActivity;
    this.dialog = dialog;
  }
  
  public static DialogInterface.OnClickListener create(HexTableActivity hexTableActivity, SelectFileDialog dialog)
  {
    return new SaveAsConfirmListener(hexTableActivity, dialog);
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    // Every button reaches this call; the activity gets `which` to tell the buttons apart.
    this.activity.saveToSelectedFile(this.dialog, dialogInterface, which);
  }
}

/*
 * Forwards a dialog click to the activity's onSaveDiffBrowsePositive, together with the path
 * captured at creation and the clicked dialog and button. Both fields are final, so every click on
 * one listener reports the same path.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * Captures the path at creation and passes it to the activity's save-diff browse handler.
 */
final class SaveDiffBrowseListener
  implements DialogInterface.OnClickListener
{
  private final HexTableActivity activity;
  private final String path;
  
  private SaveDiffBrowseListener(HexTableActivity hexTableActivity, String path)
  {
    this.activity = hexTableActivity;
    this.path = path;
  }
  
  /**
   * Each call makes a new listener bound to its own path.
   */
  public static DialogInterface.OnClickListener create(HexTableActivity hexTableActivity, String path)
  {
    return new SaveDiffBrowseListener(hexTableActivity, path);
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    this.activity.onSaveDiffBrowsePositive(this.path, dialogInterface, which);
  }
}

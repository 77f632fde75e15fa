/*
 * Turns a dialog's button click into a call to the activity's onSaveAsBrowsePositive, passing the
 * path fixed at creation together with the clicked dialog and button. The constructor is private,
 * so instances come only from create.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * Captures the path at creation and passes it to the activity's save-as browse handler.
 */
final class SaveAsBrowseListener
  implements DialogInterface.OnClickListener
{
  private final HexTableActivity activity;
  private final String path;
  
  private SaveAsBrowseListener(HexTableActivity hexTableActivity, String path)
  {
    this.activity = hexTableActivity;
    this.path = path;
  }
  
  /**
   * Later changes to the caller's path variable do not reach this listener.
   */
  public static DialogInterface.OnClickListener create(HexTableActivity hexTableActivity, String path)
  {
    return new SaveAsBrowseListener(hexTableActivity, path);
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    // The same stored path is passed on every click, whichever button is pressed.
    this.activity.onSaveAsBrowsePositive(this.path, dialogInterface, which);
  }
}

package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * Captures the path at creation and passes that same path to the activity's positive handler.
 */
final class PathPositiveListener
  implements DialogInterface.OnClickListener
{
  private final HexTableActivity activity;
  private final String path;
  
  private PathPositiveListener(HexTableActivity hexTableActivity, String path)
  {
    this.activity = hexTableActivity;
    this.path = path;
  }
  
  /**
   * Later changes to the caller's path variable do not reach this listener.
   */
  public static DialogInterface.OnClickListener create(HexTableActivity hexTableActivity, String path)
  {
    return new PathPositiveListener(hexTableActivity, path);
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    this.activity.onSaveAsBrowsePositive(this.path, dialogInterface, which);
  }
}

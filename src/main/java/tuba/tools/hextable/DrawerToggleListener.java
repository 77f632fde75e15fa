/*
 * Forwards each click to HexTableActivity.toggleDrawer; the constructor is private, so create is
 * the only way to get one, typed as View.OnClickListener.
 */
package tuba.tools.hextable;

import android.view.View;

/**
 * Toggles the activity's drawer, passing along the clicked view.
 */
final class DrawerToggleListener
  implements View.OnClickListener
{
  private final HexTableActivity activity;
  
  private DrawerToggleListener(HexTableActivity hexTableActivity)
  {
    this.activity = hexTableActivity;
  }
  
  public static View.OnClickListener create(HexTableActivity hexTableActivity)
  {
    return new DrawerToggleListener(hexTableActivity);
  }
  
  @Override
  public void onClick(View view)
  {
    this.activity.toggleDrawer(view);
  }
}

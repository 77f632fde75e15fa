package tuba.tools.hextable;

import android.view.View;

import tuba.tools.ui.HexTable;

/**
 * Routes table selection changes to the static handler with the bound fragment.
 */
final class SelectionListenerForwarder
  implements HexTable.SelectionListener
{
  private final HexBaseFragment fragment;
  
  private SelectionListenerForwarder(HexBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public static HexTable.SelectionListener create(HexBaseFragment fragment)
  {
    return new SelectionListenerForwarder(fragment);
  }
  
  @Override
  public void onSelectionChanged(View view, long offset, int length)
  {
    // offset is a long, so selections beyond the int range keep their position.
    HexBaseFragment.onSelectionChanged(this.fragment, view, offset, length);
  }
}

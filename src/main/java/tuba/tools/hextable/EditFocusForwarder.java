/*
 * Adapts a fragment to View.OnFocusChangeListener: each focus change, with its view and new focus
 * state, goes to HexBaseFragment.onEditFocusChanged for the fragment given to create.
 */
package tuba.tools.hextable;

import android.view.View;

final class EditFocusForwarder
  implements View.OnFocusChangeListener
{
  private final HexBaseFragment fragment;
  
  private EditFocusForwarder(HexBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public static View.OnFocusChangeListener create(HexBaseFragment fragment)
  {
    return new EditFocusForwarder(fragment);
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    HexBaseFragment.onEditFocusChanged(this.fragment, view, hasFocus);
  }
}

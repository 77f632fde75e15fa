/*
 * Adapts a fragment to View.OnFocusChangeListener: each focus change, with its view and new focus
 * state, goes to HexBaseFragment.onAddressFocusChanged for the fragment given to create.
 */
package tuba.tools.hextable;

import android.view.View;

final class AddressFocusForwarder
  implements View.OnFocusChangeListener
{
  private final HexBaseFragment fragment;
  
  private AddressFocusForwarder(HexBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public static View.OnFocusChangeListener create(HexBaseFragment fragment)
  {
    return new AddressFocusForwarder(fragment);
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    HexBaseFragment.onAddressFocusChanged(this.fragment, view, hasFocus);
  }
}

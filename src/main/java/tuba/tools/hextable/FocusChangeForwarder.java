/*
 * Adapts a fragment to View.OnFocusChangeListener: each focus change, with its view and new focus
 * state, goes to HexBaseFragment.onFocusChanged for the fragment given to create.
 */
package tuba.tools.hextable;

import android.view.View;

final class FocusChangeForwarder
  implements View.OnFocusChangeListener
{
  private final HexBaseFragment fragment;
  
  private FocusChangeForwarder(HexBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public static View.OnFocusChangeListener create(HexBaseFragment fragment)
  {
    return new FocusChangeForwarder(fragment);
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    HexBaseFragment.onFocusChanged(this.fragment, view, hasFocus);
  }
}

/*
 * Adapts a fragment to RadioGroup.OnCheckedChangeListener: each change of the checked button, with
 * the group and the new checked id, goes to HexBaseFragment.onEditModeChecked for the fragment
 * given to create.
 */
package tuba.tools.hextable;

import android.widget.RadioGroup;

final class EditModeCheckForwarder
  implements RadioGroup.OnCheckedChangeListener
{
  private final HexBaseFragment fragment;
  
  private EditModeCheckForwarder(HexBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public static RadioGroup.OnCheckedChangeListener create(HexBaseFragment fragment)
  {
    return new EditModeCheckForwarder(fragment);
  }
  
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    HexBaseFragment.onEditModeChecked(this.fragment, group, checkedId);
  }
}

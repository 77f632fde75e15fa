/*
 * Adapts a fragment to RadioGroup.OnCheckedChangeListener: each change of the checked button, with
 * the group and the new checked id, goes to HexBaseFragment.onCapacityChecked for the fragment
 * given to create.
 */
package tuba.tools.hextable;

import android.widget.RadioGroup;

final class CapacityCheckForwarder
  implements RadioGroup.OnCheckedChangeListener
{
  private final HexBaseFragment fragment;
  
  private CapacityCheckForwarder(HexBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public static RadioGroup.OnCheckedChangeListener create(HexBaseFragment fragment)
  {
    return new CapacityCheckForwarder(fragment);
  }
  
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    HexBaseFragment.onCapacityChecked(this.fragment, group, checkedId);
  }
}

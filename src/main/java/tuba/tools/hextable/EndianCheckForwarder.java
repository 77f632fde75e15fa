/*
 * Adapts a fragment to RadioGroup.OnCheckedChangeListener: each change of the checked button, with
 * the group and the new checked id, goes to HexBaseFragment.onEndianChecked for the fragment given
 * to create.
 */
package tuba.tools.hextable;

import android.widget.RadioGroup;

final class EndianCheckForwarder
  implements RadioGroup.OnCheckedChangeListener
{
  private final HexBaseFragment fragment;
  
  private EndianCheckForwarder(HexBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public static RadioGroup.OnCheckedChangeListener create(HexBaseFragment fragment)
  {
    return new EndianCheckForwarder(fragment);
  }
  
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    HexBaseFragment.onEndianChecked(this.fragment, group, checkedId);
  }
}

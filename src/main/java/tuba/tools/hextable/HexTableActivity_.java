/*
 * Binds HexTableActivity to main_layout. onCreate sets settings before the base onCreate runs and
 * then loads the layout; every setContentView override notifies onViewChanged, which looks up the
 * toolbar, drawer, file list and empty block, makes the empty block open the file browser and
 * finally refreshes the open files.
 */
package tuba.tools.hextable;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.settings.SettingsStore;

public final class HexTableActivity_
  extends HexTableActivity
  implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  private void init_(Bundle savedInstanceState)
  {
    this.settings = new SettingsStore(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The registration in init_ goes to this activity's own notifier; restoring the previous one
    // afterwards leaves the shared current notifier unchanged.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(hex.tools.R.layout.main_layout);
  }
  
  @Override
  public void setContentView(int layoutResID)
  {
    super.setContentView(layoutResID);
    // Notifying after the base call lets onViewChanged find views in the newly set layout.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View view)
  {
    super.setContentView(view);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    super.setContentView(view, params);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  @Override
  public void onViewChanged(HasViews hasViews)
  {
    this.toolbar = ((Toolbar)hasViews.findViewById(hex.tools.R.id.toolbar));
    this.drawerLayout = ((DrawerLayout)hasViews.findViewById(hex.tools.R.id.drawer_layout));
    this.fileListView = ((ListView)hasViews.findViewById(hex.tools.R.id.left_drawer));
    this.emptyView = hasViews.findViewById(hex.tools.R.id.open_file_block);
    // Without this block in the layout the field stays null and no click listener is attached.
    if (this.emptyView != null) {
      this.emptyView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          HexTableActivity_.this.openFileBrowser();
        }
      });
    }
    refreshOpenFiles();
  }
}

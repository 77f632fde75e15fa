/*
 * Sets up HexTableActivity for its main screen. onCreate fills settings and environment before the
 * base onCreate runs, then loads main_layout. Each setContentView variant then notifies
 * onViewChanged, which binds the toolbar, drawer and file list, makes the empty block open the
 * file browser and refreshes the open files. The nested builder makes intents that open this
 * activity.
 */
package tuba.tools.hextable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.core.ActivityEnvironment;
import tuba.tools.settings.SettingsStore;

public final class HexActivity_
  extends HexTableActivity
  implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  public static HexActivityIntentBuilder intent(Context context)
  {
    return new HexActivityIntentBuilder(context);
  }
  
  private void init_(Bundle savedInstanceState)
  {
    this.settings = new SettingsStore(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this.environment = ActivityEnvironment.getInstance(this);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Swapping in this activity's notifier makes the registration in init_ land on it; restoring
    // the previous notifier afterwards leaves the shared current notifier as it was.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    // init_ has already run, so settings and environment are set if the base onCreate reads them.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(hex.tools.R.layout.main_layout);
  }
  
  @Override
  public void setContentView(int layoutResID)
  {
    super.setContentView(layoutResID);
    // Notifying only after the base call means onViewChanged looks views up in the layout just
    // set.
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
    // The block may be absent from the layout, so the click listener is attached only when it is
    // found.
    if (this.emptyView != null) {
      this.emptyView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          HexActivity_.this.openFileBrowser();
        }
      });
    }
    // Runs after the lookups, so refreshOpenFiles sees fileListView and emptyView as bound, though
    // either may be null.
    refreshOpenFiles();
  }
  
  public static class HexActivityIntentBuilder
    extends ActivityIntentBuilder<HexActivityIntentBuilder>
  {
    private Fragment fragment;
    
    public HexActivityIntentBuilder(Context context)
    {
      super(context, HexActivity_.class);
    }
    
    /**
     * Launches through the fragment if one is set, through ActivityCompat with lastOptions when
     * the context is an Activity, and otherwise with a plain startActivity, where requestCode is
     * unused and no result comes back.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode)
    {
      if (this.fragment != null) {
        this.fragment.startActivityForResult(this.intent, requestCode);
      } else if ((this.context instanceof Activity)) {
        ActivityCompat.startActivityForResult((Activity)this.context, this.intent, requestCode, this.lastOptions);
      } else {
        this.context.startActivity(this.intent);
      }
      return new PostActivityStarter(this.context);
    }
  }
}

/*
 * Binds the hex table screen to its views. onCreate sets settings and app before the base
 * onCreate; onCreateView keeps the base view or inflates hex_table_fragment; onViewCreated then
 * notifies onViewChanged, which looks up every control, wires wrap, byte-step and edit-text
 * listeners and ends with initViews. onDestroyView clears those references, so they are set only
 * while a view exists. showFile is rerouted to run on the UI thread.
 */
package tuba.tools.hextable;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.HexApp_;
import tuba.tools.settings.SettingsStore;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.HexView;

public final class HexTableFragment
  extends HexBaseFragment
  implements HasViews, OnViewChangedListener
{
  /**
   * Made current only while init_ registers this fragment, so the notification in onViewCreated
   * reaches onViewChanged.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Set in onCreateView and cleared in onDestroyView; findViewById works only while it is set.
   */
  private View rootView;
  
  public static HexTableFragmentBuilder builder()
  {
    return new HexTableFragmentBuilder();
  }
  
  private void init_(Bundle savedInstanceState)
  {
    this.settings = new SettingsStore(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this.app = HexApp_.getInstance();
  }
  
  @Override
  public View findViewById(int id)
  {
    // Before onCreateView or after onDestroyView there is no view tree, so each lookup yields null
    // instead of failing.
    if (this.rootView == null) {
      return null;
    }
    return this.rootView.findViewById(id);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base view is kept; only when it is null is the layout inflated, with attachToRoot false
    // because the fragment manager adds the view to the container itself.
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (this.rootView == null) {
      this.rootView = inflater.inflate(hex.tools.R.layout.hex_table_fragment, container, false);
    }
    return this.rootView;
  }
  
  @Override
  public void onDestroyView()
  {
    // Clearing every bound view lets the old view tree be released while the fragment instance
    // lives on; the next onViewChanged binds the new views.
    super.onDestroyView();
    this.rootView = null;
    this.backByteButton = null;
    this.forwardByteButton = null;
    this.addressTextView = null;
    this.hexTable = null;
    this.selectionBasement = null;
    this.editEdit = null;
    this.pager = null;
    this.editBlock = null;
    this.buttonBe = null;
    this.buttonLe = null;
    this.buttonHex = null;
    this.buttonDec = null;
    this.buttonAscii = null;
    this.buttonByte = null;
    this.buttonShort = null;
    this.buttonInt = null;
    this.editModeSelector = null;
    this.capacityModeSelector = null;
    this.endianModeSelector = null;
    this.selectFrom = null;
    this.selectTo = null;
    this.hexView = null;
    this.wrapButton = null;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the base call, when rootView is set, so the lookups in onViewChanged find the new
    // views.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  // Runs the base implementation on the UI thread.
  @Override
  void showFile(final String fileName)
  {
    // fileName is final so the anonymous Runnable can capture it, and the outer class name is
    // needed because a plain super inside the Runnable would mean its own parent class.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        HexTableFragment.super.showFile(fileName);
      }
    }, 0L);
  }
  
  @Override
  public void onViewChanged(HasViews hasViews)
  {
    // Each cast assumes the layout's view type; a view missing from the layout leaves its field
    // null.
    this.backByteButton = ((ImageView)hasViews.findViewById(hex.tools.R.id.backByteButton));
    this.forwardByteButton = ((ImageView)hasViews.findViewById(hex.tools.R.id.forwardByteButton));
    this.addressTextView = ((EditText)hasViews.findViewById(hex.tools.R.id.address_text_view));
    this.hexTable = ((HexTable)hasViews.findViewById(hex.tools.R.id.hex_table));
    this.selectionBasement = hasViews.findViewById(hex.tools.R.id.selection_basement);
    this.editEdit = ((EditText)hasViews.findViewById(hex.tools.R.id.edit_edit));
    this.pager = ((ViewPager)hasViews.findViewById(hex.tools.R.id.pager));
    this.editBlock = hasViews.findViewById(hex.tools.R.id.edit_block);
    this.buttonBe = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_be));
    this.buttonLe = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_le));
    this.buttonHex = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_hex));
    this.buttonDec = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_dec));
    this.buttonAscii = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_ascii));
    this.buttonByte = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_byte));
    this.buttonShort = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_short));
    this.buttonInt = ((RadioButton)hasViews.findViewById(hex.tools.R.id.button_int));
    this.editModeSelector = ((RadioGroup)hasViews.findViewById(hex.tools.R.id.edit_mode_selector));
    this.capacityModeSelector = ((RadioGroup)hasViews.findViewById(hex.tools.R.id.capacity_mode_selector));
    this.endianModeSelector = ((RadioGroup)hasViews.findViewById(hex.tools.R.id.endian_mode_selector));
    this.selectFrom = ((EditText)hasViews.findViewById(hex.tools.R.id.select_from));
    this.selectTo = ((EditText)hasViews.findViewById(hex.tools.R.id.select_to));
    this.hexView = ((HexView)hasViews.findViewById(hex.tools.R.id.hex_view));
    this.wrapButton = hasViews.findViewById(hex.tools.R.id.wrap_button);
    // Listeners are attached only to views that exist, so a layout lacking a control still binds.
    if (this.wrapButton != null) {
      this.wrapButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          HexTableFragment.this.toggleWrap();
        }
      });
    }
    // Both byte buttons share one handler and pass the clicked view, so onByteButtonClick must
    // tell back from forward by that view.
    if (this.backByteButton != null) {
      this.backByteButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          HexTableFragment.this.onByteButtonClick(view);
        }
      });
    }
    if (this.forwardByteButton != null) {
      this.forwardByteButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          HexTableFragment.this.onByteButtonClick(view);
        }
      });
    }
    // Same id as editEdit, looked up again as a TextView for the watcher; only onTextChanged
    // forwards, passing the view and full new text after every change, including changes made by
    // code.
    final TextView textview = (TextView)hasViews.findViewById(hex.tools.R.id.edit_edit);
    if (textview != null) {
      textview.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void afterTextChanged(Editable s) {}
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
          HexTableFragment.this.onEditTextChanged(textview, s);
        }
      });
    }
    // Called last, when all fields and listeners are in place.
    initViews();
  }
  
  /**
   * Builds a new HexTableFragment carrying the collected args, typed as HexBaseFragment.
   */
  public static class HexTableFragmentBuilder
    extends FragmentBuilder<HexTableFragmentBuilder, HexBaseFragment>
  {
    @Override
    public HexBaseFragment build()
    {
      HexTableFragment fragment = new HexTableFragment();
      fragment.setArguments(this.args);
      return fragment;
    }
  }
}

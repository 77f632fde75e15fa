/*
 * Asks for a file path in an AlertDialog whose text field is filled from the
 * SelectFileDialog.file_name argument. The OK, cancel and browse buttons hand off to listeners set
 * from outside, and getFilePath reads the field's current text while the dialog exists.
 */
package tuba.tools.hextable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import tuba.tools.HexApp_;

public class SelectFileDialog
  extends DialogFragment
{
  String fileName;
  DialogInterface.OnClickListener positiveListener;
  DialogInterface.OnClickListener browseListener;
  DialogInterface.OnClickListener negativeListener;
  
  /**
   * The browse button is a plain view, not a dialog button, so the listener gets the current
   * dialog with which set to 0.
   */
  private void onBrowseClick(View view)
  {
    if (this.browseListener != null) {
      this.browseListener.onClick(getDialog(), 0);
    }
  }
  
  /**
   * The listener receives the dialog and which as passed by the button; with no listener set, OK
   * just dismisses.
   */
  final void onPositiveClick(DialogInterface dialog, int which)
  {
    if (this.positiveListener != null) {
      this.positiveListener.onClick(dialog, which);
    } else {
      dialog.dismiss();
    }
  }
  
  final void onNegativeClick(DialogInterface dialog, int which)
  {
    if (this.negativeListener != null) {
      this.negativeListener.onClick(dialog, which);
    }
  }
  
  /**
   * Null when no dialog exists, such as before onCreateDialog; otherwise the text as typed, which
   * may be empty.
   */
  public String getFilePath()
  {
    String path = null;
    if (getDialog() != null) {
      path = ((EditText)getDialog().findViewById(hex.tools.R.id.file_path)).getText().toString();
    }
    return path;
  }
  
  public void setPositiveListener(DialogInterface.OnClickListener onClickListener)
  {
    this.positiveListener = onClickListener;
  }
  
  public void setNegativeListener(DialogInterface.OnClickListener onClickListener)
  {
    this.negativeListener = onClickListener;
  }
  
  public void setBrowseListener(DialogInterface.OnClickListener onClickListener)
  {
    this.browseListener = onClickListener;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      this.fileName = getArguments().getString("SelectFileDialog.file_name");
    }
    // Keeps this instance, and so its listeners, across configuration changes, because the
    // listeners are held only in fields and not in the arguments.
    setRetainInstance(true);
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View view = LayoutInflater.from(getActivity()).inflate(hex.tools.R.layout.save_file_dilaog, null);
    // Unlike OK and cancel, this button is inside the custom view, so its click is routed by hand.
    view.findViewById(hex.tools.R.id.browse_button).setOnClickListener(this::onBrowseClick);
    ((EditText)view.findViewById(hex.tools.R.id.file_path)).setText(this.fileName);
    HexApp_.getInstance().trackScreen("SelectFileDialog");
    return new AlertDialog.Builder(getActivity())
      .setTitle(hex.tools.R.string.select_file)
      .setView(view)
      .setPositiveButton(android.R.string.ok, this::onPositiveClick)
      .setNegativeButton(android.R.string.cancel, this::onNegativeClick).create();
  }
}

/*
 * An input dialog titled jump_string that offers binary and decimal entry. It remembers its last
 * text, mode and direction box in a static Bundle shared by every instance. setupViews restores
 * the mode before the base setup and the text after it, and onDestroy writes them back.
 */
package tuba.tools.ui;

import android.os.Bundle;
import android.view.View;

import hex.tools.R;

public class JumpDialog extends BaseInputDialog {

    public static final String TAG = JumpDialog.class.getSimpleName();

    public static final String svKey = TAG + ".sv_key";
    public static final String directionKey = TAG + ".direction_key";
    public static final String modeKey = TAG + ".dt_key";

    private static Bundle savedState = new Bundle();

    public static JumpDialog newInstance() {
        Bundle args = new Bundle();
        // binary and decimal options
        args.putInt("input_type", 5);
        args.putInt("title_res", R.string.jump_string);
        JumpDialog dialog = new JumpDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View setupViews(View view) {
        String mode = savedState.getString(modeKey);
        if (mode != null){
            inputMode = InputMode.valueOf(mode);
        } else {
            inputMode = InputMode.BINARY;
        }
        view =  super.setupViews(view);
        inputEdit.setText(savedState.getString(svKey));
        // When byte_input_dialog lacks the box, findViewById returns null, so both reads and
        // writes check for it.
        if (searchBackwardBox != null) searchBackwardBox.setChecked(savedState.getBoolean(directionKey));
        return view;
    }

    @Override
    public void onDestroy() {
        if (searchBackwardBox != null) savedState.putBoolean(directionKey, searchBackwardBox.isChecked());
        // Stored trimmed and restored as is, in the mode saved beside it.
        savedState.putString(svKey, inputEdit.getText().toString().trim());
        savedState.putString(modeKey, inputMode.name());
        super.onDestroy();
    }
}

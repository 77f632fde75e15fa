/*
 * Extends the input dialog with a replacement field and a replace-all box. It submits the search
 * bytes together with the replacement bytes, or null when the replacement is empty. Entered text,
 * checkbox states and mode live in a static Bundle shared by every instance: onDestroy writes
 * them, onClick writes the mode, and setupViews reads them back, so a reopened dialog shows the
 * last entry. onClick lets the base convert the search field and then converts the replacement
 * field from the same previous mode. The positive button reads find or replace depending on
 * whether the replacement field is empty.
 */
package tuba.tools.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import hex.tools.R;

import tuba.tools.util.DisplayUtils;

public class FindReplaceDialog extends BaseInputDialog {

    public static final String TAG = FindReplaceDialog.class.getSimpleName();

    public static final String directionKey = TAG + ".direction_key";
    public static final String searchAllKey = TAG + ".search_all";
    public static final String svKey = TAG + ".sv_key";
    public static final String replaceKey = TAG + ".rp_key";
    public static final String modeKey = TAG + ".dt_key";

    /**
     * Static, so the saved entry outlives each fragment but lasts only while the class stays
     * loaded. It is not part of the instance state Android saves.
     */
    private static final Bundle savedState = new Bundle();

    private EditText replaceEdit;
    private CheckBox replaceAllBox;

    /**
     * No "title_res" is passed, so titleRes stays -1 and the dialog has no title.
     */
    public static FindReplaceDialog newInstance() {
        Bundle args = new Bundle();
        // binary, ASCII and decimal options
        args.putInt("input_type", 7);
        FindReplaceDialog dialog = new FindReplaceDialog();
        dialog.setArguments(args);
        return dialog;
    }

    final void onReplaceConfirm(DialogInterface dialog, int which) {
        submit();
    }

    @Override
    protected View createView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.find_replace_dialog, null, false);
    }

    /**
     * Gives the replacement field the key handling of the current inputMode, matching the search
     * field.
     */
    private void applyInputMode() {
        switch (inputMode) {
            case BINARY:
                replaceEdit.setKeyListener(new HexKeyListener());
                break;
            case ASCII:
                replaceEdit.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                break;
            case DECIMAL:
                replaceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    @Override
    protected View setupViews(View view) {
        // These must be found before super.setupViews, which calls the overridden onClick, and
        // that method reads replaceEdit.
        replaceAllBox = (CheckBox) view.findViewById(R.id.replace_all_box);
        replaceEdit = (EditText) view.findViewById(R.id.replace_edit);

        // The mode is stored by enum name. It is restored before the base setup so the base checks
        // the matching radio button.
        String mode = savedState.getString(modeKey);
        if (mode != null){
            inputMode = InputMode.valueOf(mode);
        } else {
            inputMode = InputMode.BINARY;
        }

        view =  super.setupViews(view);
        applyInputMode();
        replaceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // getDialog is null while setupViews runs inside the builder, so text set during
                // setup cannot relabel the button. onCreateDialog picks the first label instead.
                if (getDialog() != null) {
                    (((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)).setText(getString(editable.length() == 0 ? R.string.find_string : R.string.replace));
                }
            }
        });
        // Saved text is put back after the mode is set, so the initial onClick has nothing to
        // convert and the text is shown as saved, already in the restored mode.
        inputEdit.setText(savedState.getString(svKey));
        replaceEdit.setText(savedState.getString(replaceKey));
        // Unlike the base, the boxes are used without null checks, so find_replace_dialog must
        // contain both.
        searchBackwardBox.setChecked(savedState.getBoolean(directionKey));
        replaceAllBox.setChecked(savedState.getBoolean(searchAllKey));
        return view;
    }

    @Override
    protected void submit() {
        byte[] bytes;
        byte[] replacementBin;

        String toFind = inputEdit.getText().toString().trim();

        if (TextUtils.isEmpty(toFind)) {
            Toast.makeText(getActivity(), R.string.wrong_input, Toast.LENGTH_SHORT).show();
        } else {
            // An empty replacement gives a null replacement array, so the listener gets null for a
            // plain search.
            String toReplace = replaceEdit.getText().toString().trim();
            switch (((RadioGroup)getDialog().findViewById(R.id.find_radio_group)).getCheckedRadioButtonId()) {
                case R.id.find_binary_option:
                    bytes = DisplayUtils.parseBytes(toFind);
                    replacementBin = (!TextUtils.isEmpty(toReplace) ? DisplayUtils.parseBytes(toReplace) : null);
                    break;
                case R.id.find_ascii_option:
                    bytes = toFind.getBytes();
                    replacementBin = (!TextUtils.isEmpty(toReplace) ? toReplace.getBytes() : null);
                    break;
                case R.id.find_dec_option:
                    // Decimal input here goes through decimalBytes, dropping the sign byte: "200"
                    // gives C8, where the base submit gives 00 C8.
                    bytes = decimalBytes(toFind);
                    replacementBin = (!TextUtils.isEmpty(toReplace) ? decimalBytes(toReplace) : null);
                    break;
                default:
                    throw new IllegalStateException("No handle for radiogroup");
            }
            if (listener != null) {
                listener.onInputSubmitted(bytes, replacementBin, searchBackwardBox.isChecked(), replaceAllBox.isChecked());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The previous mode must be captured first, because super.onClick has already set
        // inputMode to the new mode by the time the replacement field is converted.
        final InputMode prev = inputMode;
        super.onClick(v);
        switch (v.getId()) {
            case R.id.find_binary_option:
                replaceEdit.setKeyListener(new HexKeyListener());
                if (replaceEdit.getText().length() > 0) {
                    replaceEdit.setText(convert(replaceEdit.getText().toString(), prev, InputMode.BINARY));
                }
                inputMode = InputMode.BINARY;
                break;
            case R.id.find_ascii_option:
                replaceEdit.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                if (replaceEdit.getText().length() > 0) {
                    replaceEdit.setText(convert(replaceEdit.getText().toString(), prev, InputMode.ASCII));
                }
                inputMode = InputMode.ASCII;
                break;
            case R.id.find_dec_option:
                replaceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (replaceEdit.getText().length() > 0) {
                    replaceEdit.setText(convert(replaceEdit.getText().toString(), prev, InputMode.DECIMAL));
                }
                inputMode = InputMode.DECIMAL;
                break;
        }
        // Storing the mode on every click also records the initial click made during setupViews.
        savedState.putString(modeKey, inputMode.name());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The first label comes from the saved replacement text, since the text watcher cannot
        // reach the button before the dialog exists.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity()).setView(
                setupViews(createView())).setPositiveButton(
                TextUtils.isEmpty(savedState.getString(replaceKey)) ? R.string.find_string : R.string.replace,
                this::onReplaceConfirm).setNegativeButton(
                android.R.string.cancel,
                (dialog, which) -> dialog.dismiss());
        if (titleRes > 0) builder.setTitle(titleRes);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        // Runs when the fragment is destroyed, so the state is kept even after cancel. Texts are
        // stored trimmed.
        savedState.putBoolean(directionKey, searchBackwardBox.isChecked());
        savedState.putBoolean(searchAllKey, replaceAllBox.isChecked());
        savedState.putString(svKey, inputEdit.getText().toString().trim());
        savedState.putString(modeKey, inputMode.name());
        savedState.putString(replaceKey, replaceEdit.getText().toString().trim());
        super.onDestroy();
    }
}

/*
 * Shows a dialog that takes a byte sequence typed in one of three modes and passes the bytes to an
 * InputListener: text read by DisplayUtils.parseBytes, ASCII, or a decimal number. onCreateDialog
 * builds the AlertDialog from createView and then setupViews, the two hooks subclasses override to
 * change the layout and restore state. The radio buttons pick the mode. onClick rewrites the
 * field's current text from inputMode into the new mode through convert and swaps its key
 * handling, so inputMode tracks the mode the text is written in. The OK button calls submit, which
 * parses the text by the checked button and notifies the listener.
 */
package tuba.tools.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import hex.tools.R;

import java.math.BigInteger;
import java.util.Arrays;

import tuba.tools.util.DisplayUtils;

public class BaseInputDialog extends DialogFragment implements View.OnClickListener {

    public static final String className = BaseInputDialog.class.getName();

    public enum InputMode {ASCII, BINARY, DECIMAL};
    protected EditText inputEdit;
    protected InputListener listener;
    /**
     * Mode the field's text is written in. convert reads the text in this mode, so it must change
     * only after the text has been converted.
     */
    protected InputMode inputMode = InputMode.BINARY;
    protected CheckBox searchBackwardBox;
    /**
     * Bit mask of the mode buttons to show, read from the "input_type" argument: 0x1 is binary,
     * 0x2 is ASCII and 0x4 is decimal.
     */
    private int inputType;
    /**
     * Title string resource from "title_res". The default -1 fails the > 0 check in
     * onCreateDialog, so no title is set.
     */
    protected int titleRes = -1;

    public interface InputListener {
        public void onInputSubmitted(byte[] bytes, byte[] replace, boolean searchBackward, boolean replaceAll);
    }

    /**
     * Posting defers showKeyboard to the view's message queue, after the focus change finishes. It
     * runs on focus loss as well as gain, since hasFocus is not checked.
     */
    final void onFocusChanged(View v, boolean hasFocus) {
        inputEdit.post(this::showKeyboard);
    }

    private void showKeyboard() {
        // The posted call may run after the fragment has left its activity, when getActivity
        // returns null.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onConfirm(DialogInterface dialog, int which) {
        submit();
    }

    protected View createView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.byte_input_dialog, null, false);
    }

    protected View setupViews(View view) {
        inputType = getArguments().getInt("input_type", inputType);
        titleRes = getArguments().getInt("title_res", titleRes);
        inputEdit = (EditText) view.findViewById(R.id.find_edit);
        inputEdit.setKeyListener(new HexKeyListener());
        searchBackwardBox = (CheckBox) view.findViewById(R.id.search_backward_box);
        inputEdit.setOnFocusChangeListener(this::onFocusChanged);
        inputEdit.requestFocus();

        RadioButton findBinaryOption = (RadioButton) view.findViewById(R.id.find_binary_option);
        RadioButton findAsciiOption = (RadioButton) view.findViewById(R.id.find_ascii_option);
        RadioButton findDecOption = (RadioButton) view.findViewById(R.id.find_dec_option);
        // A cleared bit hides its button. For example, 5 (0x1 | 0x4) leaves binary and decimal
        // visible.
        if ((inputType & 0x1) == 0) findBinaryOption.setVisibility(View.GONE);
        if ((inputType & 0x2) == 0) findAsciiOption.setVisibility(View.GONE);
        if ((inputType & 0x4) == 0) findDecOption.setVisibility(View.GONE);
        // Checks the button for the current inputMode and calls onClick directly, since setChecked
        // alone does not run the click listener. This installs that mode's key handling, and it
        // converts text only if the field already holds some.
        switch (inputMode) {
            case BINARY:
                findBinaryOption.setChecked(true);
                onClick(findBinaryOption);
                break;
            case DECIMAL:
                findDecOption.setChecked(true);
                onClick(findDecOption);
                break;
            case ASCII:
                findAsciiOption.setChecked(true);
                onClick(findAsciiOption);
                break;
        }
        // Listeners are attached after the initial selection, so from here on only user clicks go
        // through onClick.
        findBinaryOption.setOnClickListener(this);
        findAsciiOption.setOnClickListener(this);
        findDecOption.setOnClickListener(this);
        return view;
    }

    /**
     * Decimal input is read by decimalBytes ("255" gives FF) and reading back uses signum 1, so FF
     * gives "255". Non-digit decimal text throws NumberFormatException. ASCII uses the
     * platform default charset.
     */
    protected String convert(String toTransform, InputMode fromMode, InputMode toMode) {
        byte[] data = null;
        switch (fromMode) {
            case DECIMAL:
                data = decimalBytes(toTransform);
                break;
            case BINARY:
                data = DisplayUtils.parseBytes(toTransform);
                break;
            case ASCII:
                data = toTransform.getBytes();
                break;
        }
        String ret = null;
        // Converting a mode to itself still passes through bytes, so decimal text is normalised:
        // "007" becomes "7".
        switch (toMode) {
            case DECIMAL:
                ret = new BigInteger(1, data).toString(10);
                break;
            case BINARY:
                ret = DisplayUtils.formatBytes(data);
                break;
            case ASCII:
                ret = new String(data);
                break;
        }
        return ret;
    }

    /**
     * The bytes of a decimal number, without the zero sign byte that BigInteger puts before a set
     * top bit: "200" gives C8, not 00 C8.
     */
    protected static byte[] decimalBytes(String text) {
        byte[] data = new BigInteger(text, 10).toByteArray();
        // The length > 1 test keeps "0" as the single byte 00. Negative numbers carry no zero sign
        // byte, so "-1" stays FF.
        return data.length > 1 && data[0] == 0 ? Arrays.copyOfRange(data, 1, data.length) : data;
    }

    /**
     * With no listener set, submit parses the input and then drops it.
     */
    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    protected void submit() {
        byte[] bytes;
        // Trimming makes whitespace-only input count as empty, which shows the wrong_input toast
        // instead of submitting.
        String string = inputEdit.getText().toString().trim();
        if (string.length() == 0) {
            Toast.makeText(getActivity(), R.string.wrong_input, Toast.LENGTH_SHORT).show();
        } else {
            // The bytes are parsed by the checked radio button, not by inputMode. Decimal text
            // here goes straight to toByteArray, which is two's complement with any sign byte
            // kept, so "200" gives 00 C8.
            switch (((RadioGroup) getDialog().findViewById(R.id.find_radio_group)).getCheckedRadioButtonId()) {
                case R.id.find_binary_option:
                    bytes = DisplayUtils.parseBytes(string);
                    break;
                case R.id.find_ascii_option:
                    bytes = string.getBytes();
                    break;
                case R.id.find_dec_option:
                    bytes = new BigInteger(string, 10).toByteArray();
                    break;
                default:
                    // Reached when no button in the group is checked.
                    throw new IllegalStateException("No handle for radiogroup");
            }
            if (listener != null) {
                // The base dialog never supplies a replacement or replace-all. The backward flag
                // is false when the layout has no search_backward_box.
                listener.onInputSubmitted(bytes, null, (searchBackwardBox != null && searchBackwardBox.isChecked()), false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch converts existing text from the old inputMode before storing the new one.
        // Converting to decimal gives the unsigned value of the bytes, so ASCII "A" becomes "65".
        switch (v.getId()) {
            case R.id.find_binary_option:
                inputEdit.setKeyListener(new HexKeyListener());
                if (inputEdit.getText().length() > 0) {
                    inputEdit.setText(convert(inputEdit.getText().toString(), inputMode, InputMode.BINARY));
                }
                inputMode = InputMode.BINARY;
                break;
            case R.id.find_ascii_option:
                inputEdit.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                if (inputEdit.getText().length() > 0) {
                    inputEdit.setText(convert(inputEdit.getText().toString(), inputMode, InputMode.ASCII));
                }
                inputMode = InputMode.ASCII;
                break;
            case R.id.find_dec_option:
                // TYPE_CLASS_NUMBER restricts entry to digits, which keeps the text readable by
                // BigInteger when it is converted or submitted.
                inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (inputEdit.getText().length() > 0) {
                    inputEdit.setText(convert(inputEdit.getText().toString(), inputMode, InputMode.DECIMAL));
                }
                inputMode = InputMode.DECIMAL;
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setupViews(createView()) runs while the builder is assembled, before any Dialog exists,
        // so getDialog() is null throughout view setup.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity()).setView(
                setupViews(createView())).setPositiveButton(
                android.R.string.ok, this::onConfirm).setNegativeButton(
                android.R.string.cancel,
                (dialog, which) -> dialog.dismiss());
        if (titleRes > 0) builder.setTitle(titleRes);
        return builder.create();
    }
}

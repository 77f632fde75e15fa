/*
 * Limits the hex entry fields to hex digits in either case, plus spaces. The fields take plain
 * text input without keyboard suggestions.
 */
package tuba.tools.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener of the hex fields: hex digits and spaces.
 */
public class HexKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED = "0123456789abcdefABCDEF ".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override
    public int getInputType() {
        // Plain text class with no suggestions, so the keyboard offers no word completions for hex
        // input.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }
}
